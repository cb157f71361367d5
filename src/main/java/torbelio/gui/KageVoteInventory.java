/*
 * Builds and holds the 54-slot contents of a chest-style menu through which one player follows
 * village leader elections. The menus cover casting votes, browsing candidates, election status
 * and history, revolution petitions, and operator controls for starting, ending and cancelling
 * elections. The constructor reads the player's village, rank and level once, builds the
 * navigation templates and then loads the main menu. Every load method follows the same order:
 * record the mode, page and selected village, clear displayedItems, fill content slots 0-44 from
 * VoteData and the config classes, then call setupNavigationRow, which rebuilds the info item from
 * that state and fills slots 45-53. currentMode, currentPage and cachedCandidates stay in place
 * after loading so getTotalPages and getCandidateAtSlot can map a slot back to the candidate shown
 * there, and loadConfirmMenu parks an action and its data until clearPendingConfirm is called.
 */
package torbelio.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;
import torbelio.data.VoteData;
import torbelio.handler.VoteTimerHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;

public class KageVoteInventory implements IInventory {

    /**
     * Six rows of nine slots. Rows 0-4 (slots 0-44) carry menu content, and row 5 (slots 45-53) is
     * the navigation row that setupNavigationRow rebuilds on every load.
     */
    public static final int TOTAL_SLOTS = 54;

    /**
     * CONTENT_SLOTS is also the page size of the vote and status views, which have no header row.
     * Menus with a header row in slots 0-8 page by 36 instead and use slots 9-44.
     */
    public static final int CONTENT_SLOTS = 45;
    public static final int NAV_ROW_START = 45;

    /**
     * Navigation buttons sit on every other slot of the bottom row (45, 47, 49, 51 and 53); the
     * slots between them keep the filler pane.
     */
    public static final int PREV_SLOT = 45;
    public static final int BACK_SLOT = 47;
    public static final int INFO_SLOT = 49;
    public static final int REFRESH_SLOT = 51;
    public static final int NEXT_SLOT = 53;

    /**
     * Modes are compared with equals and switch in this class, so currentMode must hold one of
     * these constants for updateInfoItem, getTotalPages and getCandidateAtSlot to pick the right
     * layout. Any other value falls to their default branches.
     */
    public static final String MODE_MAIN = "main";
    public static final String MODE_VOTE = "vote";
    public static final String MODE_CANDIDATES = "candidates";
    public static final String MODE_STATUS = "status";
    public static final String MODE_ADMIN = "admin";
    public static final String MODE_ADMIN_START = "admin_start";
    public static final String MODE_ADMIN_START_DURATION = "admin_start_duration";
    public static final String MODE_ADMIN_END = "admin_end";
    public static final String MODE_ADMIN_CANCEL = "admin_cancel";
    public static final String MODE_HISTORY = "history";
    public static final String MODE_CONFIRM = "confirm";
    public static final String MODE_CAMPAIGN = "campaign";
    public static final String MODE_PETITION = "petition";

    /**
     * Election lengths in milliseconds; for example, 6 * 60 * 60 * 1000 = 21,600,000 for six
     * hours. DURATION_LABELS is indexed in parallel, so both arrays must keep the same length and
     * order, because createDurationItem bounds its index by DURATION_OPTIONS.length and then reads
     * the label at that same index.
     */
    public static final long[] DURATION_OPTIONS = {
            6 * 60 * 60 * 1000L,
            12 * 60 * 60 * 1000L,
            24 * 60 * 60 * 1000L,
            7 * 24 * 60 * 60 * 1000L
    };
    public static final String[] DURATION_LABELS = {
            "6 Hours", "12 Hours", "1 Day", "7 Days"
    };

    /**
     * viewer, viewerUUID and voteData are fixed at construction. The UUID's string form is the key
     * for every VoteData lookup about this player, such as hasVoted, isPlayerBanned,
     * hasSignedPetition and getCampaignMessage.
     */
    private final EntityPlayerMP viewer;
    private final UUID viewerUUID;
    private final VoteData voteData;

    /**
     * currentMode and currentPage describe the menu loaded last. Once a load method gets past its
     * early returns, currentPage holds the clamped page, and getCandidateAtSlot uses both fields
     * to turn a slot back into a list index.
     */
    private String currentMode;
    private int currentPage;
    /**
     * selectedAffiliation is the village the current view concerns. The vote and petition menus
     * set it to the player's village, loadCandidatesMenu and loadAdminStartDurationMenu set it to
     * their argument, and the main and admin start menus reset it to null. It decides whether the
     * info item shows a time-remaining line and whose campaign messages createCandidateItem reads.
     */
    private String selectedAffiliation;
    /**
     * selectedDuration starts at 0 and changes only through setSelectedDuration; within this
     * class, only getSelectedDuration reads it.
     */
    private long selectedDuration;
    /**
     * isOpen changes only through the two IInventory callbacks at the end of the class, and
     * func_70300_a returns false while it is false.
     */
    private boolean isOpen;

    // For confirmation dialogs
    private String pendingConfirmAction;
    /**
     * Set together by loadConfirmMenu and cleared together by clearPendingConfirm; loading any
     * other menu leaves them untouched.
     */
    private String pendingConfirmData;

    // Player info
    private String playerAffiliation;
    /**
     * loadPlayerInfo reads these player facts once and never refreshes them, so a later change of
     * village, rank or level appears only in an inventory built afterwards. playerAffiliationIndex
     * serves only to look up the village name.
     */
    private int playerAffiliationIndex;
    private String playerRankId;
    private int playerLevel;
    /**
     * isOp is also computed once, in the constructor. Every admin load method checks it and falls
     * back to the main menu when it is false.
     */
    private boolean isOp;

    // Inventory contents
    private ItemStack[] displayedItems;

    // Candidate data for current view
    private List<CandidateEntry> cachedCandidates;

    // Navigation items
    private ItemStack prevPageItem;
    /**
     * Templates built once in createNavigationItems, which setupNavigationRow places through
     * func_77946_l. infoItem is instead rebuilt on every navigation row, because its text depends
     * on the current mode and village.
     */
    private ItemStack nextPageItem;
    private ItemStack backItem;
    private ItemStack infoItem;
    private ItemStack refreshItem;
    private ItemStack fillerItem;

    /**
     * Represents a candidate entry for display
     */
    public static class CandidateEntry {
        /**
         * uuid is a candidate map key and playerName its value. voteCount and isCurrentVote are
         * the values captured when the candidate list was built, so they go stale until the next
         * build.
         */
        public final String uuid;
        public final String playerName;
        public final int voteCount;
        public final boolean isCurrentVote;

