/*
 * Handles the operator command that takes a named player off one affiliation's candidate list. The
 * affiliation is matched case-insensitively against the configured list, and the name is resolved
 * through the server's player list. The player's UUID string then goes to
 * VoteData.removeCandidate, whose VoteError decides between a success line and its colored message
 * for that affiliation.
 */
package torbelio.command;

import java.util.List;

import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;
import torbelio.data.VoteError;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command: /kagevoteremove <affiliation> <player>
 * Removes a player from candidates
 */
public class CommandKageVoteRemove extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteRemove(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoteremove";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoteremove <affiliation> <player>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }

        // The name must resolve to a player that the player list returns; otherwise the command
        // stops with a not-found message before touching vote data.
        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[1]));
            return;
        }

        // No ban check is made here, so a banned player can still be removed; the candidate is
        // identified by UUID string, the same key the add command uses.
        VoteError result = voteData.removeCandidate(affiliation, target.func_110124_au().toString(), false);
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Removed " + target.func_70005_c_() + " from candidates."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
        }
    }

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
     * The first argument completes affiliations and the second the server's known player names;
     * later positions offer nothing.
     */
    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, KageVoteConfig.getAffiliations());
        } else if (args.length == 2) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
