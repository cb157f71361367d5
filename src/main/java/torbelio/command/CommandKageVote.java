/*
 * Turns one chat command and its first word into a call to a handler, with `/kagevote start X 2h`
 * and `/kagevote vote Name` as examples. The handlers check the sender and resolve affiliations
 * and players. They then call the shared VoteData to start, end or cancel votes, manage candidates
 * and bans, cast votes and list results. The switch picks the handler from the lower-cased first
 * argument, and the remaining arguments are copied into a shorter array so each handler reads its
 * own parameters from index 0. Admin handlers run hasPermission before anything else. Run, vote,
 * candidates and candidate completion read the player's affiliation index, rank and level from an
 * external player-data class by reflection and check them against KageVoteConfig and VotingConfig.
 * Every outcome is passed back to the sender as colored ChatComponentText.
 */
package torbelio.command;

import java.util.List;
import java.util.Map;
import java.util.Set;

import torbelio.config.ConclusionConfig;
import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;
import torbelio.data.VoteData;
import torbelio.data.VoteError;
import torbelio.gui.KageVoteGUIManager;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Main command handler for Kage Voting.
 * /kagevote start|end|cancel|add|remove|ban|unban|run|vote|candidates|status
 */
public class CommandKageVote extends CommandBase {
    
    /**
     * Vote state given by the constructor and never replaced afterwards; all vote, candidate, ban
     * and status handlers, the GUI opening and the completion of candidate names work on this one
     * instance.
     */
    private final VoteData voteData;
    
    public CommandKageVote(VoteData voteData) {
        this.voteData = voteData;
    }
    
    @Override
    public String func_71517_b() {
        // Must stay equal to the word used in the usage string and the help lines below
        // ("/kagevote"), or the texts shown to players would no longer match the command.
        return "kagevote";
    }
    
