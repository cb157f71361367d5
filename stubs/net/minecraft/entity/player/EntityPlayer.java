// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a player in a world.
package net.minecraft.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.Container;
import net.minecraft.world.World;

public abstract class EntityPlayer extends Entity implements ICommandSender {
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    /** The window the player has open; null when none is. */
    public Container field_71070_bA;
    private final GameProfile profile;

    public EntityPlayer(World world, GameProfile profile) {
        this.field_70170_p = world;
        this.profile = profile;
    }

    public GameProfile func_146103_bH() {
        return profile;
    }

    @Override
    public UUID func_110124_au() {
        return profile.getId();
    }

    @Override
    public String func_70005_c_() {
        return profile.getName();
    }
}
