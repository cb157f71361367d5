/*
 * Keeps per-affiliation election state in memory and persists all of it as one pretty-printed JSON
 * file: running and scheduled elections, candidates and ballots, leaders, bans, campaign messages,
 * petitions, and several timestamp-based cooldowns. Each mutating method changes the concurrent
 * maps under the object's monitor and then calls saveAsync, which merges writes into one save
 * about two seconds later on a single background thread. Every save first copies the existing file
 * into a backups folder. load is meant to run before use, and shutdown stops the save thread and
 * writes a final save. endVote either records a result and installs a leader, or turns a tie into
 * a runoff, and signed petitions can open a revolution election.
 */
package torbelio.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import torbelio.TorbeLio;
import torbelio.config.ConclusionConfig;
import torbelio.config.KageVoteConfig;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Manages all persistent vote data.
 */
public class VoteData {

    /**
     * The JSON file that all state is read from and written to. Its parent directory also holds
     * the backups folder, so it must have a parent.
     */
    private final File dataFile;
    /**
     * Sibling folder named backups, created in the constructor and pruned by cleanOldBackups after
     * each copy.
     */
    private final File backupDir;
    /**
     * Used only to write the tree that saveInternal builds. Reading goes through JsonParser in
     * load instead.
     */
    private final Gson gson;
    /**
     * A single thread, so only one delayed save runs at a time. It is stopped only in shutdown.
     */
    private final ScheduledExecutorService saveExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while a delayed save is queued, so further saveAsync calls within the delay add nothing.
     * It is volatile so the save thread sees writes made by caller threads.
     */
    private volatile boolean pendingSave = false;
    /**
     * Time between the first saveAsync call and the write. For example, ten ballots cast within
     * two seconds lead to one file write.
     */
    private static final long SAVE_DELAY_MS = 2000;

    // Data structures
    private Map<String, ActiveVote> activeVotes = new ConcurrentHashMap<String, ActiveVote>();
    /**
     * One schedule per affiliation, keyed by affiliation. scheduleVote refuses a second one with
     * SCHEDULE_CONFLICT.
     */
    private Map<String, ScheduledVote> scheduledVotes = new ConcurrentHashMap<String, ScheduledVote>();
    /**
     * Player UUID strings. Listed players cannot become candidates, and banPlayer strips them from
     * running elections.
     */
    private Set<String> bannedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Ordered oldest first and appended by endVote and startRunoffElection. Saves write only the
     * last 100 entries, and cleanupStaleData trims the list itself down to 100.
     */
    private List<VoteResult> voteHistory = Collections.synchronizedList(new ArrayList<VoteResult>());
    /**
     * Keyed by affiliation with one leader each, replaced on every valid election win by
     * setCurrentLeader.
     */
    private Map<String, LeaderInfo> currentLeaders = new ConcurrentHashMap<String, LeaderInfo>(); // Stores LeaderInfo
    /**
     * Keyed by "voterUuid:affiliation" and holds the time of that voter's last ballot change.
     * saveInternal does not write it, so it starts empty after a restart.
     */
    private Map<String, Long> lastVoteChangeTime = new ConcurrentHashMap<String, Long>();
    /**
     * Keyed by "uuid:affiliation" and holds the time a candidate was removed with a cooldown. It
     * is written to the file under the key candidateCooldowns.
     */
    private Map<String, Long> candidateWithdrawalTime = new ConcurrentHashMap<String, Long>();
    /**
     * Keyed by "uuid:affiliation". endVote and cancelVote clear an affiliation's entries through
     * cleanupCampaignMessages.
     */
    private Map<String, String> campaignMessages = new ConcurrentHashMap<String, String>();

    // Revolution/Petition data structures
    private Map<String, ActivePetition> activePetitions = new ConcurrentHashMap<String, ActivePetition>();
    /**
     * Keyed by affiliation and holds the time endVote last recorded a result there. startPetition
     * measures revolutionCooldownMs from it.
     */
    private Map<String, Long> revolutionCooldowns = new ConcurrentHashMap<String, Long>();
    /**
     * Keyed by starter UUID alone, so one player's starter cooldown covers petitions in every
     * affiliation.
     */
    private Map<String, Long> petitionStarterCooldowns = new ConcurrentHashMap<String, Long>();

    /**
     * Has second resolution, so two backups within one second share a name, and REPLACE_EXISTING
     * lets the later copy overwrite the earlier one.
     */
    private static final SimpleDateFormat BACKUP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Only sets up paths and the writer. Nothing is read until load is called, so a fresh instance
     * starts with empty collections.
     */
    public VoteData(File dataFile) {
        this.dataFile = dataFile;
        this.backupDir = new File(dataFile.getParentFile(), "backups");
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        // Creating the folder here lets createBackup copy into it without a directory check of its
        // own. A copy that still fails is only logged there.
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }

