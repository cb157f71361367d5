package torbelio.handler;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import torbelio.config.KageVoteConfig;
import torbelio.data.VoteData;
import torbelio.gui.KageVoteGUIManager;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.event.ServerChatEvent;

/**
 * Campaign message input handler.
 * Captures a player's chat input as a campaign message instead of sending it to public chat.
 */
public class CampaignInputHandler {

    /**
     * This field is set by the constructor and is null until a handler is built. The most recently
     * constructed handler wins.
     */
    private static CampaignInputHandler instance;

    /** Players waiting to type a campaign message (playerUUID -> affiliation) */
    private final Map<UUID, String> awaitingCampaignInput = new ConcurrentHashMap<>();

    /** Input timeout (milliseconds) */
    private static final long INPUT_TIMEOUT_MS = 120000L; // 2 minutes

    /** When each player started waiting for input */
    private final Map<UUID, Long> inputStartTime = new ConcurrentHashMap<>();

    private VoteData voteData;

    public CampaignInputHandler(VoteData voteData) {
        this.voteData = voteData;
        instance = this;
    }

    public static CampaignInputHandler getInstance() {
        return instance;
    }

    /**
     * Starts waiting for the player to type a campaign message.
     */
    public void startCampaignInput(EntityPlayerMP player, String affiliation) {
        UUID uuid = player.func_110124_au();
        awaitingCampaignInput.put(uuid, affiliation);
        inputStartTime.put(uuid, System.currentTimeMillis());

        // The player's screen is closed so they can type in chat. The GUI is reopened through
        // reopenGui once input finishes.
        player.func_71053_j();

        int maxLength = KageVoteConfig.maxCampaignMessageLength;
        player.func_145747_a(new ChatComponentText(""));
        player.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + "=== Campaign Message Setup ==="));
        player.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + "Type your campaign message below."));
        player.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Maximum " + maxLength + " characters. Your message will NOT be sent to chat."));
        player.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Type " + EnumChatFormatting.RED + "cancel" + EnumChatFormatting.GRAY + " to abort."));
        player.func_145747_a(new ChatComponentText(""));
    }

    /**
     * Cancels input.
     */
    public void cancelCampaignInput(EntityPlayerMP player) {
        UUID uuid = player.func_110124_au();
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);
    }

    /**
     * Checks whether the player is waiting for input.
     */
    public boolean isAwaitingInput(UUID uuid) {
        // Timeout is only checked when this method runs. An expired entry stays in the maps until
        // the player chats or this is called.
        if (!awaitingCampaignInput.containsKey(uuid)) {
            return false;
        }

        // Check for a timeout
        Long startTime = inputStartTime.get(uuid);
        // The comparison is strict, so at exactly 120000 ms the player still counts as waiting. At
        // 120001 ms the state is dropped and false is returned.
        if (startTime != null && System.currentTimeMillis() - startTime > INPUT_TIMEOUT_MS) {
            awaitingCampaignInput.remove(uuid);
            inputStartTime.remove(uuid);
            // Tell the player it timed out (the online player is found by UUID)
            EntityPlayerMP player = null;
            // Only a UUID is available here, so the online player list is searched for the
            // matching player to notify. Nothing is sent if that player is offline.
            // Chat arrives off the server thread, so a copy of the list is walked.
            for (Object obj : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.toArray()) {
                EntityPlayerMP online = (EntityPlayerMP) obj;
                if (uuid.equals(online.func_110124_au())) {
                    player = online;
                    break;
                }
            }
            if (player != null) {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "[KageVote] Campaign input timed out."
                ));
            }
            return false;
        }

        return true;
    }

    /**
     * Handles chat messages.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerChat(ServerChatEvent event) {
        EntityPlayerMP player = event.player;
        UUID uuid = player.func_110124_au();

        // The handler is registered at HIGHEST priority, so a waiting player's message is
        // cancelled before lower-priority listeners see it.
        if (!isAwaitingInput(uuid)) {
            return;
        }

        // Do not send it to public chat
        event.setCanceled(true);

        String message = event.message.trim();
        // The affiliation is read before the waiting state is removed. Every later branch then
        // consumes this single message, so the next chat line goes to public chat again.
        String affiliation = awaitingCampaignInput.get(uuid);

        // Remove the waiting state at once
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);

        // Check for cancel
        if ("cancel".equalsIgnoreCase(message)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.YELLOW + "[KageVote] Campaign message setup cancelled."
            ));
            // Reopen the GUI
            reopenGui(player);
            return;
        }

        // Limit the length
        int maxLength = KageVoteConfig.maxCampaignMessageLength;
        // Length is counted in Java chars. For example, with a limit of 100, a 150-char message
        // keeps its first 100 chars.
        if (message.length() > maxLength) {
            message = message.substring(0, maxLength);
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.YELLOW + "[KageVote] Message trimmed to " + maxLength + " characters."
            ));
        }

        // The election and candidacy are checked again because up to two minutes may have passed
        // since input started.
        String playerUuid = uuid.toString();

        // Check that the election is still running
        if (!voteData.isVoteActive(affiliation)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] The election has ended."
            ));
            // Reopen the GUI
            reopenGui(player);
            return;
        }

        // Check that the player is still a candidate
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        if (!candidates.containsKey(playerUuid)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] You are not a candidate in this election."
            ));
            // Reopen the GUI
            reopenGui(player);
            return;
        }

        // Set the campaign message
        voteData.setCampaignMessage(affiliation, playerUuid, message);

        player.func_145747_a(new ChatComponentText(
            EnumChatFormatting.GREEN + "[KageVote] Campaign message set!"
        ));
        player.func_145747_a(new ChatComponentText(
            EnumChatFormatting.GRAY + "Your campaign: \"" + EnumChatFormatting.WHITE + message + EnumChatFormatting.GRAY + "\""
        ));

        // Reopen the GUI
        reopenGui(player);
    }

    // Players whose GUI is to be reopened
    private final Map<UUID, EntityPlayerMP> pendingGuiReopen = new ConcurrentHashMap<>();

    /**
     * Marks the GUI to be reopened.
     * The actual reopening happens in onServerTick.
     */
    private void reopenGui(EntityPlayerMP player) {
        // Opening is deferred to the end of a server tick. Keying by UUID means repeated requests
        // in one tick open the GUI once.
        pendingGuiReopen.put(player.func_110124_au(), player);
    }

    /**
     * Server tick event - reopens pending GUIs.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The pending queue is processed once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!pendingGuiReopen.isEmpty()) {
            for (Map.Entry<UUID, EntityPlayerMP> entry : pendingGuiReopen.entrySet()) {
                EntityPlayerMP player = entry.getValue();
                // Players failing these checks are not retried: each entry is removed once read,
                // so one added during this pass waits for the next tick.
                pendingGuiReopen.remove(entry.getKey(), player);
                if (player.field_70170_p != null && !player.field_70128_L) {
                    KageVoteGUIManager.getInstance().openGui(player, voteData);
                }
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        onPlayerLogout(event.player.func_110124_au());
    }

    /**
     * Cleans up when a player logs out.
     */
    public void onPlayerLogout(UUID uuid) {
        // Clears the waiting state so a timeout or stale affiliation is not carried over to the
        // next login.
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);
    }
}
