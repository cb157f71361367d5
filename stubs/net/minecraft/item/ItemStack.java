// Stand-in for Minecraft 1.7.10 (host, not served by any registry): an item or block in a slot,
// with its data tag (display name and lore).
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class ItemStack {
    private final Object kind;
    private final int size;
    private final int meta;
    private NBTTagCompound tag;

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Block block) {
        this(block, 1, 0);
    }

    public ItemStack(Block block, int size, int meta) {
        this((Object) block, size, meta);
    }

    private ItemStack(Object kind, int size, int meta) {
        this.kind = kind;
        this.size = size;
        this.meta = meta;
    }

    public void func_77982_d(NBTTagCompound tag) {
        this.tag = tag;
    }

    public ItemStack func_151001_c(String name) {
        if (tag == null) {
            tag = new NBTTagCompound();
        }
        if (!tag.func_74764_b("display")) {
            tag.func_74782_a("display", new NBTTagCompound());
        }
        tag.func_74775_l("display").func_74778_a("Name", name);
        return this;
    }

    /** The display name if one is set, else the item's own name. */
    public String func_82833_r() {
        if (tag != null && tag.func_74775_l("display").func_74764_b("Name")) {
            return tag.func_74775_l("display").func_74779_i("Name");
        }
        // This gives the name the Item or Block was built with; Minecraft gives the localized
        // name.
        return kind.toString();
    }

    /** The lore lines under the display name. */
    public String[] getLore() {
        NBTTagList lore = tag == null ? new NBTTagList() : tag.func_74775_l("display").func_150295_c("Lore", 8);
        String[] lines = new String[lore.func_74745_c()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lore.func_150307_f(i);
        }
        return lines;
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(kind, size, meta);
        copy.tag = tag == null ? null : (NBTTagCompound) tag.func_74737_b();
        return copy;
    }
}
