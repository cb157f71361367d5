/*
 * Handles the operator command that stops one affiliation's running vote without producing a
 * result. The argument is matched case-insensitively to a configured affiliation, then
 * VoteData.cancelVote reports through its boolean whether there was an active vote to stop.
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
 * Command: /kagevotecancel <affiliation>
 * Cancels an active vote
 */
public class CommandKageVoteCancel extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteCancel(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevotecancel";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevotecancel <affiliation>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        // An unknown name is rejected here, before VoteData is consulted, so cancelVote only ever
        // receives a configured spelling.
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }

        // A false result is read as there being no active vote for the affiliation; unlike the end
        // command, no winner or result is reported.
        boolean cancelled = voteData.cancelVote(affiliation);
        if (cancelled) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Cancelled vote for " + affiliation));
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation));
        }
    }

    /**
     * Returns the configured spelling of the first entry equal to the input ignoring case, or null
     * if none matches or the list is absent.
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

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, KageVoteConfig.getAffiliations());
        }
        return null;
    }
}
