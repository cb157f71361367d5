// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the running server, which is
// also the console's command sender.
package net.minecraft.server;

import java.io.PrintStream;

import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public abstract class MinecraftServer implements ICommandSender {
    private static MinecraftServer instance;
    protected final PrintStream out;
    protected final ServerCommandManager commandManager;
    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager();

    protected MinecraftServer(PrintStream out) {
        this.out = out;
        this.commandManager = new ServerCommandManager(out);
        instance = this;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public ServerConfigurationManager func_71203_ab() {
        return configurationManager;
    }

    public ICommandManager func_71187_D() {
        return commandManager;
    }

    public String[] func_71213_z() {
        String[] names = new String[configurationManager.field_72404_b.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((EntityPlayerMP) configurationManager.field_72404_b.get(i)).func_70005_c_();
        }
        return names;
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        // Prints the message to the given stream with a "[Server] " prefix and its formatting
        // codes removed, whereas the real server writes console messages to its log.
        out.println("[Server] " + EnumChatFormatting.func_110646_a(message.func_150260_c()));
    }

    @Override
    public boolean func_70003_b(int level, String commandName) {
        return true;
    }
}
