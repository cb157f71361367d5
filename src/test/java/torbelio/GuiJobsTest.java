/*
 * Opens the chest window as players and operators, clicks through it by slot number, and checks
 * the slots each screen prints. Every test begins with a one-hour Konoha election running. A click
 * acts on whatever screen the player last saw, so the order of clicks within a test matters. The
 * tests cover the main menu, paging through candidates, the admin panel with its confirm screen,
 * and the chat-based setup of a campaign message.
 */
package torbelio;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The chest window: its menus, the admin panel and campaign messages. */
public class GuiJobsTest extends ServerTestBase {

    @Override
    protected void beforeEach() {
        loginPlayers();
        run("/kagevote start Konoha 1h");
    }

    @Test
    public void windowShowsTheMainMenuAndLeadsToCandidates() {
        run("/kagevote add Konoha Cid");
        String main = run("Bob /kagevote");
        assertHas(main, "[Bob] window: Kage Election", "20: Cast Your Vote | Click to vote for a candidate",
            "22: View Elections", "24: Run for Kage | Click to become a candidate", "29: Election History");
        assertFalse(main.contains("Admin Panel"));
        assertHas(run("Op /kagevote gui"), "[Op] window: Kage Election", "35: Admin Panel");
        assertHas(run("/kagevote gui"), "[Server] Only players can use the GUI.");
        // Each click plays a click sound to the clicker, and slot 22 lists the elections with
        // their candidate counts.
        assertHas(run("Bob click 22"), "[sound] random.click -> Bob", "0: Konoha | Candidates: 1");
        // Slot 0 opens Konoha's candidates, numbered from slot 9.
        assertHas(run("Bob click 0"), "4: Konoha", "9: #1 Cid | Votes: 0");
        run("/kagevote add Konoha Bob");
        // Slot 51 shows the list again, now with Bob as the second candidate.
        assertHas(run("Bob click 51"), "#2 Bob | Votes: 0");
        // Slot 47 returns to the main menu, where Bob's Run for Kage slot now says that he is a
        // candidate.
        assertHas(run("Bob click 47"), "20: Cast Your Vote", "24: Run for Kage | You are already a candidate!");
    }

    @Test
    public void candidatePagesTurnForwardAndBack() {
        for (int i = 0; i < 37; i++) {
            run("login P" + i + " 1 Jonin 60", "/kagevote add Konoha P" + i);
        }
        run("Bob /kagevote", "Bob click 22");
        String first = run("Bob click 0");
        // A page fills slots 9 to 44 with 36 candidates, so the 37th goes to a second page.
        assertHas(first, "9: #1 ", "44: #36 ", "53: Next Page >>");
        assertFalse(first.contains("#37"));
        String second = run("Bob click 53");
        assertHas(second, "9: #37 ", "45: << Previous Page");
        // The last page has a back button in slot 45 and no next button.
        assertFalse(second.contains("53: Next Page"));
        assertHas(run("Bob click 45"), "9: #1 ", "44: #36 ");
    }

    @Test
    public void adminPanelStartsEndsAndCancelsThroughTheConfirmScreen() {
        // The running vote is cancelled first so that the admin panel can start one; slot 35 opens
        // the panel and slot 19 opens its affiliation list.
        run("/kagevote cancel Konoha", "Op /kagevote", "Op click 35", "Op click 19");
        assertHas(run("Op click 12"), "4: Select Duration | Starting election for: | Konoha", "19: 6 Hours", "25: 7 Days");
        // In the duration menu, slot 19 is 6 Hours, and starting leaves the player back in the
        // admin panel.
        assertHas(run("Op click 19"), "[Op] [KageVote] Started election for Konoha (duration: 6 Hours)", "4: Admin Panel");
        run("Op click 21");
        assertHas(run("Op click 9"), "4: Confirm Action | End election for Konoha early?", "20: CONFIRM", "24: CANCEL");
        // CANCEL on the confirm screen returns to the panel and leaves the election running.
        assertHas(run("Op click 24"), "4: Admin Panel");
        assertHas(run("/kagevote status"), "[Server] Konoha: 0 candidates");
        run("Op click 21", "Op click 9");
        // Confirming ends the election at once, and with no candidates there is no winner.
        assertHas(run("Op click 20"), "[Op] [KageVote] Election for Konoha ended without a valid winner.");
        // A new election is started the same way, then slot 23 opens the list for cancelling.
        run("Op click 19", "Op click 12", "Op click 21", "Op click 23");
        assertHas(run("Op click 9"), "Cancel election for Konoha?");
        run("Op click 24", "Op click 23", "Op click 9");
        assertHas(run("Op click 20"), "[Op] [KageVote] Election for Konoha has been cancelled.");
        assertHas(run("/kagevote status"), "[Server] No active votes.");
        assertHas(run("Op click 25"), "[Op] [KageVote] Configuration reloaded!");
        run("Bob /kagevote");
        String ignored = run("Bob click 35");
        // Slot 35 does nothing for Bob, who is not an operator, not even a click sound.
        assertFalse(ignored.contains("Admin Panel"));
        assertFalse(ignored.contains("[sound]"));
    }

    @Test
    public void candidateSetsACampaignMessageThatNoOneElseSees() {
        run("Bob /kagevote run", "Bob /kagevote");
        // Right-clicking slot 24 closes the window and waits for the candidate's next chat line.
        assertHas(run("Bob click 24 right"), "[Bob] window closed", "[Bob] === Campaign Message Setup ===");
        String typed = run("Bob Vote for me, the strongest ninja of the whole hidden leaf village");
        // The text is over 50 characters, so it is cut at 50, ending in "hidd", and it is not
        // broadcast as chat.
        assertHas(typed, "[Bob] [KageVote] Message trimmed to 50 characters.", "[Bob] [KageVote] Campaign message set!");
        assertFalse(typed.contains("<Bob>"));
        // The next tick reopens the window, with the message under the run slot.
        assertHas(run("tick"), "[Bob] window: Kage Election",
            "24: Run for Kage | You are already a candidate! | Your campaign: | \"Vote for me, the strongest ninja of the whole hidd\"");
        run("Ann /kagevote");
        assertHas(run("Ann click 20"), "0: #1 Bob | Votes: 0 | Campaign: | \"Vote for me, the strongest ninja");
        run("Bob click 24 right");
        // Typing "cancel" ends the setup without setting a message.
        String cancelled = run("Bob cancel");
        assertHas(cancelled, "[Bob] [KageVote] Campaign message setup cancelled.");
        assertFalse(cancelled.contains("<Bob>"));
        assertHas(run("tick"), "[Bob] window: Kage Election");
        // Once setup has ended, Bob's chat reaches the others again.
        assertHas(run("Bob hello"), "[Ann] <Bob> hello");
        run("Cid /kagevote");
        assertHas(run("Cid click 24 right"), "[Cid] [KageVote] You must be a candidate to set a campaign message.");
        assertHas(run("Cid hi"), "[Ann] <Cid> hi");
    }

    @Test
    public void campaignInputEndsWhenTheCandidateLogsOut() {
        run("Bob /kagevote run", "Bob /kagevote", "Bob click 24 right", "logout Bob", "login Bob 1 Jonin 60");
        // Logging out ends the pending setup, so Bob's first line after he logs back in is
        // ordinary chat.
        assertHas(run("Bob back again"), "[Ann] <Bob> back again");
    }
}
