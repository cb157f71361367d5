/*
 * Drives each /kagevote subcommand and its one-word twin, such as /kagevotestart, through console
 * lines, and checks who receives which message. A line given to run is either a console command or
 * a player's name followed by what that player types or clicks. Every printed line is tagged with
 * its recipient in brackets, so an assertion on "[Ann]" shows that Ann was told. Elections, votes
 * and bans made by earlier lines of a test stay in force for its later lines. The subcommand and
 * its twin sometimes word the same refusal differently, so each form is asserted on its own.
 */
package torbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The command jobs, each through its /kagevote subcommand and its standalone twin. */
public class CommandJobsTest extends ServerTestBase {

    @Override
    protected void beforeEach() {
        // Every test here starts with Bob, Ann, Cid and Op logged in and no election running.
        loginPlayers();
    }

    @Test
    public void helpListsAdminCommandsOnlyForConsoleAndOperators() {
        // From the console, bare /kagevote prints the help text, and the console also sees the
        // admin section.
        assertHas(run("/kagevote"), "[Server] === KageVote Commands ===", "[Server] --- Admin Commands ---");
        assertHas(run("/kagevote help"), "[Server] /kagevote reload - Reload configuration");
        String player = run("Bob /kagevote help");
        assertHas(player, "[Bob] /kagevote run - Run as candidate");
        // Bob, logged in without the op flag, gets only the player part of the help, while Op,
        // logged in with it, also gets the admin part.
        assertFalse(player.contains("Admin Commands"));
        assertHas(run("Op /kagevote help"), "[Op] --- Admin Commands ---");
        // An unknown subcommand is answered with the help listing instead of an error.
        assertHas(run("Bob /kagevote frobnicate"), "[Bob] === KageVote Commands ===");
    }

    @Test
    public void startAnnouncesToTheAffiliationOnly() {
        // Sam's second login field differs from the shared players' field, and the checks below
        // show him outside Konoha and inside Suna.
        run("login Sam 2 Jonin 60");
        String printed = run("/kagevote start Konoha 30m");
        // Durations print in their two largest units, so "30m" comes back as "30m 0s" and "2h" as
        // "2h 0m".
        assertHas(printed, "[Server] Started Kage vote for Konoha (duration: 30m 0s)",
            "[Ann] [KageVote] A Kage election has started for Konoha!");
        // The Konoha announcement reaches Ann but not Sam, so a start is told only to that
        // affiliation's players.
        assertFalse(printed.contains("[Sam]"));
        assertHas(run("/kagevotestart Suna 2h"), "[Server] Started Kage vote for Suna (duration: 2h 0m)",
            "[Sam] [KageVote] A Kage election has started for Suna!");
    }

    @Test
    public void startRefusesBadInputDuplicatesAndNonOperators() {
        run("/kagevote start Konoha 1h");
        assertHas(run("/kagevote start Foo 1h"), "[Server] Unknown affiliation: Foo");
        assertHas(run("/kagevote start Kiri abc"), "[Server] Invalid duration: abc");
        assertHas(run("/kagevotestart Kiri 0"), "[Server] Invalid duration: 0");
        // The lowercase "konoha" still finds the running Konoha vote, and the reply uses the
        // affiliation's own spelling.
        assertHas(run("/kagevotestart konoha 2h"), "[Server] A vote is already active for Konoha");
        assertHas(run("Bob /kagevote start Kiri 1h"), "[Bob] No permission.");
        // The twin refuses a non-operator in its own wording, and the Op's successful start below
        // shows that the check is on operator status.
        assertHas(run("Bob /kagevotestart Kiri 1h"), "[Bob] You do not have permission to use this command.");
        assertHas(run("Op /kagevotestart Kiri 1h"), "[Op] Started Kage vote for Kiri");
    }

    @Test
    public void addAndRemoveCandidates() {
        run("/kagevote start Konoha 1h");
        assertHas(run("/kagevote add Konoha Bob"), "[Server] Added Bob as candidate for Konoha",
            "[Ann] [KageVote] Bob is now a candidate for Kage of Konoha!");
        // The lowercase "cid" is matched to the logged-in Cid and reported with his own
        // capitalisation.
        assertHas(run("/kagevoteadd konoha cid"), "[Server] Added Cid as candidate for Konoha");
        assertHas(run("/kagevote candidates Konoha"), "Bob - 0 vote(s)", "Cid - 0 vote(s)");
        assertHas(run("/kagevote remove Konoha Bob"), "[Server] Removed Bob from candidates.");
        assertHas(run("/kagevoteremove Konoha Cid"), "[Server] Removed Cid from candidates.");
        assertHas(run("/kagevote candidates Konoha"), "No candidates yet.");
    }

