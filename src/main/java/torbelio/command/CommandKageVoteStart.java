/*
 * Admin command that opens a timed Kage vote for one affiliation. It checks that at least two
 * arguments were given, resolves the first to a configured affiliation name and parses the second
 * with VoteTimerHandler.parseDuration. Only then does it ask VoteData.startVote to begin,
 * reporting a false result as a vote already running. Tab completion offers the configured
 * affiliation names for the first argument.
 */
package torbelio.command;

import java.util.List;

import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command to start a vote (admin).
 * Usage: /kagevotestart <affiliation> <duration>
 */
public class CommandKageVoteStart extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteStart(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevotestart";
    }

    @Override
    public int func_82362_a() {
        return 2; // Level 2 permissions
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevotestart <affiliation> <duration>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Only args[0] and args[1] are read; any further words are ignored.
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GRAY + "Duration format: 30m, 2h, 1d"));
            return;
        }

        // The matched config entry, not the typed text, is used from here on, so typing a name in
        // any letter case still starts the vote under the config's own spelling.
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }

        long duration = VoteTimerHandler.parseDuration(args[1]);
        // Any parse result of zero or below is treated as invalid, which covers both a failed
        // parse and a zero-length duration.
        if (duration <= 0) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Invalid duration: " + args[1]));
            return;
        }

        // startVote's boolean is the only signal; a false return is always reported as an already
        // active vote.
        if (voteData.startVote(affiliation, duration)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "Started Kage vote for " + affiliation +
                            " (duration: " + VoteTimerHandler.formatDuration(duration) + ")"));
        } else {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "A vote is already active for " + affiliation));
        }
    }

    /**
     * Linear, case-insensitive scan of the config array in which the first match wins. It returns
     * null when the array is null or nothing matches, and the caller turns that into "Unknown
     * affiliation".
     */
    private String findAffiliation(String input) {
        String[] affiliations = KageVoteConfig.getAffiliations();
        if (affiliations == null)
            return null;
        for (String aff : affiliations) {
            if (aff.equalsIgnoreCase(input)) {
                return aff;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Only the first argument position is completed, drawing on the same config array that
        // findAffiliation scans; other positions get null.
        if (args.length == 1) {
            return func_71530_a(args, KageVoteConfig.getAffiliations());
        }
        return null;
    }
}
