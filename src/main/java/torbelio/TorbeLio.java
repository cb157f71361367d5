/*
 * Wires the kage vote feature into the server lifecycle. Pre-initialization only creates a per-mod
 * config folder. Server start reads the three config files and loads the saved vote data, then
 * builds the timer handler, the campaign input handler and the commands. Every one of these except
 * reload gets the same VoteData instance, so they all read and change one shared state. Server
 * stop closes open GUIs, saves the data through shutdown and unregisters both handlers.
 */
package torbelio;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;

import java.io.File;

import torbelio.command.CommandKageVote;
import torbelio.command.CommandKageVoteAdd;
import torbelio.command.CommandKageVoteBan;
import torbelio.command.CommandKageVoteCancel;
import torbelio.command.CommandKageVoteCandidates;
import torbelio.command.CommandKageVoteEnd;
import torbelio.command.CommandKageVoteReload;
import torbelio.command.CommandKageVoteRemove;
import torbelio.command.CommandKageVoteRun;
import torbelio.command.CommandKageVoteStart;
import torbelio.command.CommandKageVoteUnban;
import torbelio.command.CommandKageVoteVote;
import torbelio.config.ConclusionConfig;
import torbelio.config.KageVoteConfig;
import torbelio.config.VotingConfig;
import torbelio.data.VoteData;
import torbelio.gui.KageVoteGUIManager;
import torbelio.handler.CampaignInputHandler;
import torbelio.handler.VoteTimerHandler;

import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Naruto Destination Kage Vote Mod - Main Entry Point
 *
 * This mod provides voting for Kage elections.
 * Requires the NarutoDestination mod.
 */
@Mod(
    modid = TorbeLio.MODID,
    name = TorbeLio.NAME,
    version = TorbeLio.VERSION,
    dependencies = "required-after:NarutoDestination@[1.24.0,)",
    acceptableRemoteVersions = "*"
)
public class TorbeLio {

    public static final String MODID = "TorbeLio";
    public static final String NAME = "Naruto Destination Kage Vote";
    public static final String VERSION = "1.0.0";

    public static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * Filled in by the mod loader with the loaded instance of this class, which lets static code
     * reach getVoteData and getConfigDir.
     */
    @Mod.Instance(MODID)
    public static TorbeLio instance;

    // Config directory
    private File configDir;

    // Core data
    private VoteData voteData;

    // Timer handler for votes
    private VoteTimerHandler timerHandler;

    // Campaign input handler
    private CampaignInputHandler campaignInputHandler;

    /**
     * Runs before any server exists, so it only fixes the folder that every later file path is
     * built on; the folder is created with its parents on first launch and left as it is when
     * present.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Initialize main config directory
        configDir = new File(event.getModConfigurationDirectory(), MODID);
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        LOGGER.info("TorbeLio pre-initialization complete");
    }

    @Mod.EventHandler
    public void onServerStarting(FMLServerStartingEvent event) {
        LOGGER.info("Initializing TorbeLio...");

        // Initialize KageVote.cfg config
        File mainConfigFile = new File(configDir, "KageVote.cfg");
        // The configs are read before the data store and handlers are created, and they are read
        // again on every server start, so edits to the files take effect on restart as well as
        // through the reload command.
        KageVoteConfig.init(mainConfigFile);

        // Initialize Voting.cfg config
        File votingConfigFile = new File(configDir, "Voting.cfg");
        VotingConfig.init(votingConfigFile);

        // Initialize Conclusion.cfg config
        File conclusionConfigFile = new File(configDir, "Conclusion.cfg");
        ConclusionConfig.init(conclusionConfigFile);

        // Initialize data storage
        File dataFile = new File(configDir, "vote_data.json");
        // Loading happens before any handler or command receives voteData, so all of them start
        // from what was saved in vote_data.json.
        voteData = new VoteData(dataFile);
        voteData.load();

        // Initialize timer handler
        timerHandler = new VoteTimerHandler(voteData);
        FMLCommonHandler.instance().bus().register(timerHandler);

        // Initialize campaign input handler on both event buses
        campaignInputHandler = new CampaignInputHandler(voteData);
        // The handler goes on both the Forge and the FML bus because each bus delivers a different
        // set of events; registering it on only one would drop the events posted to the other.
        MinecraftForge.EVENT_BUS.register(campaignInputHandler);
        FMLCommonHandler.instance().bus().register(campaignInputHandler);

        // Register commands
        event.registerServerCommand(new CommandKageVote(voteData));
        event.registerServerCommand(new CommandKageVoteStart(voteData));
        event.registerServerCommand(new CommandKageVoteEnd(voteData));
        event.registerServerCommand(new CommandKageVoteCancel(voteData));
        event.registerServerCommand(new CommandKageVoteAdd(voteData));
        event.registerServerCommand(new CommandKageVoteRemove(voteData));
        event.registerServerCommand(new CommandKageVoteBan(voteData));
        event.registerServerCommand(new CommandKageVoteUnban(voteData));
        event.registerServerCommand(new CommandKageVoteRun(voteData));
        event.registerServerCommand(new CommandKageVoteVote(voteData));
        event.registerServerCommand(new CommandKageVoteCandidates(voteData));
        event.registerServerCommand(new CommandKageVoteReload());

        LOGGER.info("TorbeLio initialization complete");
    }

    @Mod.EventHandler
    public void onServerStopping(FMLServerStoppingEvent event) {
        // The null checks cover a stop that comes without a completed start, where these fields
        // were never assigned; GUIs are closed before the data is saved.
        LOGGER.info("Shutting down TorbeLio...");

        // Close all open GUIs before shutdown
        KageVoteGUIManager.getInstance().closeAllGuis();

        // Save data
        if (voteData != null) {
            voteData.shutdown();
            LOGGER.info("Saved vote data");
        }

        // Unregister timer handler
        if (timerHandler != null) {
            // Unregistering undoes the start-time registration, so a later server start in the
            // same process does not leave two copies of each handler receiving events.
            FMLCommonHandler.instance().bus().unregister(timerHandler);
        }

        // Unregister campaign input handler
        if (campaignInputHandler != null) {
            MinecraftForge.EVENT_BUS.unregister(campaignInputHandler);
            FMLCommonHandler.instance().bus().unregister(campaignInputHandler);
        }

        LOGGER.info("TorbeLio shutdown complete");
    }

    /**
     * Get the vote data instance
     */
    public VoteData getVoteData() {
        // Returns null until the first server start has run.
        return voteData;
    }

    /**
     * Get the config directory
     */
    public File getConfigDir() {
        return configDir;
    }
}
