/*
 * Handles the operator command that puts a named player on one affiliation's candidate list. The
 * affiliation argument is matched case-insensitively against the configured list, and the player
 * name is resolved through the server's player list. The player's UUID string is checked against
 * the ban list, then passed with the display name to VoteData.addCandidate, whose VoteError
 * decides the reply.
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
 * Command: /kagevoteadd <affiliation> <player>
 * Adds a player as a candidate
 */
public class CommandKageVoteAdd extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteAdd(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoteadd";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoteadd <affiliation> <player>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        // From here on the configured spelling is used, so the input "leaf" against a configured
        // "Leaf" stores and reports "Leaf".
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }

        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[1]));
            return;
        }

        // The UUID string, not the display name, is what both the ban check and addCandidate
        // receive as the player's identity.
        String uuid = target.func_110124_au().toString();

        // Check if player is banned
        if (voteData.isPlayerBanned(uuid)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + target.func_70005_c_() + " is banned from running."));
            return;
        }

        VoteError result = voteData.addCandidate(affiliation, uuid, target.func_70005_c_());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Added " + target.func_70005_c_() + " as candidate for " + affiliation));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
        }
    }

    /**
     * A linear, case-insensitive search that returns the first configured entry matching the
     * input, or null when nothing matches or no affiliations are configured.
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
        } else if (args.length == 2) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
