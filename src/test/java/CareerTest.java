import static org.junit.Assert.*;

import org.junit.Test;

/** The career screens behind the first menu, through the booted game. */
public class CareerTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -6;

    @Test
    public void aNewCareerIsReadBackAfterARestart() throws Exception {
        GameCanvas g = Emulator.toFirstMenu(Emulator.boot());
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(10, g.screenId);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        assertEquals(15, g.screenId);
        Emulator.press(g, DOWN);
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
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
        for (int i = 0; i < 4; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(509, g.screenId);
        short first = g.arena.current.squad[1], twelfth = g.arena.current.squad[11];
        Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        for (int i = 0; i < 10; i++)
            Emulator.press(g, DOWN);
        Emulator.press(g, FIRE);
        assertEquals(twelfth, g.arena.current.squad[1]);
        assertEquals(first, g.arena.current.squad[11]);
        assertEquals(twelfth, Arena.playerData[1][6]);
        Emulator.press(g, BACK);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        assertEquals(13, g.screenId);
        int formation = g.deckSize;
        Emulator.press(g, -3);
        assertEquals((formation + 10) % 11, g.deckSize);
        // The next match fields the new eleven in the chosen formation.
        Emulator.press(g, BACK);
        Emulator.press(g, BACK);
        Emulator.press(g, UP);
        Emulator.press(g, FIRE);
        final GameCanvas m = g;
        Emulator.waitFor(() -> m.currentScreen2 == 21 && m.heroes != null, 20000);
        assertEquals(g.deckSize, g.currentSide == 0 ? g.menuRows : g.cpuTurns);
        boolean fielded = false;
        for (int i = 0; i < 11; i++)
            fielded |= GameCanvas.allSlots[g.currentSide][i].type == twelfth;
        assertTrue(fielded);
    }
}
