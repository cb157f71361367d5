// Stand-in for Forge Mod Loader 1.7.10 (host, not served by any registry): the server-stopping
// event.
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {
}
