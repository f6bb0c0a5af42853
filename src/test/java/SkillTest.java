import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Skill cards (tryCastSkill, findTarget, Actor.useSkill) on a match frozen by the pause screen. */
public class SkillTest {
    static GameCanvas g;
    static Actor b;
    static int me, cpu;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emulator.toFirstMenu(Emulator.boot());
        MatchTest.g = g;
        MatchTest.startPaused();
        b = GameCanvas.matchBall;
        me = g.currentSide;
        cpu = 1 - me;
    }

    /** Open play, no cooldowns, everybody out of the way; unit (s, i) holds the ball at side y sy. */
    static Actor hold(int s, int i, int x, int sy) {
        GameCanvas.matchPhase = 0;
        GameCanvas.setOutfieldState(0);
        GameCanvas.kickOffPending = GameCanvas.kickOffWait = GameCanvas.goalKickPending = GameCanvas.cornerPending = false;
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < 11; j++) {
                g.skillCooldowns[k][j & 3] = 0;
                GameCanvas.lineups[k][j].setPosition(5 + j, j == 10 ? 2 : 5);
            }
        Actor h = GameCanvas.lineups[s][i];
        h.setPosition(x, h.toSideY(sy));
        b.setPosition(x, h.y);
        b.giveTo(h);
        return h;
    }

    static Actor put(int s, int i, int x, int y) {
        GameCanvas.lineups[s][i].setPosition(x, y);
        return GameCanvas.lineups[s][i];
    }

    @Test
    public void passesNeedTheBallAndKeepTheirRange() {
        Actor h = hold(cpu, 2, 150, 200);
        assertFalse(g.tryCastSkill(me, (short) 0, true));
        // card 0: the nearest teammate between 27 and 55 away (the CPU search keeps the range)
        Actor near = put(cpu, 3, 150, h.y + 40);
        assertTrue(g.tryCastSkill(cpu, (short) 0, true));
        assertSame(near, g.findTarget(h, cpu, 0));
        near.setPosition(150, h.y + 60);
        assertNull(g.findTarget(h, cpu, 0));
        near.setPosition(150, h.y + 20);
        assertNull(g.findTarget(h, cpu, 0));
        // card 1: the deepest teammate ahead between 55 and 110
        Actor ahead = put(cpu, 4, 150, h.toSideY(h.toSideY(h.y) + 100));
        put(cpu, 5, 150, h.toSideY(h.toSideY(h.y) - 100));
        assertSame(ahead, g.findTarget(h, cpu, 1));
        // card 3: the lofted ball is not taken on its way up by the opponent pressing the passer;
        // it comes down at the teammate it is played to, who takes it there
        h = hold(cpu, 2, 150, 200);
        Actor wide = put(cpu, 6, 225, h.toSideY(300));
        Actor presser = put(me, 2, 152, h.toSideY(203));
        presser.state = 2;
        assertTrue(g.tryCastSkill(cpu, (short) 3, false));
        assertSame(wide, b.receiver);
        for (int t = 0; t < 200 && b.holder == null; t++) {
            b.step();
            presser.update();
            wide.update();
        }
        assertSame(wide, b.holder);
        assertTrue(wide.distanceTo(225, h.toSideY(300)) < 12);
    }

    @Test
    public void humanPassChangesThePlayAndStartsTheCooldown() {
        Actor h = hold(me, 2, 150, 200);
        Actor mate = put(me, 3, 150, h.y + 40);
        assertTrue(g.tryCastSkill(me, (short) 0, false));
        assertNull(b.holder);
        assertSame(mate, b.receiver);
        assertEquals(2, mate.state);
        assertTrue(b.speed > 0);
        assertEquals(20, g.skillCooldowns[me][0]);
        // the category is refused while its cooldown runs, and the other categories are not
        Actor h2 = hold(me, 2, 150, 200);
        g.skillCooldowns[me][0] = 5;
        assertFalse(g.tryCastSkill(me, (short) 4, true));
        assertTrue(g.tryCastSkill(me, (short) 5, true));
        g.skillCooldowns[me][0] = 0;
        assertTrue(g.tryCastSkill(me, (short) 4, true));
        assertSame(h2, b.holder);
    }

    @Test
    public void cpuShotNeedsItsZoneAndShowsItsBanner() {
        hold(cpu, 9, 150, 200);
        assertFalse(g.tryCastSkill(cpu, (short) 5, true));
        Actor h = hold(cpu, 9, 150, 340);
        g.castBanners[0] = g.castBanners[1] = g.castBanners[2] = null;
        assertTrue(g.tryCastSkill(cpu, (short) 5, false));
        assertNull(b.holder);
        assertEquals(0x40, b.actionFlags);
        // toward the goal it attacks
        assertTrue(h.toSideY(b.y + (b.velY >> 8)) > h.toSideY(b.y));
        assertEquals(5, g.castBanners[0][4]);
        assertEquals(40, g.skillCooldowns[cpu][1]);
    }

    @Test
    public void theOtherSidesLeadRaisesItsLevel() {
        hold(me, 2, 150, 200);
        g.ticksSinceCast = 0;
        g.homeScore = (byte) (me == 0 ? 0 : 3);
        g.awayScore = (byte) (me == 0 ? 3 : 0);
        g.cpuCastSkill();
        g.homeScore = g.awayScore = 0;
        assertEquals(2, g.difficultyLevel);
    }

    @Test
    public void tacklesAndSpecials() {
        Actor h = hold(cpu, 2, 150, 200);
        // card 11: a teammate of the caster within 27 of the ball slides in and wins it
        Actor slider = put(me, 4, 150 + 20, h.y);
        assertFalse(g.tryCastSkill(cpu, (short) 11, true));
        assertTrue(g.tryCastSkill(me, (short) 11, false));
        assertSame(slider, b.holder);
        // card 13 (dribble) only for the holder's side in its own half
        hold(me, 2, 150, 100);
        assertTrue(g.tryCastSkill(me, (short) 13, true));
        assertFalse(g.tryCastSkill(cpu, (short) 13, true));
        // card 24 (adrenaline) once per adrenalineTimers run; 15, 18 and 19 never
        g.adrenalineTimers[me] = 0;
        assertTrue(g.tryCastSkill(me, (short) 24, false));
        assertTrue(g.adrenalineTimers[me] > 0);
        assertFalse(g.tryCastSkill(me, (short) 24, true));
        assertFalse(g.tryCastSkill(me, (short) 19, true));
        // nothing during the kick-off pause
        GameCanvas.setOutfieldState(4);
        assertFalse(g.tryCastSkill(me, (short) 13, true));
        GameCanvas.setOutfieldState(0);
    }

    @Test
    public void aSlideTackleFromAfarSendsThePlayerInToTackle() {
        Actor h = hold(cpu, 2, 150, 200);
        Actor slider = put(me, 4, 150 + 60, h.y);
        assertTrue(g.tryCastSkill(me, (short) 11, false));
        assertEquals(2, slider.state);
        for (int i = 0; i < 40; i++)
            slider.update();
        assertTrue(slider.distanceTo(b) < 27);
    }
}
