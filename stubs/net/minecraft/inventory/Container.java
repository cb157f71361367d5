// Stand-in for Minecraft 1.7.10 (host, not served by any registry): an open window's slots.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public List field_75151_b = new ArrayList();
    public int field_75152_c;

    protected Slot func_75146_a(Slot slot) {
        field_75151_b.add(slot);
        return slot;
    }

    /** The stack in each slot, in slot order. */
    public List func_75138_a() {
        List<ItemStack> stacks = new ArrayList<ItemStack>();
        for (Object slot : field_75151_b) {
            stacks.add(((Slot) slot).func_75211_c());
        }
        return stacks;
    }

    public void func_75132_a(ICrafting crafter) {
        crafter.func_71110_a(this, func_75138_a());
    }

    public abstract boolean func_75145_c(EntityPlayer player);

    /**
     * Does nothing and returns null, unlike Minecraft, whose click moves items between the slots
     * and the cursor.
     */
    public ItemStack func_75144_a(int slotId, int clickedButton, int mode, EntityPlayer player) {
        return null;
    }

    public ItemStack func_82846_b(EntityPlayer player, int slotIndex) {
        return null;
    }

    public void func_75134_a(EntityPlayer player) {
    }
}
