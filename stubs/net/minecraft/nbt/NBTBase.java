// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a tag of item data.
package net.minecraft.nbt;

public abstract class NBTBase {
    public abstract NBTBase func_74737_b();
}
