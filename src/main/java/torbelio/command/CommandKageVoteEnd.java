/*
 * Handles the operator command that closes one affiliation's vote early and reports its outcome.
 * The affiliation argument is matched case-insensitively to the configured list. VoteData.endVote
 * then returns a VoteResult, or null when there was no active vote.
 */
package torbelio.command;

import java.util.List;

import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command: /kagevoteend <affiliation>
 * Ends a vote and shows results
 */
public class CommandKageVoteEnd extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteEnd(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoteend";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoteend <affiliation>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }

        // There are three outcomes: null means there was nothing to end, a result with valid false
        // means the vote closed without a winner, and valid true carries the winner's name and
        // vote total.
        VoteData.VoteResult result = voteData.endVote(affiliation);
        if (result != null) {
            if (result.valid) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Vote concluded! Winner: " +
                    result.winnerName + " with " + result.winnerVotes + " votes."));
            } else {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "Vote concluded without a valid result (not enough candidates/votes)."));
            }
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation));
        }
    }

    /**
     * Same lookup as the other commands: the configured spelling of the first case-insensitive
     * match, or null when there is none or no list is configured.
     */
    private String findAffiliation(String input) {
        String[] affiliations = KageVoteConfig.getAffiliations();
        if (affiliations == null) return null;

        for (String aff : affiliations) {
            if (aff.equalsIgnoreCase(input)) {
                return aff;
            }
        }
        return null;
    }

    /**
     * Completion offers affiliations for the first argument only.
     */
    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, KageVoteConfig.getAffiliations());
        }
        return null;
    }
}
