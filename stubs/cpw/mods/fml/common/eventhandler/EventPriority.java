// Stand-in for Forge Mod Loader 1.7.10 (host, not served by any registry): handler order, first
// to last.
package cpw.mods.fml.common.eventhandler;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
