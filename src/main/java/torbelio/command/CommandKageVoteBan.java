/*
 * Handles the operator command that bars a player from running in elections. The name must resolve
 * through the server's player list. The player's UUID string then goes to VoteData.banPlayer,
 * whose VoteError is reported either as success or as its colored message.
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
 * Command: /kagevoteban <player>
 * Bans a player from running in elections
 */
public class CommandKageVoteBan extends CommandBase {

    private final VoteData voteData;

    public CommandKageVoteBan(VoteData voteData) {
        this.voteData = voteData;
    }

    @Override
    public String func_71517_b() {
        return "kagevoteban";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevoteban <player>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Usage: " + func_71518_a(sender)));
            return;
        }

        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[0]);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Player not found: " + args[0]));
            return;
        }

        // The ban is keyed by UUID alone, with no affiliation, so it is what the add command's
        // candidate check sees for every affiliation.
        VoteError result = voteData.banPlayer(target.func_110124_au().toString());
        if (result.isSuccess()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "Banned " + target.func_70005_c_() + " from running in elections."));
        } else {
            sender.func_145747_a(new ChatComponentText(result.getColoredMessage()));
        }
    }

    /**
     * Only the single player argument is completed, from the server's known player names.
     */
    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