    @Test
    public void addAndRemoveRefuseOfflineBannedAndNonCandidates() {
        // Bob is banned after the election starts, so the add checks below meet a ban that is
        // already in force.
        run("/kagevote start Konoha 1h", "/kagevote ban Bob");
        // Zed never logged in, so both forms report him as not found rather than as a
        // non-candidate.
        assertHas(run("/kagevote add Konoha Zed"), "[Server] Player not found: Zed");
        assertHas(run("/kagevoteadd Konoha Zed"), "[Server] Player not found: Zed");
        assertHas(run("/kagevote add Konoha Bob"), "[Server] Bob is banned from running.");
        assertHas(run("/kagevoteadd Konoha Bob"), "[Server] Bob is banned from running.");
        assertHas(run("/kagevote remove Konoha Ann"), "[Server] [KageVote] That player is not a candidate.");
        assertHas(run("/kagevoteremove Konoha Ann"), "[Server] [KageVote] That player is not a candidate.");
    }

    @Test
    public void addAndRemoveWithoutAnElectionNameTheAffiliation() {
        // No election was started in this test, so all four forms meet the missing-election case
        // and give one shared answer.
        for (String line : new String[] {"/kagevote add Konoha Bob", "/kagevote remove Konoha Bob",
                "/kagevoteadd Konoha Bob", "/kagevoteremove Konoha Bob"}) {
            assertHas(run(line), "[Server] [KageVote] There is no active election for Konoha.");
        }
    }

    @Test
    public void playersRunByCommandAndByTheWindow() {
        run("/kagevote start Konoha 1h");
        assertHas(run("Bob /kagevote run"), "[Bob] You are now a candidate for Kage of Konoha!",
            "[Ann] [KageVote] Bob is now a candidate for Kage of Konoha!");
        assertHas(run("Cid /kagevoterun"), "[Cid] You are now a candidate for Kage of Konoha!");
        run("Op /kagevote");
        // The click registers Op and at once redraws slot 24 with the already-a-candidate text.
        assertHas(run("Op click 24"), "[Op] [KageVote] You are now a candidate for Kage of Konoha!",
            "24: Run for Kage | You are already a candidate!");
        assertHas(run("/kagevote candidates Konoha"), "Bob - 0", "Cid - 0", "Op - 0");
    }

    @Test
    public void runRefusesLowLevelNoAffiliationRepeatsAndTheConsole() {
        // Nin logs in with a second field of 0, which the run checks below treat as having no
        // affiliation.
        run("login Nin 0 Jonin 60", "/kagevote start Konoha 1h", "Bob /kagevote run");
        // Ann's level is 20, below the minimum of 50 that the message names.
        assertHas(run("Ann /kagevote run"), "[Ann] Your level (20) is too low to run. Minimum: 50");
        assertHas(run("Ann /kagevoterun"), "[Ann] Your level (20) is too low to run. Minimum: 50");
        assertHas(run("Nin /kagevote run"), "[Nin] You must belong to an affiliation to run.");
        assertHas(run("Nin /kagevoterun"), "[Nin] You must belong to an affiliation to run.");
        assertHas(run("Bob /kagevote run"), "[Bob] [KageVote] You are already a candidate in this election.");
        // A repeated run is refused by both forms: with a prefixed message from the subcommand and
        // a shorter one from the twin.
        assertHas(run("Bob /kagevoterun"), "[Bob] You are already a candidate.");
        // For the console, the subcommand says that only players may run, while the twin answers
        // with its permission refusal.
        assertHas(run("/kagevote run"), "[Server] Only players can run for election.");
        assertHas(run("/kagevoterun"), "[Server] You do not have permission to use this command.");
    }

