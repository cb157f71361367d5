// Stand-in for Minecraft 1.7.10 (host, not served by any registry): runs command lines.
package net.minecraft.command;

public interface ICommandManager {
    /** Runs one command line for the sender; returns 1 when the command ran, else 0. */
    int func_71556_a(ICommandSender sender, String line);
}
