/*
 * Runs ticks against elections whose times are measured on the real clock, and checks that an
 * expired vote concludes, a scheduled one starts, reminders go out and open windows are redrawn.
 */
package torbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import torbelio.data.VoteError;

/** The server tick: expiry, scheduled starts, reminders and window refreshes. */
public class TimerJobsTest extends ServerTestBase {

    @Override
    protected void beforeEach() {
        loginPlayers();
    }

    @Test
    public void anExpiredElectionIsConcludedByATick() throws InterruptedException {
        run("/kagevote start Konoha 2s", "/kagevote add Konoha Bob", "Ann /kagevote vote Bob");
        // Twenty ticks before the two seconds have passed conclude nothing, so expiry follows real
        // time rather than the count of ticks.
        assertFalse(run("tick 20").contains("elected"));
        Thread.sleep(2100);
        assertHas(run("tick 20"), "[host] setrank Hokage Bob", "[Ann] [KageVote] Bob has been elected as the new leader of Konoha with 1 votes!",
            "[host] say Bob has been elected as the new leader of Konoha!");
        assertHas(run("/kagevote status"), "[Server] No active votes.");
    }

    @Test
    public void aScheduledElectionStartsAtItsTime() throws InterruptedException {
        // The election is scheduled straight through the vote data, to start one second from now
        // and last 3600000 milliseconds, one hour.
        VoteError scheduled = TorbeLio.instance.getVoteData().scheduleVote("Konoha", System.currentTimeMillis() + 1000, 3600000);
        assertEquals(VoteError.SUCCESS, scheduled);
        assertFalse(run("tick 20").contains("started"));
        Thread.sleep(1100);
        assertHas(run("tick 20"), "[Bob] [KageVote] A Kage election has started for Konoha!");
        // The one-hour vote shows 59m left because some time has already passed.
        assertHas(run("/kagevote status"), "[Server] Konoha: 0 candidates, 0 votes, 59m");
    }

    @Test
    public void remindersGoOutEveryIntervalAndOpenWindowsAreRefreshed() {
        run("/kagevote start Konoha 2h", "Bob /kagevote");
        run("/kagevote add Konoha Cid");
        // Bob's window was opened before Cid was added, and slot 49 keeps the old count until a
        // tick redraws it.
        assertHas(run("Bob click 49"), "- Konoha: 0 candidates");
        assertFalse(run("tick 600").contains("Reminder"));
        assertHas(run("Bob click 49"), "- Konoha: 1 candidates");
        // The two runs of ticks add up to 30 × 60 × 20 = 36000 ticks, thirty minutes at twenty
        // ticks a second, and only then does the reminder go out.
        String reminded = run("tick " + (30 * 60 * 20 - 600));
        assertHas(reminded, "[Ann] [KageVote] Reminder: A Kage election is ongoing for Konoha! 1h 59m",
            " remaining. Candidates: 1, Votes cast: 0");
    }
}
