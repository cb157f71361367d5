/*
 * Turns a finished election into server commands. init reads a global command list once. It also
 * reads one list per affiliation that KageVoteConfig reports, trimming entries and dropping blank
 * ones into shared static state, so KageVoteConfig must be initialised first or no per-affiliation
 * lists are created. executeWinnerCommands sets the winner's rank from VotingConfig, runs the
 * global list, then runs the affiliation's own list. Each entry passes through executeCommand,
 * which skips comment lines and fills in placeholders. reload re-reads the same file into that
 * state.
 */
package torbelio.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torbelio.TorbeLio;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.common.config.Configuration;

/**
 * Manages the configuration for vote conclusion actions.
 * Allows customizable commands to be run when a vote concludes.
 */
public class ConclusionConfig {
    
    /**
     * Created once by init; reload does nothing while this is still null, so init must come first.
     */
    private static Configuration config;
    
    // Affiliation-specific commands (key = affiliation name, value = list of commands)
    private static Map<String, List<String>> affiliationCommands = new HashMap<String, List<String>>();
    
    // Global commands run for ALL affiliations on ALL conclusions
    private static List<String> globalCommands = new ArrayList<String>();
    
    /**
     * Initialize the conclusion configuration.
     */
    public static void init(File configFile) {
        // Guarded so that repeat calls keep the first file; reload is the way to re-read values.
        if (config == null) {
            config = new Configuration(configFile);
            loadConfig();
        }
    }
    
    /**
     * Load and sync configuration values.
     */
    private static void loadConfig() {
        try {
            config.load();
            
            // Global commands section
            String[] globalCmds = config.getStringList("commands", "global", 
                new String[]{"say <n> has been elected as the new leader of <affiliation>!"},
                "Commands to run for ALL affiliations when a vote concludes.\n" +
                "Note: The winner's rank is set automatically from Voting.cfg (conclusionRank)\n" +
                "Placeholders: <n> = winner name, <uuid> = winner UUID, <affiliation> = affiliation name, <affiliation_lower> = lowercase affiliation");
            
            // Cleared before refilling so a reload replaces the global list instead of appending
            // to it.
            globalCommands.clear();
            for (String cmd : globalCmds) {
                if (!cmd.trim().isEmpty()) {
                    globalCommands.add(cmd.trim());
                }
            }
            
            // Dynamically create sections for all affiliations
            String[] affiliations = KageVoteConfig.getAffiliations();
            // Null when KageVoteConfig has not been initialised, in which case only the global
            // list is loaded.
            if (affiliations != null) {
                for (String affiliation : affiliations) {
                    // The "None" affiliation gets no section, so a conclusion for it runs only the
                    // rank and global commands.
                    if (!"None".equals(affiliation)) {
                        String[] defaultCommands = getDefaultCommandsForAffiliation(affiliation);
                        // The default is written only when the property is missing; a value
                        // already in the file is used as it stands.
                        String[] cmds = config.getStringList("commands", "affiliation." + affiliation, 
                            defaultCommands,
                            "Additional commands to run when " + affiliation + " elects a new leader.\n" +
                            "Note: The winner's rank is set automatically from Voting.cfg\n" +
                            "Placeholders: <n> = winner name, <uuid> = winner UUID, <affiliation> = affiliation name");
                        
                        List<String> cmdList = new ArrayList<String>();
                        for (String cmd : cmds) {
                            if (!cmd.trim().isEmpty()) {
                                cmdList.add(cmd.trim());
                            }
                        }
                        // Each put replaces the affiliation's earlier list, so a reload swaps in
                        // freshly read commands for every listed affiliation.
                        affiliationCommands.put(affiliation, cmdList);
                    }
                }
            }
            
        } catch (Exception e) {
            // A failure part-way leaves the lists already filled in place, and the finally block
            // still writes back any defaults added before it.
            TorbeLio.LOGGER.error("Error loading conclusion config: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (config.hasChanged()) {
                config.save();
            }
        }
    }
    
