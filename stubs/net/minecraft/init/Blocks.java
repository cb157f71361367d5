// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the blocks the mod shows.
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {
    public static final Block field_150325_L = new Block("wool");
    public static final Block field_150397_co = new Block("stained_glass_pane");
    public static final Block field_150402_ci = new Block("coal_block");
}