    @Test
    public void playersVoteByCommandAndByTheWindow() {
        run("/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "/kagevote add Konoha Cid");
        // The name "bob" matches regardless of case, and each vote tells the candidate his running
        // total: one here, two after Cid's vote.
        assertHas(run("Ann /kagevote vote bob"), "[Ann] Voted for Bob!", "[Bob] [KageVote] You received a vote! (1 total)");
        assertHas(run("Cid /kagevotevote Bob"), "[Cid] Voted for Bob!", "[Bob] [KageVote] You received a vote! (2 total)");
        // Slot 20 of Op's window opens the list of candidates to vote for.
        run("Op /kagevote", "Op click 20");
        // The list puts candidates in the order they were added, starting at slot 0, so slot 1 is
        // Cid, the second one added.
        assertHas(run("Op click 1"), "[Op] [KageVote] Voted for Cid!", "[Cid] [KageVote] You received a vote! (1 total)");
        assertHas(run("/kagevote candidates Konoha"), "Bob - 2 vote(s)", "Cid - 1 vote(s)");
    }

    @Test
    public void voteRulesForRepeatsChangesLevelsAndUnknownCandidates() {
        run("login Kid 1 Genin 5", "/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "/kagevote add Konoha Cid");
        run("Ann /kagevote vote Bob");
        assertHas(run("Ann /kagevote vote Bob"), "[Ann] You already voted for this candidate.");
        assertHas(run("Ann /kagevotevote Bob"), "[Ann] You already voted for this candidate.");
        // Switching to another candidate is allowed once and is reported as a change, with no
        // received-vote message to Cid.
        String change = run("Ann /kagevote vote Cid");
        assertHas(change, "[Ann] Changed your vote to Cid.");
        assertFalse("a change is not a first vote", change.contains("received a vote"));
        // A second change straight after is held back by a cooldown; only the text around the
        // seconds count is asserted, since that count depends on timing.
        assertHas(run("Ann /kagevotevote Bob"), "[Ann] Please wait ", "s before changing your vote.");
        assertHas(run("Ann /kagevote vote Bob"), "[Ann] Please wait ", "s before changing your vote.");
        // Kid's level of 5 is below the voting minimum of 10, which is lower than the minimum to
        // run.
        assertHas(run("Kid /kagevote vote Bob"), "[Kid] Your level (5) is too low to vote. Minimum: 10");
        assertHas(run("Kid /kagevotevote Bob"), "[Kid] Your level (5) is too low to vote. Minimum: 10");
        assertHas(run("Cid /kagevote vote Zed"), "[Cid] Candidate not found: Zed");
        assertHas(run("Cid /kagevotevote Zed"), "[Cid] Candidate not found: Zed");
    }

    @Test
    public void candidatesAndStatusShowVotesAndTimeLeft() {
        assertHas(run("/kagevote status"), "[Server] No active votes.");
        run("/kagevote start Konoha 30m", "/kagevote add Konoha Bob", "Ann /kagevote vote Bob");
        // A 30-minute vote shows "29m" left because a few milliseconds have already passed and the
        // remaining time is shown in whole minutes, rounded down.
        assertHas(run("/kagevote candidates Konoha"), "[Server] === Candidates for Konoha ===",
            "[Server] Time remaining: 29m", "[Server] 1. Bob - 1 vote(s)");
        // With no argument, Ann's twin shows the candidates of her own affiliation.
        assertHas(run("Ann /kagevotecandidates"), "[Ann] === Candidates for Konoha ===", "[Ann] 1. Bob - 1 vote(s)");
        assertHas(run("/kagevotecandidates Konoha"), "[Server] 1. Bob - 1 vote(s)");
        assertHas(run("/kagevote status"), "[Server] Konoha: 1 candidates, 1 votes, 29m");
    }

    @Test
    public void endDeclaresTheWinnerAndRunsTheConclusion() throws Exception {
        // Only the first "# pex" in Conclusion.cfg is uncommented, which turns on one pex line;
        // the Kazekage check below shows that no Kazekage command runs.
        edit("Conclusion.cfg", "# pex", "pex");
        // The reload makes the edited conclusion take effect before the election begins.
        run("/kagevote reload", "/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "/kagevote add Konoha Cid",
            "Ann /kagevote vote Bob");
        String ended = run("/kagevote end Konoha");
        // The setrank host command runs as soon as the vote ends, together with the winner's
        // announcement to the affiliation.
        assertHas(ended, "[host] setrank Hokage Bob", "[Server] Vote concluded! Winner: Bob with 1 votes.",
            "[Cid] [KageVote] Bob has been elected as the new leader of Konoha with 1 votes!");
        // The conclusion lines (the say line and the now-active pex line) run only on the next
        // tick.
        String next = run("tick");
        assertHas(next, "[host] say Bob has been elected as the new leader of Konoha!", "[host] pex user Bob group add Hokage");
        assertFalse(next.contains("Kazekage"));
        run("Op /kagevote");
        // Slot 29 opens the history, whose entry keeps the winner, his votes against the votes
        // cast, and the two candidates.
        assertHas(run("Op click 29"), "9: Konoha Election | ", " | Winner: Bob | Votes: 1/1 | Candidates: 2");
        run("Op click 47", "Op click 35");
        // Slot 19 of the admin panel lists the affiliations, and Konoha is now marked as having a
        // leader.
        assertHas(run("Op click 19"), "12: Konoha | Status: Has Leader");
        // The ended vote is gone, so the twin finds nothing to end.
        assertHas(run("/kagevoteend Konoha"), "[Server] No active vote for Konoha");
    }

    @Test
    public void endWithTooFewVotesHasNoWinnerAndATieStartsARunoff() {
        // Bob ends with no votes, below the default minimum of one vote to win.
        run("/kagevotestart Konoha 1h", "/kagevote add Konoha Bob");
        assertHas(run("/kagevoteend Konoha"), "[Server] Vote concluded without a valid result",
            "[Bob] [KageVote] The election for Konoha has ended without a valid result.");
        // Without a winner, no conclusion line is sent on the next tick.
        assertFalse(run("tick").contains("[host] say"));
        // Ann's vote for Bob and Op's vote for Cid leave those two at one each and Ann at zero,
        // which is a tie for first.
        run("/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "/kagevote add Konoha Cid", "/kagevote add Konoha Ann",
            "Ann /kagevote vote Bob", "Op /kagevote vote Cid");
        assertHas(run("/kagevote end Konoha"), "TIE! A runoff election has begun between");
        String runoff = run("/kagevote candidates Konoha");
        // The runoff keeps only the tied candidates, with their votes reset to zero, and drops
        // Ann.
        assertHas(runoff, "Bob - 0 vote(s)", "Cid - 0 vote(s)");
        assertFalse(runoff.contains("Ann -"));
        run("Ann /kagevote vote Cid");
        // A single runoff vote decides it, and the announcement marks the result as a runoff.
        assertHas(run("/kagevote end Konoha"), "[Ann] [KageVote] Cid has been elected as the new leader of Konoha (runoff) with 1 votes!");
    }

    @Test
    public void cancelEndsWithoutAWinner() {
        run("/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "Ann /kagevote vote Bob");
        // Cancelling with a vote already cast still ends the election without a winner.
        assertHas(run("/kagevote cancel Konoha"), "[Server] Cancelled vote for Konoha",
            "[Bob] [KageVote] The Kage election for Konoha has been cancelled.");
        // A cancelled election runs no host commands on the next tick.
        assertFalse(run("tick").contains("[host]"));
        assertHas(run("/kagevotecancel Konoha"), "[Server] No active vote for Konoha");
        run("/kagevote start Konoha 1h");
        assertHas(run("/kagevotecancel Konoha"), "[Server] Cancelled vote for Konoha");
        assertHas(run("/kagevote cancel Konoha"), "[Server] No active vote for Konoha");
    }

    @Test
    public void banRemovesCandidacyAndBlocksRunningUntilUnbanned() {
        run("/kagevote start Konoha 1h", "Bob /kagevote run");
        assertHas(run("/kagevote ban Bob"), "[Server] Banned Bob from running in elections.");
        // Banning Bob also takes him off the running election's candidate list.
        assertFalse(run("/kagevote candidates Konoha").contains("Bob -"));
        assertHas(run("Bob /kagevote run"), "[Bob] You are banned from running in elections.");
        // The twin refuses a repeated ban with the prefixed message.
        assertHas(run("/kagevoteban Bob"), "[Server] [KageVote] Player is already banned.");
        assertHas(run("/kagevote unban Bob"), "[Server] Unbanned Bob.");
        assertHas(run("/kagevoteunban Bob"), "[Server] [KageVote] Player is not banned.");
        assertHas(run("/kagevoteban Ann"), "[Server] Banned Ann from running in elections.");
        assertHas(run("/kagevoteunban Ann"), "[Server] Unbanned Ann.");
        assertHas(run("/kagevote unban Ann"), "[Server] [KageVote] Player is not banned.");
        // Once unbanned, Bob can run again.
        assertHas(run("Bob /kagevoterun"), "[Bob] You are now a candidate for Kage of Konoha!");
    }

    @Test
    public void tabCompletesSubcommandsAffiliationsPlayersAndCandidates() {
        run("/kagevote start Konoha 1h", "/kagevote add Konoha Bob");
        // Suggestions keep the subcommands' own order, so "st" gives status before start.
        assertEquals("[tab] status, start\n", run("tab /kagevote st"));
        // Start completes from every known affiliation, including those with no running vote.
        assertEquals("[tab] Konoha, Kiri, Kumo\n", run("tab /kagevote start K"));
        // End offers only affiliations with a running vote, matched regardless of case.
        assertEquals("[tab] Konoha\n", run("tab /kagevote end ko"));
        assertEquals("[tab] Cid\n", run("tab /kagevote add Konoha C"));
        assertEquals("[tab] Ann\n", run("tab /kagevote ban A"));
        // Vote, typed by Ann with an empty argument, offers only the current candidates.
        assertEquals("[tab] Bob\n", run("Ann tab /kagevote vote "));
        // A bare name with no slash completes to the one-word twins.
        assertEquals("[tab] kagevotecancel, kagevotecandidates\n", run("tab kagevotec"));
        assertEquals("[tab] Suna\n", run("tab /kagevotestart S"));
        assertEquals("[tab] Konoha\n", run("tab /kagevoteend Kon"));
        assertEquals("[tab] Op\n", run("tab /kagevoteadd Konoha O"));
        // An empty ban argument lists every online player, in login order.
        assertEquals("[tab] Bob, Ann, Cid, Op\n", run("tab /kagevoteban "));
        assertEquals("[tab] Bob\n", run("Ann tab /kagevotevote b"));
    }
}
