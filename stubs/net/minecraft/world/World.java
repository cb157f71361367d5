// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the world; a sound played at
// a player is printed as "[sound] <name> -> <player>".
package net.minecraft.world;

import java.io.PrintStream;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;

public class World {
    private final PrintStream out;

    public World(PrintStream out) {
        this.out = out;
    }

    /**
     * Prints instead of playing the sound to nearby players; volume and pitch are ignored.
     */
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) {
        out.println("[sound] " + sound + " -> " + ((ICommandSender) entity).func_70005_c_());
    }
}
