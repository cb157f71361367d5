package torbelio.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import narutodestination.Mathioks.Ranks.NarutoRank;

import torbelio.TorbeLio;

import net.minecraftforge.common.config.Configuration;

/**
 * Per-affiliation voting requirements configuration.
 * Each affiliation can configure:
 * - Which ranks are allowed to vote (ALL_RANKS plus any NarutoRank outside that range)
 * - Which ranks are allowed to run as candidates
 * - Level requirements
 * - Custom conclusion ranks
 */
public class VotingConfig {

    private static Configuration config;

    /**
     * All standard ranks in order (index 0-37).
     * Indices are looked up as NarutoRank legacy int IDs.
     */
    public static final String[] ALL_RANKS = {
            "Villager",         // 0
            "Genin",            // 1
            "Chunin",           // 2
            "TokubetsuJonin",   // 3
            "Jonin",            // 4
            "Missing-Nin",      // 5
            "ExplosionCorps",   // 6
            "Taka",             // 7
            "Hebi",             // 8
            "BloodyMist",       // 9
            "Samurai",          // 10
            "Anbu",             // 11
            "MedicalTeam",      // 12
            "IntelTeam",        // 13
            "AnbuCaptain",      // 14
            "MedicalCaptain",   // 15
            "IntelCaptain",     // 16
            "Akatsuki",         // 17
            "KinkakuForce",     // 18
            "12GuardianNinja",  // 19
            "PuppetBrigade",    // 20
            "AcademyStudent",   // 21
            "7NinjaSwordsmen",  // 22
            "Kage",             // 23
            "AkatsukiLeader",   // 24
            "Sannin",           // 25
            "D-Rank",           // 26
            "C-Rank",           // 27
            "B-Rank",           // 28
            "A-Rank",           // 29
            "S-Rank",           // 30
            "TailedBeast",      // 31
            "Advisor",          // 32
            "ShadowKage",       // 33
            "WhiteFang",        // 34
            "Sharingan",        // 35
            "YellowFlash",      // 36
            "GreenBeast"        // 37
    };

    // Per-affiliation voting ranks (affiliation -> set of allowed rank IDs)
    private static Map<String, Set<String>> canVoteRanks = new HashMap<>();
    
    // Per-affiliation running ranks (affiliation -> set of allowed rank IDs)
    private static Map<String, Set<String>> canRunRanks = new HashMap<>();
    
    // Per-affiliation minimum levels
    private static Map<String, Integer> minLevelToVote = new HashMap<>();
    private static Map<String, Integer> minLevelToRun = new HashMap<>();
    
    // Per-affiliation conclusion rank (what winner becomes)
    private static Map<String, String> conclusionRanks = new HashMap<>();

    // Rank name to index mapping
    private static Map<String, Integer> rankNameToIndex = new HashMap<>();
    private static Map<Integer, String> rankIndexToName = new HashMap<>();

    /**
     * Only the first call has any effect; later calls keep the existing Configuration even if a
     * different file is passed, so reload() is the way to re-read settings.
     */
    public static void init(File configFile) {
        if (config == null) {
            config = new Configuration(configFile);
            // Name/index mappings are filled before loadConfig so lookups work even if config
            // loading fails part-way.
            loadRankMappings();
            loadConfig();
        }
    }

    /**
     * Load the rank name/index mappings.
     */
    private static void loadRankMappings() {
        for (int i = 0; i < ALL_RANKS.length; i++) {
            rankIndexToName.put(i, ALL_RANKS[i]);
            rankNameToIndex.put(ALL_RANKS[i].toLowerCase(), i);
        }
        TorbeLio.LOGGER.info("Loaded " + ALL_RANKS.length + " rank mappings");
    }

    /**
     * Resolves a legacy integer index (from a config key in ALL_RANKS) to a rank ID.
     */
    private static String resolveRankId(int legacyIndex) {
        // First check if the NarutoRank enum has this rank with this legacy int
        NarutoRank rank = NarutoRank.fromLegacyInt(legacyIndex);
        // The legacy int is compared again so that a lookup which returns some rank other than an
        // exact match falls through to the ALL_RANKS name instead of being trusted.
        if (rank != null && rank.getLegacyInt() == legacyIndex) {
            return rank.getId();
        }
        // Fall back to ALL_RANKS array mapping
        if (legacyIndex >= 0 && legacyIndex < ALL_RANKS.length) {
            return ALL_RANKS[legacyIndex];
        }
        return null;
    }

