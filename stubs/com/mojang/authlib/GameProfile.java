// Stand-in for Mojang's authlib (host, not served by any registry): a player's account.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by id alone here; authlib's GameProfile compares the name too.
        return other instanceof GameProfile && id.equals(((GameProfile) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
