/*
 * Runs timed vote work from the server tick. On each END-phase tick four counters advance, and
 * each job runs and resets its counter once that counter reaches its threshold. Every 20 ticks,
 * expired votes are ended through VoteData and scheduled votes are checked. GUI refresh and chat
 * reminders use intervals read from config and are skipped when those values are zero or less.
 * Stale data is cleaned every 6000 ticks. Static helpers turn duration text into milliseconds,
 * milliseconds into text, and relative schedule text into an epoch time.
 */
package torbelio.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashSet;
import java.util.Set;

import torbelio.TorbeLio;
import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;
import torbelio.gui.KageVoteGUIManager;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Server tick handler that manages vote timers, scheduled votes, automatic expiration,
 * and periodic reminder notifications to online players.
 */
public class VoteTimerHandler {

    private final VoteData voteData;
    /**
     * Each job has its own counter so that different intervals do not interfere, and each counter
     * goes back to 0 only when its own job runs.
     */
    private int tickCounter = 0;
    private int reminderTickCounter = 0;
    private int guiRefreshTickCounter = 0;
    private int cleanupTickCounter = 0;

    // Check for expired and scheduled votes every second (20 ticks)
    private static final int CHECK_INTERVAL_TICKS = 20;

    // Cleanup stale data every 5 minutes (6000 ticks)
    private static final int CLEANUP_INTERVAL_TICKS = 6000;

    public VoteTimerHandler(VoteData voteData) {
        this.voteData = voteData;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so filtering to END keeps each
        // counter at one increment per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        reminderTickCounter++;
        guiRefreshTickCounter++;
        cleanupTickCounter++;

        // Check vote expiration and scheduled votes
        if (tickCounter >= CHECK_INTERVAL_TICKS) {
            tickCounter = 0;

            // Check for expired active votes
            checkExpiredVotes();

            // Check for votes that should start
            checkScheduledVotes();
        }

        // Auto-refresh open GUIs if configured
        if (KageVoteConfig.guiAutoRefreshSeconds > 0) {
            // The interval is recomputed every tick, so a config change applies at the next
            // comparison. For example, 5 seconds gives 100 ticks. The counter keeps growing while
            // refresh is disabled, so enabling it later makes it fire on the next tick.
            int refreshTicks = KageVoteConfig.guiAutoRefreshSeconds * 20;
            if (guiRefreshTickCounter >= refreshTicks) {
                guiRefreshTickCounter = 0;
                refreshOpenGuis();
            }
        }

        // Send vote reminders
        if (KageVoteConfig.reminderIntervalMinutes > 0) {
            // For example, 10 minutes is 10 * 60 * 20 = 12000 ticks.
            int reminderTicks = KageVoteConfig.reminderIntervalMinutes * 60 * 20;
            if (reminderTickCounter >= reminderTicks) {
                reminderTickCounter = 0;
                sendReminders();
            }
        }

        // Periodic cleanup
        if (cleanupTickCounter >= CLEANUP_INTERVAL_TICKS) {
            cleanupTickCounter = 0;
            voteData.cleanupStaleData();
        }
    }

    private void checkExpiredVotes() {
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        // Expired affiliations are collected first and ended in a second loop, so the active set
        // is not iterated while endVote runs.
        Set<String> toEnd = new HashSet<String>();

        for (String affiliation : activeAffiliations) {
            long remaining = voteData.getTimeRemaining(affiliation);
            // A remaining time of exactly zero also counts as expired.
            if (remaining <= 0) {
                toEnd.add(affiliation);
            }
        }

        for (String affiliation : toEnd) {
            TorbeLio.LOGGER.info("Vote for " + affiliation + " has expired, concluding...");
            voteData.endVote(affiliation);
        }
    }

    private void checkScheduledVotes() {
        voteData.checkScheduledVotes();
    }

    private void refreshOpenGuis() {
        KageVoteGUIManager.getInstance().refreshAllGuis();
    }

