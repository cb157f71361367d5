// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the items the mod shows.
package net.minecraft.init;

import net.minecraft.item.Item;

/**
 * Each field is a new Item carrying only its name, unlike Minecraft, which takes each one from the
 * item registry by that name.
 */
public class Items {
    public static final Item field_151032_g = new Item("arrow");
    public static final Item field_151033_d = new Item("flint_and_steel");
    public static final Item field_151034_e = new Item("apple");
    public static final Item field_151042_j = new Item("iron_ingot");
    public static final Item field_151043_k = new Item("gold_ingot");
    public static final Item field_151044_h = new Item("coal");
    public static final Item field_151045_i = new Item("diamond");
    public static final Item field_151065_br = new Item("blaze_powder");
    public static final Item field_151099_bA = new Item("writable_book");
    public static final Item field_151113_aN = new Item("clock");
    public static final Item field_151114_aO = new Item("glowstone_dust");
    public static final Item field_151118_aC = new Item("brick");
    public static final Item field_151121_aF = new Item("paper");
    public static final Item field_151122_aG = new Item("book");
    public static final Item field_151137_ax = new Item("redstone");
    public static final Item field_151150_bK = new Item("golden_carrot");
    public static final Item field_151152_bP = new Item("fireworks");
    public static final Item field_151153_ao = new Item("golden_apple");
    public static final Item field_151156_bN = new Item("nether_star");
    public static final Item field_151164_bB = new Item("written_book");
    public static final Item field_151166_bC = new Item("emerald");
}
