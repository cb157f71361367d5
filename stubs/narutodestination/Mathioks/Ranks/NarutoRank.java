// Stand-in for the NarutoDestination mod (host, not served by any registry): a handful of ninja
// ranks, each with its id, its legacy number and its display name.
package narutodestination.Mathioks.Ranks;

public enum NarutoRank {
    VILLAGER("Villager", 0, "Villager"),
    GENIN("Genin", 1, "Genin"),
    CHUNIN("Chunin", 2, "Chunin"),
    JONIN("Jonin", 4, "Jonin"),
    ANBU("Anbu", 11, "Anbu"),
    KAGE("Kage", 23, "Kage"),
    HOKAGE("Hokage", 38, "Hokage"),
    KAZEKAGE("Kazekage", 39, "Kazekage");

    private final String id;
    private final int legacyInt;
    private final String displayName;

    NarutoRank(String id, int legacyInt, String displayName) {
        this.id = id;
        this.legacyInt = legacyInt;
        this.displayName = displayName;
    }

    public static NarutoRank fromLegacyInt(int legacyInt) {
        for (NarutoRank rank : values()) {
            if (rank.legacyInt == legacyInt) {
                return rank;
            }
        }
        return null;
    }

    public static NarutoRank fromId(String id) {
        for (NarutoRank rank : values()) {
            if (rank.id.equalsIgnoreCase(id)) {
                return rank;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public int getLegacyInt() {
        return legacyInt;
    }

    public String getDisplayName() {
        return displayName;
    }
}
