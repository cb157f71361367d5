/*
 * Drives a chest-style election menu in which every click on its six menu rows is handled as a
 * button press, never as item movement, since every slot is a LockedSlot. A click is routed first
 * by slot (the navigation row) and then by the mode string held in KageVoteInventory to a handler
 * that reads or changes VoteData, sends a chat line, redraws a menu and plays a click or fail
 * sound. KageVoteInventory is the shared state: handlers switch screens only through its load
 * methods and read mode, page, selected affiliation and op status back from it on the next click.
 * Ending or cancelling an election and starting a petition can take two clicks, where the first
 * stores an action and affiliation through loadConfirmMenu and a later confirm, cancel or back
 * click executes or clears that pending pair.
 */
package torbelio.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torbelio.config.ConclusionConfig;
import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;
import torbelio.data.VoteData;
import torbelio.data.VoteError;
import torbelio.handler.CampaignInputHandler;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Container for the KageVote ChestGUI system.
 * Handles slot interactions and sound effects.
 */
public class KageVoteContainer extends Container {

    /**
     * Shared with the menu-drawing code: every handler reads mode, page, affiliation, op status
     * and VoteData from this object and redraws through it, so the container itself keeps no
     * screen state beyond this reference.
     */
    private final KageVoteInventory kageVoteInventory;
    private final EntityPlayerMP player;