    private static void loadConfig() {
        try {
            config.load();
            
            // Get loaded affiliations from KageVoteConfig
            String[] affiliations = KageVoteConfig.getAffiliations();
            // Returning here still runs the finally block, but no per-affiliation maps are filled,
            // so every canVote/canRun call answers true and the level getters fall back to 10 and
            // 50.
            if (affiliations == null) {
                TorbeLio.LOGGER.warn("No affiliations loaded, using defaults");
                return;
            }
            
            // Load global voting settings
            loadGlobalSettings();
            
            // Load per-affiliation custom settings
            for (String affiliation : affiliations) {
                // "None" never gets its own config sections; queries for it use the getter
                // defaults.
                if ("None".equals(affiliation)) continue;
                loadAffiliationSettings(affiliation);
            }
            
        } catch (Exception e) {
            // Any failure is logged and swallowed, so affiliations loaded before the failure keep
            // their settings and later ones fall back to defaults.
            TorbeLio.LOGGER.error("Error loading VotingConfig: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Saving only when something changed writes newly created keys with their defaults
            // into the file without rewriting an untouched file on every load.
            if (config.hasChanged()) {
                config.save();
            }
        }
    }

    /**
     * Load global voting settings that apply to all affiliations.
     */
    private static void loadGlobalSettings() {
        String category = "global";
        config.setCategoryComment(category, 
            "Global voting settings that apply to all affiliations unless overridden.\n" +
            "Set per-affiliation settings in the [affiliation.NAME] sections below.");
    }

    /**
     * Load settings for a specific affiliation.
     */
    private static void loadAffiliationSettings(String affiliation) {
        String baseCategory = "affiliation." + affiliation;
        
        config.setCategoryComment(baseCategory, 
            "Voting settings for " + affiliation + " elections.\n" +
            "Toggle which ranks can vote and run as candidates.");
        
        // Level requirements
        String levelCategory = baseCategory + ".levels";
        config.setCategoryComment(levelCategory, "Level requirements for voting and running");
        
        // Values outside 0 to 1000 are clamped by Configuration.getInt; the default 10 matches
        // getMinLevelToVote's fallback.
        int minVote = config.getInt("minLevelToVote", levelCategory, 10, 0, 1000,
            "Minimum Naruto level required to vote in this affiliation's election");
        minLevelToVote.put(affiliation, minVote);
        
        // The default 50 matches getMinLevelToRun's fallback, so an affiliation that was never
        // loaded behaves like a freshly written config.
        int minRun = config.getInt("minLevelToRun", levelCategory, 50, 0, 1000,
            "Minimum Naruto level required to run as candidate");
        minLevelToRun.put(affiliation, minRun);
        
        // Conclusion rank
        String conclusionCategory = baseCategory + ".conclusion";
        config.setCategoryComment(conclusionCategory, "What rank the winner receives");
        
        // Set default based on affiliation
        String defaultConclusionRank = getDefaultConclusionRank(affiliation);
        // The stored string is used as-is; it is not checked against ALL_RANKS or NarutoRank.
        String conclusionRank = config.getString("winnerRank", conclusionCategory, defaultConclusionRank,
            "The rank given to the election winner.\n" +
            "Defaults: Konoha=Hokage, Suna=Kazekage, Kiri=Mizukage, Kumo=Raikage, Iwa=Tsuchikage, Akatsuki=AkatsukiLeader\n" +
            "Other affiliations default to: Kage");
        conclusionRanks.put(affiliation, conclusionRank);
        
        // Voting ranks - each rank as its own toggle
        String voteCategory = baseCategory + ".voting_ranks";
        config.setCategoryComment(voteCategory, "Toggle which ranks can VOTE in elections.\n" +
            "Set to true to allow, false to disallow.");
        
        // Entries are rank IDs from resolveRankId, not ALL_RANKS names, so a config key such as
        // "Genin" can store a different ID string if NarutoRank maps index 1 to one.
        Set<String> voteRanks = new HashSet<>();
        // Iterate ALL ranks by index for config keys
        for (int i = 0; i < ALL_RANKS.length; i++) {
            String configKey = ALL_RANKS[i];
            // Keys are the ALL_RANKS names, so renaming or reordering that array changes which
            // keys are read and orphans existing settings.
            boolean canVote = config.getBoolean(configKey, voteCategory, true,
                "Can " + configKey + " (index " + i + ") vote?");
            if (canVote) {
                // Resolve to the actual rank ID using legacy int from NarutoRank
                String rankId = resolveRankId(i);
                if (rankId != null) {
                    voteRanks.add(rankId);
                }
            }
        }
        // Also check any ranks from NarutoRank that aren't in ALL_RANKS yet
        for (NarutoRank rank : NarutoRank.values()) {
            // Ranks whose legacy int is negative or 38 and above get their own toggle keyed by
            // rank ID; ranks inside 0 to 37 are already covered by the index loop.
            if (rank.getLegacyInt() < 0 || rank.getLegacyInt() >= ALL_RANKS.length) {
                boolean canVote = config.getBoolean(rank.getId(), voteCategory, true,
                    "Can " + rank.getDisplayName() + " vote?");
                if (canVote) {
                    voteRanks.add(rank.getId());
                }
            }
        }
        // If every toggle is false the set is empty, and canVote then treats the affiliation as
        // unrestricted rather than closed.
        canVoteRanks.put(affiliation, voteRanks);
        
        // Running ranks - each rank as its own toggle  
        String runCategory = baseCategory + ".candidate_ranks";
        config.setCategoryComment(runCategory, "Toggle which ranks can RUN as candidates in elections.\n" +
            "Set to true to allow, false to disallow.");
        
        Set<String> runRanks = new HashSet<>();
        // Iterate ALL ranks by index for config keys
        for (int i = 0; i < ALL_RANKS.length; i++) {
            String configKey = ALL_RANKS[i];
            // Same key scheme as the voting section, in a separate category, so vote and run
            // toggles are independent.
            boolean canRun = config.getBoolean(configKey, runCategory, true,
                "Can " + configKey + " (index " + i + ") run as candidate?");
            if (canRun) {
                String rankId = resolveRankId(i);
                if (rankId != null) {
                    runRanks.add(rankId);
                }
            }
        }
        // Also check any ranks from NarutoRank that aren't in ALL_RANKS yet
        for (NarutoRank rank : NarutoRank.values()) {
            if (rank.getLegacyInt() < 0 || rank.getLegacyInt() >= ALL_RANKS.length) {
                boolean canRun = config.getBoolean(rank.getId(), runCategory, true,
                    "Can " + rank.getDisplayName() + " run as candidate?");
                if (canRun) {
                    runRanks.add(rank.getId());
                }
            }
        }
        // An all-false set here means no restriction in canRun, just as for voting.
        canRunRanks.put(affiliation, runRanks);
        
        TorbeLio.LOGGER.debug("Loaded voting config for " + affiliation + 
            ": " + voteRanks.size() + " voting ranks, " + runRanks.size() + " candidate ranks");
    }

    /**
     * Get the default conclusion rank for known affiliations.
     */
    private static String getDefaultConclusionRank(String affiliation) {
        // Matching is case-sensitive; "konoha" gets the generic "Kage".
        switch (affiliation) {
            case "Konoha": return "Hokage";
            case "Suna": return "Kazekage";
            case "Kiri": return "Mizukage";
            case "Kumo": return "Raikage";
            case "Iwa": return "Tsuchikage";
            case "Akatsuki": return "AkatsukiLeader";
            default: return "Kage";
        }
    }

    // === Public Getters ===

    /**
     * Check if a player with the given rank can vote in the given affiliation's election.
     * @param affiliation The affiliation name
     * @param rankId The player's rank ID string (e.g., "Genin", "Jonin", "Anbu")
     */
    public static boolean canVote(String affiliation, String rankId) {
        Set<String> allowed = canVoteRanks.get(affiliation);
        // A missing or empty set means no restriction; disabling every rank therefore allows
        // everyone.
        if (allowed == null || allowed.isEmpty()) {
            return true; // No restrictions
        }
        return allowed.contains(rankId);
    }

    /**
     * Check if a player with the given NarutoRank enum can vote in the given affiliation's election.
     * @param affiliation The affiliation name
     * @param rank The player's NarutoRank enum value
     */
    public static boolean canVote(String affiliation, NarutoRank rank) {
        // A null rank is refused even when the affiliation has no restrictions.
        if (rank == null) {
            return false;
        }
        return canVote(affiliation, rank.getId());
    }

    /**
     * Check if a player with the given legacy rank index can vote.
     * @param affiliation The affiliation name
     * @param rankIndex The player's rank index (legacy int ID from NarutoRank)
     */
    public static boolean canVote(String affiliation, int rankIndex) {
        String rankId = resolveRankIdForQuery(rankIndex);
        // Indexes that resolve to nothing are refused even for unrestricted affiliations.
        if (rankId == null) {
            return false;
        }
        return canVote(affiliation, rankId);
    }

    /**
     * Check if a player with the given rank can run as candidate in the given affiliation's election.
     * @param affiliation The affiliation name
     * @param rankId The player's rank ID string
     */
    public static boolean canRun(String affiliation, String rankId) {
        Set<String> allowed = canRunRanks.get(affiliation);
        // A missing or empty set means no restriction, matching canVote.
        if (allowed == null || allowed.isEmpty()) {
            return true; // No restrictions
        }
        return allowed.contains(rankId);
    }

    /**
     * Check if a player with the given NarutoRank enum can run in the given affiliation's election.
     * @param affiliation The affiliation name
     * @param rank The player's NarutoRank enum value
     */
    public static boolean canRun(String affiliation, NarutoRank rank) {
        if (rank == null) {
            return false;
        }
        return canRun(affiliation, rank.getId());
    }

    /**
     * Check if a player with the given legacy rank index can run as candidate.
     */
    public static boolean canRun(String affiliation, int rankIndex) {
        String rankId = resolveRankIdForQuery(rankIndex);
        if (rankId == null) {
            return false;
        }
        return canRun(affiliation, rankId);
    }

    /**
     * Get minimum level required to vote in the given affiliation.
     */
    public static int getMinLevelToVote(String affiliation) {
        return minLevelToVote.getOrDefault(affiliation, 10);
    }

    /**
     * Get minimum level required to run in the given affiliation.
     */
    public static int getMinLevelToRun(String affiliation) {
        return minLevelToRun.getOrDefault(affiliation, 50);
    }

    /**
     * Get the conclusion rank (what the winner becomes) for the given affiliation.
     */
    public static String getConclusionRank(String affiliation) {
        return conclusionRanks.getOrDefault(affiliation, "Kage");
    }

    /**
     * Get the rank index for a rank name.
     */
    public static int getRankIndex(String rankName) {
        // Lookup is case-insensitive because keys were stored lowercased; a null name throws.
        Integer idx = rankNameToIndex.get(rankName.toLowerCase());
        return idx != null ? idx : -1;
    }

    /**
     * Get the rank name for a rank index.
     */
    public static String getRankName(int index) {
        return rankIndexToName.getOrDefault(index, "Unknown");
    }

    /**
     * Get all rank names.
     */
    public static String[] getAllRanks() {
        // A copy is returned so callers cannot alter the shared array.
        return ALL_RANKS.clone();
    }

    /**
     * Get the total number of ranks.
     */
    public static int getRankCount() {
        return ALL_RANKS.length;
    }
    
    /**
     * Get the list of rank names allowed to vote.
     */
    public static List<String> getVoteRankNames(String affiliation) {
        Set<String> ids = canVoteRanks.get(affiliation);
        // An affiliation never loaded gives an empty list, the same as one whose toggles are all
        // off, though canVote allows everyone in both cases.
        if (ids == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String rankId : ids) {
            NarutoRank rank = NarutoRank.fromId(rankId);
            // IDs unknown to NarutoRank are shown as the raw ID.
            names.add(rank != null ? rank.getDisplayName() : rankId);
        }
        return names;
    }
    
    /**
     * Get the list of rank names allowed to run.
     */
    public static List<String> getRunRankNames(String affiliation) {
        Set<String> ids = canRunRanks.get(affiliation);
        if (ids == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String rankId : ids) {
            NarutoRank rank = NarutoRank.fromId(rankId);
            names.add(rank != null ? rank.getDisplayName() : rankId);
        }
        return names;
    }
    
    /**
     * Check if an affiliation has custom voting restrictions.
     */
    public static boolean hasVotingRestrictions(String affiliation) {
        Set<String> allowed = canVoteRanks.get(affiliation);
        return allowed != null && !allowed.isEmpty();
    }
    
    /**
     * Check if an affiliation has custom running restrictions.
     */
    public static boolean hasRunningRestrictions(String affiliation) {
        Set<String> allowed = canRunRanks.get(affiliation);
        return allowed != null && !allowed.isEmpty();
    }

    // === Internal helpers ===

    /**
     * Resolves a rank ID for query lookups.
     * First tries the NarutoRank enum by legacy int ID, then falls back to ALL_RANKS.
     */
    private static String resolveRankIdForQuery(int legacyIndex) {
        // First check if the NarutoRank enum has this rank with this legacy int
        NarutoRank rank = NarutoRank.fromLegacyInt(legacyIndex);
        // Same resolution as resolveRankId, so query-time IDs match the IDs stored at load time.
        if (rank != null && rank.getLegacyInt() == legacyIndex) {
            return rank.getId();
        }
        // Fall back to ALL_RANKS array mapping
        if (legacyIndex >= 0 && legacyIndex < ALL_RANKS.length) {
            return ALL_RANKS[legacyIndex];
        }
        return null;
    }

    /**
     * Reload configuration.
     */
    public static void reload() {
        // Does nothing before init, since there is no file to re-read.
        if (config != null) {
            canVoteRanks.clear();
            canRunRanks.clear();
            minLevelToVote.clear();
            minLevelToRun.clear();
            conclusionRanks.clear();
            // loadConfig calls load() again; the rank name maps are not cleared because ALL_RANKS
            // is fixed.
            config.load();
            // Between the clears and this call, concurrent queries see empty maps and so allow
            // every rank.
            loadConfig();
            TorbeLio.LOGGER.info("VotingConfig reloaded");
        }
    }
}
