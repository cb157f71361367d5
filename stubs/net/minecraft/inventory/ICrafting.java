// Stand-in for Minecraft 1.7.10 (host, not served by any registry): whoever watches a window.
package net.minecraft.inventory;

import java.util.List;

public interface ICrafting {
    /** Sends the whole window and its contents. */
    void func_71110_a(Container container, List stacks);
}