    public KageVoteContainer(InventoryPlayer playerInv, KageVoteInventory kageVoteInventory) {
        this.kageVoteInventory = kageVoteInventory;
        // The cast means the container can only be built for a player whose field_70458_d is an
        // EntityPlayerMP; any other player type throws ClassCastException here.
        this.player = (EntityPlayerMP) playerInv.field_70458_d;

        // Add the 6 rows x 9 columns KageVote inventory slots
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Row-major numbering, 0 to 53 over the six menu rows; for example row 2, col 3
                // gives index 3 + 18 = 21, drawn at x = 8 + 54 = 62 and y = 18 + 36 = 54.
                int index = col + row * 9;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                this.func_75146_a(new LockedSlot(kageVoteInventory, index, x, y));
            }
        }

        // Add player inventory slots (3 rows x 9 columns)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = 8 + col * 18;
                int y = 140 + row * 18;
                // Main-inventory indexes start at 9 because 0 to 8 are given to the hotbar row
                // below; row 0, col 0 maps to index 9 at y 140, and row 2, col 8 maps to index 35
                // at y 176.
                this.func_75146_a(new LockedSlot(playerInv, col + row * 9 + 9, x, y));
            }
        }

        // Add player hotbar slots
        for (int col = 0; col < 9; col++) {
            int x = 8 + col * 18;
            // The hotbar row sits at a fixed y of 198, four pixels more than one 18-pixel step
            // below the last main row at 176.
            int y = 198;
            this.func_75146_a(new LockedSlot(playerInv, col, x, y));
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // The container stays usable only while the inventory reports itself open and its own
        // func_70300_a accepts the player; either check failing is enough.
        return kageVoteInventory.isOpen() && kageVoteInventory.func_70300_a(player);
    }

    /**
     * A click is handled only when the menu is open, slotId lies in 0 up to TOTAL_SLOTS and the
     * slot at that position belongs to kageVoteInventory, so negative ids and player-inventory
     * slots never reach the handlers. The mode argument is ignored, so every click type on a menu
     * slot is treated alike apart from clickedButton, and null is returned on every path.
     */
    @Override
    public ItemStack func_75144_a(int slotId, int clickedButton, int mode, EntityPlayer player) {
        if (kageVoteInventory.isOpen()) {
            if (slotId >= 0 && slotId < KageVoteInventory.TOTAL_SLOTS) {
                Slot slot = (Slot) this.field_75151_b.get(slotId);
                if (slot != null && slot.field_75224_c == kageVoteInventory) {
                    handleSlotClick(slotId, clickedButton, (EntityPlayerMP) player);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Handles clicking on a slot in the GUI.
     */
    private void handleSlotClick(int slotIndex, int clickedButton, EntityPlayerMP player) {
        // The mode string is read once per click and decides which handler interprets the slot
        // index; the same slot number means different buttons on different screens.
        String mode = kageVoteInventory.getCurrentMode();
        // Only button value 1 counts as a right-click, and only main-menu slot 24 looks at it.
        boolean isRightClick = (clickedButton == 1);
        
        // Navigation bar (row 6) - slots 45-53
        if (slotIndex >= KageVoteInventory.NAV_ROW_START) {
            // The navigation row is checked before the mode switch, so slots from NAV_ROW_START
            // upward behave the same on every screen, including modes whose own handlers ignore
            // clicks.
            handleNavigationClick(slotIndex, player);
            return;
        }
        
        // Mode names are matched as exact strings; a mode with no case here produces no action,
        // sound or message, and a null mode would throw NullPointerException from the string
        // switch.
        switch (mode) {
            case "main":
                handleMainMenuClick(slotIndex, isRightClick, player);
                break;
            case "vote":
                handleVoteMenuClick(slotIndex, player);
                break;
            case "candidates":
                handleCandidatesMenuClick(slotIndex, player);
                break;
            case "status":
                handleStatusMenuClick(slotIndex, player);
                break;
            case "admin":
                handleAdminMenuClick(slotIndex, player);
                break;
            case "admin_start":
                handleAdminStartMenuClick(slotIndex, player);
                break;
            case "admin_start_duration":
                handleAdminStartDurationClick(slotIndex, player);
                break;
            case "admin_end":
                handleAdminEndMenuClick(slotIndex, player);
                break;
            case "admin_cancel":
                handleAdminCancelMenuClick(slotIndex, player);
                break;
            case "history":
                handleHistoryMenuClick(slotIndex, player);
                break;
            case "confirm":
                handleConfirmMenuClick(slotIndex, player);
                break;
            case "petition":
                handlePetitionMenuClick(slotIndex, player);
                break;
        }
    }
    
    /**
     * Handles clicks on the navigation bar (row 6).
     */
    private void handleNavigationClick(int slotIndex, EntityPlayerMP player) {
        // Pages are zero-based: with totalPages 3, NEXT works from pages 0 and 1 and PREV from
        // pages 1 and 2; at either end the click does nothing, not even a sound. With totalPages 0
        // the NEXT test is currentPage < -1, which never holds. Nav-row slots other than the four
        // named constants do nothing.
        int currentPage = kageVoteInventory.getCurrentPage();
        int totalPages = kageVoteInventory.getTotalPages();
        
        switch (slotIndex) {
            case KageVoteInventory.PREV_SLOT:
                if (currentPage > 0) {
                    navigateToPage(currentPage - 1);
                    playClickSound(player);
                }
                break;
            case KageVoteInventory.BACK_SLOT:
                handleBackButton(player);
                playClickSound(player);
                break;
            case KageVoteInventory.REFRESH_SLOT:
                refreshCurrentView();
                playClickSound(player);
                break;
            case KageVoteInventory.NEXT_SLOT:
                if (currentPage < totalPages - 1) {
                    navigateToPage(currentPage + 1);
                    playClickSound(player);
                }
                break;
        }
    }
    
    /**
     * Navigate to a specific page.
     */
    private void navigateToPage(int page) {
        // Reloads the current mode's list at the requested page; modes without a case here leave
        // the screen as it is, while the caller still plays the click sound after this returns.
        String mode = kageVoteInventory.getCurrentMode();
        
        switch (mode) {
            case "vote":
                kageVoteInventory.loadVoteMenu(page);
                break;
            case "candidates":
                // Paging the candidates view reuses the affiliation held by getSelectedAffiliation
                // rather than one passed in, so the affiliation stays the same across pages.
                kageVoteInventory.loadCandidatesMenu(kageVoteInventory.getSelectedAffiliation(), page);
                break;
            case "status":
                kageVoteInventory.loadStatusMenu(page);
                break;
            case "admin":
                kageVoteInventory.loadAdminMenu(page);
                break;
            case "admin_start":
                kageVoteInventory.loadAdminStartMenu(page);
                break;
            case "admin_end":
                kageVoteInventory.loadAdminEndMenu(page);
                break;
            case "admin_cancel":
                kageVoteInventory.loadAdminCancelMenu(page);
                break;
            case "history":
                kageVoteInventory.loadHistoryMenu(page);
                break;
        }
    }
    
    /**
     * Refresh the current view.
     */
    private void refreshCurrentView() {
        // Redraws the current screen from fresh VoteData at the same page number; the main menu
        // has no page argument. Modes with no case here stay unchanged while the click sound still
        // plays.
        String mode = kageVoteInventory.getCurrentMode();
        int page = kageVoteInventory.getCurrentPage();
        
        switch (mode) {
            case "main":
                kageVoteInventory.loadMainMenu();
                break;
            case "vote":
                kageVoteInventory.loadVoteMenu(page);
                break;
            case "candidates":
                kageVoteInventory.loadCandidatesMenu(kageVoteInventory.getSelectedAffiliation(), page);
                break;
            case "status":
                kageVoteInventory.loadStatusMenu(page);
                break;
            case "admin":
                kageVoteInventory.loadAdminMenu(page);
                break;
            case "history":
                kageVoteInventory.loadHistoryMenu(page);
                break;
            case "petition":
                kageVoteInventory.loadPetitionMenu(page);
                break;
            case "admin_start":
                kageVoteInventory.loadAdminStartMenu(page);
                break;
            case "admin_end":
                kageVoteInventory.loadAdminEndMenu(page);
                break;
            case "admin_cancel":
                kageVoteInventory.loadAdminCancelMenu(page);
                break;
        }
    }

    /**
     * Handle clicks on the main menu.
     */
    private void handleMainMenuClick(int slotIndex, boolean isRightClick, EntityPlayerMP player) {
        // Main-menu buttons are fixed slot numbers: 20 vote, 22 status, 24 candidacy or campaign,
        // 29 history, 31 revolution petition and 35 admin; any other slot does nothing.
        VoteData voteData = kageVoteInventory.getVoteData();
        String playerAffiliation = kageVoteInventory.getPlayerAffiliation();
        
        switch (slotIndex) {
            case 20: // Cast Vote
                // Opening the ballot needs an affiliation that is neither null nor the literal
                // "None" and an active election for it, then both the rank rule and the minimum
                // level from VotingConfig. For example, if getMinLevelToVote returns 10, a level 9
                // player only hears the fail sound and gets no chat message.
                if (playerAffiliation != null && !"None".equals(playerAffiliation) 
                        && voteData.isVoteActive(playerAffiliation)) {
                    
                    // Check if player can vote
                    String rankId = getPlayerRank(player);
                    // Rank and level are fetched only after the affiliation and election checks
                    // pass; if the reflective lookup fails they fall back to "Villager" and 0, so
                    // the rank and level rules in VotingConfig still decide.
                    int level = getPlayerLevel(player);
                    
                    if (VotingConfig.canVote(playerAffiliation, rankId)
                            && level >= VotingConfig.getMinLevelToVote(playerAffiliation)) {
                        kageVoteInventory.loadVoteMenu(0);
                        playClickSound(player);
                    } else {
                        playFailSound(player);
                    }
                } else {
                    playFailSound(player);
                }
                break;
                
            case 22: // Election status
                kageVoteInventory.loadStatusMenu(0);
                playClickSound(player);
                break;
                
            case 24: // Run for Election / Set Campaign
                // Same affiliation and active-election gate as voting, but with no rank or level
                // test here; handleRunForElection applies its own rules, while setting a campaign
                // only needs existing candidacy.
                if (playerAffiliation != null && !"None".equals(playerAffiliation)
                        && voteData.isVoteActive(playerAffiliation)) {
                    if (isRightClick) {
                        // Right-click: Set campaign message
                        handleSetCampaign(player, playerAffiliation);
                    } else {
                        // Left-click: Run for election
                        handleRunForElection(player);
                    }
                } else {
                    playFailSound(player);
                }
                break;
                
            case 29: // History
                kageVoteInventory.loadHistoryMenu(0);
                playClickSound(player);
                break;
                
            case 31: // Revolution Button
                // Check if revolutions are enabled and button should be shown
                if (!KageVoteConfig.enableRevolutions || !KageVoteConfig.showRevolutionButton) {
                    break; // Silently ignore
                }
                if (playerAffiliation != null && !"None".equals(playerAffiliation)) {
                    handlePetitionButtonClick(player);
                }
                break;
                
            case 35: // Admin
                // Non-operators get neither sound nor message, so to them this slot behaves like
                // an empty one.
                if (kageVoteInventory.isOp()) {
                    kageVoteInventory.loadAdminMenu(0);
                    playClickSound(player);
                }
                break;
        }
    }
    
    /**
     * Handle set campaign action (right-click on the run for election button).
     */
    private void handleSetCampaign(EntityPlayerMP player, String affiliation) {
        VoteData voteData = kageVoteInventory.getVoteData();
        // The UUID string is the key used throughout for candidates, votes and petitions, matched
        // here against the candidate map of the player's affiliation.
        String uuid = player.func_110124_au().toString();
        
        // Check if player is a candidate
        Map<String, String> candidates = voteData.getCandidates(affiliation);
        // Only a player already listed as a candidate for this affiliation may start campaign
        // input; anyone else is told to left-click the same button first.
        if (!candidates.containsKey(uuid)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] You must be a candidate to set a campaign message."));
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.GRAY + "Left-click to run for election first."));
            playFailSound(player);
            return;
        }
        
        // Start campaign input mode
        CampaignInputHandler handler = CampaignInputHandler.getInstance();
        // When getInstance returns null, the player gets an unavailable message and the fail sound
        // instead of entering input mode.
        if (handler != null) {
            handler.startCampaignInput(player, affiliation);
            playClickSound(player);
        } else {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Campaign input not available."));
            playFailSound(player);
        }
    }

    /**
     * Handle clicks on the vote menu (candidate selection).
     */
    private void handleVoteMenuClick(int slotIndex, EntityPlayerMP player) {
        // Navigation slots handled separately
        if (slotIndex >= KageVoteInventory.NAV_ROW_START) {
            return;
        }
        
        // The inventory maps a slot to the candidate drawn there on the current page; a slot with
        // no candidate returns null and the click is ignored without sound.
        KageVoteInventory.CandidateEntry candidate = kageVoteInventory.getCandidateAtSlot(slotIndex);
        if (candidate == null) {
            return;
        }
        
        VoteData voteData = kageVoteInventory.getVoteData();
        String affiliation = kageVoteInventory.getPlayerAffiliation();
        
        // The election can close between drawing the ballot and clicking it, so activity is
        // checked again; a null affiliation takes the same path and sends the player back to the
        // main menu.
        if (affiliation == null || !voteData.isVoteActive(affiliation)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] The election has ended."));
            kageVoteInventory.loadMainMenu();
            playFailSound(player);
            return;
        }
        
        String voterUuid = player.func_110124_au().toString();
        // hasVoted is read before castVote so that, on success, the message can tell a first vote
        // ("Voted for") from a changed one ("Changed your vote to").
        boolean hadVote = voteData.hasVoted(affiliation, voterUuid);
        VoteError result = voteData.castVote(affiliation, voterUuid, candidate.uuid);
        
        if (result.isSuccess()) {
            if (hadVote) {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.YELLOW + "[KageVote] Changed your vote to " 
                    + EnumChatFormatting.GOLD + candidate.playerName + EnumChatFormatting.YELLOW + "."));
            } else {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[KageVote] Voted for " 
                    + EnumChatFormatting.GOLD + candidate.playerName + EnumChatFormatting.GREEN + "!"));
            }
            // Reload the vote menu to update
            kageVoteInventory.loadVoteMenu(kageVoteInventory.getCurrentPage());
            // The ballot is redrawn at the same page after a successful vote so the player sees
            // the updated state.
            playClickSound(player);
        } else {
            // Handle specific error messages
            switch (result) {
                case ALREADY_VOTED_SAME:
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[KageVote] You already voted for this candidate."));
                    break;
                case VOTE_CHANGE_COOLDOWN:
                    // The remaining cooldown is fetched only for this error; note the argument
                    // order is voter UUID first, affiliation second, the reverse of castVote.
                    long remaining = voteData.getVoteChangeCooldownRemaining(voterUuid, affiliation);
                    String timeStr = VoteTimerHandler.formatDuration(remaining);
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Please wait " + timeStr + " before changing your vote."));
                    break;
                default:
                    // Any other error uses its own colored text via the no-argument
                    // getColoredMessage, unlike the petition paths, which pass the affiliation.
                    player.func_145747_a(new ChatComponentText(result.getColoredMessage()));
                    break;
            }
            playFailSound(player);
        }
    }

    /**
     * Handle clicks on the candidates menu.
     */
    private void handleCandidatesMenuClick(int slotIndex, EntityPlayerMP player) {
        // Campaign info only, no actions
    }

    /**
     * Handle clicks on the status menu (affiliation selection).
     */
    private void handleStatusMenuClick(int slotIndex, EntityPlayerMP player) {
        // The status list has no header row and no offset: a page of CONTENT_SLOTS entries starts
        // at slot 0.
        if (slotIndex >= KageVoteInventory.NAV_ROW_START) return; // Navigation bar
        
        VoteData voteData = kageVoteInventory.getVoteData();
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        
        // The active set is copied into a list and sorted alphabetically on each click because a
        // Set has no index; the slot maps to the right affiliation only if the status menu draws
        // them in this same order.
        List<String> sortedAffiliations = new ArrayList<>(activeAffiliations);
        Collections.sort(sortedAffiliations);
        
        // Account for pagination
        int index = kageVoteInventory.getCurrentPage() * KageVoteInventory.CONTENT_SLOTS + slotIndex;
        if (index >= 0 && index < sortedAffiliations.size()) {
            String affiliation = sortedAffiliations.get(index);
            kageVoteInventory.loadCandidatesMenu(affiliation, 0);
            playClickSound(player);
        }
    }

    /**
     * Handle clicks on the admin menu.
     */
    private void handleAdminMenuClick(int slotIndex, EntityPlayerMP player) {
        // Operator status is checked again here, so even with the mode set to admin a
        // non-operator's click does nothing.
        if (!kageVoteInventory.isOp()) return;
        
        switch (slotIndex) {
            case 19: // Start Election
                kageVoteInventory.loadAdminStartMenu(0);
                playClickSound(player);
                break;
            case 21: // End Election
                kageVoteInventory.loadAdminEndMenu(0);
                playClickSound(player);
                break;
            case 23: // Cancel Election
                kageVoteInventory.loadAdminCancelMenu(0);
                playClickSound(player);
                break;
            case 25: // Reload Config
                // The three configuration classes are reloaded in this order before the admin menu
                // is redrawn at page 0 and a confirmation is sent.
                KageVoteConfig.reload();
                VotingConfig.reload();
                ConclusionConfig.reload();
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[KageVote] Configuration reloaded!"));
                kageVoteInventory.loadAdminMenu(0);
                playClickSound(player);
                break;
        }
    }
    
    /**
     * Handle back button click.
     */
    private void handleBackButton(EntityPlayerMP player) {
        // Back moves one level up: the three admin lists return to the admin menu, the duration
        // choice returns to the affiliation list, and petition, history and every other mode, main
        // included, go to the main menu.
        String mode = kageVoteInventory.getCurrentMode();
        
        switch (mode) {
            case "admin_start":
            case "admin_end":
            case "admin_cancel":
                kageVoteInventory.loadAdminMenu(0);
                break;
            case "admin_start_duration":
                kageVoteInventory.loadAdminStartMenu(0);
                break;
            case "confirm":
                // Cancel confirmation - handle based on action type
                String pendingAction = kageVoteInventory.getPendingConfirmAction();
                kageVoteInventory.clearPendingConfirm();
                if ("start_petition".equals(pendingAction)) {
                    kageVoteInventory.loadMainMenu();
                } else {
                    kageVoteInventory.loadAdminMenu(0);
                }
                break;
            case "petition":
                // Back from petition goes to main menu
                kageVoteInventory.loadMainMenu();
                break;
            case "history":
                kageVoteInventory.loadMainMenu();
                break;
            default:
                kageVoteInventory.loadMainMenu();
                break;
        }
    }

    /**
     * Handle clicks on admin start menu (affiliation selection).
     */
    private void handleAdminStartMenuClick(int slotIndex, EntityPlayerMP player) {
        // The admin lists skip the first row and the navigation row and show 36 entries a page
        // starting at slot 9, so page 1, slot 12 gives index 36 + 3 = 39.
        if (!kageVoteInventory.isOp()) return;
        if (slotIndex < 9 || slotIndex >= KageVoteInventory.NAV_ROW_START) return; // Outside content area
        
        String[] allAffiliations = KageVoteConfig.getAffiliations();
        // A null affiliation list from the config makes the click do nothing.
        if (allAffiliations == null) return;
        
        List<String> affiliations = new ArrayList<>();
        for (String aff : allAffiliations) {
            // "None" is never offered for an election; the rest are sorted alphabetically, and the
            // index is only meaningful if the start menu lists them in this same filtered, sorted
            // order.
            if (!"None".equals(aff)) {
                affiliations.add(aff);
            }
        }
        Collections.sort(affiliations);
        
        // Account for pagination and content area offset
        int index = kageVoteInventory.getCurrentPage() * 36 + (slotIndex - 9);
        if (index >= 0 && index < affiliations.size()) {
            String affiliation = affiliations.get(index);
            VoteData voteData = kageVoteInventory.getVoteData();
            
            // An affiliation that already has an election cannot be started again; otherwise it is
            // stored as the selected affiliation before the duration menu opens, because
            // handleAdminStartDurationClick reads it back from there.
            if (voteData.isVoteActive(affiliation)) {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "[KageVote] An election is already active for " + affiliation + "!"));
                playFailSound(player);
            } else {
                // Go to duration selection
                kageVoteInventory.setSelectedAffiliation(affiliation);
                kageVoteInventory.loadAdminStartDurationMenu(affiliation);
                playClickSound(player);
            }
        }
    }

    /**
     * Handle clicks on admin start duration menu.
     */
    private void handleAdminStartDurationClick(int slotIndex, EntityPlayerMP player) {
        if (!kageVoteInventory.isOp()) return;
        
        // Duration buttons are at slots 19, 21, 23, 25
        int durationIndex = -1;
        // The four duration buttons map slots 19, 21, 23 and 25 to option indexes 0 to 3; any
        // other slot returns at once.
        switch (slotIndex) {
            case 19: durationIndex = 0; break;
            case 21: durationIndex = 1; break;
            case 23: durationIndex = 2; break;
            case 25: durationIndex = 3; break;
            default: return;
        }
        
        // The bounds check means a DURATION_OPTIONS array shorter than four leaves the higher
        // buttons inert; the label is read from DURATION_LABELS at the same index, so the two
        // arrays must line up.
        if (durationIndex >= 0 && durationIndex < KageVoteInventory.DURATION_OPTIONS.length) {
            String affiliation = kageVoteInventory.getSelectedAffiliation();
            // Without a stored affiliation no election can be started, so the player gets a
            // message and the fail sound.
            if (affiliation == null) {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "[KageVote] No affiliation selected!"));
                playFailSound(player);
                return;
            }
            
            VoteData voteData = kageVoteInventory.getVoteData();
            long duration = KageVoteInventory.DURATION_OPTIONS[durationIndex];
            
            // startVote reports success as a boolean; on success the screen returns to admin page
            // 0, and on failure it stays on the duration menu.
            if (voteData.startVote(affiliation, duration)) {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[KageVote] Started election for " + affiliation 
                    + " (duration: " + KageVoteInventory.DURATION_LABELS[durationIndex] + ")"));
                kageVoteInventory.loadAdminMenu(0);
                playClickSound(player);
            } else {
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "[KageVote] Failed to start election for " + affiliation));
                playFailSound(player);
            }
        }
    }

    /**
     * Handle clicks on admin end election menu.
     */
    private void handleAdminEndMenuClick(int slotIndex, EntityPlayerMP player) {
        if (!kageVoteInventory.isOp()) return;
        if (slotIndex < 9 || slotIndex >= KageVoteInventory.NAV_ROW_START) return;
        
        // The end list is built from active elections only, sorted and paged exactly like the
        // start list.
        VoteData voteData = kageVoteInventory.getVoteData();
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        
        List<String> sortedAffiliations = new ArrayList<>(activeAffiliations);
        Collections.sort(sortedAffiliations);
        
        int index = kageVoteInventory.getCurrentPage() * 36 + (slotIndex - 9);
        if (index >= 0 && index < sortedAffiliations.size()) {
            String affiliation = sortedAffiliations.get(index);
            
            // Check if confirmation required
            if (KageVoteConfig.requireConfirmation) {
                // With confirmation on, nothing ends yet: the action "end_election" and the
                // affiliation are stored, and executeConfirmedAction passes that affiliation to
                // endVote once slot 20 is clicked.
                kageVoteInventory.loadConfirmMenu("end_election", affiliation,
                    "End election for " + affiliation + " early?");
                playClickSound(player);
            } else {
                // endVote has three outcomes: null means failure and keeps this screen; a result
                // with valid false ended without a winner; a valid result names the winner and
                // vote count, for example "Winner: <name> with 12 votes."
                VoteData.VoteResult result = voteData.endVote(affiliation);
                if (result != null) {
                    if (result.valid) {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.GREEN + "[KageVote] Election ended! Winner: " 
                            + EnumChatFormatting.GOLD + result.winnerName 
                            + EnumChatFormatting.GREEN + " with " + result.winnerVotes + " votes."));
                    } else {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.YELLOW + "[KageVote] Election ended without a valid result (not enough candidates/votes)."));
                    }
                    kageVoteInventory.loadAdminMenu(0);
                    playClickSound(player);
                } else {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Failed to end election for " + affiliation));
                    playFailSound(player);
                }
            }
        }
    }

    /**
     * Handle clicks on admin cancel election menu.
     */
    private void handleAdminCancelMenuClick(int slotIndex, EntityPlayerMP player) {
        if (!kageVoteInventory.isOp()) return;
        if (slotIndex < 9 || slotIndex >= KageVoteInventory.NAV_ROW_START) return;
        
        VoteData voteData = kageVoteInventory.getVoteData();
        // The cancel list uses the same active-only, sorted, 36-per-page indexing as the end list.
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        
        List<String> sortedAffiliations = new ArrayList<>(activeAffiliations);
        Collections.sort(sortedAffiliations);
        
        int index = kageVoteInventory.getCurrentPage() * 36 + (slotIndex - 9);
        if (index >= 0 && index < sortedAffiliations.size()) {
            String affiliation = sortedAffiliations.get(index);
            
            if (KageVoteConfig.requireConfirmation) {
                // Stores "cancel_election" with the affiliation, which executeConfirmedAction
                // later hands to cancelVote.
                kageVoteInventory.loadConfirmMenu("cancel_election", affiliation,
                    "Cancel election for " + affiliation + "?");
                playClickSound(player);
            } else {
                if (voteData.cancelVote(affiliation)) {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[KageVote] Election for " + affiliation + " has been cancelled."));
                    kageVoteInventory.loadAdminMenu(0);
                    playClickSound(player);
                } else {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Failed to cancel election for " + affiliation));
                    playFailSound(player);
                }
            }
        }
    }

    /**
     * Handle run for election action.
     */
    private void handleRunForElection(EntityPlayerMP player) {
        VoteData voteData = kageVoteInventory.getVoteData();
        // The caller has already checked that this affiliation is non-null and has an active
        // election.
        String affiliation = kageVoteInventory.getPlayerAffiliation();
        String uuid = player.func_110124_au().toString();
        
        // Check server settings
        if (!KageVoteConfig.allowSelfNomination) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Self-nomination is disabled."));
            playFailSound(player);
            return;
        }
        
        // Check if player is banned (use UUID)
        if (voteData.isPlayerBanned(uuid)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] You are banned from running in elections."));
            playFailSound(player);
            return;
        }
        
        // Get player rank and level
        String rankId = getPlayerRank(player);
        int level = getPlayerLevel(player);
        
        // Check voting rules
        if (!VotingConfig.canRun(affiliation, rankId)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Your rank (" + rankId + ") cannot run for Kage."));
            playFailSound(player);
            return;
        }
        
        int minLevel = VotingConfig.getMinLevelToRun(affiliation);
        if (level < minLevel) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Your level (" + level + ") is too low. Minimum: " + minLevel));
            playFailSound(player);
            return;
        }
        
        // Try to add as candidate (use UUID)
        VoteError result = voteData.addCandidate(affiliation, uuid, player.func_70005_c_());
        
        // On success the main menu is redrawn rather than the ballot, since this action is
        // launched from the main menu.
        if (result.isSuccess()) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.GREEN + "[KageVote] You are now a candidate for Kage of " + affiliation + "!"));
            kageVoteInventory.loadMainMenu();
            playClickSound(player);
        } else {
            // Handle specific error messages
            switch (result) {
                case ALREADY_CANDIDATE:
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[KageVote] You are already a candidate!"));
                    break;
                case CANDIDATE_COOLDOWN:
                    // As with the vote cooldown, the candidate cooldown lookup takes the UUID
                    // first and the affiliation second.
                    long remaining = voteData.getCandidateCooldownRemaining(uuid, affiliation);
                    String timeStr = VoteTimerHandler.formatDuration(remaining);
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Please wait " + timeStr + " before rejoining as candidate."));
                    break;
                default:
                    player.func_145747_a(new ChatComponentText(result.getColoredMessage()));
                    break;
            }
            playFailSound(player);
        }
    }

    /**
     * Handle history menu clicks.
     */
    private void handleHistoryMenuClick(int slotIndex, EntityPlayerMP player) {
        // History is read-only, no actions
    }
    
    /**
     * Handle petition button click from main menu.
     */
    private void handlePetitionButtonClick(EntityPlayerMP player) {
        VoteData voteData = kageVoteInventory.getVoteData();
        String affiliation = kageVoteInventory.getPlayerAffiliation();
        String uuid = player.func_110124_au().toString();
        
        // Check if an election is already active
        if (voteData.isVoteActive(affiliation)) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Cannot start a petition while an election is active."));
            playFailSound(player);
            return;
        }
        
        // Check if a petition is already active
        if (voteData.isPetitionActive(affiliation)) {
            // Open petition view instead
            kageVoteInventory.loadPetitionMenu(0);
            playClickSound(player);
            return;
        }
        
        // Check revolution cooldown
        long cooldown = voteData.getRevolutionCooldownRemaining(affiliation);
        if (cooldown > 0) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] Cannot start a petition yet. Cooldown: " 
                + VoteTimerHandler.formatDuration(cooldown)));
            playFailSound(player);
            return;
        }
        
        // Check starter cooldown
        long starterCooldown = voteData.getStarterCooldownRemaining(uuid);
        if (starterCooldown > 0) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.RED + "[KageVote] You recently started a petition. Your cooldown: " 
                + VoteTimerHandler.formatDuration(starterCooldown)));
            playFailSound(player);
            return;
        }
        
        // Check if confirmation is required
        if (KageVoteConfig.requirePetitionConfirmation) {
            // With confirmation on, only the action and affiliation are stored; the starter UUID
            // is taken again from the confirming player in executeConfirmedAction.
            kageVoteInventory.loadConfirmMenu("start_petition", affiliation,
                "Start a petition to call for a new " + affiliation + " election?");
            playClickSound(player);
        } else {
            startPetition(player, affiliation, uuid);
        }
    }
    
    /**
     * Actually starts a petition for new elections.
     */
    private void startPetition(EntityPlayerMP player, String affiliation, String uuid) {
        // Both the direct and the confirmed start end here, and the result is still checked
        // because state can change while the confirm screen is open; a STARTER_COOLDOWN result
        // re-reads the remaining time for the message.
        VoteData voteData = kageVoteInventory.getVoteData();
        VoteError result = voteData.startPetition(affiliation, uuid, player.func_70005_c_());
        
        if (result.isSuccess()) {
            player.func_145747_a(new ChatComponentText(
                EnumChatFormatting.GREEN + "[KageVote] You have started a petition for a new " 
                + affiliation + " Kage election!"));
            // After a successful start the petition view opens at page 0 so the starter sees it at
            // once.
            kageVoteInventory.loadPetitionMenu(0);
            playClickSound(player);
        } else {
            // Handle special error cases
            if (result == VoteError.STARTER_COOLDOWN) {
                long remaining = voteData.getStarterCooldownRemaining(uuid);
                player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.RED + "[KageVote] You recently started a petition. Wait " 
                    + VoteTimerHandler.formatDuration(remaining) + "."));
            } else {
                player.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
            }
            playFailSound(player);
        }
    }
    
    /**
     * Handle clicks on the petition menu.
     */
    private void handlePetitionMenuClick(int slotIndex, EntityPlayerMP player) {
        // Only slot 22 acts on the petition screen; every other slot is ignored.
        VoteData voteData = kageVoteInventory.getVoteData();
        String affiliation = kageVoteInventory.getPlayerAffiliation();
        String uuid = player.func_110124_au().toString();
        
        // Sign button (slot 22)
        if (slotIndex == 22) {
            // If no petition is open any more, the sign button falls back to the full start path,
            // with all of its election and cooldown checks.
            if (!voteData.isPetitionActive(affiliation)) {
                // Try to start a new petition
                handlePetitionButtonClick(player);
                return;
            }
            
            boolean hasSigned = voteData.hasSignedPetition(affiliation, uuid);
            
            // The button toggles: a player who has signed withdraws, and one who has not signs.
            if (hasSigned) {
                // Unsign the petition
                VoteError result = voteData.unsignPetition(affiliation, uuid);
                if (result.isSuccess()) {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[KageVote] You have withdrawn your signature."));
                    kageVoteInventory.loadPetitionMenu(kageVoteInventory.getCurrentPage());
                    playClickSound(player);
                } else if (result == VoteError.CANNOT_UNSIGN_STARTER) {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] As the petition starter, you cannot withdraw your signature."));
                    playFailSound(player);
                } else {
                    player.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
                    playFailSound(player);
                }
            } else {
                // Sign the petition
                VoteError result = voteData.signPetition(affiliation, uuid, player.func_70005_c_());
                
                if (result.isSuccess()) {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[KageVote] You have signed the petition!"));
                    
                    // Check if petition succeeded
                    if (voteData.isVoteActive(affiliation)) {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.GOLD + "[KageVote] The petition has succeeded! A revolution election has begun!"));
                        // Go to main menu to see the election
                        kageVoteInventory.loadMainMenu();
                    } else {
                        // Reload petition menu to update signatures
                        kageVoteInventory.loadPetitionMenu(kageVoteInventory.getCurrentPage());
                    }
                    playClickSound(player);
                } else {
                    player.func_145747_a(new ChatComponentText(result.getColoredMessage(affiliation)));
                    playFailSound(player);
                }
            }
        }
    }
    
    /**
     * Handle clicks on the confirmation menu.
     */
    private void handleConfirmMenuClick(int slotIndex, EntityPlayerMP player) {
        String action = kageVoteInventory.getPendingConfirmAction();
        String data = kageVoteInventory.getPendingConfirmData();
        
        // A confirm screen with no pending action has nothing to act on, so any click there
        // returns to the main menu.
        if (action == null) {
            kageVoteInventory.loadMainMenu();
            return;
        }
        
        switch (slotIndex) {
            case 20: // Confirm
                // The stored action runs before the pending pair is cleared, and the click sound
                // plays whether or not the action succeeded. Slots other than 20 and 24 do
                // nothing.
                executeConfirmedAction(action, data, player);
                kageVoteInventory.clearPendingConfirm();
                playClickSound(player);
                break;
            case 24: // Cancel
                kageVoteInventory.clearPendingConfirm();
                // Cancel uses the same destination rule as the back button: a petition start
                // returns to main, anything else to the admin menu.
                if ("start_petition".equals(action)) {
                    kageVoteInventory.loadMainMenu();
                } else {
                    kageVoteInventory.loadAdminMenu(0);
                }
                playClickSound(player);
                break;
        }
    }
    
    /**
     * Execute a confirmed action.
     */
    private void executeConfirmedAction(String action, String data, EntityPlayerMP player) {
        // Dispatches on the stored action name with the stored data string; each admin action
        // redraws the admin menu at page 0 whatever its outcome.
        VoteData voteData = kageVoteInventory.getVoteData();
        
        switch (action) {
            case "cancel_election":
                if (voteData.cancelVote(data)) {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[KageVote] Election for " + data + " has been cancelled."));
                } else {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Failed to cancel election."));
                }
                kageVoteInventory.loadAdminMenu(0);
                break;
                
            case "end_election":
                VoteData.VoteResult result = voteData.endVote(data);
                if (result != null) {
                    if (result.valid) {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.GREEN + "[KageVote] Election for " + data + " concluded. Winner: " + result.winnerName));
                    } else {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.YELLOW + "[KageVote] Election for " + data + " ended without a valid winner."));
                    }
                } else {
                    player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[KageVote] Failed to end election."));
                }
                kageVoteInventory.loadAdminMenu(0);
                break;
                
            case "remove_candidate":
                // The data for this action holds two values joined by ':'; the split limit of 2
                // keeps any later colons in the second value, so "A:b:c" yields "A" and "b:c".
                // Data with no colon removes nothing and sends no message.
                String[] parts = data.split(":", 2);
                if (parts.length == 2) {
                    VoteError error = voteData.removeCandidate(parts[0], parts[1], false);
                    if (error.isSuccess()) {
                        player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.YELLOW + "[KageVote] Candidate removed."));
                    } else {
                        player.func_145747_a(new ChatComponentText(error.getColoredMessage()));
                    }
                }
                kageVoteInventory.loadAdminMenu(0);
                break;
                
            case "start_petition":
                // Confirmed start of petition
                startPetition(player, data, player.func_110124_au().toString());
                break;
                
            // An unknown action name falls back to the main menu.
            default:
                kageVoteInventory.loadMainMenu();
                break;
        }
    }

    // ==================== Helper Methods ====================

    /**
     * Get the player's rank via reflection.
     */
    private String getPlayerRank(EntityPlayerMP player) {
        // The class is looked up by name and its static get and instance getRank are invoked on
        // every call; any exception, such as a missing class or method or a non-String result,
        // yields "Villager", while a null rank is returned as null.
        try {
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class)
                    .invoke(null, player);
            return (String) epClass.getMethod("getRank").invoke(props);
        } catch (Exception e) {
            return "Villager";
        }
    }

    /**
     * Get the player's level via reflection.
     */
    private int getPlayerLevel(EntityPlayerMP player) {
        try {
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class)
                    .invoke(null, player);
            // If getLevel returns null, the Integer cast unboxes to a NullPointerException inside
            // the try, which is caught like any reflective failure, so the method returns 0.
            return (Integer) epClass.getMethod("getLevel").invoke(props);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Play a click sound for successful actions.
     */
    private void playClickSound(EntityPlayer player) {
        // Both feedback sounds use the same call and the same 0.5F third argument; they differ in
        // sound name and in the last argument, 1.0F here and 0.5F for the fail sound.
        player.field_70170_p.func_72956_a(player, "random.click", 0.5F, 1.0F);
    }

    /**
     * Play a fail sound for unsuccessful actions.
     */
    private void playFailSound(EntityPlayer player) {
        player.field_70170_p.func_72956_a(player, "note.bass", 0.5F, 0.5F);
    }

    /**
     * Returns null for every slot, menu or player inventory alike, so shift-clicking never moves
     * items into or out of this container.
     */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int slotIndex) {
        // Prevent shift-clicking items
        return null;
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        // The superclass runs first, then the inventory's func_70305_f only if it is still open,
        // and the manager is notified on every close, even when the inventory had already been
        // closed.
        super.func_75134_a(player);
        
        // Clean up the inventory
        if (kageVoteInventory.isOpen()) {
            kageVoteInventory.func_70305_f();
        }
        
        // Notify GUI manager
        KageVoteGUIManager.getInstance().onGuiClosed(kageVoteInventory);
    }

    /**
     * Exposes the same shared inventory instance this container routes clicks through.
     */
    public KageVoteInventory getKageVoteInventory() {
        return kageVoteInventory;
    }

    /**
     * Custom slot that prevents all item manipulation.
     */
    private static class LockedSlot extends Slot {
        public LockedSlot(IInventory inventory, int slotIndex, int x, int y) {
            super(inventory, slotIndex, x, y);
        }

        @Override
        public boolean func_75214_a(ItemStack stack) {
            return false; // Cannot put items in
        }

        @Override
        public boolean func_82869_a(EntityPlayer player) {
            return false; // Cannot take items out
        }

        @Override
        public int func_75219_a() {
            return 0; // Slot holds no items
        }
    }
}
