// Stand-in for Minecraft 1.7.10 (host, not served by any registry): a kind of item, by name.
package net.minecraft.item;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