    @Override
    public int func_82362_a() {
        return 0; // Allow all players, we'll check permissions per-subcommand
    }
    
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Accepts every sender here; the actual gating happens later, per subcommand, through
        // hasPermission for admin actions and through the EntityPlayerMP checks for run, vote and
        // gui.
        return true;
    }
    
    @Override
    public String func_71518_a(ICommandSender sender) {
        // Text only; it is not parsed, so adding a subcommand to the switch needs a matching edit
        // here, in showHelp and in the completion list.
        return "/kagevote <start|end|cancel|add|remove|ban|unban|run|vote|candidates|status|reload> ...";
    }
    
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // No arguments - open GUI for players, show help for console
        if (args.length == 0) {
            // Only EntityPlayerMP senders can be handed to the GUI manager, so any other sender
            // (such as the console) gets the help text instead of an error.
            if (sender instanceof EntityPlayerMP) {
                KageVoteGUIManager.getInstance().openGui((EntityPlayerMP) sender, voteData);
            } else {
                showHelp(sender);
            }
            return;
        }

        // Only the subcommand is lower-cased, so "START" and "start" reach the same case; the
        // remaining words keep their case and are matched case-insensitively later by
        // findAffiliation or the candidate lookup.
        String subCommand = args[0].toLowerCase();
        // args has at least one element here, so the length is zero or more; for example
        // ["start","X","2h"] becomes ["X","2h"], and a bare "status" gives an empty array.
        String[] subArgs = new String[args.length - 1];
        System.arraycopy(args, 1, subArgs, 0, subArgs.length);

        switch (subCommand) {
            case "gui":
                if (sender instanceof EntityPlayerMP) {
                    KageVoteGUIManager.getInstance().openGui((EntityPlayerMP) sender, voteData);
                } else {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Only players can use the GUI."));
                }
                break;
            case "help":
                showHelp(sender);
                break;
            case "start":
                handleStart(sender, subArgs);
                break;
            case "end":
                handleEnd(sender, subArgs);
                break;
            case "cancel":
                handleCancel(sender, subArgs);
                break;
            case "add":
                handleAdd(sender, subArgs);
                break;
            case "remove":
                handleRemove(sender, subArgs);
                break;
            case "ban":
                handleBan(sender, subArgs);
                break;
            case "unban":
                handleUnban(sender, subArgs);
                break;
            case "run":
                handleRun(sender, subArgs);
                break;
            case "vote":
                handleVote(sender, subArgs);
                break;
            case "candidates":
                handleCandidates(sender, subArgs);
                break;
            case "status":
                handleStatus(sender, subArgs);
                break;
            case "reload":
                handleReload(sender);
                break;
            // Any unrecognised subcommand shows the help text rather than an error message.
            default:
                showHelp(sender);
                break;
        }
    }
    
    /**
     * The player commands are listed to every sender, and the admin block is appended only when
     * the operator check below passes.
     */
    private void showHelp(ICommandSender sender) {
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + "=== KageVote Commands ==="));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "/kagevote" + EnumChatFormatting.GRAY + " - Open the GUI (players only)"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "/kagevote gui" + EnumChatFormatting.GRAY + " - Open the GUI"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "/kagevote run" + EnumChatFormatting.GRAY + " - Run as candidate"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "/kagevote vote <candidate>" + EnumChatFormatting.GRAY + " - Vote for candidate"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "/kagevote candidates [affiliation]" + EnumChatFormatting.GRAY + " - View candidates"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "/kagevote status" + EnumChatFormatting.GRAY + " - View active votes"));
        
        // Check if sender is OP
        boolean isOp = false;
        if (sender instanceof EntityPlayerMP) {
            // Same check as hasPermission, repeated inline so the admin lines appear exactly for
            // the senders that the admin handlers would accept.
            isOp = MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(((EntityPlayerMP) sender).func_146103_bH());
        } else {
            isOp = true; // Console always has permission
        }
        
        if (isOp) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "--- Admin Commands ---"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote start <affiliation> <duration>" + EnumChatFormatting.GRAY + " - Start a vote"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote end <affiliation>" + EnumChatFormatting.GRAY + " - Conclude a vote"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote cancel <affiliation>" + EnumChatFormatting.GRAY + " - Cancel a vote"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote add <affiliation> <player>" + EnumChatFormatting.GRAY + " - Add candidate"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote remove <affiliation> <player>" + EnumChatFormatting.GRAY + " - Remove candidate"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote ban <player>" + EnumChatFormatting.GRAY + " - Ban from running"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote unban <player>" + EnumChatFormatting.GRAY + " - Unban player"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "/kagevote reload" + EnumChatFormatting.GRAY + " - Reload configuration"));
        }
    }
    
    /**
     * Checks run in a fixed order (permission, argument count, affiliation, duration), and
     * VoteData is touched only after all of them pass, so a rejected command changes no state.
     */
    private void handleStart(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote start <affiliation> <duration>"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Duration format: 30m, 2h, 1d"));
            return;
        }
        
        // findAffiliation returns the spelling stored in the config, not the typed one, so "x" and
        // "X" both start the vote under the configured key.
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }
        
        // A parse result of zero or below is treated as invalid input; the accepted forms are the
        // ones shown in the usage hint above, e.g. "30m", "2h" or "1d".
        long duration = VoteTimerHandler.parseDuration(args[1]);
        if (duration <= 0) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Invalid duration: " + args[1]));
            return;
        }
        
        // A false result from startVote is always reported as an already active vote for that
        // affiliation; no other reason is distinguished here.
        if (voteData.startVote(affiliation, duration)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Started Kage vote for " + affiliation + 
                " (duration: " + VoteTimerHandler.formatDuration(duration) + ")"));
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "A vote is already active for " + affiliation));
        }
    }
    
    private void handleEnd(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote end <affiliation>"));
            return;
        }
        
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }
        
        // Three outcomes are handled: null means there was no active vote, a result with valid
        // false ended without a winner, and a valid result carries the winner's name and vote
        // count.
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
    
    private void handleCancel(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote cancel <affiliation>"));
            return;
        }
        
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }
        
        // cancelVote returns false when nothing was active, which is reported the same way as in
        // handleEnd.
        if (voteData.cancelVote(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Cancelled vote for " + affiliation));
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation));
        }
    }
    
    private void handleAdd(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote add <affiliation> <player>"));
            return;
        }
        
        String affiliation = findAffiliation(args[0]);
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown affiliation: " + args[0]));
            return;
        }
        
        // The player is looked up by the typed name; a null result stops the command before
        // VoteData is called.
        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[1]));
            return;
        }
        
        // The UUID string, not the name, is the key VoteData stores; the current name is passed
        // alongside only for display.
        String uuid = target.func_110124_au().toString();
        
        // Check if banned
        if (voteData.isPlayerBanned(uuid)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                target.func_70005_c_() + " is banned from running."));
            return;
        }
        
        // On failure the VoteError supplies its own colored text, with the affiliation passed in
        // so the message can name it.
        VoteError result = voteData.addCandidate(affiliation, uuid, target.func_70005_c_());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "Added " + target.func_70005_c_() + " as candidate for " + affiliation));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
        }
    }
    
    private void handleRemove(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote remove <affiliation> <player>"));
            return;
        }
        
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
        
        // The target must be resolvable by name at the time of the command; the stored candidate
        // is then matched by that player's UUID string.
        VoteError result = voteData.removeCandidate(affiliation, target.func_110124_au().toString(), false);
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "Removed " + target.func_70005_c_() + " from candidates."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
        }
    }
    
    private void handleBan(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote ban <player>"));
            return;
        }
        
        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[0]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[0]));
            return;
        }
        
        // Bans are keyed by UUID alone with no affiliation, and the same isPlayerBanned check
        // blocks both admin adds and self-nomination in every affiliation.
        VoteError result = voteData.banPlayer(target.func_110124_au().toString());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "Banned " + target.func_70005_c_() + " from running in elections."));
        } else {
            // Unlike add and remove, the error text is built without an affiliation, since ban and
            // unban take none.
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
        }
    }
    
    private void handleUnban(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote unban <player>"));
            return;
        }
        
        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[0]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[0]));
            return;
        }
        
        // Unban fails through VoteError rather than silently, and the error's own message is shown
        // in that case.
        VoteError result = voteData.unbanPlayer(target.func_110124_au().toString());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "Unbanned " + target.func_70005_c_() + "."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
        }
    }
    
    /**
     * The cheap checks run first: player-only, the self-nomination switch, then the ban. Only
     * after they pass is the reflective player-data lookup attempted, followed by the affiliation,
     * rank, level and active-vote checks.
     */
    private void handleRun(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Only players can run for election."));
            return;
        }
        
        if (!KageVoteConfig.allowSelfNomination) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Self-nomination is disabled."));
            return;
        }
        
        EntityPlayerMP player = (EntityPlayerMP) sender;
        String uuid = player.func_110124_au().toString();
        
        if (voteData.isPlayerBanned(uuid)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "You are banned from running in elections."));
            return;
        }
        
        // Get player data
        int affIndex;
        String rankId;
        int level;
        try {
            // The player-data class is looked up by name on each call. A missing class or method,
            // a wrong return type, or a null returned where an int is unboxed all throw, and any
            // of these ends in the single "Could not get your player data" message.
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
            affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
            rankId = (String) epClass.getMethod("getRank").invoke(props);
            level = (int) epClass.getMethod("getLevel").invoke(props);
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Could not get your player data."));
            return;
        }
        
        // The numeric affiliation index from the player data is mapped to a configured name; a
        // null name and the literal "None" both count as having no affiliation.
        String affiliation = KageVoteConfig.getAffiliationName(affIndex);
        if (affiliation == null || "None".equals(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "You must belong to an affiliation to run."));
            return;
        }
        
        // Check if player can run
        if (!VotingConfig.canRun(affiliation, rankId)) {
            // On a rank rejection the allowed rank names for this affiliation are listed too, so
            // the player sees which ranks VotingConfig accepts.
            List<String> allowedRanks = VotingConfig.getRunRankNames(affiliation);
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Your rank (" + rankId + ") cannot run for Kage."));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Allowed ranks: " + String.join(", ", allowedRanks)));
            return;
        }
        
        // Check minimum level
        int minLevel = VotingConfig.getMinLevelToRun(affiliation);
        // The comparison is strict, so with a minimum of 20 a level 19 player is refused and a
        // level 20 player passes.
        if (level < minLevel) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Your level (" + level + ") is too low to run. Minimum: " + minLevel));
            return;
        }
        
        // Check if vote is active
        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }
        
        // Try to add as candidate
        VoteError result = voteData.addCandidate(affiliation, uuid, player.func_70005_c_());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "You are now a candidate for Kage of " + affiliation + "!"));
        } else if (result == VoteError.CANDIDATE_COOLDOWN) {
            long remaining = voteData.getCandidateCooldownRemaining(uuid, affiliation);
            String timeStr = VoteTimerHandler.formatDuration(remaining);
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "You must wait " + timeStr + " before running again."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
        }
    }
    
    /**
     * Voting follows the same order as handleRun: the player-only and argument checks, then player
     * data, affiliation, rank, level and active vote, and only then the candidate lookup and
     * castVote.
     */
    private void handleVote(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Only players can vote."));
            return;
        }
        
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote vote <candidate>"));
            return;
        }
        
        EntityPlayerMP player = (EntityPlayerMP) sender;
        
        // Get player data
        int affIndex;
        String rankId;
        int level;
        try {
            // Same reflective lookup as in handleRun; rank and level are needed for the voting
            // checks, and any failure stops the vote with no state changed.
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
            affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
            rankId = (String) epClass.getMethod("getRank").invoke(props);
            level = (int) epClass.getMethod("getLevel").invoke(props);
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Could not get your player data."));
            return;
        }
        
        String affiliation = KageVoteConfig.getAffiliationName(affIndex);
        if (affiliation == null || "None".equals(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "You must belong to an affiliation to vote."));
            return;
        }
        
        // Check if player can vote
        if (!VotingConfig.canVote(affiliation, rankId)) {
            List<String> allowedRanks = VotingConfig.getVoteRankNames(affiliation);
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Your rank (" + rankId + ") cannot vote."));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Allowed ranks: " + String.join(", ", allowedRanks)));
            return;
        }
        
        // Check minimum level
        int minLevel = VotingConfig.getMinLevelToVote(affiliation);
        if (level < minLevel) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Your level (" + level + ") is too low to vote. Minimum: " + minLevel));
            return;
        }
        
        // Check if vote is active
        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }
        
        // Find candidate by name
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        String candidateUuid = null;
        String candidateName = args[0];
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(candidateName)) {
                candidateUuid = entry.getKey();
                candidateName = entry.getValue();
                break;
            }
        }
        
        if (candidateUuid == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Candidate not found: " + args[0]));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Use /kagevote candidates to see available candidates."));
            return;
        }
        
        // Try to vote
        String voterUuid = player.func_110124_au().toString();
        // hasVoted is read before castVote changes the state; that earlier answer is what lets the
        // success text tell a first vote from a changed one.
        boolean hadVote = voteData.hasVoted(affiliation, voterUuid);
        VoteError result = voteData.castVote(affiliation, voterUuid, candidateUuid);
        
        if (result.isSuccess()) {
            if (hadVote) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + 
                    "Changed your vote to " + candidateName + "."));
            } else {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                    "Voted for " + candidateName + "!"));
            }
        } else {
            // Two errors get their own wording here: voting again for the same candidate, and the
            // change cooldown with its remaining time. Every other VoteError uses its own colored
            // message.
            switch (result) {
                case ALREADY_VOTED_SAME:
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + 
                        "You already voted for this candidate."));
                    break;
                case VOTE_CHANGE_COOLDOWN:
                    // Argument order is (voter UUID, affiliation), as in the candidate cooldown
                    // call of handleRun.
                    long remaining = voteData.getVoteChangeCooldownRemaining(voterUuid, affiliation);
                    String timeStr = VoteTimerHandler.formatDuration(remaining);
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                        "Please wait " + timeStr + " before changing your vote."));
                    break;
                default:
                    sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
                    break;
            }
        }
    }
    
    /**
     * No permission or player check, so any sender may list candidates. A console sender must name
     * the affiliation, while a player without arguments defaults to their own.
     */
    private void handleCandidates(ICommandSender sender, String[] args) {
        // Get affiliation from args or player's own
        String affiliation = null;
        
        if (args.length > 0) {
            // An unknown typed name also yields null here, so it ends in the usage text rather
            // than an "Unknown affiliation" message.
            affiliation = findAffiliation(args[0]);
        } else if (sender instanceof EntityPlayerMP) {
            // Failures of the reflective lookup are swallowed on purpose: the affiliation stays
            // null and the usage message below is shown instead.
            try {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                int affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
                affiliation = KageVoteConfig.getAffiliationName(affIndex);
            } catch (Exception e) {
                // Ignore
            }
        }
        
        if (affiliation == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: /kagevote candidates <affiliation>"));
            return;
        }
        
        // Check if vote is active
        if (!voteData.isVoteActive(affiliation)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No active vote for " + affiliation + "."));
            return;
        }
        
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        // The remaining time is formatted by VoteTimerHandler.formatDuration, the same helper used
        // for the start confirmation and the status list.
        long remaining = voteData.getTimeRemaining(affiliation);
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + "=== Candidates for " + affiliation + " ==="));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Time remaining: " + 
            VoteTimerHandler.formatDuration(remaining)));
        
        if (candidates.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "No candidates yet. Use /kagevote run to join!"));
        } else {
            // Numbering starts at 1 and follows the map's iteration order. The vote count is
            // fetched per candidate by UUID, so each line reflects the tallies at the time of
            // listing.
            int i = 1;
            for (Map.Entry<String, String> entry : candidates.entrySet()) {
                int votes = voteData.getVoteCount(affiliation, entry.getKey());
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "" + i + ". " + 
                    EnumChatFormatting.WHITE + entry.getValue() + EnumChatFormatting.GRAY + " - " + votes + " vote(s)"));
                i++;
            }
        }
    }
    
    /**
     * Open to every sender with no permission check; it lists each affiliation VoteData reports as
     * active, and with none it prints a single line.
     */
    private void handleStatus(ICommandSender sender, String[] args) {
        Set<String> active = voteData.getActiveVoteAffiliations();
        
        if (active.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "No active votes."));
            return;
        }
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + "=== Active Votes ==="));
        
        for (String affiliation : active) {
            // Counts come straight from the sizes of the ActiveVote candidate and vote
            // collections, so the vote figure is however many entries that collection holds.
            VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
            long remaining = voteData.getTimeRemaining(affiliation);
            
            sender.func_145747_a(new ChatComponentText(
                EnumChatFormatting.YELLOW + affiliation + ": " + 
                EnumChatFormatting.WHITE + vote.candidates.size() + " candidates, " + 
                vote.votes.size() + " votes, " + 
                EnumChatFormatting.GOLD + VoteTimerHandler.formatDuration(remaining) + " remaining"
            ));
        }
    }
    
    /**
     * Only the three config classes are reloaded; VoteData is left as it is, so running votes,
     * candidates and bans survive a reload.
     */
    private void handleReload(ICommandSender sender) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        // Reload order is KageVoteConfig, VotingConfig, then ConclusionConfig; affiliation names
        // used by the other two come from the first.
        KageVoteConfig.reload();
        VotingConfig.reload();
        ConclusionConfig.reload();
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "[KageVote] Configuration reloaded!"));
    }
    
    /**
     * Players pass only when the server's operator check on their profile succeeds, while every
     * non-player sender passes unconditionally.
     */
    private boolean hasPermission(ICommandSender sender, int level) {
        if (sender instanceof EntityPlayerMP) {
            return MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(((EntityPlayerMP) sender).func_146103_bH());
        }
        return true; // Console has all permissions
    }
    
    /**
     * Maps typed input to the config's own spelling, e.g. "x" against a configured "X" returns
     * "X". The result is null when the config yields no array or when nothing matches
     * case-insensitively.
     */
    private String findAffiliation(String input) {
        String[] affiliations = KageVoteConfig.getAffiliations();
        if (affiliations == null) {
            return null;
        }
        
        for (String aff : affiliations) {
            if (aff.equalsIgnoreCase(input)) {
                return aff;
            }
        }
        return null;
    }
    
    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        // args holds the words typed so far including the partial last one, so length 1 completes
        // the subcommand, 2 its first parameter and 3 the player of add or remove.
        if (args.length == 1) {
            // This list must be kept in step with the switch in the command handler and with
            // showHelp when subcommands change.
            return func_71530_a(args, new String[]{"gui", "help", "run", "vote", "candidates", "status", "start", "end", "cancel", "add", "remove", "ban", "unban", "reload"});
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // These subcommands take an affiliation as their first parameter, so they complete
            // from the configured affiliation names.
            if ("start".equals(sub) || "end".equals(sub) || "cancel".equals(sub) || 
                "add".equals(sub) || "remove".equals(sub) || "candidates".equals(sub)) {
                return func_71530_a(args, KageVoteConfig.getAffiliations());
            }
            if ("ban".equals(sub) || "unban".equals(sub)) {
                // ban and unban take a player name as their first parameter, completed from the
                // same server-provided array used for the third word of add and remove.
                return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
            }
            // Completion for vote offers the candidate names of the sender's own affiliation, read
            // by the same reflective lookup; console senders and lookup failures fall through to
            // null.
            if ("vote".equals(sub) && sender instanceof EntityPlayerMP) {
                // Get candidates from player's affiliation
                try {
                    EntityPlayerMP player = (EntityPlayerMP) sender;
                    Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                    Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                    int affIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
                    String affiliation = KageVoteConfig.getAffiliationName(affIndex);
                    if (affiliation != null) {
                        Map<String, String> candidates = voteData.getCandidates(affiliation);
                        return func_71530_a(args, candidates.values().toArray(new String[0]));
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if ("add".equals(sub) || "remove".equals(sub)) {
                return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
            }
        }

        // Null is returned whenever no rule above applies, including vote completion that failed
        // to resolve an affiliation.
        return null;
    }
}
