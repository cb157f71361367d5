// Stand-in for Minecraft 1.7.10 (host, not served by any registry): whoever runs a command.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {
    String func_70005_c_();

    void func_145747_a(IChatComponent message);

    /** Whether this sender may run the named command needing the given permission level. */
    boolean func_70003_b(int level, String commandName);
}
