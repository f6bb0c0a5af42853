import static org.junit.Assert.*;

import org.junit.Test;

/** The competition in Arena, without the emulator. */
public class CompetitionTest {
    static Arena career(int seed) {
        Arena a = new Arena(null, null);
        a.start();
        a.seed = seed;
        a.manageTeam(a.grid[1][0]);
        return a;
    }

    // Plays the human's match with the human's goals first.
    static void play(Arena a, int own, int their) {
        a.reset();
        boolean home = a.matchSides[0] == a.current;
        a.recordResult(home ? own : their, home ? their : own);
    }

    @Test
    public void roundAfterResultGivesTableAndNextFixture() {
        Arena a = career(7);
        Player2 me = a.current, opponent = a.matchSides[1];
        assertSame(me, a.matchSides[0]);
        play(a, 2, 0);
        assertEquals(1, Arena.level);
        assertSame(opponent, a.matchSides[0]);
        assertEquals(2, me.previousScore);
        assertEquals(1, Arena.secondLeg & 1);
        play(a, 1, 1);
        assertEquals(2, Arena.level);
        assertEquals(-1, opponent.group);
        assertEquals(0, a.cupTeams.length);
        play(a, 3, 1);
        assertEquals(3, Arena.level);
        assertEquals(3, me.points);
        assertEquals(1, me.wins);
        assertEquals(3, me.goalsFor);
        assertEquals(1, me.goalsAgainst);
        assertEquals((3 << 8) | 1, a.results[2]);
        int played = 0;
        for (int i = 0; i < a.teams.length; i++) {
            Player2 t = a.teams[i];
            played += t.wins + t.draws + t.losses;
        }
        assertEquals(a.groupTeams.length, played);
        assertTrue(played >= 30);
        Player2[] table = a.table(me.group);
        for (int k = 0; k < table.length; k++) {
            assertEquals(k + 1, table[k].position);
        }
        assertSame(me, a.matchSides[1]);
        assertEquals(a.fixtures[3], a.matchSides[0].id);
        assertEquals(me.group, a.matchSides[0].group);
    }

    @Test
    public void tieOnAggregateAndAwayGoals() {
        // Second leg 2-0 after a 0-1 first leg: 2-1 on aggregate for the home side.
        assertEquals(0, Arena.winner(2, 0, 0, 1, true));
        // 1-0 then 2-1: 2-2, one away goal to none for the second leg's away side.
        assertEquals(1, Arena.winner(2, 1, 0, 1, true));
        // 2-3 then 0-1: 3-3, three away goals to one for the second leg's home side.
        assertEquals(0, Arena.winner(0, 1, 3, 2, true));
        // 1-1 twice: level; the final is one match.
        assertEquals(-1, Arena.winner(1, 1, 1, 1, true));
        assertEquals(1, Arena.winner(0, 1, 3, 0, false));
        // The human loses 1-2 at home, then wins 1-0 away: 2-2, out on away goals.
        Arena a = career(3);
        Player2 me = a.current, opponent = a.matchSides[1];
        play(a, 1, 2);
        play(a, 1, 0);
        assertTrue(a.seasonDone);
        assertEquals(1, Arena.level);
        assertEquals(-1, me.group);
        assertTrue(opponent.group >= 0);
        // Goes through on aggregate after a 3-0 home win and a 0-2 defeat.
        a = career(5);
        play(a, 3, 0);
        play(a, 0, 2);
        assertFalse(a.seasonDone);
        assertEquals(2, Arena.level);
    }

    @Test
    public void groupTableOrder() {
        Arena a = career(11);
        Player2[] t = a.table(0);
        assertEquals(4, t.length);
        t[3].points = 6; t[3].goalsFor = 4; t[3].goalsAgainst = 2;
        t[2].points = 6; t[2].goalsFor = 5; t[2].goalsAgainst = 2;
        t[1].points = 6; t[1].goalsFor = 6; t[1].goalsAgainst = 3;
        t[0].points = 4;
        Player2[] r = a.table(0);
        assertSame(t[1], r[0]);
        assertSame(t[2], r[1]);
        assertSame(t[3], r[2]);
        assertSame(t[0], r[3]);
    }

    @Test
    public void seasonWonThenNextSeason() {
        Arena a = career(13);
        for (int n = 0; n < 15; n++) {
            assertEquals(n, Arena.level);
            play(a, 4, 0);
        }
        assertTrue(a.seasonDone);
        assertSame(a.current, a.cupTeams[0]);
        assertEquals(1, Arena.season);
        a.reset();
        assertEquals(2, Arena.season);
        assertEquals(0, Arena.level);
        assertFalse(a.seasonDone);
        assertSame(a.current, a.matchSides[0]);
    }
}
