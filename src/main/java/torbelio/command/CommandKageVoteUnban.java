/*
 * Admin command that lifts a player's election ban. It resolves the typed name to a player entity
 * through the running server; a null result ends with "Player not found". The player's UUID string
 * is passed to VoteData.unbanPlayer, and the reply is either a success line or the VoteError's own
 * coloured message.
 */
package torbelio.command;

import java.util.List;

import torbelio.data.VoteData;
import torbelio.data.VoteError;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command to unban a player from elections (admin).
 * Usage: /kagevoteunban <player>
 */
public class CommandKageVoteUnban extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteUnban(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoteunban";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoteunban <player>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        // The name is resolved to an entity so that the UUID, the key CommandKageVoteRun uses for
        // its ban check, is what reaches unbanPlayer.
        EntityPlayerMP target = MinecraftServer.func_71276_C()
                .func_71203_ab()
                .func_152612_a(args[0]);

        if (target == null) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "Player not found: " + args[0]));
            return;
        }

        VoteError result = voteData.unbanPlayer(target.func_110124_au().toString());

        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "Unbanned " + target.func_70005_c_() + "."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Names for completion come from the server for the first argument only.
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
