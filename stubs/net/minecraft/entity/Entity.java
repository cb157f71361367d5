// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a thing in a world.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public abstract class Entity {
    public World field_70170_p;
    public boolean field_70128_L;

    public abstract UUID func_110124_au();
}
