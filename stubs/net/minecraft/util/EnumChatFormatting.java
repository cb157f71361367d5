// Stand-in for Minecraft 1.7.10 (host, not served by any registry): chat colours, each printing
// as its section-sign code.
package net.minecraft.util;

public enum EnumChatFormatting {
    GREEN('a'), RED('c'), GOLD('6'), GRAY('7'), YELLOW('e'), WHITE('f');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    /** Removes every formatting code from a text, as a log or console shows it. */
    public static String func_110646_a(String text) {
        // Any character after a section sign is removed, unlike the game, which strips only valid
        // codes.
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
