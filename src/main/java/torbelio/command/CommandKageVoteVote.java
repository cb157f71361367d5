/*
 * Lets a player cast or change their vote for a candidate in their own affiliation's running
 * election. It passes the same chain of gates as the self-nomination command, using VotingConfig's
 * voting rules in place of its running rules. It then resolves the typed candidate name against
 * the candidate map from VoteData.getCandidates. Before calling castVote it records whether the
 * voter had already voted, and that earlier answer picks between "Changed your vote" and "Voted
 * for" on success. Tab completion repeats the reflective lookup to list candidate names from the
 * sender's affiliation.
 */
package torbelio.command;

import java.util.List;
import java.util.Map;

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
 * Command to vote for a candidate.
 * Usage: /kagevotevote <candidate>
 */
public class CommandKageVoteVote extends CommandBase {

    /**
     * All vote state lives in this object; the command keeps none between calls.
     */
    private final VoteData voteData;

    public CommandKageVoteVote(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevotevote";
    }

    @Override
    public int func_82362_a() {
        return 0; // Everyone can use
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Only server-side player objects pass; func_71515_b checks again before its cast.
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevotevote <candidate>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Only players can vote."));
            return;
        }

        // Only args[0] is used as the candidate name; extra words are ignored.
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;

        // Get player data via reflection
        int affIndex;
        String rankId;
        int level;

        // This reflective block matches CommandKageVoteRun's and the completion method below, so a
        // change to the external class must be mirrored in all three. Any exception, including a
        // failed cast or a null props, aborts with a red message.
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
        // "None" is refused just like an index with no name.
        if (affiliation == null || "None".equals(affiliation)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "You must belong to an affiliation to vote."));
            return;
        }

        // Check vote requirements
        if (!VotingConfig.canVote(affiliation, rankId)) {
            List<String> allowedRanks = VotingConfig.getVoteRankNames(affiliation);
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Your rank (" + rankId + ") cannot vote."));
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GRAY + "Allowed ranks: " + String.join(", ", allowedRanks)));
            return;
        }

        // Check level
        int minLevel = VotingConfig.getMinLevelToVote(affiliation);
        // Strict comparison: a level equal to the minimum may vote.
        if (level < minLevel) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Your level (" + level + ") is too low to vote. Minimum: " + minLevel));
            return;
        }

        // Check active vote
        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }

        // Find candidate by name (case-insensitive)
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        String candidateUuid = null;
        // This starts as the raw input and is replaced by the stored spelling on a match. A player
        // who types a name in all lowercase therefore sees the candidate's name as stored in the
        // reply.
        String candidateName = args[0];

        // Case-insensitive linear scan; if two stored names differ only in case, the first one in
        // the map's iteration order wins.
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(candidateName)) {
                candidateUuid = entry.getKey();
                candidateName = entry.getValue();
                break;
            }
        }

        if (candidateUuid == null) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Candidate not found: " + args[0]));
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GRAY + "Use /kagevotecandidates to see available candidates."));
            return;
        }

        // Cast vote
        String voterUuid = player.func_110124_au().toString();
        // Read before castVote so that it reflects the state before this vote; it only chooses the
        // wording of the success reply.
        boolean hadVote = voteData.hasVoted(affiliation, voterUuid);

        VoteError result = voteData.castVote(affiliation, voterUuid, candidateUuid);

        if (result.isSuccess()) {
            if (hadVote) {
                sender.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "Changed your vote to " + candidateName + "."));
            } else {
                sender.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "Voted for " + candidateName + "!"));
            }
        } else {
            // ALREADY_VOTED_SAME and VOTE_CHANGE_COOLDOWN get custom text; every other failure
            // code uses the enum's own coloured message.
            switch (result) {
                case ALREADY_VOTED_SAME:
                    sender.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.YELLOW + "You already voted for this candidate."));
                    break;
                case VOTE_CHANGE_COOLDOWN:
                    // The argument order here is voter UUID then affiliation, the reverse of
                    // castVote's.
                    long remaining = voteData.getVoteChangeCooldownRemaining(voterUuid, affiliation);
                    String timeStr = VoteTimerHandler.formatDuration(remaining);
                    sender.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.RED + "Please wait " + timeStr + " before changing your vote."));
                    break;
                default:
                    sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
                    break;
            }
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Completion applies only to players and only to the first argument. Any reflective
        // failure is swallowed and returns null, so pressing tab simply offers nothing.
        if (args.length == 1 && sender instanceof EntityPlayerMP) {
            // Tab complete candidate names
            try {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                int affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
                String affiliation = KageVoteConfig.getAffiliationName(affIndex);

                if (affiliation == null)
                    return null;

                Map<String, String> candidates = voteData.getCandidates(affiliation);
                // Suggestions are the stored display names of the current candidates.
                return func_71530_a(args, candidates.values().toArray(new String[0]));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
