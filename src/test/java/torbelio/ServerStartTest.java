/*
 * Checks that a fresh start writes the three default config files, that each of the twelve
 * commands answers the console without sending host commands, and that vote data is written only
 * when the server stops.
 */
package torbelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerStartTest extends ServerTestBase {

    private static final String[] COMMANDS = {"kagevote", "kagevotestart", "kagevoteend", "kagevotecancel",
        "kagevoteadd", "kagevoteremove", "kagevoteban", "kagevoteunban", "kagevoterun", "kagevotevote",
        "kagevotecandidates", "kagevotereload"};

    @Test
    public void startWritesDefaultConfigsAnswersEveryCommandAndStopSavesData() throws Exception {
        assertTrue(read("KageVote.cfg").contains("I:minimumVotesToWin=1"));
        assertTrue(read("Voting.cfg").contains("S:winnerRank=Hokage"));
        assertTrue(read("Conclusion.cfg").contains("say <n> has been elected as the new leader of <affiliation>!"));
        for (String command : COMMANDS) {
            String answer = run("/" + command);
            assertTrue(command, answer.startsWith("[Server] "));
            assertFalse(command, answer.contains("[host]"));
        }
        // Nothing is saved while the server runs.
        assertFalse(dataFile("vote_data.json").exists());
        server.stop();
        assertTrue(read("vote_data.json").contains("\"activeVotes\""));
        // The server is started again so that the after-test stop has a server to stop.
        startServer();
    }
}