    /**
     * Get default commands for a specific affiliation.
     */
    private static String[] getDefaultCommandsForAffiliation(String affiliation) {
        // Every default begins with "#", which executeCommand skips, so a freshly generated file
        // runs no affiliation commands until an operator removes that marker.
        switch (affiliation) {
            // Villages
            case "Konoha": return new String[]{"# pex user <n> group add Hokage"};
            case "Suna": return new String[]{"# pex user <n> group add Kazekage"};
            case "Kiri": return new String[]{"# pex user <n> group add Mizukage"};
            case "Kumo": return new String[]{"# pex user <n> group add Raikage"};
            case "Iwa": return new String[]{"# pex user <n> group add Tsuchikage"};
            
            // Organizations
            case "Akatsuki": return new String[]{"# pex user <n> group add AkatsukiLeader"};
            
            // All other affiliations - only a placeholder comment
            default: return new String[]{"# Add custom commands here"};
        }
    }
    
    /**
     * Execute all configured commands for a vote conclusion.
     */
    public static void executeWinnerCommands(String affiliation, String winnerName, String winnerUuid) {
        // With no server instance there is nothing to send commands to, so the whole conclusion
        // step is skipped silently.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;
        
        // First, set the conclusion rank from Voting.cfg
        String conclusionRank = VotingConfig.getConclusionRank(affiliation);
        if (conclusionRank != null && !conclusionRank.isEmpty()) {
            // Built from the raw winner name with no placeholder handling; rank "Kage" and winner
            // "Player1" give "setrank Kage Player1".
            String rankCommand = "setrank " + conclusionRank + " " + winnerName;
            TorbeLio.LOGGER.info("Setting conclusion rank: " + rankCommand);
            try {
                // Sent straight to the command manager on every server type, unlike the queued
                // path in executeCommand; a failure is logged and the later commands still run.
                server.func_71187_D().func_71556_a(server, rankCommand);
            } catch (Exception e) {
                TorbeLio.LOGGER.error("Failed to set conclusion rank: " + e.getMessage());
            }
        }
        
        // Execute global commands
        for (String cmd : globalCommands) {
            executeCommand(server, cmd, affiliation, winnerName, winnerUuid);
        }
        
        // Execute affiliation-specific commands
        List<String> affCmds = affiliationCommands.get(affiliation);
        // An affiliation with no loaded list, such as "None", runs only the rank and global
        // commands.
        if (affCmds != null) {
            for (String cmd : affCmds) {
                executeCommand(server, cmd, affiliation, winnerName, winnerUuid);
            }
        }
    }
    
    /**
     * Execute a single command with placeholder substitution.
     * Handles both dedicated and integrated servers.
     */
    private static void executeCommand(MinecraftServer server, String command, String affiliation, 
                                       String winnerName, String winnerUuid) {
        // Skip empty commands and comments
        command = command.trim();
        // Checked after trimming, so "  # note" is skipped as well.
        if (command.isEmpty() || command.startsWith("#")) {
            return;
        }
        
        // Remove leading / if present
        if (command.startsWith("/")) {
            // Only one leading slash is dropped: "/say hi" becomes "say hi".
            command = command.substring(1);
        }
        
        // Replace placeholders
        String processedCmd = command
                .replace("<n>", winnerName)
                .replace("<uuid>", winnerUuid)
                .replace("<affiliation>", affiliation)
                .replace("<affiliation_lower>", affiliation.toLowerCase());
        
        // Log the command being executed
        TorbeLio.LOGGER.info("Queuing command: " + processedCmd);
        
        // With winner "Player1" and affiliation "Suna", the default global line now reads "say
        // Player1 has been elected as the new leader of Suna!". Each command has its own try, so
        // one failure does not stop the rest.
        try {
            if (server instanceof DedicatedServer) {
                // Dedicated server: queue the command
                ((DedicatedServer) server).func_71331_a(processedCmd, server);
            } else {
                // Other servers: run it directly through the command manager
                server.func_71187_D().func_71556_a(server, processedCmd);
            }
        } catch (Exception e) {
            TorbeLio.LOGGER.error("Failed to queue command '" + processedCmd + "': " + e.getMessage());
        }
    }
    
    /**
     * Reload configuration from disk.
     */
    public static void reload() {
        // Ignored before init; the affiliation names are not fetched again, so only affiliations
        // known at the first load get new lists.
        if (config != null) {
            config.load();
            loadConfig();
            TorbeLio.LOGGER.info("Conclusion configuration reloaded");
        }
    }
}
