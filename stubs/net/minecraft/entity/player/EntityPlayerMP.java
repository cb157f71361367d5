// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a connected player. What a
// client would show is printed instead: chat as "[name] text" and windows slot by slot.
package net.minecraft.entity.player;

import java.io.PrintStream;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer implements ICrafting {
    public NetHandlerPlayServer field_71135_a = new NetHandlerPlayServer(this);
    public int field_71139_cq;
    /** The title of the last window the client was told to open. */
    public String windowTitle;
    private final MinecraftServer server;
    private final PrintStream out;

    public EntityPlayerMP(MinecraftServer server, World world, GameProfile profile, PrintStream out) {
        super(world, profile);
        this.server = server;
        this.out = out;
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        out.println("[" + func_70005_c_() + "] " + EnumChatFormatting.func_110646_a(message.func_150260_c()));
    }

    /** Level-0 commands for everyone; any other for operators only. */
    @Override
    public boolean func_70003_b(int level, String commandName) {
        // Minecraft lets a non-operator run only tell, help and me, and lets an operator run a
        // command only up to the server's op level.
        return level == 0 || server.func_71203_ab().func_152596_g(func_146103_bH());
    }

    public void func_71117_bO() {
        field_71139_cq = field_71139_cq % 100 + 1;
    }

    public void func_71128_l() {
        if (field_71070_bA != null) {
            field_71070_bA.func_75134_a(this);
            // Minecraft puts back the player's own inventory window instead of null.
            field_71070_bA = null;
        }
    }

    public void func_71053_j() {
        if (field_71070_bA != null) {
            out.println("[" + func_70005_c_() + "] window closed");
        }
        func_71128_l();
    }

    /** Prints the window's title, then each slot showing a named item with its lore. */
    @Override
    public void func_71110_a(Container container, List stacks) {
        out.println("[" + func_70005_c_() + "] window: " + windowTitle);
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = (ItemStack) stacks.get(slot);
            String name = stack == null ? "" : EnumChatFormatting.func_110646_a(stack.func_82833_r()).trim();
            if (!name.isEmpty()) {
                StringBuilder line = new StringBuilder(slot + ": " + name);
                for (String lore : stack.getLore()) {
                    if (!lore.isEmpty()) {
                        line.append(" | ").append(EnumChatFormatting.func_110646_a(lore));
                    }
                }
                out.println(line);
            }
        }
    }
}
