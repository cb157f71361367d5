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
 * 竞选宣言输入处理器
 * 捕获玩家聊天输入作为竞选宣言，而不发送到公屏
 */
public class CampaignInputHandler {

    /**
     * This field is set by the constructor and is null until a handler is built. The most recently
     * constructed handler wins.
     */
    private static CampaignInputHandler instance;

    /** 等待输入竞选宣言的玩家映射 (playerUUID -> affiliation) */
    private final Map<UUID, String> awaitingCampaignInput = new ConcurrentHashMap<>();

    /** 输入超时时间（毫秒） */
    private static final long INPUT_TIMEOUT_MS = 120000L; // 2分钟

    /** 记录开始等待输入的时间 */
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
     * 开始等待玩家输入竞选宣言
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
     * 取消输入
     */
    public void cancelCampaignInput(EntityPlayerMP player) {
        UUID uuid = player.func_110124_au();
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);
    }

    /**
     * 检查玩家是否在等待输入
     */
    public boolean isAwaitingInput(UUID uuid) {
        // Timeout is only checked when this method runs. An expired entry stays in the maps until
        // the player chats or this is called.
        if (!awaitingCampaignInput.containsKey(uuid)) {
            return false;
        }

        // 检查是否超时
        Long startTime = inputStartTime.get(uuid);
        // The comparison is strict, so at exactly 120000 ms the player still counts as waiting. At
        // 120001 ms the state is dropped and false is returned.
        if (startTime != null && System.currentTimeMillis() - startTime > INPUT_TIMEOUT_MS) {
            awaitingCampaignInput.remove(uuid);
            inputStartTime.remove(uuid);
            // 通知玩家超时（按UUID查找在线玩家）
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
     * 处理聊天消息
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

        // 不发送到公屏
        event.setCanceled(true);

        String message = event.message.trim();
        // The affiliation is read before the waiting state is removed. Every later branch then
        // consumes this single message, so the next chat line goes to public chat again.
        String affiliation = awaitingCampaignInput.get(uuid);

        // 立即移除等待状态
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);

        // 检查是否取消
        if ("cancel".equalsIgnoreCase(message)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.YELLOW + "[KageVote] Campaign message setup cancelled."
            ));
            // 重新打开GUI
            reopenGui(player);
            return;
        }

        // 限制长度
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

        // 检查投票是否还在进行
        if (!voteData.isVoteActive(affiliation)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] The election has ended."
            ));
            // 重新打开GUI
            reopenGui(player);
            return;
        }

        // 检查玩家是否还是候选人
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        if (!candidates.containsKey(playerUuid)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] You are not a candidate in this election."
            ));
            // 重新打开GUI
            reopenGui(player);
            return;
        }

        // 设置竞选宣言
        voteData.setCampaignMessage(affiliation, playerUuid, message);

        player.func_145747_a(new ChatComponentText(
            EnumChatFormatting.GREEN + "[KageVote] Campaign message set!"
        ));
        player.func_145747_a(new ChatComponentText(
            EnumChatFormatting.GRAY + "Your campaign: \"" + EnumChatFormatting.WHITE + message + EnumChatFormatting.GRAY + "\""
        ));

        // 重新打开GUI
        reopenGui(player);
    }

    // 记录需要重新打开GUI的玩家
    private final Map<UUID, EntityPlayerMP> pendingGuiReopen = new ConcurrentHashMap<>();

    /**
     * 标记需要重新打开GUI
     * 实际重新打开在 onServerTick 中执行
     */
    private void reopenGui(EntityPlayerMP player) {
        // Opening is deferred to the end of a server tick. Keying by UUID means repeated requests
        // in one tick open the GUI once.
        pendingGuiReopen.put(player.func_110124_au(), player);
    }

    /**
     * 服务器Tick事件 - 处理待重新打开的GUI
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
     * 玩家登出时清理
     */
    public void onPlayerLogout(UUID uuid) {
        // Clears the waiting state so a timeout or stale affiliation is not carried over to the
        // next login.
        awaitingCampaignInput.remove(uuid);
        inputStartTime.remove(uuid);
    }
}
