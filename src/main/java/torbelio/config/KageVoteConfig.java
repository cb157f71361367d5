/*
 * Holds the election settings and the list of affiliations that can hold elections, all as shared
 * static fields that other code reads directly. init runs once: it fills the affiliation list by
 * reading an array field from another mod's class through reflection, falling back to a built-in
 * list on any failure, then loads every setting from the file. Settings stored in the file as
 * seconds, minutes, hours or days become milliseconds as they load. reload re-reads the settings
 * but keeps the affiliation list from init.
 */
package torbelio.config;

import java.io.File;
import java.lang.reflect.Field;

import torbelio.TorbeLio;

import net.minecraftforge.common.config.Configuration;

/**
 * Manages the configuration for KageVote player elections.
 * 
 * - KageVote Affiliations = Player election groups (Konoha, Suna, Akatsuki, etc.)
 *   These allow players to hold elections for leadership titles.
 */
public class KageVoteConfig {
    
    /**
     * Null until init runs; reload ignores calls before then.
     */
    private static Configuration config;
    
    // KageVote Player Election Affiliations
    // Loaded from NarutoDestination's CommandAffiliation, with a built-in fallback list
    private static String[] affiliations;
    
    /**
     * Load affiliations from NarutoDestination's CommandAffiliation using reflection.
     */
    private static void loadAffiliationsFromNarutoDestination() {
        // Any failure here lands in the catch and selects the fallback list: the class or field
        // being absent, the class lacking a usable no-argument constructor, or the value not being
        // a String array.
        try {
            // Use reflection to read the affiliations array
            Class<?> commandClass = Class.forName("narutodestination.Mathioks.Commands.CommandAffiliation");
            // getDeclaredField finds only a field declared on that class itself, not an inherited
            // one, and setAccessible lets a private field be read.
            Field affiliationsField = commandClass.getDeclaredField("affiliations");
            affiliationsField.setAccessible(true);
            
            // Create an instance to read the field from
            Object instance = commandClass.newInstance();
            
            // Get the affiliations array
            affiliations = (String[]) affiliationsField.get(instance);
            // If the field holds null, this length lookup throws and the catch replaces the null
            // with the fallback list.
            TorbeLio.LOGGER.info("Successfully loaded " + affiliations.length + " affiliations from NarutoDestination");
        } catch (Exception e) {
            // The fallback has 25 names with "None" first, so index 0 is the entry that
            // ConclusionConfig gives no command section.
            TorbeLio.LOGGER.warn("Could not load affiliations from NarutoDestination, using defaults: " + e.getMessage());
            // Fallback to default list
            affiliations = new String[] {
                "None", "Akatsuki", "Amegakure", "Getsugakure", "Hoshigakure", "Ishigakure",
                "Iwa", "Jomae", "Kiri", "Konoha", "Kumo", "Kusagakure",
                "Nadeshiko", "Otogakure", "RyuchiCave", "Shimogakure", "Suna", "Takigakure",
                "Takumi", "Tanigakure", "MountMyoboku", "Yugagakure", "Yukigakure",
                "Yumegakure", "Shikotsu"
            };
        }
    }
    
    // Voting rules
    public static int minimumVotesToWin = 1;
    /**
     * These initial values hold only until loadConfig overwrites them from the file; if loading
     * throws part-way, the later fields keep whatever they held before.
     */
    public static int minimumCandidates = 1;
    public static boolean allowSelfNomination = true;
    
    // Anti-spam cooldowns (converted to milliseconds internally)
    public static long voteChangeCooldownMs = 60000L;      // 1 minute default
    /**
     * Both cooldowns hold milliseconds, although the file stores seconds and minutes respectively.
     */
    public static long candidateCooldownMs = 300000L;      // 5 minutes default
    
    // Campaigning
    public static int maxCampaignMessageLength = 50;
    
    // Tie-breaking / Runoff
    public static boolean enableRunoffElections = true;
    public static long runoffDurationMs = 3600000L;        // 60 minutes default
    
