// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a player's own 36 slots.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

public class InventoryPlayer implements IInventory {
    public EntityPlayer field_70458_d;
    private final ItemStack[] stacks = new ItemStack[36];

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
    }

    @Override public int func_70302_i_() { return stacks.length; }
    @Override public ItemStack func_70301_a(int slot) { return stacks[slot]; }

    /**
     * Ignores amount and always empties the whole slot, unlike Minecraft, which splits off at most
     * amount items and leaves the rest.
     */
    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack taken = stacks[slot];
        stacks[slot] = null;
        return taken;
    }

    @Override public ItemStack func_70304_b(int slot) { return func_70298_a(slot, 64); }
    @Override public void func_70299_a(int slot, ItemStack stack) { stacks[slot] = stack; }
    @Override public String func_145825_b() { return "container.inventory"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() { }
    @Override public boolean func_70300_a(EntityPlayer player) { return player == field_70458_d; }
    @Override public void func_70295_k_() { }
    @Override public void func_70305_f() { }
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }
}
