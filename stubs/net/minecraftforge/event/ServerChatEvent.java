// Stand-in for Minecraft Forge 1.7.10 (host, not served by any registry): a player's chat line,
// posted before it is sent; cancelling it keeps it from everyone.
package net.minecraftforge.event;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerChatEvent extends Event {
    public final EntityPlayerMP player;
    public final String message;

    /**
     * Unlike Forge's event, there is no username or component, so a handler cannot reword the
     * line.
     */
    public ServerChatEvent(EntityPlayerMP player, String message) {
        this.player = player;
        this.message = message;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
