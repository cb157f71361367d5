/*
 * Lets a player nominate themselves as a Kage candidate in their own affiliation's election.
 * func_71515_b runs a fixed chain of checks and stops at the first failure with a red chat line.
 * The checks are: the sender is a player, the self-nomination switch is on, the player is not
 * banned, their data can be read reflectively, they belong to an affiliation, their rank and level
 * meet the VotingConfig rules, and a vote is active. Only after every check passes does it call
 * VoteData.addCandidate and turn the returned VoteError into a reply.
 */
package torbelio.command;

import java.util.List;

import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;
import torbelio.data.VoteData;
import torbelio.data.VoteError;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command to run for Kage (self-nomination).
 * Usage: /kagevoterun
 */
public class CommandKageVoteRun extends CommandBase {

    /**
     * Holds the bans, votes, candidates and cooldowns this command reads and changes; the command
     * keeps no state of its own.
     */
    private final VoteData voteData;

    public CommandKageVoteRun(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoterun";
    }

    @Override
    public int func_82362_a() {
        return 0; // Everyone can use
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Only server-side player objects pass; func_71515_b repeats the same test before it casts
        // the sender.
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoterun";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Only players can run for election."));
            return;
        }

        // The config switch is tested before the ban check and the reflective lookup, so when
        // self-nomination is off no player data is read.
        if (!KageVoteConfig.allowSelfNomination) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Self-nomination is disabled."));
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        // The UUID string, not the display name, is the key used for the ban check, the candidacy
        // and the cooldown lookup below.
        String uuid = player.func_110124_au().toString();

        // Check ban
        if (voteData.isPlayerBanned(uuid)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "You are banned from running in elections."));
            return;
        }

        // Get player data via reflection
        int affIndex;
        String rankId;
        int level;

        // The external ExtendedPlayer class is looked up by name on each call. Any failure falls
        // into the catch and aborts the command: the class or a method being absent, a null props
        // passed to an instance method, or a return value of the wrong type failing its cast.
        try {
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
            affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
            rankId = (String) epClass.getMethod("getRank").invoke(props);
            level = (int) epClass.getMethod("getLevel").invoke(props);
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Could not get your player data."));
            return;
        }

        // Get affiliation name
        String affiliation = KageVoteConfig.getAffiliationName(affIndex);
        // The literal "None" is refused the same way as an index with no name.
        if (affiliation == null || "None".equals(affiliation)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "You must belong to an affiliation to run."));
            return;
        }

        // Check run requirements
        if (!VotingConfig.canRun(affiliation, rankId)) {
            // The allowed-rank list is only fetched on this failure path, to show the player why
            // they were refused.
            List<String> allowedRanks = VotingConfig.getRunRankNames(affiliation);
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Your rank (" + rankId + ") cannot run for Kage."));
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GRAY + "Allowed ranks: " + String.join(", ", allowedRanks)));
            return;
        }

        // Check level
        int minLevel = VotingConfig.getMinLevelToRun(affiliation);
        // The comparison is strict, so a level equal to the minimum passes: with a minimum of 20,
        // level 20 may run and level 19 may not.
        if (level < minLevel) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Your level (" + level + ") is too low to run. Minimum: " + minLevel));
            return;
        }

        // Check active vote
        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }

        // Add candidate
        VoteError result = voteData.addCandidate(affiliation, uuid, player.func_70005_c_());

        // ALREADY_CANDIDATE and CANDIDATE_COOLDOWN get custom text; every other failure code falls
        // to the enum's own coloured message.
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "You are now a candidate for Kage of " + affiliation + "!"));
        } else {
            switch (result) {
                case ALREADY_CANDIDATE:
                    sender.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.YELLOW + "You are already a candidate."));
                    break;
                case CANDIDATE_COOLDOWN:
                    // The remaining cooldown is queried fresh from VoteData only for this reply;
                    // its argument order is UUID first, then affiliation, the reverse of
                    // addCandidate's.
                    long remaining = voteData.getCandidateCooldownRemaining(uuid, affiliation);
                    String timeStr = VoteTimerHandler.formatDuration(remaining);
                    sender.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.RED + "Please wait " + timeStr + " before rejoining as candidate."));
                    break;
                default:
                    sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
                    break;
            }
        }
    }
}