    // Announcements
    public static boolean announceVoteStart = true;
    public static boolean announceVoteEnd = true;
    public static boolean announceNewCandidate = true;
    public static boolean notifyCandidatesOnVote = true;
    /**
     * Kept in minutes as read, with no millisecond conversion, unlike the cooldowns.
     */
    public static int reminderIntervalMinutes = 30;
    
    // GUI settings
    public static int guiAutoRefreshSeconds = 30;
    public static boolean showProgressBar = true;
    public static boolean requireConfirmation = true;
    
    // Revolution/Petition system
    public static boolean enableRevolutions = false;
    public static int revolutionMinPlayers = 10;
    /**
     * A fraction, not a percent: 0.10 means one in ten affiliation members.
     */
    public static double revolutionMinPercentage = 0.10;  // 10%
    public static boolean revolutionRequireBothThresholds = true;
    public static boolean showRevolutionButton = true;
    /**
     * Both revolution times hold milliseconds converted from the file's days and hours.
     */
    public static long revolutionCooldownMs = 604800000L;   // 7 days default
    public static long revolutionDurationMs = 172800000L;   // 48 hours default
    public static int revolutionMinVotes = 1;
    public static long starterCooldownMs = 604800000L;      // 7 days default - prevents repeat petitions by same player
    public static boolean requirePetitionConfirmation = true; // Require confirmation before starting a petition
    
    /**
     * Initialize the configuration.
     */
    public static void init(File configFile) {
        // Only the first call takes effect; the affiliation list is loaded before the settings,
        // and ConclusionConfig reads that list when it loads, so this must run before
        // ConclusionConfig.init.
        if (config == null) {
            config = new Configuration(configFile);
            // Load affiliations from NarutoDestination before loading config
            loadAffiliationsFromNarutoDestination();
            loadConfig();
        }
    }
    
