// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a chat message.
package net.minecraft.util;

public interface IChatComponent {
    /** The text with its formatting codes, as a client would render it. */
    String func_150260_c();
}
