// Stand-in for Minecraft 1.7.10 (host, not served by any registry): the server's command table.
// A line naming a command nothing registered here (the host's own commands, such as say, or
// another mod's, such as setrank) is not rebuilt: it is printed as received.
package net.minecraft.command;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public class ServerCommandManager implements ICommandManager {

    private final Map<String, ICommand> commands = new TreeMap<String, ICommand>();
    private final PrintStream out;

    public ServerCommandManager(PrintStream out) {
        this.out = out;
    }

    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b(), command);
        return command;
    }

    @Override
    public int func_71556_a(ICommandSender sender, String line) {
        String[] words = split(line.trim());
        ICommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("[host] " + line.trim());
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "You do not have permission to use this command."));
            return 0;
        }
        // Any Throwable gives the unknown-error text here; Minecraft shows a CommandException's
        // own message, and the usage for a wrong-usage one.
        try {
            command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (Throwable t) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "An unknown error occurred while attempting to perform this command"));
            t.printStackTrace();
            return 0;
        }
    }

    /** Completions for a partial line: command names for the first word, else the command's own. */
    public List func_71558_b(ICommandSender sender, String line) {
        String[] words = split(line);
        List<String> names = new ArrayList<String>();
        if (words.length == 1) {
            for (ICommand command : commands.values()) {
                if (command.func_71517_b().startsWith(words[0].toLowerCase()) && command.func_71519_b(sender)) {
                    names.add(command.func_71517_b());
                }
            }
            return names;
        }
        ICommand command = commands.get(words[0].toLowerCase());
        if (command == null || !command.func_71519_b(sender)) {
            return null;
        }
        return command.func_71516_a(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private static String[] split(String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        return text.split(" ", -1);
    }
}