    /**
     * Load and sync all configuration values.
     */
    private static void loadConfig() {
        // Each getInt or getFloat call creates its property with the default when absent and keeps
        // the result within the given minimum and maximum.
        try {
            config.load();
            
            // Voting rules category
            config.setCategoryComment("voting", "Core voting settings.\nConfigure requirements for elections to be valid.");
            
            minimumVotesToWin = config.getInt(
                "minimumVotesToWin", "voting", 1, 1, 1000,
                "Minimum votes needed for a winner to be declared.\n" +
                "If no candidate reaches this number, the election fails."
            );
            
            minimumCandidates = config.getInt(
                "minimumCandidates", "voting", 1, 1, 500,
                "Minimum candidates required for an election to be valid.\n" +
                "Elections with fewer candidates will end without a winner."
            );
            
            allowSelfNomination = config.getBoolean(
                "allowSelfNomination", "voting", true,
                "Allow players to nominate themselves as candidates.\n" +
                "If false, only admins can add candidates."
            );
            
            // Cooldowns category
            config.setCategoryComment("cooldowns", "Anti-spam and cooldown settings.\nPrevent vote manipulation and spam.");
            
            int voteChangeCooldownSec = config.getInt(
                "voteChangeCooldownSeconds", "cooldowns", 60, 0, 3600,
                "Cooldown (in seconds) before a player can change their vote.\n" +
                "Prevents rapid vote manipulation. Set to 0 to disable."
            );
            // Multiplying by 1000L makes the product a long; the default 60 seconds gives 60000
            // ms.
            voteChangeCooldownMs = voteChangeCooldownSec * 1000L;
            
            int candidateCooldownMin = config.getInt(
                "candidateWithdrawalCooldownMinutes", "cooldowns", 5, 0, 1440,
                "Cooldown (in minutes) before a player can rejoin as candidate after withdrawing.\n" +
                "Prevents abuse of joining/leaving. Set to 0 to disable."
            );
            // With at most 1440 minutes, 1440 * 60 = 86400 still fits in int before the long
            // multiply; the default 5 gives 300000 ms.
            candidateCooldownMs = candidateCooldownMin * 60 * 1000L;
            
            // Campaign settings
            config.setCategoryComment("campaign", "Campaign message settings.\nAllow candidates to set short campaign slogans.");
            
            maxCampaignMessageLength = config.getInt(
                "maxCampaignMessageLength", "campaign", 50, 10, 200,
                "Maximum characters for campaign messages.\n" +
                "Displayed in the candidate list GUI."
            );
            
            // Runoff settings
            config.setCategoryComment("runoff", "Tie-breaker / Runoff election settings.\nConfigure what happens when candidates are tied.");
            
            enableRunoffElections = config.getBoolean(
                "enableRunoffElections", "runoff", true,
                "If tied, automatically start a runoff election between tied candidates.\n" +
                "If false, ties are decided by first registered candidate."
            );
            
            int runoffDurationMin = config.getInt(
                "runoffDurationMinutes", "runoff", 60, 5, 1440,
                "Duration (in minutes) for runoff elections.\n" +
                "Usually shorter than regular elections."
            );
            // The default 60 minutes gives 3600000 ms.
            runoffDurationMs = runoffDurationMin * 60 * 1000L;
            
            // Announcement settings
            config.setCategoryComment("announcements", "Control which events are announced to players.");
            
            announceVoteStart = config.getBoolean(
                "announceVoteStart", "announcements", true,
                "Announce to affiliation members when an election starts."
            );
            
            announceVoteEnd = config.getBoolean(
                "announceVoteEnd", "announcements", true,
                "Announce to all players when an election ends with a winner.\n" +
                "Failures are only announced to the affiliation."
            );
            
            announceNewCandidate = config.getBoolean(
                "announceNewCandidate", "announcements", true,
                "Announce to affiliation members when a new candidate joins."
            );
            
            notifyCandidatesOnVote = config.getBoolean(
                "notifyCandidatesOnVote", "announcements", true,
                "Send a message to candidates when they receive a new vote."
            );
            
            reminderIntervalMinutes = config.getInt(
                "reminderIntervalMinutes", "announcements", 30, 0, 1440,
                "How often to remind players about ongoing elections (in minutes).\n" +
                "Set to 0 to disable reminders."
            );
            
            // GUI settings
            config.setCategoryComment("gui", "GUI appearance and behavior settings.");
            
            guiAutoRefreshSeconds = config.getInt(
                "autoRefreshSeconds", "gui", 30, 0, 300,
                "Automatically refresh open GUI every X seconds.\n" +
                "Keeps vote counts up-to-date. Set to 0 to disable."
            );
            
            showProgressBar = config.getBoolean(
                "showProgressBar", "gui", true,
                "Show a visual progress bar for election time remaining.\n" +
                "Displayed using colored glass panes."
            );
            
            requireConfirmation = config.getBoolean(
                "requireConfirmation", "gui", true,
                "Require confirmation for destructive actions.\n" +
                "Includes: canceling elections, removing candidates, etc."
            );
            
            // Revolution/Petition settings
            config.setCategoryComment("revolution", "Revolution/Petition system settings.\nAllows players to petition for a new election when enough members sign.");
            
            enableRevolutions = config.getBoolean(
                "enableRevolutions", "revolution", false,
                "Enable the revolution/petition system.\n" +
                "When enabled, players can petition for a new Kage election."
            );
            
            revolutionMinPlayers = config.getInt(
                "minPlayers", "revolution", 10, 1, 1000,
                "Minimum number of players required to sign the petition.\n" +
                "Must reach this threshold for the revolution to succeed."
            );
            
            // getFloat returns a float that widens to this double field, so 0.1 is held as roughly
            // 0.10000000149 rather than exactly 0.1.
            revolutionMinPercentage = config.getFloat(
                "minPercentage", "revolution", 0.1f, 0.01f, 1.0f,
                "Minimum percentage of affiliation members required.\n" +
                "0.1 = 10%, 0.25 = 25%, etc."
            );
            
            revolutionRequireBothThresholds = config.getBoolean(
                "requireBothThresholds", "revolution", true,
                "If true, both minPlayers AND minPercentage must be met.\n" +
                "If false, either minPlayers OR minPercentage is sufficient."
            );
            
            showRevolutionButton = config.getBoolean(
                "showRevolutionButton", "revolution", true,
                "Show the petition button in the KageVote GUI.\n" +
                "Only visible if revolutions are enabled."
            );
            
            int revolutionCooldownDays = config.getInt(
                "cooldownDays", "revolution", 7, 0, 365,
                "Cooldown in days after an election concludes before\n" +
                "a new revolution petition can be started. Set to 0 to disable."
            );
            // The long literals keep every step in long arithmetic: 365 days is 31536000000 ms,
            // past the int maximum of 2147483647. The default 7 days gives 604800000 ms.
            revolutionCooldownMs = revolutionCooldownDays * 24L * 60L * 60L * 1000L;
            
            int revolutionDurationHours = config.getInt(
                "durationHours", "revolution", 48, 1, 168,
                "Duration in hours for revolution elections.\n" +
                "Default: 48 hours (2 days)."
            );
            // The default 48 hours gives 172800000 ms; the 168-hour maximum is one week.
            revolutionDurationMs = revolutionDurationHours * 60L * 60L * 1000L;
            
            revolutionMinVotes = config.getInt(
                "minVotesToWin", "revolution", 1, 1, 1000,
                "Minimum votes needed for a winner in revolution elections.\n" +
                "Usually lower than regular elections to ensure conclusion."
            );
            
            int starterCooldownDays = config.getInt(
                "starterCooldownDays", "revolution", 7, 0, 365,
                "Cooldown in days before a player can start another petition.\n" +
                "Prevents the same player from spamming petitions. Set to 0 to disable."
            );
            // Same day-to-millisecond conversion as the revolution cooldown; 0 days gives 0.
            starterCooldownMs = starterCooldownDays * 24L * 60L * 60L * 1000L;
            
            // Shares the key "requireConfirmation" with the GUI setting, but sits in the
            // "revolution" category, so the two are separate properties.
            requirePetitionConfirmation = config.getBoolean(
                "requireConfirmation", "revolution", true,
                "Require confirmation before starting a petition.\n" +
                "Shows a confirmation screen in the GUI."
            );
            
        } catch (Exception e) {
            // Fields read before the failure keep their new values, and the finally block still
            // saves any properties added up to that point.
            TorbeLio.LOGGER.error("Error loading config: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (config.hasChanged()) {
                config.save();
            }
        }
    }
    
    /**
     * Get the list of affiliations.
     */
    public static String[] getAffiliations() {
        // Returns the shared array itself, so a caller writing into it changes the list every
        // other reader sees; null only before init.
        return affiliations;
    }
    
    /**
     * Get affiliation name by index.
     */
    public static String getAffiliationName(int index) {
        // Returns null both before init and for an index outside 0 to length-1, so callers need a
        // null check.
        if (affiliations != null && index >= 0 && index < affiliations.length) {
            return affiliations[index];
        }
        return null;
    }
    
    /**
     * Get affiliation index by name.
     */
    public static int getAffiliationIndex(String name) {
        if (affiliations != null) {
            for (int i = 0; i < affiliations.length; i++) {
                // Matching ignores case and the first match wins, so "konoha" finds "Konoha"; a
                // null name never matches.
                if (affiliations[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        // -1 covers no match, a null name and no list loaded yet.
        return -1;
    }
    
    /**
     * Reload configuration from disk.
     */
    public static void reload() {
        // The settings are read again, but the affiliation list stays as init loaded it.
        if (config != null) {
            config.load();
            loadConfig();
            TorbeLio.LOGGER.info("KageVote configuration reloaded");
        }
    }
}
