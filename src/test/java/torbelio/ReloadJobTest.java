/*
 * Edits config files on disk during a running Konoha election and checks that each reload form
 * puts the new values in force for running.
 */
package torbelio;

import org.junit.Test;

/** Reloading the config files puts edited values in force. */
public class ReloadJobTest extends ServerTestBase {

    @Override
    protected void beforeEach() {
        loginPlayers();
        run("/kagevote start Konoha 1h");
    }

    @Test
    public void editedValuesAreInForceAfterAReload() throws Exception {
        // Lowering the minimum level to run from 50 to 20 lets Ann, at level 20, run after the
        // reload.
        edit("Voting.cfg", "I:minLevelToRun=50", "I:minLevelToRun=20");
        assertHas(run("/kagevote reload"), "[Server] [KageVote] Configuration reloaded!");
        assertHas(run("Ann /kagevote run"), "[Ann] You are now a candidate for Kage of Konoha!");
        edit("KageVote.cfg", "B:allowSelfNomination=true", "B:allowSelfNomination=false");
        // The twin reloads every file and says so in its own wording.
        assertHas(run("/kagevotereload"), "[Server] [KageVote] All configurations reloaded!");
        assertHas(run("Bob /kagevote run"), "[Bob] Self-nomination is disabled.");
        assertHas(run("Bob /kagevoterun"), "[Bob] Self-nomination is disabled.");
        run("Bob /kagevote");
        // The window's run slot also refuses, and it shows the reason.
        assertHas(run("Bob click 24"), "[Bob] [KageVote] Self-nomination is disabled.", "24: Run for Kage | Self-nomination is disabled");
    }
}