    /**
     * Sends reminder messages to online players about active votes.
     * Only affects players in the relevant affiliations.
     */
    private void sendReminders() {
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        if (activeAffiliations.isEmpty()) return;

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        for (String affiliation : activeAffiliations) {
            VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
            if (vote == null) continue;

            long remaining = voteData.getTimeRemaining(affiliation);
            String timeStr = formatDuration(remaining);
            // A player gets this reminder only when the affiliation number from ExtendedPlayer
            // equals this index.
            int affIndex = KageVoteConfig.getAffiliationIndex(affiliation);
            String voteType = vote.isRunoff ? " (RUNOFF)" : "";

            // The player list is untyped, so each entry is cast to EntityPlayerMP.
            for (Object obj : server.func_71203_ab().field_72404_b) {
                EntityPlayerMP player = (EntityPlayerMP) obj;
                try {
                    // The affiliation is read by reflection. Any failure for a player, such as a
                    // missing class or method or a failed cast, is caught, and only that player is
                    // skipped. The lookup is repeated for every player and every active
                    // affiliation.
                    Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                    Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                    int playerAff = (Integer) epClass.getMethod("getAffiliation").invoke(props);

                    if (playerAff == affIndex) {
                        player.func_145747_a(new ChatComponentText(
                                EnumChatFormatting.YELLOW + "[KageVote] Reminder: A Kage election" + voteType
                                + " is ongoing for " + affiliation + "! "
                                + EnumChatFormatting.GOLD + timeStr + EnumChatFormatting.YELLOW + " remaining. "
                                + "Candidates: " + vote.candidates.size()
                                + ", Votes cast: " + vote.votes.size()));
                    }
                } catch (Exception e) { /* skip */ }
            }
        }
    }

    /**
     * Parses a duration string with a single unit suffix like "45s", "30m", "1h", "2d" into milliseconds.
     * A plain number is taken as minutes. Returns -1 if the number is invalid.
     */
    public static long parseDuration(String input) {
        // Only the last character is checked as a unit. For example, "1.5h" gives 1.5 * 3600000 =
        // 5400000, and "90" is read as 90 minutes, also 5400000. An empty or non-numeric number
        // part makes parseDouble throw, so the result is -1. A negative number such as "-5m"
        // parses to -300000.
        input = input.toLowerCase().trim();
        long multiplier;
        String numberPart;

        if (input.endsWith("d")) {
            multiplier = 86400000L;
            numberPart = input.substring(0, input.length() - 1);
        } else if (input.endsWith("h")) {
            multiplier = 3600000L;
            numberPart = input.substring(0, input.length() - 1);
        } else if (input.endsWith("m")) {
            multiplier = 60000L;
            numberPart = input.substring(0, input.length() - 1);
        } else if (input.endsWith("s")) {
            multiplier = 1000L;
            numberPart = input.substring(0, input.length() - 1);
        } else {
            // No suffix: minutes
            multiplier = 60000L;
            numberPart = input;
        }

        try {
            double value = Double.parseDouble(numberPart);
            // The cast truncates toward zero, so "0.0005s" becomes 0.
            return (long)(value * multiplier);
        } catch (NumberFormatException e) {
            return -1; // Invalid
        }
    }

    /**
     * Formats milliseconds into a human-readable string.
     */
    public static String formatDuration(long millis) {
        // Each unit is derived from the one before it by integer division. For example, 90061000
        // ms gives 90061 s, 1501 m, 25 h and 1 d, which prints as "1d 1h". Anything under 1000 ms
        // prints as "0s".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        // Only the largest nonzero unit and the next smaller one are shown, and smaller parts are
        // dropped.
        if (days > 0) return days + "d " + (hours % 24) + "h";
        if (hours > 0) return hours + "h " + (minutes % 60) + "m";
        if (minutes > 0) return minutes + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    /**
     * Parses a relative schedule time string like "2h30m" or "1d 12h".
     * Returns epoch millis for the scheduled start time, or -1 if invalid or zero.
     */
    public static long parseScheduleTime(String input) {
        input = input.toLowerCase().trim();
        long totalMs = 0;

        StringBuilder numberBuffer = new StringBuilder();
        // Digits and dots are buffered, and a number is applied when the next non-digit arrives. A
        // trailing number with no unit after it is ignored. For example, "2h30m" gives 7200000 +
        // 1800000 = 9000000. In "1d 12h" the space comes with an empty buffer and is skipped.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                numberBuffer.append(c);
            } else {
                // A non-numeric character ends the current number; unknown units are ignored
                if (numberBuffer.length() > 0) {
                    try {
                        // A buffer with more than one dot, such as "1.2.3", fails to parse and
                        // makes the whole result -1.
                        double value = Double.parseDouble(numberBuffer.toString());
                        switch (c) {
                            case 'd': totalMs += (long)(value * 24.0 * 60.0 * 60.0 * 1000.0); break;
                            case 'h': totalMs += (long)(value * 60.0 * 60.0 * 1000.0); break;
                            case 'm': totalMs += (long)(value * 60.0 * 1000.0); break;
                            case 's': totalMs += (long)(value * 1000.0); break;
                            default: break;
                        }
                    } catch (NumberFormatException e) {
                        return -1; // Invalid
                    }
                    numberBuffer = new StringBuilder();
                }
            }
        }

        // The offset is added to the current clock to give an absolute start time. A total of
        // zero, from empty input or only unknown units, returns -1.
        return totalMs > 0 ? System.currentTimeMillis() + totalMs : -1;
    }
}
