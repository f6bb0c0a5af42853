import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The match rules, one tick at a time (update2) on a match frozen by the pause screen. */
public class RulesTest {
    static GameCanvas g;
    static Actor b;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.g = g;
        MatchTest.startPaused();
        b = GameCanvas.activeCard;
    }

    /** The ball loose at (x, y) moving by (vx, vy) per tick, last touched by a player of side s. */
    static void ball(int x, int y, int vx, int vy, int s) {
        GameCanvas.battleMode = 0;
        GameCanvas.frames = 0;
        GameCanvas.setState2(0);
        b.setPosition(x, y);
        b.velX = vx;
        b.velY = vy;
        b.hitBy = GameCanvas.allSlots[s][5];
        GameCanvas.benchPlayers = GameCanvas.activeCars = GameCanvas.allSlots[s];
        for (int k = 0; k < 2; k++)
            GameCanvas.allSlots[k][10].setPosition(20, 200);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            g.update2();
    }

    @Test
    public void outOfPlayAndItsRestart() {
        int at = GameCanvas.activeTeam, def = 1 - at;
        ball(2, 200, -1024, 0, 0);
        ticks(1);
        assertEquals(5, GameCanvas.battleMode);
        ticks(30);
        assertEquals(0, b.x);
        assertSame(GameCanvas.allSlots[1], GameCanvas.activeCars);
        assertEquals(6, GameCanvas.allSlots[1][3].state);
        // over the goal line y=0 (attacked by side activeTeam) outside the posts
        ball(60, 2, 0, -1024, def);
        ticks(1);
        assertEquals(4, GameCanvas.battleMode);
        // while it waits, the ball is held 3 past the line
        ticks(2);
        assertEquals(-3, b.fixedY >> 8);
        ticks(30);
        assertEquals(0, b.x + b.y);
        assertEquals(8, GameCanvas.allSlots[at][3].state);
        ball(60, 2, 0, -1024, at);
        ticks(1);
        assertEquals(6, GameCanvas.battleMode);
        ticks(10);
        assertSame(GameCanvas.allSlots[def][10], b.holder);
        assertEquals(35, b.y);
    }

    @Test
    public void goalScoresAndShowsItsBannerUnlessTheKeeperBlocks() {
        int at = GameCanvas.activeTeam, before = at == 0 ? g.actionFlag : g.actionMode;
        Actor k = GameCanvas.allSlots[1 - at][10];
        ball(150, 2, 0, -1024, at);
        k.setPosition(150, 4);
        k.blockTimer = k.diveTime = 5;
        ticks(1);
        assertEquals(0, GameCanvas.battleMode);
        assertTrue(b.velY > 0);
        ball(150, 2, 0, -1024, at);
        ticks(1);
        assertEquals(7, GameCanvas.battleMode);
        assertEquals(0, GameCanvas.hoverCar);
        ticks(9);
        assertEquals(before + 1, at == 0 ? g.actionFlag : g.actionMode);
        assertEquals(220, b.y);
    }

    @Test
    public void offsideIsBeyondTheSecondLastDefenderInTheirHalf() {
        int at = GameCanvas.activeTeam;
        Actor p = GameCanvas.allSlots[at][9];
        ball(150, p.toSideY(200), 0, 0, at);
        for (int i = 0; i < 11; i++)
            GameCanvas.allSlots[1 - at][i].setPosition(150, p.toSideY(300));
        GameCanvas.allSlots[1 - at][10].setPosition(150, p.toSideY(430));
        p.setPosition(100, p.toSideY(350));
        assertTrue(p.offside());
        GameCanvas.allSlots[1 - at][4].setPosition(150, p.toSideY(360));
        assertFalse(p.offside());
        GameCanvas.allSlots[1 - at][4].setPosition(150, p.toSideY(300));
        b.setPosition(150, p.toSideY(360));
        assertFalse(p.offside());
        b.setPosition(150, p.toSideY(350));
        g.beginSwap(p);
        assertEquals(10, GameCanvas.battleMode);
    }

    @Test
    public void periodsAndTheTieRules() {
        int[][] periods = { { 0, 600, 2700, 13 }, { 1, 600, 2700, 14 }, { 2, 200, 900, 11 }, { 3, 200, 900, 12 } };
        for (int[] p : periods) {
            g.menuChoice = p[0] - 1;
            g.resetRound();
            assertEquals(p[1], g.timeLimit);
            assertEquals(p[2], g.dragDy);
            assertEquals(p[3], GameCanvas.hoverCar);
            assertEquals(p[0] & 1, GameCanvas.activeTeam);
        }
        // a level cup leg: away goals (previousScore is the first leg) decide; level again goes on
        Arena.level = 9;
        Arena.options = 1;
        g.arena.players[0].previousScore = 1;
        g.arena.players[1].previousScore = 2;
        g.actionFlag = 1;
        g.actionMode = 0;
        assertTrue(g.canAdvance());
        g.actionFlag = 2;
        g.actionMode = 1;
        assertFalse(g.canAdvance());
        Arena.level = 3;
        assertTrue(g.canAdvance());
        Arena.level = 9;
        g.comboActive = g.isLandscape = false;
        g.menuChoice = 1;
        g.handleSelect(true);
        assertTrue(g.isLandscape);
        g.menuChoice = 3;
        g.actionFlag = 3;
        g.isLandscape = false;
        g.handleSelect(true);
        assertTrue(g.comboActive);
        g.comboActive = false;
    }
}
