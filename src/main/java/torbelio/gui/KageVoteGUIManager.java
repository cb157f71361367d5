package torbelio.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import torbelio.TorbeLio;
import torbelio.data.VoteData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S2DPacketOpenWindow;

/**
 * GUI manager.
 * Manages all open GUI screens.
 */
public class KageVoteGUIManager {

    private static KageVoteGUIManager instance;

    /** Currently open GUIs (viewerUUID -> KageVoteInventory) */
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
     * Opens the GUI for a player.
     */
    public void openGui(EntityPlayerMP player, VoteData voteData) {
        // Close any old GUI first
        closeGui(player);

        // Any exception here is logged and swallowed. The old GUI was already closed, so a failed
        // open leaves the player with no entry in openGuis.
        try {
            // Create the virtual inventory
            KageVoteInventory inventory = new KageVoteInventory(player, voteData);

            // Create the container
            KageVoteContainer container = new KageVoteContainer(player.field_71071_by, inventory);

            // Advance the window ID and close the current container
            player.func_71117_bO();
            // These two calls must run before currentWindowId is read below, so the packet and the
            // container carry the same new id.
            player.func_71128_l();

            // Send the open-window packet
            int windowId = player.field_71139_cq; // currentWindowId

            // A chest GUI title holds at most 32 characters
            String invName = inventory.func_145825_b();
            // A title longer than 32 characters keeps only its first 32. For example, a
            // 40-character name is cut to 32.
            if (invName.length() > 32) {
                invName = invName.substring(0, 32);
            }
            player.field_71135_a.func_147359_a(new S2DPacketOpenWindow(
                windowId,
                0, // type = 0 means a chest
                invName,
                inventory.func_70302_i_(),
                true
            ));

            // Set the container with its window ID and add the player as a listener
            player.field_71070_bA = container;
            // This id must equal the one sent in the open-window packet, or the container and the
            // client window will not match.
            player.field_71070_bA.field_75152_c = windowId; // windowId
            player.field_71070_bA.func_75132_a(player); // addCraftingToCrafters

            // Call openInventory
            inventory.func_70295_k_();

            // Record the open GUI
            openGuis.put(player.func_110124_au(), inventory);

            TorbeLio.LOGGER.debug("Opened KageVote GUI for " + player.func_70005_c_());
        } catch (Exception e) {
            TorbeLio.LOGGER.error("Failed to open KageVote GUI for " + player.func_70005_c_() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the player's GUI.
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
     * Called when a GUI is closed.
     */
    public void onGuiClosed(KageVoteInventory inventory) {
        // The map is keyed by viewer UUID. Nothing happens if closeGui already removed the entry.
        openGuis.remove(inventory.getViewerUUID());
    }

    /**
     * Checks whether the player has a GUI open.
     */
    public boolean hasGuiOpen(EntityPlayerMP player) {
        return openGuis.containsKey(player.func_110124_au());
    }

    /**
     * Gets the player's open GUI.
     */
    public KageVoteInventory getOpenGui(EntityPlayerMP player) {
        return openGuis.get(player.func_110124_au());
    }

    /**
     * Refreshes all open GUIs.
     */
    public void refreshAllGuis() {
        // Iterating a ConcurrentHashMap view does not throw if GUIs are opened or closed while the
        // loop runs.
        for (KageVoteInventory inventory : openGuis.values()) {
            if (inventory.isOpen()) {
                String mode = inventory.getCurrentMode();
                // Only refresh modes that are safe to refresh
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
     * Closes all GUIs.
     */
    public void closeAllGuis() {
        for (KageVoteInventory inventory : openGuis.values()) {
            if (inventory.isOpen()) {
                inventory.func_70305_f(); // closeInventory
                // Close the player's container window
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
     * Gets the number of open GUIs.
     */
    public int getOpenGuiCount() {
        return openGuis.size();
    }
}
