/*
 * Drives the booted game through key presses and checks screen ids, Arena tables and lineups. Each
 * test boots a fresh GameCanvas through Emulator and walks the menus by counting presses, so it
 * depends on the order of the menu items. The career survives a new boot, as the first test shows.
 * Match tests need MatchTest.startPaused first, and quit only works from the pause menu (screen
 * 500).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The career screens behind the first menu, through the booted game. */
public class CareerTest {
    /**
     * Key codes passed to Emulator.press; the bare -3 is pressed on the formation screen.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -6;

    @Test
    public void aNewCareerIsReadBackAfterARestart() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        // The second item of the first menu leads to screen 10.
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(10, g.screenId);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        assertEquals(15, g.screenId);
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        // The chosen team is the third of the current tier's row in grid; a second boot must read
        // the same team back.
        int id = g.arena.grid[g.arena.tier][2].id;
        assertEquals(id, g.arena.current.id);
        assertEquals(10, g.screenId);
        g = Emulator.toFirstMenu(Emulator.boot());
        assertEquals(id, g.arena.current.id);
    }

    @Test
    public void theLineupSwapsTwoPlayersAndTheFormationTurns() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        // Four DOWN presses from the top of screen 10 reach the line-up screen, 509.
        for (int i = 0; i < 4; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(509, g.screenId);
        // Per Player2's layout, slot 1 is the first outfield player and slot 11 the first bench
        // player.
        short first = g.arena.current.squad[1], twelfth = g.arena.current.squad[11];
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        // After slot 1 is picked, ten DOWN presses move the cursor to slot 11, and the second FIRE
        // swaps the two.
        for (int i = 0; i < 10; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(twelfth, g.arena.current.squad[1]);
        assertEquals(first, g.arena.current.squad[11]);
        // The swap must also reach Arena.playerData, row 1, column 6.
        assertEquals(twelfth, Arena.playerData[1][6]);
        Emulator.press(g, BACK);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        assertEquals(13, g.screenId);
        int formation = g.formationId;
        Emulator.press(g, -3);
        // Key -3 steps the formation back by one, wrapping over 11: for example, 0 becomes 10.
        assertEquals((formation + 10) % 11, g.formationId);
        // The next match fields the new eleven in the chosen formation.
        Emulator.press(g, BACK);
        Emulator.press(g, BACK);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        final GameCanvas m = g;
        // Waits up to 20000 ms for screenStep 21 with homeTeam set, which is when the sides and
        // lineups have been built.
        Emulator.waitFor(() -> m.screenStep == 21 && m.homeTeam != null, 20000);
        assertEquals(g.formationId, g.currentSide == 0 ? g.homeFormation : g.awayFormation);
        boolean fielded = false;
        for (int i = 0; i < 11; i++)
            fielded |= GameCanvas.lineups[g.currentSide][i].personId == twelfth;
        assertTrue(fielded);
    }

    /** Leaves the paused match by Quit: playOutMatch plays it out and the career records it. */
    static void quit(GameCanvas g) throws Exception {
        // Three DOWN presses from the top of the pause menu select Quit, and screen 0 follows.
        for (int i = 0; i < 3; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(0, g.screenId);
    }

    @Test
    public void aSubstituteReachesThePitchThenAQuitMatchIsRecorded() throws Exception {
        final GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.g = g;
        MatchTest.startPaused();
        short twelfth = g.arena.current.squad[11];
        // Pause -> Line-up (510): the first outfield player swapped with the twelfth, then Resume.
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(510, g.screenId);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        for (int i = 0; i < 10; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        Emulator.press(g, BACK);
        Emulator.press(g, BACK);
        // The change only shows once play resumes, so the test polls until the twelfth is in slot
        // 0 of the lineup.
        Emulator.waitFor(() -> GameCanvas.lineups[g.currentSide][0].personId == twelfth, 5000);
        // Presses BACK until the pause menu is open and menuDone is false.
        while (g.screenId != 500 || g.menuDone)
            Emulator.press(g, BACK);
        int level = Arena.level, balance = g.arena.balance;
        assertEquals(-1, g.arena.results[level]);
        quit(g);
        assertTrue(g.arena.roundDone);
        assertTrue(g.arena.results[level] >= 0);
        // Income items 0, 2 and 3 less expense item 0 must equal the change in the balance
        // exactly.
        int net = g.incomeItems[0] + g.incomeItems[2] + g.incomeItems[3] - g.expenseItems[0];
        assertTrue(net != 0);
        assertEquals(balance + net, g.arena.balance);
    }

    @Test
    public void aSecondBookingSendsThePlayerOffAndTheSuspensionCountsDown() throws Exception {
        final GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.g = g;
        MatchTest.startPaused();
        final int me = g.currentSide;
        final Actor p = GameCanvas.lineups[me][3];
        Actor fouled = GameCanvas.lineups[1 - me][3];
        // Clearing the caution first makes the first booking a caution only; the second sends him
        // off once play resumes (state -3).
        p.cautioned = false;
        p.book(fouled);
        assertTrue(p.cautioned);
        assertNotEquals(-3, p.state);
        p.book(fouled);
        Emulator.press(g, BACK);
        Emulator.waitFor(() -> p.state == -3, 5000);
        assertEquals(1, GameCanvas.sentOffCounts[me]);
        int row = Arena.indexOf(p.personId);
        assertEquals(2, Arena.playerData[row][7]);
        while (g.screenId != 500 || g.menuDone)
            Emulator.press(g, BACK);
        quit(g);
        // Suspended for the next match, which fields the first fit player of the bench in his place.
        row = Arena.indexOf(p.personId);
        // Column 7 stays 2 and column 8 counts one match of suspension; after the next match both
        // return to 0.
        assertEquals(2, Arena.playerData[row][7]);
        assertEquals(1, Arena.playerData[row][8]);
        MatchTest.startPaused();
        for (int i = 0; i < 11; i++)
            assertNotEquals(p.personId, g.arena.current.fieldedIds[i]);
        quit(g);
        row = Arena.indexOf(p.personId);
        assertEquals(0, Arena.playerData[row][7]);
        assertEquals(0, Arena.playerData[row][8]);
    }
}
