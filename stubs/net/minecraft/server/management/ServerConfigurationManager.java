// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the online players and the
// operator list.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerConfigurationManager {
    public final List field_72404_b = new ArrayList();
    /**
     * Operators are kept only in memory here and are lost when the server stops, unlike the real
     * manager, which keeps them in ops.json on disk.
     */
    private final Set<GameProfile> ops = new HashSet<GameProfile>();

    public void addOp(GameProfile profile) {
        ops.add(profile);
    }

    public boolean func_152596_g(GameProfile profile) {
        return ops.contains(profile);
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (Object player : field_72404_b) {
            if (((EntityPlayerMP) player).func_70005_c_().equalsIgnoreCase(name)) {
                return (EntityPlayerMP) player;
            }
        }
        return null;
    }
}
