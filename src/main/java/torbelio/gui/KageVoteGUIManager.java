package torbelio.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import torbelio.TorbeLio;
import torbelio.data.VoteData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S2DPacketOpenWindow;

/**
 * GUI管理器
 * 管理所有打开的GUI界面
 */
public class KageVoteGUIManager {

    private static KageVoteGUIManager instance;

    /** 当前打开的GUI映射 (viewerUUID -> KageVoteInventory) */
    private final Map<UUID, KageVoteInventory> openGuis = new ConcurrentHashMap<>();

    private KageVoteGUIManager() {}

    /**
     * The instance is created on the first call, and every later call returns that same instance.
     */
    public static KageVoteGUIManager getInstance() {
        if (instance == null) {
            instance = new KageVoteGUIManager();
        }
        return instance;
    }

    /**
     * 打开GUI给玩家
     */
    public void openGui(EntityPlayerMP player, VoteData voteData) {
        // 先关闭可能存在的旧GUI
        closeGui(player);

        // Any exception here is logged and swallowed. The old GUI was already closed, so a failed
        // open leaves the player with no entry in openGuis.
        try {
            // 创建虚拟物品栏
            KageVoteInventory inventory = new KageVoteInventory(player, voteData);

            // 创建容器
            KageVoteContainer container = new KageVoteContainer(player.field_71071_by, inventory);

            // 递增窗口ID并关闭原有容器
            player.func_71117_bO();
            // These two calls must run before currentWindowId is read below, so the packet and the
            // container carry the same new id.
            player.func_71128_l();

            // 发送打开窗口包
            int windowId = player.field_71139_cq; // currentWindowId

            // 箱子GUI的标题最多32个字符
            String invName = inventory.func_145825_b();
            // A title longer than 32 characters keeps only its first 32. For example, a
            // 40-character name is cut to 32.
            if (invName.length() > 32) {
                invName = invName.substring(0, 32);
            }
            player.field_71135_a.func_147359_a(new S2DPacketOpenWindow(
                windowId,
                0, // type = 0 表示箱子类型
                invName,
                inventory.func_70302_i_(),
                true
            ));

            // 设置容器窗口ID并添加到窗口
            player.field_71070_bA = container;
            // This id must equal the one sent in the open-window packet, or the container and the
            // client window will not match.
            player.field_71070_bA.field_75152_c = windowId; // windowId
            player.field_71070_bA.func_75132_a(player); // addCraftingToCrafters

            // 调用 openInventory
            inventory.func_70295_k_();

            // 记录打开的GUI
            openGuis.put(player.func_110124_au(), inventory);

            TorbeLio.LOGGER.debug("Opened KageVote GUI for " + player.func_70005_c_());
        } catch (Exception e) {
            TorbeLio.LOGGER.error("Failed to open KageVote GUI for " + player.func_70005_c_() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 关闭玩家的GUI
     */
    public void closeGui(EntityPlayerMP player) {
        // The entry is removed before closing, so the map no longer holds the player even when the
        // inventory was not open.
        KageVoteInventory inventory = openGuis.remove(player.func_110124_au());
        if (inventory != null && inventory.isOpen()) {
            inventory.func_70305_f(); // closeInventory
        }
    }

    /**
     * GUI被关闭时调用
     */
    public void onGuiClosed(KageVoteInventory inventory) {
        // The map is keyed by viewer UUID. Nothing happens if closeGui already removed the entry.
        openGuis.remove(inventory.getViewerUUID());
    }

    /**
     * 检查玩家是否有打开的GUI
     */
    public boolean hasGuiOpen(EntityPlayerMP player) {
        return openGuis.containsKey(player.func_110124_au());
    }

    /**
     * 获取玩家打开的GUI
     */
    public KageVoteInventory getOpenGui(EntityPlayerMP player) {
        return openGuis.get(player.func_110124_au());
    }

    /**
     * 刷新所有打开的GUI
     */
    public void refreshAllGuis() {
        // Iterating a ConcurrentHashMap view does not throw if GUIs are opened or closed while the
        // loop runs.
        for (KageVoteInventory inventory : openGuis.values()) {
            if (inventory.isOpen()) {
                String mode = inventory.getCurrentMode();
                // 只刷新可以安全刷新的模式
                if ("confirm".equals(mode)) {
                    continue;
                }
                int page = inventory.getCurrentPage();
                switch (mode) {
                    case "main":
                        inventory.loadMainMenu();
                        break;
                    case "vote":
                        inventory.loadVoteMenu(page);
                        break;
                    case "candidates":
                        inventory.loadCandidatesMenu(inventory.getSelectedAffiliation(), page);
                        break;
                    case "status":
                        inventory.loadStatusMenu(page);
                        break;
                    case "admin":
                        inventory.loadAdminMenu(page);
                        break;
                    case "history":
                        inventory.loadHistoryMenu(page);
                        break;
                    case "admin_start":
                        inventory.loadAdminStartMenu(page);
                        break;
                    case "admin_end":
                        inventory.loadAdminEndMenu(page);
                        break;
                    case "admin_cancel":
                        inventory.loadAdminCancelMenu(page);
                        break;
                }
            }
        }
    }

    /**
     * 关闭所有GUI
     */
    public void closeAllGuis() {
        for (KageVoteInventory inventory : openGuis.values()) {
            if (inventory.isOpen()) {
                inventory.func_70305_f(); // closeInventory
                // 关闭玩家的容器窗口
                EntityPlayerMP viewer = inventory.getViewer();
                if (viewer != null) {
                    viewer.func_71053_j(); // closeScreen
                }
            }
        }
        // The map is emptied after the loop, including entries whose inventory was no longer open.
        openGuis.clear();
    }

    /**
     * 获取打开的GUI数量
     */
    public int getOpenGuiCount() {
        return openGuis.size();
    }
}
