/*
 * Runs petitions through the window's Start Revolution button and its confirm screen, and checks
 * signatures, the revolution election they start, and the cooldowns that follow. Before any server
 * starts, the class writes its own KageVote.cfg once; it enables revolutions and raises a regular
 * win to two votes, while a revolution win needs one. Slot 31 opens the petition, slot 20 confirms
 * starting it, and slot 22 signs or withdraws.
 */
package torbelio;

import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Petitions and revolution elections, with revolutions on and a regular win needing two votes. */
public class PetitionJobsTest extends ServerTestBase {

    @BeforeClass
    public static void enableRevolutions() throws IOException {
        // With the four shared players online, the starter plus Ann make two of four, half, which
        // does not succeed; Cid's signature makes three of four, which does, and the 0.6
        // minPercentage lies between those shares.
        write("KageVote.cfg", "voting {\n    I:minimumVotesToWin=2\n}\nrevolution {\n    B:enableRevolutions=true\n"
            + "    I:minPlayers=2\n    D:minPercentage=0.6\n    I:minVotesToWin=1\n}\n");
    }

    @Override
    protected void beforeEach() {
        loginPlayers();
    }

    /** Bob starts a petition through the button and the confirm screen; Ann and Cid sign it. */
    private String petitionSucceeds() {
        run("Bob /kagevote", "Bob click 31", "Bob click 20", "Ann /kagevote", "Ann click 31", "Ann click 22",
            "Cid /kagevote", "Cid click 31");
        return run("Cid click 22");
    }

    @Test
    public void signaturesStartARevolutionElection() {
        assertHas(run("Bob /kagevote"), "31: Start Revolution");
        assertHas(run("Bob click 31"), "4: Confirm Action | Start a petition to call for a new Konoha election?");
        assertHas(run("Bob click 20"), "[Bob] [KageVote] You have started a petition for a new Konoha Kage election!",
            "[Ann] [KageVote] Bob has started a petition for a new Kage election!", "22: Signed");
        // The starter's own click on slot 22 cannot remove his signature.
        assertHas(run("Bob click 22"), "[Bob] [KageVote] As the petition starter, you cannot withdraw your signature.");
        run("Ann /kagevote");
        assertHas(run("Ann click 31"), "22: Sign Petition", "Signatures: 1");
        assertHas(run("Ann click 22"), "[Ann] [KageVote] You have signed the petition!", "Signatures: 2");
        // A second click on slot 22 withdraws Ann's signature, so the button toggles.
        assertHas(run("Ann click 22"), "[Ann] [KageVote] You have withdrawn your signature.", "Signatures: 1");
        run("Ann click 22", "Cid /kagevote", "Cid click 31");
        assertHas(run("Cid click 22"), "[Cid] [KageVote] The petition has succeeded! A revolution election has begun!",
            "[Op] [KageVote] The petition has succeeded! A revolution election for Konoha has begun!");
        // The revolution election begins with no candidates.
        assertHas(run("/kagevote status"), "[Server] Konoha: 0 candidates");
    }

    @Test
    public void aRevolutionNeedsItsOwnMinimumVotesAndARegularElectionTheGeneralOne() {
        petitionSucceeds();
        run("Bob /kagevote run", "Ann /kagevote vote Bob");
        // In the revolution election one vote is enough to win.
        assertHas(run("/kagevote end Konoha"), "[Server] Vote concluded! Winner: Bob with 1 votes.");
        run("/kagevote start Konoha 1h", "Cid /kagevote run", "Ann /kagevote vote Cid");
        // The regular election, with one vote, falls short of the two votes it needs.
        assertHas(run("/kagevote end Konoha"), "[Server] Vote concluded without a valid result");
    }

    @Test
    public void aPetitionCannotBeSignedWhileAnElectionRuns() {
        // Ann and Cid open the petition before the election starts, so their signing clicks meet
        // the running election.
        run("Bob /kagevote", "Bob click 31", "Bob click 20", "Ann /kagevote", "Ann click 31", "Cid /kagevote", "Cid click 31",
            "/kagevote start Konoha 1h", "/kagevote add Konoha Bob", "Ann click 22");
        assertHas(run("Cid click 22"), "[Cid] [KageVote] An election is already active for Konoha.");
        assertHas(run("/kagevote candidates Konoha"), "Bob - 0 vote(s)");
    }

    /** Each check waits a few milliseconds, so the cooldown shown has begun to run down. */
    @Test
    public void cooldownsHoldBackNewPetitions() throws InterruptedException {
        petitionSucceeds();
        run("/kagevote cancel Konoha", "Bob /kagevote");
        Thread.sleep(5);
        // Bob started the petition, so his starter cooldown blocks a new one.
        assertHas(run("Bob click 31"), "[Bob] [KageVote] You recently started a petition. Your cooldown: 6d 23h");
        run("/kagevote start Konoha 1h", "/kagevote end Konoha", "Cid /kagevote");
        Thread.sleep(5);
        String refused = run("Cid click 31");
        // After a regular election ends, Cid is held back by a general cooldown before any confirm
        // screen appears.
        assertHas(refused, "[Cid] [KageVote] Cannot start a petition yet. Cooldown: 6d 23h");
        assertFalse(refused.contains("Confirm Action"));
    }
}
