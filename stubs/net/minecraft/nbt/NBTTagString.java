// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a text tag.
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
    private final String value;

    public NBTTagString(String value) {
        this.value = value;
    }

    public String func_150285_a_() {
        return value;
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagString(value);
    }
}
