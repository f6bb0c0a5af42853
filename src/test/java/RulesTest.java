/*
 * Starts one match, holds it on the pause screen so the game loop stops advancing it, then calls
 * updateMatch directly to step the rules tick by tick. ball() resets the phase, frame count and
 * outfield state and places the ball with a given velocity and last touch, so each test can build
 * its own situation on the shared match. Positions on one side's end are given through toSideY, so
 * the assertions hold whichever end activeTeam attacks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The match rules, one tick at a time (updateMatch) on a match frozen by the pause screen. */
public class RulesTest {
    static GameCanvas g;
    static Actor b;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.g = g;
        MatchTest.startPaused();
        b = GameCanvas.matchBall;
    }

    /** The ball loose at (x, y) moving by (vx, vy) per tick, last touched by a player of side s. */
    static void ball(int x, int y, int vx, int vy, int s) {
        // Velocities carry 8 fractional bits, as b.fixedY >> 8 shows, so -1024 moves the ball 4
        // units per tick.
        GameCanvas.matchPhase = 0;
        GameCanvas.frames = 0;
        GameCanvas.setOutfieldState(0);
        b.setPosition(x, y);
        b.velX = vx;
        b.velY = vy;
        b.hitBy = GameCanvas.lineups[s][5];
        GameCanvas.lastBallTeam = GameCanvas.ballTeam = GameCanvas.lineups[s];
        // Both keepers are parked at (20, 200), away from every test position.
        for (int k = 0; k < 2; k++)
            GameCanvas.lineups[k][10].setPosition(20, 200);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            g.updateMatch();
    }

    @Test
    public void outOfPlayAndItsRestart() {
        int at = GameCanvas.activeTeam, def = 1 - at;
        // From x = 2 at -4 per tick the ball crosses the side line on the first tick; after the
        // restart it lies on the line and the side that did not touch it last has the ball.
        ball(2, 200, -1024, 0, 0);
        ticks(1);
        assertEquals(5, GameCanvas.matchPhase);
        ticks(30);
        assertEquals(0, b.x);
        assertSame(GameCanvas.lineups[1], GameCanvas.ballTeam);
        assertEquals(6, GameCanvas.lineups[1][3].state);
        // over the goal line y=0 (attacked by side activeTeam) outside the posts
        ball(60, 2, 0, -1024, def);
        ticks(1);
        assertEquals(4, GameCanvas.matchPhase);
        // while it waits, the ball is held 3 past the line
        ticks(2);
        assertEquals(-3, b.fixedY >> 8);
        ticks(30);
        assertEquals(0, b.x + b.y);
        assertEquals(8, GameCanvas.lineups[at][3].state);
        // With the attacking side touching it last, the same crossing gives phase 6 instead of 4,
        // and the defending keeper ends up holding it at y = 35.
        ball(60, 2, 0, -1024, at);
        ticks(1);
        assertEquals(6, GameCanvas.matchPhase);
        ticks(10);
        assertSame(GameCanvas.lineups[def][10], b.holder);
        assertEquals(35, b.y);
    }

    @Test
    public void goalScoresAndShowsItsBannerUnlessTheKeeperBlocks() {
        int at = GameCanvas.activeTeam, before = at == 0 ? g.homeScore : g.awayScore;
        Actor k = GameCanvas.lineups[1 - at][10];
        ball(150, 2, 0, -1024, at);
        // A keeper on the ball's path with block and dive timers set turns it back into play (velY
        // > 0), so no goal phase starts; without him the next ball() call gives phase 7.
        k.setPosition(150, 4);
        k.blockTimer = k.diveTime = 5;
        ticks(1);
        assertEquals(0, GameCanvas.matchPhase);
        assertTrue(b.velY > 0);
        ball(150, 2, 0, -1024, at);
        ticks(1);
        assertEquals(7, GameCanvas.matchPhase);
        assertEquals(0, GameCanvas.dialogId);
        ticks(9);
        assertEquals(before + 1, at == 0 ? g.homeScore : g.awayScore);
        assertEquals(220, b.y);
    }

    @Test
    public void offsideIsBeyondTheSecondLastDefenderInTheirHalf() {
        int at = GameCanvas.activeTeam;
        Actor p = GameCanvas.lineups[at][9];
        ball(150, p.toSideY(200), 0, 0, at);
        // All defenders stand at 300 and the keeper at 430, so the second-last defender is at 300
        // and the attacker at 350 is beyond him; a defender at 360 makes 360 the second-last, and
        // the ball at 360 puts the attacker behind it.
        for (int i = 0; i < 11; i++)
            GameCanvas.lineups[1 - at][i].setPosition(150, p.toSideY(300));
        GameCanvas.lineups[1 - at][10].setPosition(150, p.toSideY(430));
        p.setPosition(100, p.toSideY(350));
        assertTrue(p.offside());
        GameCanvas.lineups[1 - at][4].setPosition(150, p.toSideY(360));
        assertFalse(p.offside());
        GameCanvas.lineups[1 - at][4].setPosition(150, p.toSideY(300));
        b.setPosition(150, p.toSideY(360));
        assertFalse(p.offside());
        b.setPosition(150, p.toSideY(350));
        g.beginOffside(p);
        assertEquals(10, GameCanvas.matchPhase);
    }

    @Test
    public void periodsAndTheTieRules() {
        // Each row is {periodIndex, timeLimit, periodSeconds, dialogId}; startPeriod moves to the
        // next period, so the index is set one lower, and activeTeam follows the period's parity.
        int[][] periods = { { 0, 600, 2700, 13 }, { 1, 600, 2700, 14 }, { 2, 200, 900, 11 }, { 3, 200, 900, 12 } };
        for (int[] p : periods) {
            g.periodIndex = p[0] - 1;
            g.startPeriod();
            assertEquals(p[1], g.timeLimit);
            assertEquals(p[2], g.periodSeconds);
            assertEquals(p[3], GameCanvas.dialogId);
            assertEquals(p[0] & 1, GameCanvas.activeTeam);
        }
        // a level cup leg: away goals (previousScore is the first leg) decide; level again goes on
        Arena.level = 9;
        Arena.secondLeg = 1;
        g.arena.matchSides[0].previousScore = 1;
        g.arena.matchSides[1].previousScore = 2;
        g.homeScore = 1;
        g.awayScore = 0;
        assertTrue(g.hasWinner());
        g.homeScore = 2;
        g.awayScore = 1;
        assertFalse(g.hasWinner());
        Arena.level = 3;
        assertTrue(g.hasWinner());
        Arena.level = 9;
        // A level tie at the end of period 1 must lead to another period; at the end of period 3,
        // 3-1 (4-3 on aggregate) must end the match.
        g.matchOver = g.nextPeriod = false;
        g.periodIndex = 1;
        g.endPeriod(true);
        assertTrue(g.nextPeriod);
        g.periodIndex = 3;
        g.homeScore = 3;
        g.nextPeriod = false;
        g.endPeriod(true);
        assertTrue(g.matchOver);
        g.matchOver = false;
    }
}
