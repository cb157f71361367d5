// Stand-in for Minecraft 1.7.10's dedicated server (host, not served by any registry). It plays
// the host's part for this mod and no more: it loads TorbeLio as FML would, then takes console
// lines from standard input until "stop" or the end of input:
//   login <name> <affiliation index> <rank> <level> [op]   a player joins with that ninja data
//   logout <name>
//   /<command> <args>                                      the console runs a command
//   <name> /<command> <args>                               that player runs it
//   <name> click <slot> [right]                            the player clicks a slot of their window
//   [<name>] tab <partial command line>                    prints the completions
//   tick [n]                                               n server ticks
//   <name> <text>                                          the player chats
// What clients would see is printed: chat as "[name] text", sounds, and windows slot by slot.
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import narutodestination.Mathioks.ExtendedPlayer;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

import torbelio.TorbeLio;

public class DedicatedServer extends MinecraftServer {
    private static final Pattern CLICK = Pattern.compile("click (\\d+)( right)?");

    private final TorbeLio mod;
    private final World world;
    private final List<Object[]> pendingCommands = new ArrayList<Object[]>();

    private DedicatedServer(PrintStream out) {
        super(out);
        this.world = new World(out);
        this.mod = new TorbeLio();
    }

    public static void main(String[] args) throws IOException {
        DedicatedServer server = start(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handleLine(line)) {
        }
        server.stop();
    }

    /** Loads the mod as FML does: its instance, pre-init with run/config, then server starting. */
    public static DedicatedServer start(File runDir, PrintStream out) {
        DedicatedServer server = new DedicatedServer(out);
        TorbeLio.instance = server.mod;
        server.mod.preInit(new FMLPreInitializationEvent(new File(runDir, "config")));
        server.mod.onServerStarting(new FMLServerStartingEvent(server));
        return server;
    }

    public void stop() {
        mod.onServerStopping(new FMLServerStoppingEvent());
    }

    /** Runs one console line; returns false for "stop". */
    public boolean handleLine(String line) {
        String[] words = line.replaceFirst("^\\s+", "").split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].isEmpty()) {
            return true;
        } else if (words[0].equals("stop")) {
            return false;
        } else if (line.startsWith("/")) {
            commandManager.func_71556_a(this, line);
        } else if (words[0].equals("login")) {
            login(rest.split(" "));
        } else if (words[0].equals("logout")) {
            logout(rest);
        } else if (words[0].equals("tick")) {
            tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
        } else if (words[0].equals("tab")) {
            tab(this, rest);
        } else {
            EntityPlayerMP player = func_71203_ab().func_152612_a(words[0]);
            if (player == null) {
                out.println("[host] no player online named " + words[0]);
            } else {
                handlePlayerLine(player, rest);
            }
        }
        return true;
    }

    private void handlePlayerLine(EntityPlayerMP player, String rest) {
        Matcher click = CLICK.matcher(rest);
        if (rest.startsWith("/")) {
            commandManager.func_71556_a(player, rest);
        } else if (rest.startsWith("tab ")) {
            tab(player, rest.substring(4));
        } else if (click.matches()) {
            Container window = player.field_71070_bA;
            if (window == null) {
                out.println("[host] " + player.func_70005_c_() + " has no window open");
                return;
            }
            window.func_75144_a(Integer.parseInt(click.group(1)), click.group(2) == null ? 0 : 1, 0, player);
            if (player.field_71070_bA != null) {
                player.func_71110_a(player.field_71070_bA, player.field_71070_bA.func_75138_a());
            }
        } else if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, rest))) {
            for (Object other : func_71203_ab().field_72404_b) {
                ((EntityPlayerMP) other).func_145747_a(new ChatComponentText("<" + player.func_70005_c_() + "> " + rest));
            }
        }
    }

    private void login(String[] args) {
        String name = args[0];
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        EntityPlayerMP player = new EntityPlayerMP(this, world, profile, out);
        ExtendedPlayer.register(player, new ExtendedPlayer(Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3])));
        if (args.length > 4 && args[4].equals("op")) {
            func_71203_ab().addOp(profile);
        }
        func_71203_ab().field_72404_b.add(player);
        out.println("[host] " + name + " joined the game");
    }

    private void logout(String name) {
        EntityPlayerMP player = func_71203_ab().func_152612_a(name);
        if (player != null) {
            FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
            player.func_71128_l();
            player.field_70128_L = true;
            func_71203_ab().field_72404_b.remove(player);
            out.println("[host] " + name + " left the game");
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            List<Object[]> queued;
            synchronized (pendingCommands) {
                queued = new ArrayList<Object[]>(pendingCommands);
                pendingCommands.clear();
            }
            // Queued commands run after the END tick event here; the game runs them during the
            // tick, before END is posted.
            for (Object[] command : queued) {
                commandManager.func_71556_a((ICommandSender) command[1], (String) command[0]);
            }
        }
    }

    private void tab(ICommandSender sender, String partial) {
        List completions = commandManager.func_71558_b(sender, partial);
        out.println("[tab] " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    /** Queues a command line to run at the next tick. */
    public void func_71331_a(String line, ICommandSender sender) {
        synchronized (pendingCommands) {
            pendingCommands.add(new Object[] {line, sender});
        }
    }
}
