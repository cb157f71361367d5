/*
 * Lets an operator read the three config files again without a restart, in the same order the
 * server start uses.
 */
package torbelio.command;

import torbelio.config.ConclusionConfig;
import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Command: /kagevotereload
 * Reloads all KageVote configuration files
 */
public class CommandKageVoteReload extends CommandBase {

    @Override
    public String func_71517_b() {
        return "kagevotereload";
    }

    @Override
    public int func_82362_a() {
        return 2; // Requires OP
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kagevotereload";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // All three reloads share one try block, so an exception from one skips the ones after it,
        // and the sender sees the exception's message instead of the success line.
        try {
            // Reload all configuration files
            KageVoteConfig.reload();
            VotingConfig.reload();
            ConclusionConfig.reload();

            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "[KageVote] All configurations reloaded!"));
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "[KageVote] Error reloading configs: " + e.getMessage()));
        }
    }
}
