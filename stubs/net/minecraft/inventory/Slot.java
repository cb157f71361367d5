// Stand-in for Minecraft 1.7.10 (host, not served by any registry): one slot of a window.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class Slot {
    public final IInventory field_75224_c;
    private final int slotIndex;

    /**
     * Ignores x and y, which Minecraft keeps as the slot's display position.
     */
    public Slot(IInventory inventory, int slotIndex, int x, int y) {
        this.field_75224_c = inventory;
        this.slotIndex = slotIndex;
    }

    public ItemStack func_75211_c() {
        return field_75224_c.func_70301_a(slotIndex);
    }

    public boolean func_75214_a(ItemStack stack) {
        return true;
    }

    public boolean func_82869_a(EntityPlayer player) {
        return true;
    }

    public int func_75219_a() {
        return field_75224_c.func_70297_j_();
    }
}