        public CandidateEntry(String uuid, String playerName, int voteCount, boolean isCurrentVote) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.voteCount = voteCount;
            this.isCurrentVote = isCurrentVote;
        }
    }

    /**
     * Constructor - initializes the inventory
     */
    public KageVoteInventory(EntityPlayerMP viewer, VoteData voteData) {
        // Defaults and both arrays must exist before the three calls below, which must stay in
        // this order. loadMainMenu reads the player fields set by loadPlayerInfo, and its
        // setupNavigationRow copies the templates built by createNavigationItems.
        this.currentMode = MODE_MAIN;
        this.currentPage = 0;
        this.selectedAffiliation = null;
        this.selectedDuration = 0;
        this.isOpen = false;
        this.pendingConfirmAction = null;
        this.pendingConfirmData = null;
        this.displayedItems = new ItemStack[TOTAL_SLOTS];
        this.cachedCandidates = new ArrayList<CandidateEntry>();
        this.viewer = viewer;
        // viewerUUID comes from the same call that func_70300_a applies to the player it is asked
        // about, so the two match for the viewing player.
        this.viewerUUID = viewer.func_110124_au();
        this.voteData = voteData;

        loadPlayerInfo();
        createNavigationItems();
        loadMainMenu();
    }

    /**
     * Load player's village, rank, and level from ExtendedPlayer
     */
    private void loadPlayerInfo() {
        // Player stats come from an ExtendedPlayer class found by reflection: its static get
        // method returns a properties object, and getAffiliation, getRank and getLevel are invoked
        // on it. Any exception, such as a missing class or method or a return value of another
        // type, sends every field to the catch defaults, including fields already assigned inside
        // the try.
        try {
            Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
            Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, viewer);
            playerAffiliationIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
            playerRankId = (String) epClass.getMethod("getRank").invoke(props);
            playerLevel = (int) epClass.getMethod("getLevel").invoke(props);
            // KageVoteConfig resolves the name from the index. The rest of the class treats the
            // literal "None" as no village.
            playerAffiliation = KageVoteConfig.getAffiliationName(playerAffiliationIndex);
        } catch (Exception e) {
            // With these defaults, hasActiveVote is false in loadMainMenu. A player whose data
            // cannot be read therefore sees disabled vote and run buttons and no petition button.
            playerAffiliation = "None";
            playerAffiliationIndex = 0;
            playerRankId = "Villager";
            playerLevel = 0;
        }

        // This line sits outside the try, so operator status is still read when the reflection
        // lookup fails.
        isOp = MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(viewer.func_146103_bH());
    }

    // ==================== MENU LOADING METHODS ====================

    /**
     * Create all navigation items used across menus
     */
    private void createNavigationItems() {
        // Previous page - Red Stained Glass
        prevPageItem = new ItemStack(Blocks.field_150397_co, 1, 14);
        // Each template gets its display name here. The filler's name is a single space, the same
        // name createDecorativeItem gives its panes.
        prevPageItem.func_151001_c("\u00a7c<< Previous Page");

        // Next page - Green Stained Glass
        nextPageItem = new ItemStack(Blocks.field_150397_co, 1, 5);
        nextPageItem.func_151001_c("\u00a7aNext Page >>");

        // Back button - Arrow
        backItem = new ItemStack(Items.field_151032_g);
        backItem.func_151001_c("\u00a7e\u00ab Back to Main Menu");

        // Refresh
        refreshItem = new ItemStack(Items.field_151114_aO);
        refreshItem.func_151001_c("\u00a7bRefresh");

        // Filler (gray stained glass)
        fillerItem = new ItemStack(Blocks.field_150397_co, 1, 7);
        fillerItem.func_151001_c(" ");
    }

    /**
     * Update the info item based on current menu
     */
    private void updateInfoItem() {
        // A new info item is built on each call instead of editing the old one, so no lore from an
        // earlier menu carries over. Only four modes have their own title; main, the admin
        // sub-menus, history, confirm and petition all use the default title.
        infoItem = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        String modeName;
        switch (currentMode) {
            case MODE_VOTE:
                modeName = "Vote for Candidate";
                break;
            case MODE_CANDIDATES:
                modeName = "View Candidates";
                break;
            case MODE_STATUS:
                modeName = "Election Status";
                break;
            case MODE_ADMIN:
                modeName = "Admin Panel";
                break;
            default:
                modeName = "Kage Election";
        }

        // The NBT layout used here is a display compound holding a Name string and a Lore list,
        // set as the item's tag. Every create method in this class builds the same layout.
        display.func_74778_a("Name", "\u00a76\u00a7l" + modeName);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Your Affiliation: \u00a7b" +
                (playerAffiliation != null ? playerAffiliation : "None")));
        lore.func_74742_a(new NBTTagString("\u00a77Your Rank: \u00a7e" + playerRankId));
        lore.func_74742_a(new NBTTagString("\u00a77Your Level: \u00a7a" + playerLevel));

        // The time line appears only when a village is selected and its vote is active.
        // loadMainMenu clears selectedAffiliation before building its navigation row, so this line
        // never shows on the main menu, even while the player's own election runs.
        if (selectedAffiliation != null && voteData.isVoteActive(selectedAffiliation)) {
            lore.func_74742_a(new NBTTagString(""));
            long remaining = voteData.getTimeRemaining(selectedAffiliation);
            lore.func_74742_a(new NBTTagString("\u00a77Time Remaining: \u00a7f" +
                    VoteTimerHandler.formatDuration(remaining)));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        infoItem.func_77982_d(tag);
    }

    /**
     * Load the main menu
     */
    public void loadMainMenu() {
        // Resetting the page and selectedAffiliation here matters because many other menus fall
        // back to this method, and the info item reads selectedAffiliation.
        currentMode = MODE_MAIN;
        currentPage = 0;
        selectedAffiliation = null;
        clearDisplay();

        // Row 1: Decorative border
        for (int i = 0; i < 9; i++) {
            // Fills the top row with panes, then overwrites the centre slot 4 with the title item.
            displayedItems[i] = createDecorativeItem(4);
        }
        displayedItems[4] = createTitleItem();

        // Row 2: Main action buttons
        boolean hasActiveVote = playerAffiliation != null && !"None".equals(playerAffiliation)
                && voteData.isVoteActive(playerAffiliation);

        // Vote button
        boolean canVote = hasActiveVote
                && VotingConfig.canVote(playerAffiliation, playerRankId)
                && playerLevel >= VotingConfig.getMinLevelToVote(playerAffiliation);

        // canVote needs an active election for a real village, a rank that VotingConfig allows to
        // vote, and a level at least the village minimum; with a minimum of 10, level 9 fails and
        // level 10 passes. Otherwise createDisabledVoteButton shows the first failing condition it
        // checks.
        if (canVote) {
            displayedItems[20] = createVoteButton();
        } else {
            displayedItems[20] = createDisabledVoteButton(hasActiveVote);
        }

        // Candidates button (always available)
        displayedItems[22] = createCandidatesButton();

        // Run button
        boolean canRun = hasActiveVote
                && KageVoteConfig.allowSelfNomination
                && VotingConfig.canRun(playerAffiliation, playerRankId)
                && playerLevel >= VotingConfig.getMinLevelToRun(playerAffiliation)
                && !voteData.isPlayerBanned(viewerUUID.toString());

        // isCandidate short-circuits when no election is active, so getCandidates is only asked
        // about a village with a running vote. Its result picks the already-a-candidate text of
        // the run button.
        boolean isCandidate = hasActiveVote
                && voteData.getCandidates(playerAffiliation).containsKey(viewerUUID.toString());

        if (canRun) {
            displayedItems[24] = createRunButton(isCandidate);
        } else {
            displayedItems[24] = createDisabledRunButton(hasActiveVote);
        }

        // Row 3
        displayedItems[29] = createHistoryButton();

        // Petition button - shown when revolutions are enabled and the player has a village;
        // createPetitionButton() handles the active election, petition and cooldown states
        if (KageVoteConfig.enableRevolutions && KageVoteConfig.showRevolutionButton &&
                playerAffiliation != null && !"None".equals(playerAffiliation)) {
            // Slot 31 stays empty when either config switch is off or the player has no village.
            displayedItems[31] = createPetitionButton();
        }

        // Admin button (OP only)
        if (isOp) {
            // Slot 35 stays empty for non-operators; loadAdminMenu also repeats the isOp check
            // itself.
            displayedItems[35] = createAdminButton();
        }

        // Progress bar if active vote
        if (hasActiveVote && KageVoteConfig.showProgressBar) {
            // The bar fills the fifth row, slots 36-44, which are exactly the nine slots before
            // NAV_ROW_START.
            createProgressBar(36, 9, playerAffiliation);
        }

        // The main menu gets no back button and no page arrows, only filler, info and refresh in
        // the bottom row.
        setupNavigationRow(false, false, false);
    }

    /**
     * Load the vote menu (all candidates for player's affiliation)
     */
    public void loadVoteMenu(int page) {
        // currentMode must be set before getTotalPages is called below, because that method uses
        // 45 entries per page only when the mode is MODE_VOTE.
        currentMode = MODE_VOTE;
        currentPage = page;
        selectedAffiliation = playerAffiliation;
        clearDisplay();

        // An inactive election falls back to the main menu, which resets the mode, page and
        // selectedAffiliation, so nothing set above survives.
        if (!voteData.isVoteActive(playerAffiliation)) {
            loadMainMenu();
            return;
        }

        // Rebuilds cachedCandidates for the player's own village, sorted by votes, with the
        // viewer's current vote flagged.
        buildCandidateList();

        // Clamps the requested page. With 50 candidates, totalPages is ceil(50/45) = 2, so page 5
        // becomes 1 and page -1 becomes 0. With no candidates, getTotalPages still returns 1, the
        // page becomes 0 and the content area stays empty.
        int totalPages = getTotalPages();
        if (page < 0) page = 0;
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;
        currentPage = page;

        // CONTENT_SLOTS (45) per page: the vote view has no header row, so entries fill
        // slots 0-44.
        int startIndex = page * CONTENT_SLOTS;
        // On page 1 of 50 candidates, startIndex is 45 and endIndex is 50, so entries 45-49 land
        // in slots 0-4. They are labelled #46 to #50, because the position passed is the overall
        // rank i + 1, not the slot.
        int endIndex = Math.min(startIndex + CONTENT_SLOTS, cachedCandidates.size());

        for (int i = startIndex; i < endIndex; i++) {
            CandidateEntry candidate = cachedCandidates.get(i);
            int slotIndex = i - startIndex;
            displayedItems[slotIndex] = createCandidateItem(candidate, i + 1, true);
        }

        // hasNext is tested against the clamped page, so the next arrow appears only when a later
        // page holds entries.
        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load the candidates view menu
     */
    public void loadCandidatesMenu(String affiliation, int page) {
        // Same clamp and paging pattern as loadVoteMenu, but with a header in slot 4 and 36
        // entries per page in slots 9-44. The mode is set first so getTotalPages applies the
        // 36-per-page rule.
        currentMode = MODE_CANDIDATES;
        currentPage = page;
        selectedAffiliation = affiliation;
        clearDisplay();

        // For an inactive election the view shows a single notice in slot 22 with only the back
        // button. It returns before cachedCandidates is rebuilt, so the list from an earlier view
        // stays in place.
        if (!voteData.isVoteActive(affiliation)) {
            displayedItems[22] = createNoActiveVoteItem(affiliation);
            setupNavigationRow(true, false, false);
            return;
        }

        buildCandidateListForAffiliation(affiliation);

        int totalPages = getTotalPages();
        if (page < 0) page = 0;
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;
        currentPage = page;

        // Row 1: Affiliation header
        displayedItems[4] = createAffiliationHeader(affiliation);

        // With 40 candidates there are 2 pages; page 1 runs from index 36 to 40 and fills slots
        // 9-12 with positions #37 to #40. These entries are built as not clickable, so they carry
        // no vote prompt.
        int startIndex = page * 36;
        int endIndex = Math.min(startIndex + 36, cachedCandidates.size());

        for (int i = startIndex; i < endIndex; i++) {
            CandidateEntry candidate = cachedCandidates.get(i);
            int slotIndex = 9 + (i - startIndex);
            displayedItems[slotIndex] = createCandidateItem(candidate, i + 1, false);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load status overview menu showing all active elections
     */
    public void loadStatusMenu(int page) {
        // Lists each village with an active election, one item per village, 45 per page in slots
        // 0-44 with no header row.
        currentMode = MODE_STATUS;
        currentPage = page;
        clearDisplay();

        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        List<String> sortedAffiliations = new ArrayList<String>(activeAffiliations);
        // Sorting by String natural order keeps the villages in the same order between refreshes,
        // so a page number shows the same villages while the set of active elections is unchanged.
        Collections.sort(sortedAffiliations);

        // When nothing is active, the notice sits in slot 22 and paging is skipped. Past this
        // check the list is non-empty, so totalPages is at least 1 and the clamp below cannot
        // produce page -1.
        if (sortedAffiliations.isEmpty()) {
            displayedItems[22] = createNoActiveVotesItem();
            setupNavigationRow(true, false, false);
            return;
        }

        // With 47 active villages there are ceil(47/45) = 2 pages, and page 1 shows the last 2 in
        // slots 0-1.
        int totalPages = (int) Math.ceil(sortedAffiliations.size() / (double) CONTENT_SLOTS);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * CONTENT_SLOTS;
        int endIndex = Math.min(startIndex + CONTENT_SLOTS, sortedAffiliations.size());

        for (int i = startIndex; i < endIndex; i++) {
            String affiliation = sortedAffiliations.get(i);
            int slotIndex = i - startIndex;
            displayedItems[slotIndex] = createAffiliationStatusItem(affiliation);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load admin menu (OP only)
     */
    public void loadAdminMenu(int page) {
        // Every admin loader starts with this isOp check and sends non-operators to the main menu
        // before changing any state.
        if (!isOp) {
            loadMainMenu();
            return;
        }

        currentMode = MODE_ADMIN;
        currentPage = page;
        clearDisplay();

        // Row 1: Admin border
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(14);
        }
        displayedItems[4] = createAdminHeader();

        // Row 2: Admin action buttons
        displayedItems[19] = createAdminStartButton();
        // The admin action buttons occupy slots 19, 21, 23 and 25 of the third row.
        displayedItems[21] = createAdminEndButton();
        displayedItems[23] = createAdminCancelButton();
        displayedItems[25] = createAdminReloadButton();

        // Row 3+: Active elections list
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        // Active elections are listed from slot 27 in the set's own iteration order, without
        // sorting. The break at NAV_ROW_START caps the list at 18 villages, and the page argument
        // is stored but not used for paging here.
        int slot = 27;
        for (String aff : activeAffiliations) {
            if (slot >= NAV_ROW_START) break;
            displayedItems[slot++] = createAdminAffiliationItem(aff);
        }

        setupNavigationRow(true, false, false);
    }

    /**
     * Load admin start election menu
     */
    public void loadAdminStartMenu(int page) {
        if (!isOp) {
            loadMainMenu();
            return;
        }

        currentMode = MODE_ADMIN_START;
        currentPage = page;
        selectedAffiliation = null;
        clearDisplay();

        // Row 1: Header (green theme for starting)
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(5);
        }
        displayedItems[4] = createAdminStartHeader();

        // Get all configured affiliations that can have elections (skip None)
        String[] allAffiliations = KageVoteConfig.getAffiliations();
        // The selectable villages are the config list minus the literal "None". A null config
        // array leaves the list empty.
        List<String> affiliations = new ArrayList<String>();

        if (allAffiliations != null) {
            for (String aff : allAffiliations) {
                if (!"None".equals(aff)) {
                    affiliations.add(aff);
                }
            }
        }

        Collections.sort(affiliations);

        // Math.max keeps totalPages at 1 for an empty list, so the clamp yields page 0 and the
        // page shows only the header and the navigation row. With 40 villages there are 2 pages,
        // and page 1 fills slots 9-12.
        int totalPages = Math.max(1, (int) Math.ceil(affiliations.size() / 36.0));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * 36;
        int endIndex = Math.min(startIndex + 36, affiliations.size());

        for (int i = startIndex; i < endIndex; i++) {
            String affiliation = affiliations.get(i);
            int slotIndex = 9 + (i - startIndex);
            displayedItems[slotIndex] = createStartAffiliationItem(affiliation);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load admin duration selection menu
     */
    public void loadAdminStartDurationMenu(String affiliation) {
        // selectedAffiliation holds the village the operator picked, so the info item and
        // getSelectedAffiliation report it while the durations are on screen. currentPage is reset
        // because this menu has no pages.
        if (!isOp) {
            loadMainMenu();
            return;
        }

        currentMode = MODE_ADMIN_START_DURATION;
        currentPage = 0;
        selectedAffiliation = affiliation;
        clearDisplay();

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(5);
        }
        displayedItems[4] = createDurationHeader(affiliation);

        // Duration buttons (slots 19, 21, 23, 25)
        displayedItems[19] = createDurationItem(0); // 6 hours
        // A button's slot does not carry its index. Any code that maps a slot in this menu back to
        // a DURATION_OPTIONS index has to use this slot-to-index order: 19, 21, 23, 25 for indices
        // 0 to 3.
        displayedItems[21] = createDurationItem(1); // 12 hours
        displayedItems[23] = createDurationItem(2); // 1 day
        displayedItems[25] = createDurationItem(3); // 7 days

        setupNavigationRow(true, false, false);
    }

    /**
     * Load admin end election menu
     */
    public void loadAdminEndMenu(int page) {
        // Same guard, sorting and 36-per-page layout as the cancel menu below; only the header
        // colour, header text and per-village item differ.
        if (!isOp) {
            loadMainMenu();
            return;
        }

        currentMode = MODE_ADMIN_END;
        currentPage = page;
        clearDisplay();

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(4);
        }
        displayedItems[4] = createAdminEndHeader();

        // Get active elections
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        // Sorting before paging keeps each page's contents stable across reloads.
        List<String> sortedAffiliations = new ArrayList<String>(activeAffiliations);
        Collections.sort(sortedAffiliations);

        if (sortedAffiliations.isEmpty()) {
            displayedItems[22] = createNoActiveVotesItem();
            setupNavigationRow(true, false, false);
            return;
        }

        // With 37 active elections there are 2 pages, and page 1 shows the 37th village alone in
        // slot 9.
        int totalPages = Math.max(1, (int) Math.ceil(sortedAffiliations.size() / 36.0));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * 36;
        int endIndex = Math.min(startIndex + 36, sortedAffiliations.size());

        for (int i = startIndex; i < endIndex; i++) {
            String affiliation = sortedAffiliations.get(i);
            int slotIndex = 9 + (i - startIndex);
            displayedItems[slotIndex] = createEndAffiliationItem(affiliation);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load admin cancel election menu
     */
    public void loadAdminCancelMenu(int page) {
        // The village items in this menu carry a no-winner warning, where the end menu's items
        // show the current leader.
        if (!isOp) {
            loadMainMenu();
            return;
        }

        currentMode = MODE_ADMIN_CANCEL;
        currentPage = page;
        clearDisplay();

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(14);
        }
        displayedItems[4] = createAdminCancelHeader();

        // Get active elections
        Set<String> activeAffiliations = voteData.getActiveVoteAffiliations();
        List<String> sortedAffiliations = new ArrayList<String>(activeAffiliations);
        Collections.sort(sortedAffiliations);

        if (sortedAffiliations.isEmpty()) {
            displayedItems[22] = createNoActiveVotesItem();
            setupNavigationRow(true, false, false);
            return;
        }

        int totalPages = Math.max(1, (int) Math.ceil(sortedAffiliations.size() / 36.0));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * 36;
        int endIndex = Math.min(startIndex + 36, sortedAffiliations.size());

        // Entries fill slots 9-44 from index page * 36; for example, page 0 of 5 villages fills
        // slots 9-13.
        for (int i = startIndex; i < endIndex; i++) {
            String affiliation = sortedAffiliations.get(i);
            int slotIndex = 9 + (i - startIndex);
            displayedItems[slotIndex] = createCancelAffiliationItem(affiliation);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load election history menu
     */
    public void loadHistoryMenu(int page) {
        // The argument to getVoteHistory caps history at 50 results, so with 36 per page there are
        // at most 2 pages.
        currentMode = MODE_HISTORY;
        currentPage = page;
        clearDisplay();

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(3);
        }
        displayedItems[4] = createHistoryTitleItem();

        List<VoteData.VoteResult> history = voteData.getVoteHistory(50); // Get up to 50 results

        // An empty history shows a single notice in slot 22 with only the back button and skips
        // paging.
        if (history.isEmpty()) {
            displayedItems[22] = createNoHistoryItem();
            setupNavigationRow(true, false, false);
            return;
        }

        // With 50 results there are ceil(50 / 36.0) = 2 pages, and page 1 shows results 36-49 in
        // slots 9-22. Entries appear in the order getVoteHistory returns them.
        int itemsPerPage = 36;
        int totalPages = Math.max(1, (int) Math.ceil((double) history.size() / itemsPerPage));

        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, history.size());

        for (int i = startIndex; i < endIndex; i++) {
            VoteData.VoteResult result = history.get(i);
            int slotIndex = 9 + (i - startIndex);
            displayedItems[slotIndex] = createHistoryResultItem(result);
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Load petition menu (Revolution UI)
     */
    public void loadPetitionMenu(int page) {
        // The mode and selectedAffiliation are set before the village check; when the player has
        // no village, loadMainMenu overwrites them again.
        currentMode = MODE_PETITION;
        currentPage = page;
        selectedAffiliation = playerAffiliation;
        clearDisplay();

        if (playerAffiliation == null || "None".equals(playerAffiliation)) {
            loadMainMenu();
            return;
        }

        // The header copes with either object being null. A null petition ends the build after the
        // header, with only a start item in slot 22.
        VoteData.ActivePetition petition = voteData.getActivePetition(playerAffiliation);
        VoteData.PetitionProgress progress = voteData.getPetitionProgress(playerAffiliation);

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(1);
        }
        displayedItems[4] = createPetitionHeader(petition, progress);

        // Without a petition, the menu holds only the header row, the start item in slot 22 and
        // the navigation row. The progress, sign and signer rows exist only while a petition is
        // active.
        if (petition == null) {
            // No active petition - show start button
            displayedItems[22] = createStartPetitionItem();
            setupNavigationRow(true, false, false);
            return;
        }

        // Row 2: Progress bar
        createPetitionProgressBar(9, progress);

        // Row 3: Sign/Unsign button
        boolean hasSigned = voteData.hasSignedPetition(playerAffiliation, viewerUUID.toString());
        // The item switches on whether the viewer's UUID is among the signers, showing the
        // withdraw variant once signed.
        displayedItems[22] = hasSigned ? createUnsignPetitionItem() : createSignPetitionItem();

        // Row 4-5: Signer list (paginated)
        List<Map.Entry<String, String>> signersList = new ArrayList<Map.Entry<String, String>>(
                petition.signers.entrySet()
        );
        // Signers are listed 18 per page in slots 27-44, in the signers map's entry order, which
        // this code does not sort. With 25 signers there are 2 pages, and page 1 shows signers
        // 18-24 in slots 27-33. The slot < NAV_ROW_START test in the loop keeps the list out of
        // the navigation row.
        int itemsPerPage = 18;
        int totalPages = Math.max(1, (int) Math.ceil(signersList.size() / (double) itemsPerPage));

        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        currentPage = page;

        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, signersList.size());

        // Map keys are signer UUIDs and values are names. The name is shown, and the key is
        // compared with starterUuid to mark the starter.
        int slot = 27;
        for (int i = startIndex; i < endIndex && slot < NAV_ROW_START; i++) {
            Map.Entry<String, String> signer = signersList.get(i);
            displayedItems[slot++] = createSignerItem(signer.getValue(),
                    signer.getKey().equals(petition.starterUuid));
        }

        boolean hasPrev = page > 0;
        boolean hasNext = page < totalPages - 1;
        setupNavigationRow(true, hasPrev, hasNext);
    }

    /**
     * Create petition header item
     */
    private ItemStack createPetitionHeader(VoteData.ActivePetition petition, VoteData.PetitionProgress progress) {
        // The title names the player's village. When both a petition and its progress exist, the
        // lore lists the starter, the signature count and a tick or cross for each threshold.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a76\u00a7l" + playerAffiliation + " Petition");

        NBTTagList lore = new NBTTagList();
        if (petition != null && progress != null) {
            lore.func_74742_a(new NBTTagString("\u00a77Started by: \u00a7f" + petition.starterName));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Signatures: \u00a7f" + progress.signerCount));
            lore.func_74742_a(new NBTTagString(""));

            // Progress indicators
            String playerCheck = progress.isMinPlayersMet() ? "\u00a7a\u2714" : "\u00a7c\u2718";
            // Four signatures against a minimum of 5 print a cross and 4/5.
            lore.func_74742_a(new NBTTagString(playerCheck + " \u00a77Min players: \u00a7f" +
                    progress.signerCount + "/" + progress.minPlayersRequired));

            String percentCheck = progress.isPercentageMet() ? "\u00a7a\u2714" : "\u00a7c\u2718";
            // The required fraction becomes a whole percent through Math.round, so 0.25 becomes
            // 25. The current percentage is printed exactly as getCurrentPercentage returns it.
            int reqPercent = (int) Math.round(progress.minPercentageRequired * 100);
            lore.func_74742_a(new NBTTagString(percentCheck + " \u00a77Percentage: \u00a7f" +
                    progress.getCurrentPercentage() + "% / " + reqPercent + "%"));

            // This item only reports the result of isThresholdMet; nothing here starts an
            // election.
            if (progress.isThresholdMet()) {
                lore.func_74742_a(new NBTTagString(""));
                lore.func_74742_a(new NBTTagString("\u00a7a\u00a7lThreshold reached!"));
                lore.func_74742_a(new NBTTagString("\u00a77Election will start soon..."));
            }
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77No active petition"));
            lore.func_74742_a(new NBTTagString("\u00a77Start one to call for elections!"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create petition progress bar
     */
    private void createPetitionProgressBar(int startSlot, VoteData.PetitionProgress progress) {
        // Null progress draws nothing and leaves slots 9-17 empty. loadPetitionMenu calls this
        // method only after confirming that a petition exists.
        if (progress == null) return;

        // Calculate progress based on how close we are to threshold
        // Uses the configured logic (OR or AND)
        double playerProgress = Math.min(1.0, (double) progress.signerCount / progress.minPlayersRequired);
        // Each threshold is scaled to a 0-1 share of its target and capped at 1: signers over the
        // minimum count, and the member fraction over the required fraction. With no members, the
        // percentage share is 0.
        double percentProgress = progress.totalMembers > 0 ?
                Math.min(1.0, ((double) progress.signerCount / progress.totalMembers) / progress.minPercentageRequired) : 0;

        double displayProgress;
        // requireBoth shows the weaker share, because both must be met; otherwise the stronger
        // share is shown. For example, 4 of a minimum 5 signers gives 0.8, and 4 of 100 members
        // against 0.1 gives 0.4. With requireBoth the bar shows 0.4, filling round(3.6) = 4 panes
        // labelled 40%; without it, 0.8 fills round(7.2) = 7 panes labelled 80%.
        if (progress.requireBoth) {
            displayProgress = Math.min(playerProgress, percentProgress);
        } else {
            displayProgress = Math.max(playerProgress, percentProgress);
        }

        // Because the value is rounded, a share of 0.05 fills no pane (0.45 rounds to 0) while
        // 0.06 fills one (0.54 rounds to 1).
        int filledSlots = (int) Math.round(displayProgress * 9);

        for (int i = 0; i < 9; i++) {
            int slot = startSlot + i;
            int color = i < filledSlots ? 5 : 7; // Green or Gray

            ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, color);
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagCompound display = new NBTTagCompound();

            // The label truncates instead of rounding, so 0.999 shows 99% even though round(8.991)
            // fills all nine panes. Every pane carries the same label and an empty lore list.
            int percent = (int) (displayProgress * 100);
            display.func_74778_a("Name", "\u00a77Progress: \u00a7f" + percent + "%");
            display.func_74782_a("Lore", new NBTTagList());
            tag.func_74782_a("display", display);
            pane.func_77982_d(tag);

            displayedItems[slot] = pane;
        }
    }

    /**
     * Create "Start Petition" item
     */
    private ItemStack createStartPetitionItem() {
        // The cooldown check comes before the active-election check. The item type and the text
        // both test the cooldown first, then the election, then fall to the start prompt, so the
        // two if-chains must keep the same order.
        long cooldown = voteData.getRevolutionCooldownRemaining(playerAffiliation);
        ItemStack item;

        if (cooldown > 0) {
            item = new ItemStack(Items.field_151113_aN);
        } else if (voteData.isVoteActive(playerAffiliation)) {
            item = new ItemStack(Blocks.field_150397_co, 1, 7); // Gray - blocked
        } else {
            item = new ItemStack(Items.field_151033_d);
        }

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        NBTTagList lore = new NBTTagList();

        if (cooldown > 0) {
            display.func_74778_a("Name", "\u00a7e\u00a7lCooldown Active");
            lore.func_74742_a(new NBTTagString("\u00a77Cannot start a petition yet."));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Remaining: \u00a7f" +
                    VoteTimerHandler.formatDuration(cooldown)));
        } else if (voteData.isVoteActive(playerAffiliation)) {
            // Show blocked state
            display.func_74778_a("Name", "\u00a77\u00a7lElection Active");
            lore.func_74742_a(new NBTTagString("\u00a77Cannot start a petition while"));
            lore.func_74742_a(new NBTTagString("\u00a77an election is in progress."));
        } else {
            display.func_74778_a("Name", "\u00a7a\u00a7lStart Petition");
            lore.func_74742_a(new NBTTagString("\u00a77Click to start a petition for"));
            lore.func_74742_a(new NBTTagString("\u00a77a new Kage election!"));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Requirements:"));
            // The requirement lines print the KageVoteConfig thresholds directly, with no
            // per-petition progress object involved.
            lore.func_74742_a(new NBTTagString("\u00a78- \u00a7f" + KageVoteConfig.revolutionMinPlayers + " signatures"));
            int reqPercent = (int) Math.round(KageVoteConfig.revolutionMinPercentage * 100);
            lore.func_74742_a(new NBTTagString("\u00a78- \u00a7f" + reqPercent + "% of members"));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7aClick to start!"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create "Sign Petition" item
     */
    private ItemStack createSignPetitionItem() {
        // The sign and unsign items have fixed texts; loadPetitionMenu decides which one appears.
        ItemStack item = new ItemStack(Items.field_151099_bA);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lSign Petition");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Add your signature to support"));
        lore.func_74742_a(new NBTTagString("\u00a77calling a new election!"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7aClick to sign!"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create "Unsign Petition" item
     */
    private ItemStack createUnsignPetitionItem() {
        ItemStack item = new ItemStack(Items.field_151164_bB);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7lSigned \u2714");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a7aYou have signed this petition!"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a77Click to withdraw your signature"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create signer list item
     */
    private ItemStack createSignerItem(String playerName, boolean isStarter) {
        // The starter's name gets a star prefix and its own colour code; other signers get a plain
        // name colour.
        ItemStack item = new ItemStack(Items.field_151121_aF);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        String prefix = isStarter ? "\u00a76\u2605 " : "\u00a7f";
        display.func_74778_a("Name", prefix + playerName);

        NBTTagList lore = new NBTTagList();
        if (isStarter) {
            lore.func_74742_a(new NBTTagString("\u00a77Petition Starter"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77Signed the petition"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Load confirmation menu
     */
    public void loadConfirmMenu(String action, String data, String message) {
        // The confirm menu keeps currentPage and selectedAffiliation from the menu it replaces, so
        // the selected village can still be read while the dialog is open. The message string goes
        // into the title lore unchanged.
        currentMode = MODE_CONFIRM;
        pendingConfirmAction = action;
        pendingConfirmData = data;
        clearDisplay();

        // Row 1: Header
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(14);
        }
        displayedItems[4] = createConfirmTitleItem(message);

        // Row 2: Confirm/Cancel buttons
        displayedItems[20] = createConfirmYesItem();
        // The yes item goes in slot 20 and the no item in slot 24. The navigation row gets no back
        // button, only filler, info and refresh.
        displayedItems[24] = createConfirmNoItem();

        setupNavigationRow(false, false, false);
    }

    /**
     * Return the action and data stored by loadConfirmMenu; both are null before any dialog is
     * loaded and after clearPendingConfirm.
     */
    public String getPendingConfirmAction() {
        return pendingConfirmAction;
    }

    public String getPendingConfirmData() {
        return pendingConfirmData;
    }

    /**
     * Sets both values to null in one step, so action and data are always cleared together.
     */
    public void clearPendingConfirm() {
        pendingConfirmAction = null;
        pendingConfirmData = null;
    }

    // ==================== ITEM CREATION METHODS ====================

    private ItemStack createTitleItem() {
        // Centre item of the main menu's top row.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a76\u00a7lKage Election System");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Vote for your village leader!"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eSelect an option below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Shown only when loadMainMenu found the viewer able to vote. The lore switches to the
     * change-your-vote text when hasVoted reports a ballot already cast in this village.
     */
    private ItemStack createVoteButton() {
        ItemStack item = new ItemStack(Items.field_151045_i);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lCast Your Vote");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Click to vote for a candidate"));
        lore.func_74742_a(new NBTTagString("\u00a77in the " + playerAffiliation + " election!"));
        lore.func_74742_a(new NBTTagString(""));

        if (voteData.hasVoted(playerAffiliation, viewerUUID.toString())) {
            lore.func_74742_a(new NBTTagString("\u00a7eYou have already voted"));
            lore.func_74742_a(new NBTTagString("\u00a77Click to change your vote"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a7aClick to vote!"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Shows the first failing condition in this order: no election, no village, rank, and
     * otherwise level. The level message is the fallback once the rank check passes.
     */
    private ItemStack createDisabledVoteButton(boolean hasActiveVote) {
        ItemStack item = new ItemStack(Items.field_151044_h);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a77\u00a7lCast Your Vote");

        NBTTagList lore = new NBTTagList();
        if (!hasActiveVote) {
            lore.func_74742_a(new NBTTagString("\u00a7cNo active election for your village"));
        } else if (playerAffiliation == null || "None".equals(playerAffiliation)) {
            lore.func_74742_a(new NBTTagString("\u00a7cYou must belong to a village"));
        } else if (!VotingConfig.canVote(playerAffiliation, playerRankId)) {
            lore.func_74742_a(new NBTTagString("\u00a7cYour rank cannot vote"));
            lore.func_74742_a(new NBTTagString("\u00a77Current: " + playerRankId));
        } else {
            int minLevel = VotingConfig.getMinLevelToVote(playerAffiliation);
            lore.func_74742_a(new NBTTagString("\u00a7cLevel too low (need " + minLevel + ")"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The lore adds one line per active election with its candidate count, so it grows with the
     * number of elections.
     */
    private ItemStack createCandidatesButton() {
        ItemStack item = new ItemStack(Items.field_151122_aG);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7lView Elections");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77View all active elections,"));
        lore.func_74742_a(new NBTTagString("\u00a77candidates and their status"));
        lore.func_74742_a(new NBTTagString(""));

        Set<String> active = voteData.getActiveVoteAffiliations();
        if (active.isEmpty()) {
            lore.func_74742_a(new NBTTagString("\u00a77No active elections"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77Active elections: \u00a7a" + active.size()));
            for (String aff : active) {
                int candidateCount = voteData.getCandidates(aff).size();
                lore.func_74742_a(new NBTTagString("\u00a78- \u00a7f" + aff + "\u00a77: " + candidateCount + " candidates"));
            }
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The left-click and right-click texts are only lore; the item type is the same for candidates
     * and non-candidates. The campaign line reads the viewer's message for their own village.
     */
    private ItemStack createRunButton(boolean isCandidate) {
        ItemStack item = new ItemStack(Items.field_151166_bC);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lRun for Kage");

        NBTTagList lore = new NBTTagList();
        if (isCandidate) {
            lore.func_74742_a(new NBTTagString("\u00a7eYou are already a candidate!"));
            lore.func_74742_a(new NBTTagString(""));

            // Show current campaign message
            String campaign = voteData.getCampaignMessage(viewerUUID.toString(), playerAffiliation);
            if (campaign != null && !campaign.isEmpty()) {
                lore.func_74742_a(new NBTTagString("\u00a77Your campaign:"));
                lore.func_74742_a(new NBTTagString("\u00a7f\"" + campaign + "\""));
            } else {
                lore.func_74742_a(new NBTTagString("\u00a77No campaign message set"));
            }

            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7b\u00a7lRight-click\u00a77 to set/change campaign"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77Click to become a candidate"));
            lore.func_74742_a(new NBTTagString("\u00a77in the " + playerAffiliation + " election!"));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7aLeft-click to join the race!"));
            lore.func_74742_a(new NBTTagString("\u00a77(Set campaign after joining)"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Reasons are checked in the order no election, self-nomination off, banned, rank, and finally
     * level as the fallback. A banned player with a low level therefore sees the ban message.
     */
    private ItemStack createDisabledRunButton(boolean hasActiveVote) {
        ItemStack item = new ItemStack(Blocks.field_150402_ci);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a77\u00a7lRun for Kage");

        NBTTagList lore = new NBTTagList();
        if (!hasActiveVote) {
            lore.func_74742_a(new NBTTagString("\u00a7cNo active election for your village"));
        } else if (!KageVoteConfig.allowSelfNomination) {
            lore.func_74742_a(new NBTTagString("\u00a7cSelf-nomination is disabled"));
        } else if (voteData.isPlayerBanned(viewerUUID.toString())) {
            lore.func_74742_a(new NBTTagString("\u00a7cYou are banned from running"));
        } else if (!VotingConfig.canRun(playerAffiliation, playerRankId)) {
            lore.func_74742_a(new NBTTagString("\u00a7cYour rank cannot run"));
            lore.func_74742_a(new NBTTagString("\u00a77Current: " + playerRankId));
        } else {
            int minLevel = VotingConfig.getMinLevelToRun(playerAffiliation);
            lore.func_74742_a(new NBTTagString("\u00a7cLevel too low (need " + minLevel + ")"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Lists each active election with its candidate count and formatted remaining time, reading
     * getActiveVote for each village in the active set.
     */
    private ItemStack createStatusOverviewItem() {
        ItemStack item = new ItemStack(Items.field_151113_aN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7b\u00a7lElection Status");

        NBTTagList lore = new NBTTagList();
        Set<String> active = voteData.getActiveVoteAffiliations();
        if (active.isEmpty()) {
            lore.func_74742_a(new NBTTagString("\u00a77No active elections"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77Active elections:"));
            for (String aff : active) {
                long remaining = voteData.getTimeRemaining(aff);
                VoteData.ActiveVote vote = voteData.getActiveVote(aff);
                lore.func_74742_a(new NBTTagString("\u00a7e" + aff + "\u00a77: " +
                        vote.candidates.size() + " candidates, " +
                        VoteTimerHandler.formatDuration(remaining)));
            }
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * loadMainMenu builds this item only for operators.
     */
    private ItemStack createAdminButton() {
        ItemStack item = new ItemStack(Items.field_151137_ax);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lAdmin Panel");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Manage elections"));
        lore.func_74742_a(new NBTTagString("\u00a77Start, end, or cancel votes"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7cOperator only"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * position is the 1-based overall rank in cachedCandidates. Positions 1-3 get their own item
     * and medal text on whichever page they fall, and later positions get a plain #n prefix.
     */
    private ItemStack createCandidateItem(CandidateEntry candidate, int position, boolean clickable) {
        ItemStack item;

        // Item based on position
        if (position == 1) {
            item = new ItemStack(Items.field_151043_k);
        } else if (position == 2) {
            item = new ItemStack(Items.field_151042_j);
        } else if (position == 3) {
            item = new ItemStack(Items.field_151118_aC);
        } else {
            item = new ItemStack(Items.field_151121_aF);
        }

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        // Position prefix
        String medal = "";
        if (position == 1) medal = "\u00a76\u00a7l#1 ";
        else if (position == 2) medal = "\u00a77\u00a7l#2 ";
        else if (position == 3) medal = "\u00a7c\u00a7l#3 ";
        else medal = "\u00a7e#" + position + " ";

        // isCurrentVote colours the name differently and adds a your-vote line. Only
        // buildCandidateList sets it, so the candidates view never marks a vote.
        String nameColor = candidate.isCurrentVote ? "\u00a7a" : "\u00a7f";
        display.func_74778_a("Name", medal + nameColor + candidate.playerName);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Votes: \u00a7f" + candidate.voteCount));

        // Add campaign message if exists
        String campaign = voteData.getCampaignMessage(candidate.uuid, selectedAffiliation);
        // The campaign message is fetched for selectedAffiliation, which the calling load method
        // sets before building items. If a different village were selected, the item would show
        // that village's campaign text.
        if (campaign != null && !campaign.isEmpty()) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Campaign:"));
            lore.func_74742_a(new NBTTagString("\u00a7f\"" + campaign + "\""));
        }

        if (candidate.isCurrentVote) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7a\u00a7lYour current vote"));
        }

        // clickable is true only when called from loadVoteMenu, and it adds the vote prompt.
        if (clickable) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7eClick to vote for this candidate"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The wool colour comes from getAffiliationColor. The lore shows the sizes of the active
     * vote's candidates and votes maps and the formatted remaining time.
     */
    private ItemStack createAffiliationStatusItem(String affiliation) {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, getAffiliationColor(affiliation));
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7l" + affiliation);

        VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
        long remaining = voteData.getTimeRemaining(affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Candidates: \u00a7f" + vote.candidates.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Votes cast: \u00a7f" + vote.votes.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Time left: \u00a7f" + VoteTimerHandler.formatDuration(remaining)));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to view candidates"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Used when loadCandidatesMenu is asked for a village with no active election; the village
     * name goes into the lore.
     */
    private ItemStack createNoActiveVoteItem(String affiliation) {
        ItemStack item = new ItemStack(Blocks.field_150397_co, 1, 14);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lNo Active Election");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77There is no active election"));
        lore.func_74742_a(new NBTTagString("\u00a77for " + affiliation + " right now."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Shared notice for the status, end and cancel menus when no election is active.
     */
    private ItemStack createNoActiveVotesItem() {
        ItemStack item = new ItemStack(Blocks.field_150397_co, 1, 14);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lNo Active Elections");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77There are no active elections"));
        lore.func_74742_a(new NBTTagString("\u00a77at this time."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Header of the candidates view. Total votes is the size of the votes map, which holds one
     * entry per voter, so it counts ballots cast, not a sum over candidates.
     */
    private ItemStack createAffiliationHeader(String affiliation) {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a76\u00a7l" + affiliation + " Election");

        long remaining = voteData.getTimeRemaining(affiliation);
        VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Time remaining: \u00a7f" + VoteTimerHandler.formatDuration(remaining)));
        lore.func_74742_a(new NBTTagString("\u00a77Total votes: \u00a7f" + vote.votes.size()));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Admin headers hold a fixed name and one lore line; only the action buttons below them carry
     * live counts.
     */
    private ItemStack createAdminHeader() {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lAdmin Panel");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Manage elections"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createAdminStartButton() {
        ItemStack item = new ItemStack(Items.field_151166_bC);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lStart Election");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Click to start a new election"));
        lore.func_74742_a(new NBTTagString("\u00a77for a village."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to select village"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The count of active elections is read when the admin menu is built and stays as it is until
     * the menu is loaded again.
     */
    private ItemStack createAdminEndButton() {
        ItemStack item = new ItemStack(Items.field_151043_k);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7lEnd Election");

        Set<String> active = voteData.getActiveVoteAffiliations();
        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Conclude an election and"));
        lore.func_74742_a(new NBTTagString("\u00a77declare a winner."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a77Active elections: \u00a7f" + active.size()));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to select election"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createAdminCancelButton() {
        ItemStack item = new ItemStack(Items.field_151137_ax);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lCancel Election");

        Set<String> active = voteData.getActiveVoteAffiliations();
        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Cancel an election without"));
        lore.func_74742_a(new NBTTagString("\u00a77declaring a winner."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a77Active elections: \u00a7f" + active.size()));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to select election"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Only a labelled item; this class does not reload anything itself.
     */
    private ItemStack createAdminReloadButton() {
        ItemStack item = new ItemStack(Items.field_151065_br);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a76\u00a7lReload Config");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Click to reload configuration"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Like the status item but without the click prompt; the admin menu lists these from slot 27.
     */
    private ItemStack createAdminAffiliationItem(String affiliation) {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, getAffiliationColor(affiliation));
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e" + affiliation);

        VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
        long remaining = voteData.getTimeRemaining(affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Candidates: \u00a7f" + vote.candidates.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Votes: \u00a7f" + vote.votes.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Remaining: \u00a7f" + VoteTimerHandler.formatDuration(remaining)));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * An unnamed pane of the given colour, used for header rows and as the fallback for an
     * out-of-range duration index.
     */
    private ItemStack createDecorativeItem(int color) {
        ItemStack item = new ItemStack(Blocks.field_150397_co, 1, color);
        item.func_151001_c(" ");
        return item;
    }

    /**
     * Create history button for main menu
     */
    private ItemStack createHistoryButton() {
        // Same item type as the candidates button, told apart only by name and colour code.
        ItemStack item = new ItemStack(Items.field_151122_aG);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7b\u00a7lElection History");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77View past election results"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to view history"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create petition button for main menu
     */
    private ItemStack createPetitionButton() {
        ItemStack item;

        // State is computed once and tested in priority order: active election, active petition,
        // village cooldown, then the player's own starter cooldown. The item type, title and lore
        // each repeat that order, so changing one chain means changing all three.
        boolean hasActiveElection = playerAffiliation != null &&
                voteData.isVoteActive(playerAffiliation);
        boolean hasPetition = playerAffiliation != null &&
                voteData.isPetitionActive(playerAffiliation);
        boolean hasSigned = hasPetition && voteData.hasSignedPetition(playerAffiliation, viewerUUID.toString());
        long cooldownRemaining = playerAffiliation != null ?
                voteData.getRevolutionCooldownRemaining(playerAffiliation) : 0;
        // The starter cooldown is looked up by the viewer's UUID alone, with no village argument.
        long starterCooldown = voteData.getStarterCooldownRemaining(viewerUUID.toString());
        boolean onCooldown = cooldownRemaining > 0;
        boolean onStarterCooldown = starterCooldown > 0;

        // Item appearance based on state
        if (hasActiveElection) {
            item = new ItemStack(Blocks.field_150397_co, 1, 7); // Gray (blocked)
        } else if (hasPetition) {
            item = new ItemStack(Items.field_151152_bP); // Active petition - in progress!
        } else if (onCooldown || onStarterCooldown) {
            item = new ItemStack(Items.field_151113_aN); // Cooldown
        } else {
            item = new ItemStack(Items.field_151033_d); // Ready to start
        }

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        String title;
        if (hasActiveElection) {
            // Show blocked state
            title = "\u00a77\u00a7lRevolution";
        } else if (hasPetition) {
            title = "\u00a76\u00a7lActive Petition";
        } else if (onCooldown) {
            title = "\u00a7e\u00a7lRevolution Cooldown";
        } else if (onStarterCooldown) {
            title = "\u00a7e\u00a7lStarter Cooldown";
        } else {
            title = "\u00a7c\u00a7lStart Revolution";
        }
        display.func_74778_a("Name", title);

        NBTTagList lore = new NBTTagList();

        if (hasActiveElection) {
            // Show why petitions are blocked
            lore.func_74742_a(new NBTTagString("\u00a77Cannot start a petition"));
            lore.func_74742_a(new NBTTagString("\u00a77while an election is active."));
        } else if (hasPetition) {
            // When progress is null the threshold lines are skipped, but the signed or sign prompt
            // below still appears.
            VoteData.PetitionProgress progress = voteData.getPetitionProgress(playerAffiliation);
            if (progress != null) {
                lore.func_74742_a(new NBTTagString("\u00a77Signatures: \u00a7f" + progress.signerCount));
                lore.func_74742_a(new NBTTagString(""));
                lore.func_74742_a(new NBTTagString("\u00a77Progress:"));

                String playerCheck = progress.isMinPlayersMet() ? "\u00a7a\u2714" : "\u00a7c\u2718";
                lore.func_74742_a(new NBTTagString(playerCheck + " \u00a77Players: \u00a7f" +
                        progress.signerCount + "/" + progress.minPlayersRequired));

                String percentCheck = progress.isPercentageMet() ? "\u00a7a\u2714" : "\u00a7c\u2718";
                int reqPercent = (int) Math.round(progress.minPercentageRequired * 100);
                lore.func_74742_a(new NBTTagString(percentCheck + " \u00a77Percentage: \u00a7f" +
                        progress.getCurrentPercentage() + "% / " + reqPercent + "%"));

                lore.func_74742_a(new NBTTagString(""));
                lore.func_74742_a(new NBTTagString("\u00a77Requirement: " +
                        (progress.requireBoth ? "\u00a7eBoth" : "\u00a7aEither")));
            }
            lore.func_74742_a(new NBTTagString(""));
            if (hasSigned) {
                lore.func_74742_a(new NBTTagString("\u00a7a\u2714 You have signed"));
                lore.func_74742_a(new NBTTagString("\u00a77Click to view details"));
            } else {
                lore.func_74742_a(new NBTTagString("\u00a7eClick to sign the petition!"));
            }
        } else if (onCooldown) {
            lore.func_74742_a(new NBTTagString("\u00a77A new petition cannot be started"));
            lore.func_74742_a(new NBTTagString("\u00a77until the cooldown expires."));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Remaining: \u00a7f" +
                    VoteTimerHandler.formatDuration(cooldownRemaining)));
        } else if (onStarterCooldown) {
            lore.func_74742_a(new NBTTagString("\u00a77You recently started a petition."));
            lore.func_74742_a(new NBTTagString("\u00a77Wait before starting another."));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Your cooldown: \u00a7f" +
                    VoteTimerHandler.formatDuration(starterCooldown)));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a77Start a petition to call for"));
            lore.func_74742_a(new NBTTagString("\u00a77a new Kage election!"));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a77Requirements:"));
            lore.func_74742_a(new NBTTagString("\u00a78- \u00a7f" + KageVoteConfig.revolutionMinPlayers + " signatures"));
            int reqPercent = (int) Math.round(KageVoteConfig.revolutionMinPercentage * 100);
            lore.func_74742_a(new NBTTagString("\u00a78- \u00a7f" + reqPercent + "% of members"));
            // The Both or Either wording here comes from revolutionRequireBothThresholds in the
            // config, while an active petition shows its own progress.requireBoth flag.
            lore.func_74742_a(new NBTTagString("\u00a77(" + (KageVoteConfig.revolutionRequireBothThresholds ?
                    "both required" : "either works") + ")"));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7cClick to start a petition!"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create history menu title
     */
    private ItemStack createHistoryTitleItem() {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7b\u00a7lElection History");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Past election results"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create no history available item
     */
    private ItemStack createNoHistoryItem() {
        // Gray pane placed in slot 22 when getVoteHistory returns an empty list.
        ItemStack item = new ItemStack(Blocks.field_150397_co, 1, 7);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a77No Election History");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77No elections have been completed yet."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create a history result item
     */
    private ItemStack createHistoryResultItem(VoteData.VoteResult result) {
        // Three outcomes choose the item and colour: valid means a winner, wasTie means a tie with
        // a runoff, and anything else shows as invalid. valid is tested first, so a result flagged
        // both valid and tie shows as valid.
        ItemStack item;
        if (result.valid) {
            item = new ItemStack(Items.field_151153_ao);
        } else if (result.wasTie) {
            item = new ItemStack(Items.field_151150_bK);
        } else {
            item = new ItemStack(Items.field_151034_e);
        }

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        String statusColor = result.valid ? "\u00a7a" : (result.wasTie ? "\u00a7e" : "\u00a7c");
        display.func_74778_a("Name", statusColor + result.affiliation + " Election");

        NBTTagList lore = new NBTTagList();

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        // A new SimpleDateFormat is made for each item and uses the JVM's default time zone and
        // locale. The timestamp is read as epoch milliseconds, as new Date expects.
        String dateStr = sdf.format(new Date(result.timestamp));
        lore.func_74742_a(new NBTTagString("\u00a77" + dateStr));
        lore.func_74742_a(new NBTTagString(""));

        if (result.valid) {
            lore.func_74742_a(new NBTTagString("\u00a7aWinner: \u00a7f" + result.winnerName));
            lore.func_74742_a(new NBTTagString("\u00a77Votes: \u00a7f" + result.winnerVotes + "/" + result.totalVotes));
        } else if (result.wasTie) {
            lore.func_74742_a(new NBTTagString("\u00a7eResult: TIE"));
            lore.func_74742_a(new NBTTagString("\u00a77Runoff election was started"));
        } else {
            lore.func_74742_a(new NBTTagString("\u00a7cResult: INVALID"));
            lore.func_74742_a(new NBTTagString("\u00a77Not enough candidates/votes"));
        }

        // The candidate count and the runoff marker are added whatever the outcome.
        lore.func_74742_a(new NBTTagString("\u00a77Candidates: \u00a7f" + result.candidateCount));

        if (result.wasRunoff) {
            lore.func_74742_a(new NBTTagString("\u00a7d(Runoff election)"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Title of the confirm dialog; the caller's message becomes its only lore line.
     */
    private ItemStack createConfirmTitleItem(String message) {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lConfirm Action");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77" + message));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Wool in two colours marks the yes and no buttons.
     */
    private ItemStack createConfirmYesItem() {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 5);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lCONFIRM");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Click to confirm this action"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createConfirmNoItem() {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 14);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lCANCEL");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Click to cancel"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Draws up to length panes from startSlot to show elapsed election time. It stops at
     * NAV_ROW_START, so it never writes into the navigation row.
     */
    private void createProgressBar(int startSlot, int length, String affiliation) {
        double progress = voteData.getElectionProgress(affiliation);
        // With progress 0.6 and length 9, round(5.4) = 5 panes are filled.
        int filledSlots = (int) Math.round(progress * length);

        for (int i = 0; i < length; i++) {
            int slot = startSlot + i;
            if (slot >= NAV_ROW_START) break;

            int color;
            // The colour depends on the overall progress, not on the pane's position, so all
            // filled panes share one colour. With progress 0.6, every filled pane takes the
            // 0.5-0.75 band.
            if (i < filledSlots) {
                if (progress < 0.5) color = 5; // Green
                else if (progress < 0.75) color = 4; // Yellow
                else if (progress < 0.9) color = 1; // Orange
                else color = 14; // Red
            } else {
                color = 7; // Gray
            }

            ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, color);
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagCompound display = new NBTTagCompound();

            // The label truncates, so 0.6 shows 60% and 0.999 shows 99%.
            int percent = (int) (progress * 100);
            display.func_74778_a("Name", "\u00a77Time Elapsed: \u00a7f" + percent + "%");

            NBTTagList lore = new NBTTagList();
            // Remaining time and runoff state are read again for each pane, which gives all panes
            // the same lore.
            long remaining = voteData.getTimeRemaining(affiliation);
            lore.func_74742_a(new NBTTagString("\u00a77Remaining: \u00a7f" +
                    VoteTimerHandler.formatDuration(remaining)));

            if (voteData.isRunoffActive(affiliation)) {
                lore.func_74742_a(new NBTTagString("\u00a7d(Runoff election)"));
            }

            display.func_74782_a("Lore", lore);
            tag.func_74782_a("display", display);
            pane.func_77982_d(tag);
            displayedItems[slot] = pane;
        }
    }

    /**
     * Create admin start menu header
     */
    private ItemStack createAdminStartHeader() {
        // The legend in this header matches the wool colours that createStartAffiliationItem
        // chooses from getLeaderStatus.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lStart Election");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Select a village to start"));
        lore.func_74742_a(new NBTTagString("\u00a77a new Kage election."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7aGreen \u00a77= Has leader"));
        lore.func_74742_a(new NBTTagString("\u00a7eYellow \u00a77= Leader > 1 month"));
        lore.func_74742_a(new NBTTagString("\u00a7cRed \u00a77= No leader"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create admin end menu header
     */
    private ItemStack createAdminEndHeader() {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7lEnd Election");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Select an election to conclude"));
        lore.func_74742_a(new NBTTagString("\u00a77and declare a winner."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create admin cancel menu header
     */
    private ItemStack createAdminCancelHeader() {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7lCancel Election");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Select an election to cancel."));
        lore.func_74742_a(new NBTTagString("\u00a77No winner will be declared."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create admin duration menu header
     */
    private ItemStack createDurationHeader(String affiliation) {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7a\u00a7lSelect Duration");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Starting election for:"));
        lore.func_74742_a(new NBTTagString("\u00a7b" + affiliation));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a77Choose how long the"));
        lore.func_74742_a(new NBTTagString("\u00a77election should last."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create affiliation item for start menu with color indicators
     */
    private ItemStack createStartAffiliationItem(String affiliation) {
        // Villages with an active election are still listed, but their lore replaces the start
        // prompt with a warning and the remaining time.
        LeaderStatus status = getLeaderStatus(affiliation);

        int woolColor;
        String statusText;
        String statusColor;

        switch (status) {
            case HAS_LEADER:
                woolColor = 5; // Lime/Green
                statusText = "Has Leader";
                statusColor = "\u00a7a";
                break;
            case LEADER_LONG_TERM:
                woolColor = 4; // Yellow
                statusText = "Leader > 1 Month";
                statusColor = "\u00a7e";
                break;
            case NO_LEADER:
            default:
                woolColor = 14; // Red
                statusText = "No Leader";
                statusColor = "\u00a7c";
                break;
        }

        boolean hasActiveElection = voteData.isVoteActive(affiliation);

        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, woolColor);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", statusColor + affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Status: " + statusColor + statusText));

        if (hasActiveElection) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7c\u00a7lElection already active!"));
            long remaining = voteData.getTimeRemaining(affiliation);
            lore.func_74742_a(new NBTTagString("\u00a77Time left: \u00a7f" +
                    VoteTimerHandler.formatDuration(remaining)));
        } else {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("\u00a7eClick to start election"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create duration selection item
     */
    private ItemStack createDurationItem(int index) {
        // An out-of-range index returns a plain pane instead of throwing, which keeps the
        // DURATION_LABELS reads in bounds.
        if (index < 0 || index >= DURATION_OPTIONS.length) {
            return createDecorativeItem(7);
        }

        ItemStack item = new ItemStack(Items.field_151113_aN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7l" + DURATION_LABELS[index]);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Duration: \u00a7f" + DURATION_LABELS[index]));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7aClick to start election"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create end election affiliation item
     */
    private ItemStack createEndAffiliationItem(String affiliation) {
        VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
        long remaining = voteData.getTimeRemaining(affiliation);

        // Find current leader
        String leader = "None";
        // Finds the top candidate with a strict greater-than scan: ties keep the first candidate
        // met in map order, and when no candidate has a vote the item shows None with 0 votes. For
        // counts A 3, B 5, C 5 in that order, B is named with 5.
        int maxVotes = 0;
        for (Map.Entry<String, String> entry : vote.candidates.entrySet()) {
            int votes = voteData.getVoteCount(affiliation, entry.getKey());
            if (votes > maxVotes) {
                maxVotes = votes;
                leader = entry.getValue();
            }
        }

        ItemStack item = new ItemStack(Items.field_151043_k);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7e\u00a7l" + affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Candidates: \u00a7f" + vote.candidates.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Total votes: \u00a7f" + vote.votes.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Time left: \u00a7f" + VoteTimerHandler.formatDuration(remaining)));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a77Current leader:"));
        lore.func_74742_a(new NBTTagString("\u00a76" + leader + " \u00a77(\u00a7f" + maxVotes + " \u00a77votes)"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7eClick to end election"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Create cancel election affiliation item
     */
    private ItemStack createCancelAffiliationItem(String affiliation) {
        // Shows the same counts as the end item, without the leader line and with the warning text
        // added.
        VoteData.ActiveVote vote = voteData.getActiveVote(affiliation);
        long remaining = voteData.getTimeRemaining(affiliation);

        ItemStack item = new ItemStack(Items.field_151137_ax);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        display.func_74778_a("Name", "\u00a7c\u00a7l" + affiliation);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("\u00a77Candidates: \u00a7f" + vote.candidates.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Total votes: \u00a7f" + vote.votes.size()));
        lore.func_74742_a(new NBTTagString("\u00a77Time left: \u00a7f" + VoteTimerHandler.formatDuration(remaining)));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7c\u00a7lWARNING: \u00a77No winner will"));
        lore.func_74742_a(new NBTTagString("\u00a77be declared if cancelled!"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("\u00a7cClick to cancel election"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    // ==================== LEADER STATUS ====================

    private enum LeaderStatus {
        /**
         * Status shown in the admin start menu; LEADER_LONG_TERM can only come from a stored
         * leader.
         */
        NO_LEADER,
        HAS_LEADER,
        LEADER_LONG_TERM
    }

    private LeaderStatus getLeaderStatus(String affiliation) {
        // A stored leader takes precedence, and isLeaderOverMonth then decides between long-term
        // and plain.
        String storedLeaderUuid = voteData.getCurrentLeader(affiliation);
        if (storedLeaderUuid != null && !storedLeaderUuid.isEmpty()) {
            if (voteData.isLeaderOverMonth(affiliation)) {
                return LeaderStatus.LEADER_LONG_TERM;
            }
            return LeaderStatus.HAS_LEADER;
        }

        try {
            // Without a stored leader, the method scans the server's player list for a player of
            // this village holding the configured conclusion rank. No configured rank means
            // NO_LEADER.
            String leaderRankName = VotingConfig.getConclusionRank(affiliation);
            if (leaderRankName == null || leaderRankName.isEmpty()) {
                return LeaderStatus.NO_LEADER;
            }

            MinecraftServer server = MinecraftServer.func_71276_C();
            for (Object playerObj : server.func_71203_ab().field_72404_b) {
                EntityPlayerMP player = (EntityPlayerMP) playerObj;
                // Each player is read through the same reflection calls as loadPlayerInfo. A
                // failure for one player skips only that player.
                try {
                    Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                    Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                    int playerAffIndex = (int) epClass.getMethod("getAffiliation").invoke(props);
                    String playerRankId = (String) epClass.getMethod("getRank").invoke(props);
                    String playerAff = KageVoteConfig.getAffiliationName(playerAffIndex);
                    if (affiliation.equals(playerAff) && leaderRankName.equals(playerRankId)) {
                        return LeaderStatus.HAS_LEADER;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            // A failure outside the per-player try, such as while reading the conclusion rank or
            // the player list, also yields NO_LEADER.
            return LeaderStatus.NO_LEADER;
        }

        return LeaderStatus.NO_LEADER;
    }

    // ==================== HELPER METHODS ====================

    private void clearDisplay() {
        // Every slot is nulled, including the navigation row, so each load method starts from an
        // empty grid and must call setupNavigationRow to refill slots 45-53.
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            displayedItems[i] = null;
        }
    }

    private void buildCandidateList() {
        cachedCandidates.clear();
        // cachedCandidates is cleared before the guard, so a missing village or an inactive
        // election leaves an empty list.
        if (playerAffiliation == null || !voteData.isVoteActive(playerAffiliation)) {
            return;
        }

        Map<String, String> candidates = voteData.getCandidates(playerAffiliation);
        String currentVoteUuid = null;
        VoteData.ActiveVote vote = voteData.getActiveVote(playerAffiliation);
        // The viewer's ballot is read from the votes map, keyed by voter UUID, whose value is the
        // chosen candidate's UUID; below, it is compared with each candidate key. Without a
        // ballot, currentVoteUuid stays null and no entry is flagged.
        if (vote != null && vote.votes.containsKey(viewerUUID.toString())) {
            currentVoteUuid = vote.votes.get(viewerUUID.toString());
        }

        List<CandidateEntry> entries = new ArrayList<CandidateEntry>();
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            int voteCount = voteData.getVoteCount(playerAffiliation, entry.getKey());
            boolean isCurrentVote = entry.getKey().equals(currentVoteUuid);
            entries.add(new CandidateEntry(entry.getKey(), entry.getValue(), voteCount, isCurrentVote));
        }

        // Sorted by vote count, highest first. List.sort is stable, so candidates with equal votes
        // keep the candidates map's iteration order. This order defines the #n positions and the
        // slot-to-index mapping in getCandidateAtSlot.
        entries.sort((a, b) -> Integer.compare(b.voteCount, a.voteCount));
        cachedCandidates.addAll(entries);
    }

    private void buildCandidateListForAffiliation(String affiliation) {
        cachedCandidates.clear();
        // Unlike buildCandidateList, this version does not read the viewer's ballot, so every
        // entry has isCurrentVote false.
        if (!voteData.isVoteActive(affiliation)) {
            return;
        }

        Map<String, String> candidates = voteData.getCandidates(affiliation);

        List<CandidateEntry> entries = new ArrayList<CandidateEntry>();
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            int voteCount = voteData.getVoteCount(affiliation, entry.getKey());
            entries.add(new CandidateEntry(entry.getKey(), entry.getValue(), voteCount, false));
        }

        entries.sort((a, b) -> Integer.compare(b.voteCount, a.voteCount));
        cachedCandidates.addAll(entries);
    }

    private void setupNavigationRow(boolean showBack, boolean hasPrev, boolean hasNext) {
        // The whole row is set to filler first. The prev, back and next buttons then overwrite
        // their slots when enabled, so a disabled button leaves filler in its place.
        for (int i = NAV_ROW_START; i < TOTAL_SLOTS; i++) {
            displayedItems[i] = fillerItem.func_77946_l();
        }

        if (hasPrev) {
            displayedItems[PREV_SLOT] = prevPageItem.func_77946_l();
        }
        if (showBack) {
            displayedItems[BACK_SLOT] = backItem.func_77946_l();
        }
        // Load methods set the mode and village before this, so the info item shows the current
        // menu.
        updateInfoItem();
        displayedItems[INFO_SLOT] = infoItem.func_77946_l();
        // The info and refresh items appear in every menu, whatever the flags.
        displayedItems[REFRESH_SLOT] = refreshItem.func_77946_l();
        if (hasNext) {
            displayedItems[NEXT_SLOT] = nextPageItem.func_77946_l();
        }
    }

    private int getAffiliationColor(String affiliation) {
        // The name is lower-cased before matching, so "Konoha" and "konoha" get the same colour
        // value. Null gives 0, and any village not listed gives 8.
        if (affiliation == null) return 0;
        switch (affiliation.toLowerCase()) {
            case "konoha": return 5;
            case "suna": return 4;
            case "kiri": return 3;
            case "kumo": return 0;
            case "iwa": return 12;
            case "akatsuki": return 14;
            default: return 8;
        }
    }

    /**
     * Only the vote and candidates views page over cachedCandidates. Every other mode reports 1,
     * and menus with their own paging compute their page counts locally. For example, 37
     * candidates make 2 pages in the candidates view (36 per page) but 1 page in the vote view (45
     * per page).
     */
    public int getTotalPages() {
        // The candidates view shows 36 entries per page, the vote view 45
        if (currentMode.equals(MODE_CANDIDATES)) {
            return Math.max(1, (int) Math.ceil(cachedCandidates.size() / 36.0));
        }
        if (currentMode.equals(MODE_VOTE)) {
            return Math.max(1, (int) Math.ceil(cachedCandidates.size() / (double) CONTENT_SLOTS));
        }
        return 1;
    }

    // ==================== GETTERS ====================

    public String getCurrentMode() {
        return currentMode;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getSelectedAffiliation() {
        return selectedAffiliation;
    }

    /**
     * These setters change the selected village and duration without reloading anything;
     * updateInfoItem shows a new village only when the next navigation row is built.
     */
    public void setSelectedAffiliation(String affiliation) {
        this.selectedAffiliation = affiliation;
    }

    public long getSelectedDuration() {
        return selectedDuration;
    }

    public void setSelectedDuration(long duration) {
        this.selectedDuration = duration;
    }

    public String getPlayerAffiliation() {
        return playerAffiliation;
    }

    /**
     * Reverses the slot layout of the two candidate views. The candidates view counts from slot 9
     * with 36 per page; every other mode uses slot plus page * 45. For example, candidates page 1,
     * slot 12 gives 36 + 3 = 39, and vote page 1, slot 4 gives 45 + 4 = 49.
     */
    public CandidateEntry getCandidateAtSlot(int slot) {
        if (slot < 0 || slot >= CONTENT_SLOTS) return null;

        int index;
        if (currentMode.equals(MODE_CANDIDATES)) {
            index = currentPage * 36 + (slot - 9);
        } else {
            index = currentPage * CONTENT_SLOTS + slot;
        }

        // Slots outside 0-44, or indices outside cachedCandidates, give null. cachedCandidates
        // holds whichever list was built last, so the result matches the screen only while a vote
        // or candidates view is showing.
        if (index >= 0 && index < cachedCandidates.size()) {
            return cachedCandidates.get(index);
        }
        return null;
    }

    public EntityPlayerMP getViewer() {
        return viewer;
    }

    public UUID getViewerUUID() {
        return viewerUUID;
    }

    public boolean isOp() {
        return isOp;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public VoteData getVoteData() {
        return voteData;
    }

    // ==================== IINVENTORY IMPLEMENTATION ====================

    @Override public int func_70302_i_() { return TOTAL_SLOTS; }

    /**
     * Reads directly from displayedItems and returns the stored stack itself; out-of-range slots
     * give null.
     */
    @Override
    public ItemStack func_70301_a(int slot) {
        if (slot >= 0 && slot < TOTAL_SLOTS) {
            return displayedItems[slot];
        }
        return null;
    }

    /**
     * These overrides return null, do nothing or return fixed values, and none of them touches
     * displayedItems, which changes only through the load methods.
     */
    @Override public ItemStack func_70298_a(int slot, int amount) { return null; }
    @Override public ItemStack func_70304_b(int slot) { return null; }
    @Override public void func_70299_a(int slot, ItemStack stack) { }

    @Override public String func_145825_b() { return "Kage Election"; }
    @Override public boolean func_145818_k_() { return true; }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() { }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        // True only while isOpen is set and the given player's UUID equals the viewer's, so any
        // other player is refused even while this inventory is open.
        return this.isOpen && player.func_110124_au().equals(viewerUUID);
    }

    /**
     * These two overrides are the only places that write isOpen.
     */
    @Override public void func_70295_k_() { this.isOpen = true; }
    @Override public void func_70305_f() { this.isOpen = false; }

    /**
     * Returns false for every slot and stack.
     */
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return false; }
}
