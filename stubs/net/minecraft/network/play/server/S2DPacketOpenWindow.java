// Stand-in for Minecraft 1.7.10 (host, not served by any registry): tells a client to open a
// window.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S2DPacketOpenWindow extends Packet {
    public final String title;

    /**
     * Only the title is kept; the game's packet keeps all five arguments.
     */
    public S2DPacketOpenWindow(int windowId, int type, String title, int slotCount, boolean useTitle) {
        this.title = title;
    }
}
