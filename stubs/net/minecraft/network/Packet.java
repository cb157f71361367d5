// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a packet to a client.
package net.minecraft.network;

/**
 * Empty here, unlike the game's Packet, which reads, writes and handles its data.
 */
public abstract class Packet {
}
