/*
 * Lists the candidates in one affiliation's active vote, with each one's vote count and the time
 * left, for any sender. The affiliation comes from the argument. When no argument is given and the
 * sender is a player, it comes from the player's own affiliation, read by reflection from another
 * mod's player data. Once an affiliation is known and its vote is active, names come from
 * VoteData.getCandidates and counts from getVoteCount for each candidate key.
 */
package torbelio.command;

import java.util.List;
import java.util.Map;

import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command: /kagevotecandidates [affiliation]
 * Lists voting candidates with names and vote counts (default permission)
 */
public class CommandKageVoteCandidates extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteCandidates(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevotecandidates";
    }

    @Override
    public int func_82362_a() {
        return 0; // Default permission
    }

    /**
     * Returning true here lets every sender run the command regardless of the permission level
     * above.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true; // Default permission - anyone can use
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevotecandidates [affiliation]";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        String affiliation = null;

        // An argument always takes priority; an unknown argument leaves affiliation null and ends
        // in the usage message rather than an unknown-affiliation error.
        if (args.length > 0) {
            affiliation = findAffiliation(args[0]);
        } else if (sender instanceof EntityPlayerMP) {
            // Try to get player's affiliation
            try {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                // Reflection avoids any compile-time link to the other mod's player data; the
                // affiliation index it yields is turned into a name by KageVoteConfig.
                Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                int affIndex = (Integer) epClass.getMethod("getAffiliation").invoke(props);
                affiliation = KageVoteConfig.getAffiliationName(affIndex);
            } catch (Exception e) {
                // Ignore
            }
        }

        // Reached with null when the argument is unknown, when a non-player sends no argument, or
        // when any reflective step fails, since every exception there is swallowed.
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }

        // Get candidates with vote counts
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        long remaining = voteData.getTimeRemaining(affiliation);

        // Header
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + "=== Candidates for " + affiliation + " ==="));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Time remaining: " + VoteTimerHandler.formatDuration(remaining)));

        if (candidates.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "No candidates yet. Use /kagevoterun to join!"));
        } else {
            // Numbering starts at 1 and follows the map's iteration order; each key is passed back
            // to getVoteCount and each value is shown as the candidate's name.
            int i = 1;
            for (Map.Entry<String, String> entry : candidates.entrySet()) {
                int votes = voteData.getVoteCount(affiliation, entry.getKey());
                sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.YELLOW + "" + i + ". " +
                    EnumChatFormatting.WHITE + entry.getValue() +
                    EnumChatFormatting.GRAY + " - " + votes + " vote(s)"
                ));
                i++;
            }
        }

        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Use /kagevotevote <name> to vote."));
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

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, KageVoteConfig.getAffiliations());
        }
        return null;
    }
}