    /**
     * Each section is replaced only when its key is present, so older files that lack newer keys
     * keep the in-memory defaults. A malformed entry is skipped with a warning, and the rest of the
     * file still loads.
     */
    public synchronized void load() {
        // A missing file leaves every collection as it is, initially empty, so the first save
        // creates the file.
        if (!dataFile.exists()) {
            TorbeLio.LOGGER.info("No vote data file found, starting fresh");
            return;
        }

        // A failure outside the per-entry catches ends the rest of the load and is logged here.
        // Examples are an unreadable file, a root that is not an object, or a section of the wrong
        // JSON type. Sections loaded before the failure stay in memory.
        try (Reader reader = new FileReader(dataFile)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();

            // Load banned players
            if (root.has("bannedPlayers")) {
                JsonArray bannedArray = root.getAsJsonArray("bannedPlayers");
                // Clearing right before refilling makes a second load replace the in-memory
                // contents instead of merging with them.
                bannedPlayers.clear();
                for (JsonElement elem : bannedArray) {
                    try {
                        bannedPlayers.add(elem.getAsString());
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in bannedPlayers: " + e.getMessage());
                    }
                }
            }

            // Load active votes
            if (root.has("activeVotes")) {
                // getAsJsonObject throws if this section is not an object, and that ends the whole
                // load through the outer catch rather than skipping one entry.
                JsonObject votesObj = root.getAsJsonObject("activeVotes");
                activeVotes.clear();
                for (Map.Entry<String, JsonElement> entry : votesObj.entrySet()) {
                    try {
                        ActiveVote vote = ActiveVote.fromJson(entry.getValue().getAsJsonObject());
                        // The JSON key becomes the lookup key. The affiliation stored inside the
                        // entry is not checked against it.
                        activeVotes.put(entry.getKey(), vote);
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in activeVotes: " + e.getMessage());
                    }
                }
            }

            // Load scheduled votes
            if (root.has("scheduledVotes")) {
                JsonObject schedObj = root.getAsJsonObject("scheduledVotes");
                scheduledVotes.clear();
                for (Map.Entry<String, JsonElement> entry : schedObj.entrySet()) {
                    try {
                        // Schedules whose start time has already passed are loaded unchanged, and
                        // the next checkScheduledVotes call starts them.
                        ScheduledVote sched = ScheduledVote.fromJson(entry.getValue().getAsJsonObject());
                        scheduledVotes.put(entry.getKey(), sched);
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in scheduledVotes: " + e.getMessage());
                    }
                }
            }

            // Load vote history
            if (root.has("voteHistory")) {
                JsonArray historyArray = root.getAsJsonArray("voteHistory");
                voteHistory.clear();
                for (JsonElement elem : historyArray) {
                    try {
                        // saveInternal writes history oldest first, so appending in file order
                        // keeps the list chronological.
                        voteHistory.add(VoteResult.fromJson(elem.getAsJsonObject()));
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in voteHistory: " + e.getMessage());
                    }
                }
            }

            // Load current leaders (with promotion timestamps)
            if (root.has("currentLeaders")) {
                JsonObject leadersObj = root.getAsJsonObject("currentLeaders");
                currentLeaders.clear();
                for (Map.Entry<String, JsonElement> entry : leadersObj.entrySet()) {
                    try {
                        // LeaderInfo.fromJson needs uuid, playerName and promotionTime. A leader
                        // missing any of them throws and is skipped.
                        LeaderInfo info = LeaderInfo.fromJson(entry.getValue().getAsJsonObject());
                        currentLeaders.put(entry.getKey(), info);
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in currentLeaders: " + e.getMessage());
                    }
                }
            }

            // Load campaign messages
            if (root.has("campaignMessages")) {
                JsonObject msgObj = root.getAsJsonObject("campaignMessages");
                campaignMessages.clear();
                for (Map.Entry<String, JsonElement> entry : msgObj.entrySet()) {
                    try {
                        // getAsString throws for an object or array value, so only primitive
                        // messages survive.
                        campaignMessages.put(entry.getKey(), entry.getValue().getAsString());
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in campaignMessages: " + e.getMessage());
                    }
                }
            }

            // Load active petitions
            if (root.has("activePetitions")) {
                JsonObject petitionsObj = root.getAsJsonObject("activePetitions");
                activePetitions.clear();
                for (Map.Entry<String, JsonElement> entry : petitionsObj.entrySet()) {
                    try {
                        // ActivePetition.fromJson needs its four scalar fields, while signers is
                        // optional.
                        ActivePetition petition = ActivePetition.fromJson(entry.getValue().getAsJsonObject());
                        activePetitions.put(entry.getKey(), petition);
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in activePetitions: " + e.getMessage());
                    }
                }
            }

            // Load revolution cooldowns
            if (root.has("revolutionCooldowns")) {
                JsonObject cooldownsObj = root.getAsJsonObject("revolutionCooldowns");
                revolutionCooldowns.clear();
                for (Map.Entry<String, JsonElement> entry : cooldownsObj.entrySet()) {
                    try {
                        // getAsLong throws on a value that is not numeric, so that affiliation
                        // loads without a cooldown and startPetition treats it as never concluded.
                        revolutionCooldowns.put(entry.getKey(), entry.getValue().getAsLong());
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in revolutionCooldowns: " + e.getMessage());
                    }
                }
            }

            // Load petition starter cooldowns
            if (root.has("petitionStarterCooldowns")) {
                JsonObject starterCooldownsObj = root.getAsJsonObject("petitionStarterCooldowns");
                petitionStarterCooldowns.clear();
                for (Map.Entry<String, JsonElement> entry : starterCooldownsObj.entrySet()) {
                    try {
                        // Same handling as the revolution cooldowns, but keyed by starter UUID.
                        petitionStarterCooldowns.put(entry.getKey(), entry.getValue().getAsLong());
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in petitionStarterCooldowns: " + e.getMessage());
                    }
                }
            }

            // Load candidate cooldowns
            long now = System.currentTimeMillis();
            // Withdrawals older than a fixed 24 hours are dropped while loading, whatever
            // candidateCooldownMs is set to. cleanupStaleData uses the same one-day cutoff.
            if (root.has("candidateCooldowns")) {
                JsonObject cooldownObj = root.getAsJsonObject("candidateCooldowns");
                candidateWithdrawalTime.clear();
                for (Map.Entry<String, JsonElement> entry : cooldownObj.entrySet()) {
                    try {
                        long time = entry.getValue().getAsLong();
                        // The product 24*60*60*1000 is 86,400,000 and fits in an int. For example,
                        // a withdrawal 25 hours old gives now - time = 90,000,000, which is not
                        // below the limit, so it is not loaded.
                        if ((now - time) < 24 * 60 * 60 * 1000) {
                            candidateWithdrawalTime.put(entry.getKey(), time);
                        }
                    } catch (Exception e) {
                        TorbeLio.LOGGER.warn("Skipping a malformed entry in candidateCooldowns: " + e.getMessage());
                    }
                }
            }

            // Reports four of the collections. Petitions, history and cooldowns are not counted
            // here.
            TorbeLio.LOGGER.info("Loaded vote data: " +
                    activeVotes.size() + " active, " +
                    scheduledVotes.size() + " scheduled, " +
                    bannedPlayers.size() + " banned, " +
                    currentLeaders.size() + " leaders");

        } catch (Exception e) {
            // Errors are logged and swallowed, so a broken file leaves the plugin running on
            // whatever state was in memory.
            TorbeLio.LOGGER.error("Error loading vote data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Merges saves: the first call sets pendingSave and schedules saveInternal after
     * SAVE_DELAY_MS, and later calls return until that task starts. The method is not
     * synchronized, so callers that hold the monitor return at once, and the task takes the
     * monitor itself through saveInternal.
     */
    public void saveAsync() {
        if (!pendingSave) {
            pendingSave = true;
            // The flag is cleared before writing, so a change that arrives during the write queues
            // another save instead of being left out.
            saveExecutor.schedule(() -> {
                pendingSave = false;
                saveInternal();
            }, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Writes at once on the calling thread. shutdown uses it after the executor has stopped.
     */
    public synchronized void save() {
        saveInternal();
    }

    /**
     * Rebuilds the whole JSON tree from the live collections and overwrites the file. Holding the
     * monitor keeps synchronized mutators from running in between. Any exception is logged and
     * swallowed, so memory is kept even when the file write fails.
     */
    private synchronized void saveInternal() {
        try {
            // The backup runs first, so the copy holds the file as it was before this write.
            createBackup();
            // Recreates the parent directory in case it was removed after construction.
            dataFile.getParentFile().mkdirs();

            JsonObject root = new JsonObject();

            // Save banned players
            JsonArray bannedArray = new JsonArray();
            for (String uuid : bannedPlayers) {
                bannedArray.add(new JsonPrimitive(uuid));
            }
            root.add("bannedPlayers", bannedArray);

            // Save active votes
            JsonObject votesObj = new JsonObject();
            for (Map.Entry<String, ActiveVote> entry : activeVotes.entrySet()) {
                votesObj.add(entry.getKey(), entry.getValue().toJson());
            }
            root.add("activeVotes", votesObj);

            // Save scheduled votes
            JsonObject schedObj = new JsonObject();
            for (Map.Entry<String, ScheduledVote> entry : scheduledVotes.entrySet()) {
                schedObj.add(entry.getKey(), entry.getValue().toJson());
            }
            root.add("scheduledVotes", schedObj);

            // Save vote history (last 100)
            JsonArray historyArray = new JsonArray();
            // Writes only the newest 100. For example, with 130 results start is 30 and indices 30
            // through 129 are written. With 40 results start is 0.
            int start = Math.max(0, voteHistory.size() - 100);
            for (int i = start; i < voteHistory.size(); i++) {
                historyArray.add(voteHistory.get(i).toJson());
            }
            root.add("voteHistory", historyArray);

            // Save current leaders (with promotion timestamps)
            JsonObject leadersObj = new JsonObject();
            for (Map.Entry<String, LeaderInfo> entry : currentLeaders.entrySet()) {
                leadersObj.add(entry.getKey(), entry.getValue().toJson());
            }
            root.add("currentLeaders", leadersObj);

            // Save campaign messages
            JsonObject msgObj = new JsonObject();
            for (Map.Entry<String, String> entry : campaignMessages.entrySet()) {
                msgObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("campaignMessages", msgObj);

            // Save candidate cooldowns
            JsonObject cooldownObj = new JsonObject();
            for (Map.Entry<String, Long> entry : candidateWithdrawalTime.entrySet()) {
                // Stored under candidateCooldowns, the key that load reads back with its 24-hour
                // filter.
                cooldownObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("candidateCooldowns", cooldownObj);

            // Save active petitions
            JsonObject petitionsObj = new JsonObject();
            for (Map.Entry<String, ActivePetition> entry : activePetitions.entrySet()) {
                petitionsObj.add(entry.getKey(), entry.getValue().toJson());
            }
            root.add("activePetitions", petitionsObj);

            // Save revolution cooldowns
            JsonObject revCooldownObj = new JsonObject();
            for (Map.Entry<String, Long> entry : revolutionCooldowns.entrySet()) {
                revCooldownObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("revolutionCooldowns", revCooldownObj);

            // Save petition starter cooldowns
            JsonObject starterCooldownObj = new JsonObject();
            for (Map.Entry<String, Long> entry : petitionStarterCooldowns.entrySet()) {
                starterCooldownObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("petitionStarterCooldowns", starterCooldownObj);

            // FileWriter truncates the file before Gson writes. If writing then fails, the backup
            // taken at the start still holds the earlier contents.
            try (Writer writer = new FileWriter(dataFile)) {
                gson.toJson(root, writer);
            }

        } catch (Exception e) {
            TorbeLio.LOGGER.error("Error saving vote data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the current file into backups under a time-stamped name, then prunes old copies. A
     * failure is only logged, so the save continues without a backup.
     */
    private void createBackup() {
        // On the very first save there is no file yet, so there is nothing to copy.
        if (!dataFile.exists()) return;

        try {
            String timestamp = BACKUP_DATE_FORMAT.format(new Date());
            File backupFile = new File(backupDir, "vote_data_" + timestamp + ".json");
            Files.copy(dataFile.toPath(), backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Prunes right after adding, so the folder holds at most ten matching files after each
            // successful copy.
            cleanOldBackups(10);
        } catch (Exception e) {
            TorbeLio.LOGGER.warn("Could not create backup: " + e.getMessage());
        }
    }

    /**
     * Keeps the keepCount most recently modified files named vote_data_*.json and deletes the
     * rest. listFiles returns null when the folder cannot be listed, and that case counts as
     * nothing to delete.
     */
    private void cleanOldBackups(int keepCount) {
        File[] backups = backupDir.listFiles((dir, name) ->
                name.startsWith("vote_data_") && name.endsWith(".json"));

        if (backups == null || backups.length <= keepCount) return;

        // The sort is oldest first by modification time, so the first toDelete entries are the
        // oldest. For example, 13 backups with keepCount 10 delete indices 0, 1 and 2.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
        int toDelete = backups.length - keepCount;
        for (int i = 0; i < toDelete; i++) {
            backups[i].delete();
        }
    }

    /**
     * By default, a ScheduledThreadPoolExecutor still runs an already-queued delayed task after
     * shutdown(). awaitTermination therefore gives a pending save up to five seconds to finish.
     * The closing save() then writes current memory regardless of how that task ended.
     */
    public void shutdown() {
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interrupt, pending tasks are dropped, and the synchronous save below still runs.
            saveExecutor.shutdownNow();
        }
        // This write happens after the executor has stopped, so it runs on the calling thread
        // under the monitor.
        save();
    }

    /**
     * Returns false and leaves the running election untouched when the affiliation already has
     * one. Candidates and ballots start empty. endTime is only a stored deadline, and the election
     * stays active until endVote, cancelVote or a runoff replaces it. For example, a durationMs of
     * 3,600,000 sets endTime one hour after startTime.
     */
    public synchronized boolean startVote(String affiliation, long durationMs) {
        if (activeVotes.containsKey(affiliation)) {
            return false;
        }

        ActiveVote vote = new ActiveVote();
        vote.affiliation = affiliation;
        vote.startTime = System.currentTimeMillis();
        vote.endTime = vote.startTime + durationMs;
        vote.candidates = new ConcurrentHashMap<String, String>();
        vote.votes = new ConcurrentHashMap<String, String>();
        vote.isRunoff = false;

        activeVotes.put(affiliation, vote);
        saveAsync();

        // The start notice goes only to online members of this affiliation.
        if (KageVoteConfig.announceVoteStart) {
            announceToAffiliation(affiliation, EnumChatFormatting.GREEN + "[KageVote] " +
                    EnumChatFormatting.YELLOW + "A Kage election has started for " + affiliation +
                    "! Use /kagevote to open the voting GUI.");
        }

        return true;
    }

    /**
     * Returns null when nothing is running. A tie at the top, outside a runoff and with runoffs
     * enabled, becomes a runoff. Otherwise the method tallies a winner, records the result, starts
     * the revolution cooldown, clears campaign messages and, if the result is valid, installs the
     * leader and runs the winner commands. Validity needs at least minimumCandidates candidates
     * and a top count of at least minimumVotesToWin, or revolutionMinVotes for a revolution
     * election.
     */
    public synchronized VoteResult endVote(String affiliation) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return null;

        List<String> tiedCandidates = findTiedCandidates(vote);
        // A tie found during a runoff falls through to the plain tally below, so one election
        // chain has at most one runoff. For example, counts A=3, B=3 and C=1 give [A, B] and a
        // runoff between A and B. With no ballots the list is empty and no runoff starts.
        if (tiedCandidates.size() > 1 && !vote.isRunoff && KageVoteConfig.enableRunoffElections) {
            return startRunoffElection(vote, tiedCandidates);
        }

        String winnerUuid = null;
        String winnerName = null;
        int maxVotes = 0;

        for (Map.Entry<String, String> candidate : vote.candidates.entrySet()) {
            int voteCount = countVotesFor(vote, candidate.getKey());
            // Because the test is strictly greater-than, the first candidate reached with the top
            // count is kept. With a tie that reaches this point, the winner depends on the map's
            // iteration order. A candidate with zero votes never wins, because maxVotes starts at
            // 0.
            if (voteCount > maxVotes) {
                maxVotes = voteCount;
                winnerUuid = candidate.getKey();
                winnerName = candidate.getValue();
            }
        }

        // For example, with minimumCandidates 2 and minimumVotesToWin 3, two candidates with 4 and
        // 1 votes are valid. A single candidate with 10 votes is not.
        boolean valid = vote.candidates.size() >= KageVoteConfig.minimumCandidates &&
                maxVotes >= (vote.isRevolution ? KageVoteConfig.revolutionMinVotes : KageVoteConfig.minimumVotesToWin);

        VoteResult result = new VoteResult();
        result.affiliation = affiliation;
        // An invalid result keeps its counts but has no winner, and winnerVotes still records the
        // top count.
        result.winnerUuid = valid ? winnerUuid : null;
        result.winnerName = valid ? winnerName : null;
        // Counts ballots, which is one per voter, not the sum over candidates.
        result.totalVotes = vote.votes.size();
        result.winnerVotes = maxVotes;
        result.candidateCount = vote.candidates.size();
        result.timestamp = System.currentTimeMillis();
        result.valid = valid;
        result.wasRunoff = vote.isRunoff;

        activeVotes.remove(affiliation);
        // The runoff path returned earlier and cancelVote never gets here, so a tie that opens a
        // runoff does not start this cooldown.
        setRevolutionCooldown(affiliation);  // Start cooldown after ANY completion
        cleanupCampaignMessages(affiliation);
        voteHistory.add(result);
        saveAsync();

        // The null checks matter when minimumVotesToWin is zero or less. A race with no ballots
        // then passes as valid yet has no winner, and it takes the failure branch.
        if (valid && winnerUuid != null && winnerName != null) {
            setCurrentLeader(affiliation, winnerUuid, winnerName);

            // The winner commands run while this object's monitor is held.
            ConclusionConfig.executeWinnerCommands(affiliation, winnerName, winnerUuid);

            if (KageVoteConfig.announceVoteEnd) {
                String runoffText = vote.isRunoff ? " (runoff)" : "";
                // A win is broadcast to every online player, while the failure notice below
                // reaches only the affiliation.
                announceToAll(EnumChatFormatting.GREEN + "[KageVote] " +
                        EnumChatFormatting.GOLD + winnerName + EnumChatFormatting.YELLOW +
                        " has been elected as the new leader of " + affiliation + runoffText +
                        " with " + maxVotes + " votes!");
            }
        } else {
            if (KageVoteConfig.announceVoteEnd) {
                announceToAffiliation(affiliation, EnumChatFormatting.RED + "[KageVote] " +
                        "The election for " + affiliation + " has ended without a valid result. " +
                        "Not enough candidates or votes.");
            }
        }

        return result;
    }

    /**
     * Works in two passes: the first finds the highest count, and the second collects every
     * candidate with that count. It returns an empty list when nobody has a vote and one entry for
     * a clear winner, and endVote treats only a size above one as a tie. Each count scans every
     * ballot.
     */
    private List<String> findTiedCandidates(ActiveVote vote) {
        List<String> tied = new ArrayList<String>();
        int maxVotes = 0;

        for (String candidateUuid : vote.candidates.keySet()) {
            int count = countVotesFor(vote, candidateUuid);
            if (count > maxVotes) maxVotes = count;
        }

        if (maxVotes > 0) {
            for (String candidateUuid : vote.candidates.keySet()) {
                if (countVotesFor(vote, candidateUuid) == maxVotes) {
                    tied.add(candidateUuid);
                }
            }
        }

        return tied;
    }

    /**
     * Records the tie as an invalid history entry with wasTie set. It then replaces the election
     * with a fresh one limited to the tied candidates, with empty ballots and runoffDurationMs as
     * its length, so everyone must vote again. It is called only from endVote, which holds the
     * monitor. isRevolution is not copied to the runoff, so its tally uses minimumVotesToWin, and
     * campaign messages are kept.
     */
    private VoteResult startRunoffElection(ActiveVote originalVote, List<String> tiedCandidates) {
        String affiliation = originalVote.affiliation;

        VoteResult tieResult = new VoteResult();
        tieResult.affiliation = affiliation;
        tieResult.winnerUuid = null;
        tieResult.winnerName = null;
        tieResult.totalVotes = originalVote.votes.size();
        // All tied candidates share the top count, so the first one's count is that count.
        tieResult.winnerVotes = countVotesFor(originalVote, tiedCandidates.get(0));
        tieResult.candidateCount = originalVote.candidates.size();
        tieResult.timestamp = System.currentTimeMillis();
        tieResult.valid = false;
        tieResult.wasTie = true;
        // The tie entry is added directly, outside endVote's cooldown and cleanup steps.
        voteHistory.add(tieResult);

        activeVotes.remove(affiliation);

        ActiveVote runoff = new ActiveVote();
        runoff.affiliation = affiliation;
        runoff.startTime = System.currentTimeMillis();
        runoff.endTime = runoff.startTime + KageVoteConfig.runoffDurationMs;
        runoff.candidates = new ConcurrentHashMap<String, String>();
        runoff.votes = new ConcurrentHashMap<String, String>();
        runoff.isRunoff = true;

        for (String uuid : tiedCandidates) {
            // Each tied UUID came from this same candidate map, so the name lookup matches the key
            // set findTiedCandidates read.
            String name = originalVote.candidates.get(uuid);
            if (name != null) {
                runoff.candidates.put(uuid, name);
            }
        }

        activeVotes.put(affiliation, runoff);
        saveAsync();

        // Joins names with commas and puts " and " before the last one. For example, A, B and C
        // give "A, B and C", and two names give "A and B".
        StringBuilder candidateNames = new StringBuilder();
        for (int i = 0; i < tiedCandidates.size(); i++) {
            if (i > 0) {
                candidateNames.append(i == tiedCandidates.size() - 1 ? " and " : ", ");
            }
            candidateNames.append(originalVote.candidates.get(tiedCandidates.get(i)));
        }

        announceToAffiliation(affiliation, EnumChatFormatting.GOLD + "[KageVote] " +
                EnumChatFormatting.YELLOW + "TIE! A runoff election has begun between " +
                EnumChatFormatting.WHITE + candidateNames + EnumChatFormatting.YELLOW + "! Vote now in /kagevote!");

        return tieResult;
    }

    /**
     * Removes the election without recording a result or starting the revolution cooldown, unlike
     * endVote. Campaign messages for the affiliation are cleared, while schedules and petitions
     * are left alone.
     */
    public synchronized boolean cancelVote(String affiliation) {
        if (!activeVotes.containsKey(affiliation)) {
            return false;
        }
        activeVotes.remove(affiliation);
        cleanupCampaignMessages(affiliation);
        saveAsync();

        announceToAffiliation(affiliation, EnumChatFormatting.RED + "[KageVote] " +
                "The Kage election for " + affiliation + " has been cancelled.");

        return true;
    }

    /**
     * Checks run in order, so an affiliation that has both a running election and a schedule
     * reports ELECTION_ALREADY_ACTIVE. The start must be strictly in the future in epoch
     * milliseconds. The duration is stored unchecked and passed to startVote later.
     */
    public synchronized VoteError scheduleVote(String affiliation, long startTime, long durationMs) {
        if (activeVotes.containsKey(affiliation)) {
            return VoteError.ELECTION_ALREADY_ACTIVE;
        }
        if (scheduledVotes.containsKey(affiliation)) {
            return VoteError.SCHEDULE_CONFLICT;
        }
        if (startTime <= System.currentTimeMillis()) {
            return VoteError.INVALID_SCHEDULE_TIME;
        }

        ScheduledVote sched = new ScheduledVote();
        sched.affiliation = affiliation;
        sched.scheduledStartTime = startTime;
        sched.duration = durationMs;

        scheduledVotes.put(affiliation, sched);
        saveAsync();
        return VoteError.SUCCESS;
    }

    public synchronized boolean cancelScheduledVote(String affiliation) {
        // Makes no save call itself, so the removal reaches the file with the next save caused by
        // another change, or at shutdown.
        return scheduledVotes.remove(affiliation) != null;
    }

    /**
     * Starts every schedule that is due. Due keys are collected first and started in a second
     * loop, so the map is not changed while it is being iterated. The nested startVote call
     * reenters the monitor this thread already holds.
     */
    public synchronized void checkScheduledVotes() {
        long now = System.currentTimeMillis();
        List<String> toStart = new ArrayList<String>();

        for (Map.Entry<String, ScheduledVote> entry : scheduledVotes.entrySet()) {
            if (entry.getValue().scheduledStartTime <= now) {
                toStart.add(entry.getKey());
            }
        }

        // A schedule whose affiliation already has an election running stays, and starts once
        // that election is over.
        for (String affiliation : toStart) {
            ScheduledVote sched = scheduledVotes.get(affiliation);
            // startVote has already queued a delayed save, and that save runs after this removal
            // because it waits for the monitor. The removal is therefore written too.
            if (sched != null && startVote(affiliation, sched.duration)) {
                scheduledVotes.remove(affiliation);
                TorbeLio.LOGGER.info("Started scheduled election for " + affiliation);
            }
        }
    }

    /**
     * Returns a shallow copy: the map is new, but the ScheduledVote objects are the live ones.
     */
    public synchronized Map<String, ScheduledVote> getScheduledVotes() {
        return new HashMap<String, ScheduledVote>(scheduledVotes);
    }

    /**
     * Checks run in order: a running election, not banned, not already a candidate, and then the
     * withdrawal cooldown. An expired cooldown entry is deleted on the way. For example, with a
     * cooldown of 600,000 ms, a withdrawal 400,000 ms ago returns CANDIDATE_COOLDOWN. At 700,000
     * ms the entry is removed and the player is added.
     */
    public synchronized VoteError addCandidate(String affiliation, String uuid, String playerName) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return VoteError.NO_ACTIVE_ELECTION;
        if (bannedPlayers.contains(uuid)) return VoteError.CANNOT_RUN_BANNED;
        if (vote.candidates.containsKey(uuid)) return VoteError.ALREADY_CANDIDATE;

        // The key joins UUID and affiliation with a colon, the same shape removeCandidate writes
        // and getCandidateCooldownRemaining reads.
        String cooldownKey = uuid + ":" + affiliation;
        Long withdrawalTime = candidateWithdrawalTime.get(cooldownKey);
        if (withdrawalTime != null) {
            long elapsed = System.currentTimeMillis() - withdrawalTime;
            if (elapsed < KageVoteConfig.candidateCooldownMs) {
                return VoteError.CANDIDATE_COOLDOWN;
            }
            candidateWithdrawalTime.remove(cooldownKey);
        }

        vote.candidates.put(uuid, playerName);
        saveAsync();

        if (KageVoteConfig.announceNewCandidate) {
            announceToAffiliation(affiliation, EnumChatFormatting.GREEN + "[KageVote] " +
                    EnumChatFormatting.GOLD + playerName + EnumChatFormatting.YELLOW +
                    " is now a candidate for Kage of " + affiliation + "!");
        }

        return VoteError.SUCCESS;
    }

    /**
     * Also deletes every ballot cast for the removed candidate, so those voters count as not
     * having voted, and removes the candidate's campaign message. The withdrawal time is stamped
     * only when applyCooldown is set and candidateCooldownMs is positive.
     */
    public synchronized VoteError removeCandidate(String affiliation, String uuid, boolean applyCooldown) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) {
            return VoteError.NO_ACTIVE_ELECTION;
        }

        String removed = vote.candidates.remove(uuid);
        if (removed == null) {
            return VoteError.NOT_A_CANDIDATE;
        }

        if (applyCooldown && KageVoteConfig.candidateCooldownMs > 0) {
            String cooldownKey = uuid + ":" + affiliation;
            candidateWithdrawalTime.put(cooldownKey, System.currentTimeMillis());
        }

        // Matches on the ballot's target, so voters who picked this candidate lose their ballot
        // while their vote-change stamps stay.
        vote.votes.entrySet().removeIf(entry -> entry.getValue().equals(uuid));
        campaignMessages.remove(uuid + ":" + affiliation);
        saveAsync();
        return VoteError.SUCCESS;
    }

    /**
     * Not synchronized; it reads the concurrent map directly. For example, with a cooldown of
     * 600,000 ms and a withdrawal 150,000 ms ago, it returns 450,000. Once elapsed passes the
     * cooldown, Math.max clamps the result to 0.
     */
    public long getCandidateCooldownRemaining(String uuid, String affiliation) {
        String key = uuid + ":" + affiliation;
        Long withdrawalTime = candidateWithdrawalTime.get(key);
        if (withdrawalTime == null) return 0;

        long elapsed = System.currentTimeMillis() - withdrawalTime;
        long remaining = KageVoteConfig.candidateCooldownMs - elapsed;
        return Math.max(0, remaining);
    }

    /**
     * Returns an immutable empty map when nothing is running. Otherwise it returns a copy, so
     * callers cannot change the live candidates.
     */
    public synchronized Map<String, String> getCandidates(String affiliation) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return Collections.emptyMap();
        return new HashMap<String, String>(vote.candidates);
    }

    /**
     * The message must be non-null. It is cut to maxCampaignMessageLength UTF-16 chars; for
     * example, with a limit of 100, a 130-char message keeps its first 100.
     */
    public synchronized VoteError setCampaignMessage(String affiliation, String uuid, String message) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) {
            return VoteError.NO_ACTIVE_ELECTION;
        }
        if (!vote.candidates.containsKey(uuid)) {
            return VoteError.NOT_A_CANDIDATE;
        }

        if (message.length() > KageVoteConfig.maxCampaignMessageLength) {
            message = message.substring(0, KageVoteConfig.maxCampaignMessageLength);
        }

        String key = uuid + ":" + affiliation;
        campaignMessages.put(key, message);
        saveAsync();
        return VoteError.SUCCESS;
    }

    /**
     * The parameter order is (uuid, affiliation), the reverse of setCampaignMessage. The key built
     * is the same.
     */
    public String getCampaignMessage(String uuid, String affiliation) {
        return campaignMessages.get(uuid + ":" + affiliation);
    }

    /**
     * Matches by the key suffix ":" + affiliation. It is called from endVote and cancelVote under
     * the monitor.
     */
    private void cleanupCampaignMessages(String affiliation) {
        campaignMessages.entrySet().removeIf(entry ->
                entry.getKey().endsWith(":" + affiliation));
    }

    /**
     * A voter can change their ballot, but picking the same candidate again is rejected. Only
     * changes are rate-limited, first ballots are not. A change within voteChangeCooldownMs of the
     * previous recorded change is refused. The first change has no stamp, so it passes and then
     * stamps the time.
     */
    public synchronized VoteError castVote(String affiliation, String voterUuid, String candidateUuid) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) {
            return VoteError.NO_ACTIVE_ELECTION;
        }
        if (!vote.candidates.containsKey(candidateUuid)) {
            return VoteError.INVALID_CANDIDATE;
        }

        String currentVote = vote.votes.get(voterUuid);

        if (candidateUuid.equals(currentVote)) {
            return VoteError.ALREADY_VOTED_SAME;
        }

        // For example, with a cooldown of 30,000 ms, a change at t=0 passes and is stamped. A
        // change at t=10,000 returns VOTE_CHANGE_COOLDOWN, and a change at t=40,000 passes and is
        // stamped again.
        if (currentVote != null && KageVoteConfig.voteChangeCooldownMs > 0) {
            String rateKey = voterUuid + ":" + affiliation;
            Long lastChange = lastVoteChangeTime.get(rateKey);
            if (lastChange != null) {
                long elapsed = System.currentTimeMillis() - lastChange;
                if (elapsed < KageVoteConfig.voteChangeCooldownMs) {
                    return VoteError.VOTE_CHANGE_COOLDOWN;
                }
            }
            // The stamp is per voter and affiliation, so it carries into a later election for the
            // same affiliation until cleanupStaleData removes it.
            lastVoteChangeTime.put(rateKey, System.currentTimeMillis());
        }

        String previousVote = vote.votes.put(voterUuid, candidateUuid);
        saveAsync();

        // Only a first ballot notifies, so a changed vote does not tell the new candidate.
        if (KageVoteConfig.notifyCandidatesOnVote && previousVote == null) {
            notifyCandidate(candidateUuid, affiliation);
        }

        return VoteError.SUCCESS;
    }

    /**
     * Not synchronized. It returns 0 when no change has been stamped, and otherwise the rest of
     * voteChangeCooldownMs clamped at 0.
     */
    public long getVoteChangeCooldownRemaining(String voterUuid, String affiliation) {
        String key = voterUuid + ":" + affiliation;
        Long lastChange = lastVoteChangeTime.get(key);
        if (lastChange == null) return 0;

        long elapsed = System.currentTimeMillis() - lastChange;
        long remaining = KageVoteConfig.voteChangeCooldownMs - elapsed;
        return Math.max(0, remaining);
    }

    /**
     * Finds the candidate among online players by the string form of the UUID and sends the
     * updated total. An offline candidate gets nothing. The count is read after castVote stored
     * the ballot, so it includes this vote.
     */
    private void notifyCandidate(String candidateUuid, String affiliation) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        // Each entry of the server's player list is cast to EntityPlayerMP. The loop stops at the
        // first match.
        for (Object obj : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) obj;
            if (player.func_110124_au().toString().equals(candidateUuid)) {
                int voteCount = getVoteCount(affiliation, candidateUuid);
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[KageVote] " +
                                EnumChatFormatting.YELLOW + "You received a vote! " +
                                EnumChatFormatting.WHITE + "(" + voteCount + " total)"));
                break;
            }
        }
    }

