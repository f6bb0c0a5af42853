import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays matches in the emulator by keys: a whole match to the end screen, then a second leg's shoot-out. */
public class MatchTest {
    static GameCanvas g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emulator.toFirstMenu(Emulator.boot());
    }

    /** Presses what the match waits for (No to the tutorial, Shoot/Dive) until done holds. */
    static void play(Emulator.Condition done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (g.layoutDone)
                Emulator.press(g, -6);
            else if (g.penaltyReady)
                Emulator.press(g, -5);
            Thread.sleep(10);
        }
    }

    /** Starts a match from the first menu and pauses it (screen 500 freezes it). */
    static void startPaused() throws Exception {
        Emulator.press(g, -5);
        play(() -> g.screenStep == 21 && g.homeTeam != null && g.homeTeam[0].state != 4, 20000);
        while (g.screenId != 500 || g.menuDone)
            Emulator.press(g, -6);
    }

    @Test
    public void matchToTheEndScreenThenShootOutToItsWinner() throws Exception {
        Emulator.press(g, -5);
        play(() -> g.screenStep == 21 && g.periodIndex == 1, 60000);
        assertFalse(g.hintsOn);
        play(() -> g.screenId == 502 && !g.menuDone, 60000);
        Emulator.waitFor(() -> g.screenStep == 12, 5000);
        assertTrue(g.arena.results[0] >= 0);
        Emulator.press(g, -5);
        Emulator.waitFor(() -> g.screenId == 0 && !g.menuDone, 5000);
        // The next match, the tie's second leg, is put at the end of extra time at 2-1 after a 1-2
        // first leg: level on aggregate and away goals, so the shoot-out's kicks alone decide.
        startPaused();
        Player2 home = g.arena.matchSides[0], away = g.arena.matchSides[1];
        home.previousScore = g.arena.cupScores[Arena.find(g.arena.cupTeams, home)] = 1;
        away.previousScore = g.arena.cupScores[Arena.find(g.arena.cupTeams, away)] = 2;
        g.homeScore = 2;
        g.awayScore = 1;
        g.periodIndex = 3;
        // Both sides' first takers by index are sent off: the next players on the pitch kick.
        g.homeTeam[0].state = g.awayTeam[0].state = -3;
        g.startPeriod();
        assertEquals(1, GameCanvas.matchPhase);
        Emulator.press(g, -5);
        play(() -> g.screenId == 502 && !g.menuDone, 120000);
        assertTrue(GameCanvas.inShootout);
        assertNotEquals(g.kicks[0], g.kicks[1]);
        assertEquals("2 - 1 (" + g.kicks[0] + " - " + g.kicks[1] + ")", g.messageLines[1]);
        // The career's club plays away: it reaches the groups only by winning the kicks.
        Emulator.waitFor(() -> g.screenStep == 12, 5000);
        assertSame(g.arena.current, away);
        assertEquals(g.kicks[1] > g.kicks[0], Arena.level == 2 && !g.arena.seasonDone);
        // Back at the first menu its back image is loaded again, and a full redraw (a new row)
        // keeps the soft-key line: black, with the label at the right.
        Emulator.press(g, -5);
        Emulator.waitFor(() -> g.screenId == 0 && !g.menuDone, 10000);
        Emulator.press(g, -2);
        assertNotNull(g.backImage);
        int[] px = new int[1];
        g.screenImage.getRGB(px, 0, 1, 4, g.screenHeight - 3, 1, 1);
        assertEquals(0, px[0] & 0xffffff);
    }
}
