/*
 * Checks that a stop and a fresh start on the same run directory bring back what was saved, and
 * that one bad entry in the saved file does not stop the others from loading.
 */
package torbelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stopping writes vote_data.json, and a restart on the same folder has it all back. */
public class SavedDataJobTest extends ServerTestBase {

    @Test
    public void aRestartHasVotesCandidatesBallotsBansAndHistoryBack() throws Exception {
        loginPlayers();
        // Suna is ended to leave a history entry, Bob gets Ann's vote and Op is banned, so each
        // kind of saved data has something to check.
        run("/kagevote start Suna 1h", "/kagevote end Suna", "/kagevote start Konoha 1h", "/kagevote add Konoha Bob",
            "/kagevote add Konoha Cid", "Ann /kagevote vote Bob", "/kagevote ban Op");
        restart();
        loginPlayers();
        assertHas(run("/kagevote candidates Konoha"), "Bob - 1 vote(s)", "Cid - 0 vote(s)");
        assertHas(run("Ann /kagevote vote Bob"), "[Ann] You already voted for this candidate.");
        assertHas(run("Op /kagevote run"), "[Op] You are banned from running in elections.");
        run("Op /kagevote");
        // The ended Suna election still shows in the history, with no candidates.
        assertHas(run("Op click 29"), "9: Suna Election", "Candidates: 0");
        assertTrue(read("vote_data.json").contains("\"Konoha\""));
        assertTrue("a later save keeps a backup", dataFile("backups").list().length > 0);
    }

    @Test
    public void aMalformedSavedEntryIsSkippedAndTheRestLoads() throws Exception {
        // The server is stopped before the file is written, so that its own save on stopping
        // cannot replace the hand-written data.
        server.stop();
        // The Suna entry has no start or end time, while Konoha ends 3600000 milliseconds (one
        // hour) after now.
        write("vote_data.json", "{\"activeVotes\": {\"Suna\": {\"affiliation\": \"Suna\"}, \"Konoha\": {\"affiliation\": "
            + "\"Konoha\", \"startTime\": 1, \"endTime\": " + (System.currentTimeMillis() + 3600000) + "}}}");
        startAgain();
        String status = run("/kagevote status");
        assertHas(status, "[Server] Konoha: 0 candidates");
        assertFalse(status.contains("Suna"));
    }
}