    public synchronized boolean hasVoted(String affiliation, String voterUuid) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return false;
        return vote.votes.containsKey(voterUuid);
    }

    public synchronized String getVotedFor(String affiliation, String voterUuid) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return null;
        return vote.votes.get(voterUuid);
    }

    /**
     * Scans every ballot on each call, so findTiedCandidates and endVote cost candidates times
     * ballots. It is public and takes any ActiveVote, not only live ones.
     */
    public synchronized int countVotesFor(ActiveVote vote, String candidateUuid) {
        int count = 0;
        for (String votedFor : vote.votes.values()) {
            if (votedFor.equals(candidateUuid)) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getVoteCount(String affiliation, String candidateUuid) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return 0;
        return countVotesFor(vote, candidateUuid);
    }

    /**
     * Removes the player's candidacy and the ballot the player cast in every running election.
     * Scheduled votes and petitions are not touched.
     */
    public synchronized VoteError banPlayer(String uuid) {
        if (bannedPlayers.contains(uuid)) return VoteError.PLAYER_ALREADY_BANNED;

        bannedPlayers.add(uuid);

        for (ActiveVote vote : activeVotes.values()) {
            vote.candidates.remove(uuid);
            vote.votes.remove(uuid);
        }

        saveAsync();
        return VoteError.SUCCESS;
    }

    public synchronized VoteError unbanPlayer(String uuid) {
        // Set.remove returns false when the UUID was not listed, which is reported as
        // PLAYER_NOT_BANNED.
        if (!bannedPlayers.remove(uuid)) return VoteError.PLAYER_NOT_BANNED;
        saveAsync();
        return VoteError.SUCCESS;
    }

    public synchronized boolean isPlayerBanned(String uuid) {
        return bannedPlayers.contains(uuid);
    }

    public synchronized boolean isVoteActive(String affiliation) {
        return activeVotes.containsKey(affiliation);
    }

    public synchronized boolean isRunoffActive(String affiliation) {
        ActiveVote vote = activeVotes.get(affiliation);
        return vote != null && vote.isRunoff;
    }

    /**
     * Returns the live object, so callers can change the election outside the monitor.
     */
    public synchronized ActiveVote getActiveVote(String affiliation) {
        return activeVotes.get(affiliation);
    }

    public synchronized Set<String> getActiveVoteAffiliations() {
        return new HashSet<String>(activeVotes.keySet());
    }

    public synchronized long getTimeRemaining(String affiliation) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return 0;
        // Clamped at 0, so an overdue election reports 0 until endVote removes it.
        return Math.max(0, vote.endTime - System.currentTimeMillis());
    }

    /**
     * Gives the fraction of the election window that has passed, clamped to the range 0 to 1. For
     * example, a 60,000 ms election 15,000 ms in gives 0.25. After the deadline it stays at 1.0.
     */
    public synchronized double getElectionProgress(String affiliation) {
        ActiveVote vote = activeVotes.get(affiliation);
        if (vote == null) return 0.0;
        long total = vote.endTime - vote.startTime;
        long elapsed = System.currentTimeMillis() - vote.startTime;
        return Math.min(1.0, Math.max(0.0, (double) elapsed / total));
    }

    /**
     * Newest first. For example, with 150 entries and a limit of 10, indices 149 down to 140 are
     * returned. A limit above the size returns everything, and zero or a negative limit returns an
     * empty list.
     */
    public synchronized List<VoteResult> getVoteHistory(int limit) {
        List<VoteResult> result = new ArrayList<VoteResult>();
        int start = Math.max(0, voteHistory.size() - limit);
        for (int i = voteHistory.size() - 1; i >= start; i--) {
            result.add(voteHistory.get(i));
        }
        return result;
    }

    /**
     * Walks back from the newest entry and stops at limit matches. Tie records from runoffs carry
     * the affiliation, so they are included.
     */
    public synchronized List<VoteResult> getVoteHistoryForAffiliation(String affiliation, int limit) {
        List<VoteResult> result = new ArrayList<VoteResult>();
        for (int i = voteHistory.size() - 1; i >= 0 && result.size() < limit; i--) {
            if (voteHistory.get(i).affiliation.equals(affiliation)) {
                result.add(voteHistory.get(i));
            }
        }
        return result;
    }

    // ================== LEADER TRACKING METHODS ==================

    /**
     * Gets the current leader UUID for an affiliation.
     */
    public synchronized String getCurrentLeader(String affiliation) {
        LeaderInfo info = currentLeaders.get(affiliation);
        // Returns null when the affiliation has no leader.
        return info != null ? info.uuid : null;
    }

    /**
     * Gets the promotion time for the current leader of an affiliation.
     */
    public synchronized long getLeaderPromotionTime(String affiliation, String uuid) {
        // Returns 0 when there is no leader or the given uuid is not the current one, so a former
        // leader's uuid does not get the current leader's time.
        LeaderInfo info = currentLeaders.get(affiliation);
        if (info != null && info.uuid.equals(uuid)) {
            return info.promotionTime;
        }
        return 0;
    }

    /**
     * Sets the current leader for an affiliation with promotion timestamp.
     */
    public synchronized void setCurrentLeader(String affiliation, String uuid, String playerName) {
        // A fresh record replaces any earlier one and is stamped now. Re-electing the same player
        // therefore restarts the 30-day window in isLeaderOverMonth.
        LeaderInfo info = new LeaderInfo();
        info.uuid = uuid;
        info.playerName = playerName;
        info.promotionTime = System.currentTimeMillis();
        currentLeaders.put(affiliation, info);
        saveAsync();
    }

    /**
     * Clears the current leader for an affiliation.
     */
    public synchronized void clearCurrentLeader(String affiliation) {
        currentLeaders.remove(affiliation);
        // Saved like other changes, and the revolution cooldown is left unchanged.
        saveAsync();
    }

    /**
     * Gets the full leader info for an affiliation.
     */
    public synchronized LeaderInfo getLeaderInfo(String affiliation) {
        // Returns the live record, not a copy.
        return currentLeaders.get(affiliation);
    }

    /**
     * Checks if a leader instance is from over a month ago.
     */
    public synchronized boolean isLeaderOverMonth(String affiliation) {
        LeaderInfo info = currentLeaders.get(affiliation);
        // No leader counts as not over a month.
        if (info == null) return false;

        // Check if over 30 days old
        long thirtyDaysMs = 30L * 24 * 60 * 60 * 1000;
        // 30 days is 2,592,000,000 ms, which is past int range, so the 30L keeps the product a
        // long. The test is strictly greater, so exactly 30 days is not over.
        return (System.currentTimeMillis() - info.promotionTime) > thirtyDaysMs;
    }

    // ================== END LEADER TRACKING ==================

    public synchronized void cleanupStaleData() {
        // Drops expired timestamps and trims history. Cooldown checks elsewhere already ignore
        // expired entries, so this only limits memory and file size.
        long now = System.currentTimeMillis();
        // 86,400,000 fits in an int.
        long oneDay = 24 * 60 * 60 * 1000;

        // A stamp older than voteChangeCooldownMs can no longer block a change, so removing it
        // gives the same result as keeping it.
        lastVoteChangeTime.entrySet().removeIf(entry ->
                (now - entry.getValue()) > KageVoteConfig.voteChangeCooldownMs);

        // Withdrawal stamps are dropped after one fixed day, the same cutoff load applies.
        candidateWithdrawalTime.entrySet().removeIf(entry ->
                (now - entry.getValue()) > oneDay);

        // Removes from the front, which is the oldest end, until 100 remain, matching what
        // saveInternal writes.
        while (voteHistory.size() > 100) {
            voteHistory.remove(0);
        }
    }

    /**
     * Sends only to online players whose affiliation index matches the configured index for this
     * affiliation. Each player's index is read by reflection from an external player-data class. A
     * player whose lookup throws gets no message, and the failure is ignored.
     */
    private void announceToAffiliation(String affiliation, String message) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        int affIndex = KageVoteConfig.getAffiliationIndex(affiliation);

        for (Object obj : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) obj;
            try {
                Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                // The reflective call returns a boxed Integer, which is unboxed here for the
                // comparison.
                int playerAff = (Integer) epClass.getMethod("getAffiliation").invoke(props);
                if (playerAff == affIndex) {
                    player.func_145747_a(new ChatComponentText(message));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends to every online player without an affiliation filter.
     */
    private void announceToAll(String message) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        for (Object obj : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) obj;
            player.func_145747_a(new ChatComponentText(message));
        }
    }

    // ================== REVOLUTION/PETITION SYSTEM ==================

    /**
     * Starts a petition for a revolution election.
     */
    public synchronized VoteError startPetition(String affiliation, String starterUuid, String starterName) {
        // Checks run in order: revolutions enabled, no running election, no open petition, the
        // affiliation's revolution cooldown, and then the starter's own cooldown. The starter
        // becomes the first signer, but thresholds are checked only in signPetition. A petition
        // therefore waits for a second signature even when one signer would already be enough.
        if (!KageVoteConfig.enableRevolutions) {
            return VoteError.REVOLUTIONS_DISABLED;
        }
        if (activeVotes.containsKey(affiliation)) {
            return VoteError.ELECTION_ALREADY_ACTIVE;
        }
        if (activePetitions.containsKey(affiliation)) {
            return VoteError.PETITION_ALREADY_ACTIVE;
        }

        // Revolution cooldown starts after ANY election conclusion (win or lose)
        Long lastConclusionTime = revolutionCooldowns.get(affiliation);
        // An affiliation that has never concluded an election has no entry and no cooldown.
        if (lastConclusionTime != null) {
            long elapsed = System.currentTimeMillis() - lastConclusionTime;
            if (elapsed < KageVoteConfig.revolutionCooldownMs) {
                return VoteError.REVOLUTION_COOLDOWN;
            }
        }

        // Check the per-player starter cooldown
        if (KageVoteConfig.starterCooldownMs > 0) {
            Long lastStartTime = petitionStarterCooldowns.get(starterUuid);
            if (lastStartTime != null) {
                long elapsed = System.currentTimeMillis() - lastStartTime;
                if (elapsed < KageVoteConfig.starterCooldownMs) {
                    return VoteError.STARTER_COOLDOWN;
                }
            }
        }

        ActivePetition petition = new ActivePetition();
        petition.affiliation = affiliation;
        petition.startTime = System.currentTimeMillis();
        petition.starterUuid = starterUuid;
        petition.starterName = starterName;
        petition.signers = new ConcurrentHashMap<String, String>();
        petition.signers.put(starterUuid, starterName);

        activePetitions.put(affiliation, petition);

        // Stamped only after the petition exists, so a refused start does not use up the starter's
        // cooldown.
        if (KageVoteConfig.starterCooldownMs > 0) {
            petitionStarterCooldowns.put(starterUuid, System.currentTimeMillis());
        }

        saveAsync();

        announceToAffiliation(affiliation, EnumChatFormatting.GOLD + "[KageVote] " +
                EnumChatFormatting.YELLOW + starterName + " has started a petition for a new Kage election! " +
                "Use /kagevote to sign the petition.");

        return VoteError.SUCCESS;
    }

    /**
     * Signs a petition to support a revolution.
     */
    public synchronized VoteError signPetition(String affiliation, String signerUuid, String signerName) {
        if (!KageVoteConfig.enableRevolutions) {
            return VoteError.REVOLUTIONS_DISABLED;
        }
        // As with starting one, a petition cannot be signed while an election runs, so a revolution
        // never replaces a running election.
        if (activeVotes.containsKey(affiliation)) {
            return VoteError.ELECTION_ALREADY_ACTIVE;
        }

        ActivePetition petition = activePetitions.get(affiliation);
        if (petition == null) {
            return VoteError.NO_ACTIVE_PETITION;
        }
        if (petition.signers.containsKey(signerUuid)) {
            return VoteError.ALREADY_SIGNED_PETITION;
        }

        // The signature is stored before the threshold test, so the new signer counts toward it.
        petition.signers.put(signerUuid, signerName);
        saveAsync();

        // Thresholds are tested against members online now. Meeting them opens the election at
        // once, and its result is returned in place of SUCCESS.
        if (checkPetitionThresholds(affiliation, petition)) {
            return startRevolutionElection(affiliation, petition);
        }

        return VoteError.SUCCESS;
    }

    /**
     * Removes a signature from a petition.
     * The starter cannot remove their own signature.
     */
    public synchronized VoteError unsignPetition(String affiliation, String signerUuid) {
        // Not gated by enableRevolutions. Removing a signature never ends the petition, since only
        // signing checks the thresholds.
        ActivePetition petition = activePetitions.get(affiliation);
        if (petition == null) {
            return VoteError.NO_ACTIVE_PETITION;
        }
        if (!petition.signers.containsKey(signerUuid)) {
            return VoteError.NOT_SIGNED_PETITION;
        }
        // Starter cannot unsign (they started it)
        if (signerUuid.equals(petition.starterUuid)) {
            return VoteError.CANNOT_UNSIGN_STARTER;
        }

        petition.signers.remove(signerUuid);
        saveAsync();
        return VoteError.SUCCESS;
    }

    /**
     * Cancels an active petition.
     */
    public synchronized VoteError cancelPetition(String affiliation) {
        // Starter and revolution cooldowns are left as they are, so the starter still waits before
        // starting again.
        if (!activePetitions.containsKey(affiliation)) {
            return VoteError.NO_ACTIVE_PETITION;
        }

        activePetitions.remove(affiliation);
        saveAsync();

        announceToAffiliation(affiliation, EnumChatFormatting.RED + "[KageVote] " +
                "The petition for a new election in " + affiliation + " has been cancelled.");

        return VoteError.SUCCESS;
    }

    /**
     * Checks if petition thresholds are met for a revolution.
     */
    private boolean checkPetitionThresholds(String affiliation, ActivePetition petition) {
        // Signers include offline players, while totalMembers counts only online ones, so the
        // ratio can go above 1. For example, 3 signers and 8 online members give 0.375. With
        // revolutionMinPercentage 0.3 and revolutionMinPlayers 5, the percentage is met and the
        // count is not. The result is then true only when both are not required.
        int signerCount = petition.signers.size();
        int totalMembers = countAffiliationMembers(affiliation);

        // With nobody of the affiliation online, the petition never passes, even if the signer
        // count alone meets revolutionMinPlayers.
        if (totalMembers == 0) return false;

        boolean minPlayersMet = signerCount >= KageVoteConfig.revolutionMinPlayers;
        boolean percentageMet = ((double) signerCount / totalMembers) >= KageVoteConfig.revolutionMinPercentage;

        if (KageVoteConfig.revolutionRequireBothThresholds) {
            return minPlayersMet && percentageMet;
        } else {
            return minPlayersMet || percentageMet;
        }
    }

    /**
     * Counts the number of players in an affiliation who are currently online.
     */
    private int countAffiliationMembers(String affiliation) {
        // Uses the same reflective lookup as announceToAffiliation. Online players whose lookup
        // throws are not counted, and a missing server gives 0.
        int count = 0;
        int affIndex = KageVoteConfig.getAffiliationIndex(affiliation);

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return 0;

        for (Object obj : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) obj;
            try {
                Class<?> epClass = Class.forName("narutodestination.Mathioks.ExtendedPlayer");
                Object props = epClass.getMethod("get", EntityPlayer.class).invoke(null, player);
                int playerAff = (Integer) epClass.getMethod("getAffiliation").invoke(props);
                if (playerAff == affIndex) {
                    count++;
                }
            } catch (Exception e) {
            }
        }

        return count;
    }

    /**
     * Starts a revolution election after petition thresholds are met.
     */
    private VoteError startRevolutionElection(String affiliation, ActivePetition petition) {
        // The petition is removed first, so the affiliation moves straight from petition to
        // election. The new election has no candidates yet. It lasts revolutionDurationMs, and
        // isRevolution makes endVote require revolutionMinVotes. The current leader is left in
        // place here.
        activePetitions.remove(affiliation);

        ActiveVote vote = new ActiveVote();
        vote.affiliation = affiliation;
        vote.startTime = System.currentTimeMillis();
        vote.endTime = vote.startTime + KageVoteConfig.revolutionDurationMs;
        vote.candidates = new ConcurrentHashMap<String, String>();
        vote.votes = new ConcurrentHashMap<String, String>();
        vote.isRunoff = false;
        vote.isRevolution = true;

        activeVotes.put(affiliation, vote);
        saveAsync();

        announceToAffiliation(affiliation, EnumChatFormatting.GOLD + "[KageVote] " +
                EnumChatFormatting.YELLOW + "The petition has succeeded! A revolution election for " +
                affiliation + " has begun! Use /kagevote to vote.");

        return VoteError.SUCCESS;
    }

    /**
     * Records that the revolution cooldown has started for an affiliation.
     * Called after ANY election conclusion (win or lose).
     */
    public synchronized void setRevolutionCooldown(String affiliation) {
        // It is public, so callers outside endVote can also restart the revolution cooldown.
        revolutionCooldowns.put(affiliation, System.currentTimeMillis());
        saveAsync();
    }

    /**
     * Gets the remaining revolution cooldown for an affiliation.
     */
    public synchronized long getRevolutionCooldownRemaining(String affiliation) {
        // For example, with a cooldown of 3,600,000 ms and the last conclusion 1,000,000 ms ago,
        // it returns 2,600,000. After the cooldown it returns 0.
        Long lastConclusionTime = revolutionCooldowns.get(affiliation);
        if (lastConclusionTime == null) return 0;

        long elapsed = System.currentTimeMillis() - lastConclusionTime;
        long remaining = KageVoteConfig.revolutionCooldownMs - elapsed;
        return Math.max(0, remaining);
    }

    /**
     * Gets the remaining starter cooldown for a player.
     */
    public synchronized long getStarterCooldownRemaining(String uuid) {
        // Returns 0 when the player never started a petition. A non-positive starterCooldownMs
        // also gives 0 after the clamp.
        Long lastStartTime = petitionStarterCooldowns.get(uuid);
        if (lastStartTime == null) return 0;

        long elapsed = System.currentTimeMillis() - lastStartTime;
        long remaining = KageVoteConfig.starterCooldownMs - elapsed;
        return Math.max(0, remaining);
    }

    /**
     * Checks if a petition is active for an affiliation.
     */
    public synchronized boolean isPetitionActive(String affiliation) {
        return activePetitions.containsKey(affiliation);
    }

    /**
     * Gets the active petition for an affiliation.
     */
    public synchronized ActivePetition getActivePetition(String affiliation) {
        return activePetitions.get(affiliation);
    }

    /**
     * Checks if a player has signed an active petition.
     */
    public synchronized boolean hasSignedPetition(String affiliation, String uuid) {
        ActivePetition petition = activePetitions.get(affiliation);
        return petition != null && petition.signers.containsKey(uuid);
    }

    /**
     * Gets petition progress information.
     */
    public synchronized PetitionProgress getPetitionProgress(String affiliation) {
        // Returns null when no petition is open. totalMembers is counted live, so the progress can
        // change as players log in or out without new signatures.
        ActivePetition petition = activePetitions.get(affiliation);
        if (petition == null) return null;

        PetitionProgress progress = new PetitionProgress();
        progress.signerCount = petition.signers.size();
        progress.totalMembers = countAffiliationMembers(affiliation);
        progress.minPlayersRequired = KageVoteConfig.revolutionMinPlayers;
        progress.minPercentageRequired = KageVoteConfig.revolutionMinPercentage;
        progress.requireBoth = KageVoteConfig.revolutionRequireBothThresholds;

        return progress;
    }

    /**
     * Data class for petition progress.
     */
    public static class PetitionProgress {
        /**
         * The fields are copied from the petition and the config when getPetitionProgress builds
         * the object. The checks below repeat checkPetitionThresholds on that snapshot.
         */
        public int signerCount;
        public int totalMembers;
        public int minPlayersRequired;
        public double minPercentageRequired;
        public boolean requireBoth;

        public boolean isMinPlayersMet() {
            return signerCount >= minPlayersRequired;
        }

        public boolean isPercentageMet() {
            // Matches the zero-member rule in checkPetitionThresholds, so the percentage is not
            // met when nobody is online.
            if (totalMembers == 0) return false;
            return ((double) signerCount / totalMembers) >= minPercentageRequired;
        }

        public boolean isThresholdMet() {
            if (requireBoth) {
                return isMinPlayersMet() && isPercentageMet();
            } else {
                return isMinPlayersMet() || isPercentageMet();
            }
        }

        public int getCurrentPercentage() {
            if (totalMembers == 0) return 0;
            // Math.round on a double returns a long, which is cast down. For example, 3 of 8 gives
            // 37.5, which rounds to 38.
            return (int) Math.round(((double) signerCount / totalMembers) * 100);
        }
    }

    // ================== DATA CLASSES ==================

    public static class ActivePetition {
        public String affiliation;
        public long startTime;
        public String starterUuid;
        public String starterName;
        /**
         * Maps signer UUID to name. It includes the starter, whom unsignPetition refuses to
         * remove.
         */
        public Map<String, String> signers = new ConcurrentHashMap<String, String>();

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("affiliation", affiliation);
            obj.addProperty("startTime", startTime);
            obj.addProperty("starterUuid", starterUuid);
            obj.addProperty("starterName", starterName);
            JsonObject signersObj = new JsonObject();
            for (Map.Entry<String, String> entry : signers.entrySet()) {
                signersObj.addProperty(entry.getKey(), entry.getValue());
            }
            obj.add("signers", signersObj);
            return obj;
        }

        /**
         * obj.get returns null for a missing required key, and the call on it throws. load catches
         * that and skips the petition. signers is optional.
         */
        public static ActivePetition fromJson(JsonObject obj) {
            ActivePetition petition = new ActivePetition();
            petition.affiliation = obj.get("affiliation").getAsString();
            petition.startTime = obj.get("startTime").getAsLong();
            petition.starterUuid = obj.get("starterUuid").getAsString();
            petition.starterName = obj.get("starterName").getAsString();
            if (obj.has("signers")) {
                for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("signers").entrySet()) {
                    petition.signers.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return petition;
        }
    }

    public static class ActiveVote {
        public String affiliation;
        public long startTime;
        public long endTime;
        /**
         * Maps candidate UUID to display name.
         */
        public Map<String, String> candidates = new ConcurrentHashMap<String, String>();
        /**
         * Maps voter UUID to candidate UUID, one ballot per voter. A changed vote overwrites the
         * entry.
         */
        public Map<String, String> votes = new ConcurrentHashMap<String, String>();
        public boolean isRunoff = false;
        public boolean isRevolution = false;

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("affiliation", affiliation);
            obj.addProperty("startTime", startTime);
            obj.addProperty("endTime", endTime);
            obj.addProperty("isRunoff", isRunoff);
            obj.addProperty("isRevolution", isRevolution);
            JsonObject candObj = new JsonObject();
            for (Map.Entry<String, String> entry : candidates.entrySet()) {
                candObj.addProperty(entry.getKey(), entry.getValue());
            }
            obj.add("candidates", candObj);
            JsonObject votesObj = new JsonObject();
            for (Map.Entry<String, String> entry : votes.entrySet()) {
                votesObj.addProperty(entry.getKey(), entry.getValue());
            }
            obj.add("votes", votesObj);
            return obj;
        }

        public static ActiveVote fromJson(JsonObject obj) {
            ActiveVote vote = new ActiveVote();
            vote.affiliation = obj.get("affiliation").getAsString();
            vote.startTime = obj.get("startTime").getAsLong();
            vote.endTime = obj.get("endTime").getAsLong();
            // Missing flags read as false, so an entry without them loads as an ordinary election.
            vote.isRunoff = obj.has("isRunoff") && obj.get("isRunoff").getAsBoolean();
            vote.isRevolution = obj.has("isRevolution") && obj.get("isRevolution").getAsBoolean();
            if (obj.has("candidates")) {
                for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("candidates").entrySet()) {
                    vote.candidates.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            if (obj.has("votes")) {
                for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("votes").entrySet()) {
                    vote.votes.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return vote;
        }
    }

    public static class ScheduledVote {
        public String affiliation;
        /**
         * Epoch milliseconds. checkScheduledVotes starts the election once the current time
         * reaches it.
         */
        public long scheduledStartTime;
        /**
         * Passed unchanged to startVote as durationMs.
         */
        public long duration;

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("affiliation", affiliation);
            obj.addProperty("scheduledStartTime", scheduledStartTime);
            obj.addProperty("duration", duration);
            return obj;
        }

        public static ScheduledVote fromJson(JsonObject obj) {
            ScheduledVote sched = new ScheduledVote();
            sched.affiliation = obj.get("affiliation").getAsString();
            sched.scheduledStartTime = obj.get("scheduledStartTime").getAsLong();
            sched.duration = obj.get("duration").getAsLong();
            return sched;
        }
    }

    public static class VoteResult {
        public String affiliation;
        public String winnerUuid;
        public String winnerName;
        public int totalVotes;
        public int winnerVotes;
        public int candidateCount;
        public long timestamp;
        public boolean valid;
        public boolean wasRunoff = false;
        public boolean wasTie = false;

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("affiliation", affiliation);
            // A missing winner is written as an empty string, and fromJson turns empty strings
            // back into null.
            obj.addProperty("winnerUuid", winnerUuid != null ? winnerUuid : "");
            obj.addProperty("winnerName", winnerName != null ? winnerName : "");
            obj.addProperty("totalVotes", totalVotes);
            obj.addProperty("winnerVotes", winnerVotes);
            obj.addProperty("candidateCount", candidateCount);
            obj.addProperty("timestamp", timestamp);
            obj.addProperty("valid", valid);
            obj.addProperty("wasRunoff", wasRunoff);
            obj.addProperty("wasTie", wasTie);
            return obj;
        }

        public static VoteResult fromJson(JsonObject obj) {
            VoteResult result = new VoteResult();
            result.affiliation = obj.get("affiliation").getAsString();
            // Absent or empty values both load as null.
            result.winnerUuid = obj.has("winnerUuid") && !obj.get("winnerUuid").getAsString().isEmpty() ?
                    obj.get("winnerUuid").getAsString() : null;
            result.winnerName = obj.has("winnerName") && !obj.get("winnerName").getAsString().isEmpty() ?
                    obj.get("winnerName").getAsString() : null;
            // These fields are required, and a missing one makes the entry throw and be skipped by
            // load.
            result.totalVotes = obj.get("totalVotes").getAsInt();
            result.winnerVotes = obj.get("winnerVotes").getAsInt();
            result.candidateCount = obj.get("candidateCount").getAsInt();
            result.timestamp = obj.get("timestamp").getAsLong();
            result.valid = obj.get("valid").getAsBoolean();
            result.wasRunoff = obj.has("wasRunoff") && obj.get("wasRunoff").getAsBoolean();
            result.wasTie = obj.has("wasTie") && obj.get("wasTie").getAsBoolean();
            return result;
        }
    }

    /**
     * Stores current leader info.
     */
    public static class LeaderInfo {
        public String uuid;
        public String playerName;
        /**
         * Epoch milliseconds, set by setCurrentLeader and compared against 30 days in
         * isLeaderOverMonth.
         */
        public long promotionTime;

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("uuid", uuid);
            obj.addProperty("playerName", playerName);
            obj.addProperty("promotionTime", promotionTime);
            return obj;
        }

        public static LeaderInfo fromJson(JsonObject obj) {
            LeaderInfo info = new LeaderInfo();
            // All three fields are required, so an incomplete leader entry is skipped by load.
            info.uuid = obj.get("uuid").getAsString();
            info.playerName = obj.get("playerName").getAsString();
            info.promotionTime = obj.get("promotionTime").getAsLong();
            return info;
        }
    }
}
