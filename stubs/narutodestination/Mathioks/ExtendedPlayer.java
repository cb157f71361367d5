// Stand-in for the NarutoDestination mod (host, not served by any registry): a player's ninja
// data. The stand-in server sets it when a player logs in.
package narutodestination.Mathioks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayer;

public class ExtendedPlayer {
    private static final Map<UUID, ExtendedPlayer> PLAYERS = new ConcurrentHashMap<UUID, ExtendedPlayer>();

    private final int affiliation;
    private final String rank;
    private final int level;

    public ExtendedPlayer(int affiliation, String rank, int level) {
        this.affiliation = affiliation;
        this.rank = rank;
        this.level = level;
    }

    public static void register(EntityPlayer player, ExtendedPlayer data) {
        PLAYERS.put(player.func_110124_au(), data);
    }

    public static ExtendedPlayer get(EntityPlayer player) {
        return PLAYERS.get(player.func_110124_au());
    }

    /** The index into CommandAffiliation's list; 0 is no affiliation. */
    public int getAffiliation() {
        return affiliation;
    }

    public String getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }
}
