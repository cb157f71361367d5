// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a player's connection; the
// only packet it acts on is the open-window one, whose title the client would show.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S2DPacketOpenWindow;

public class NetHandlerPlayServer {
    private final EntityPlayerMP player;

    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.player = player;
    }

    /**
     * Unlike the game, which sends every packet to the client, this keeps only an open-window
     * packet's title on the player.
     */
    public void func_147359_a(Packet packet) {
        if (packet instanceof S2DPacketOpenWindow) {
            player.windowTitle = ((S2DPacketOpenWindow) packet).title;
        }
    }
}
