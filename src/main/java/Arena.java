import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/*
 * Career and competition state. start() reads the club/player database from /teams.txt
 * (see its header): every club becomes a Player2 with id = its line order, every player an id
 * (file order) into the static tables names/attributes. grid[tier][slot] lists the clubs by tier.
 * Levels 0..14: 0-1 qualifying round (two legs), 2-7 group matchdays, 8-9 last sixteen,
 * 10-11 quarter-finals, 12-13 semi-finals (two legs each), 14 final.
 * Competition: teams holds every club with its table line (group -1 = out of the groups). The
 * human's club plays a qualifying tie against a club of its tier; the loser leaves its group. The
 * eight groups (one club of each tier) play six matchdays, the top two go into the last sixteen.
 * cupTeams are the clubs of the current tie round, pairs (2k, 2k+1) with 2k at home in the first
 * leg, and cupScores their first-leg goals; groupTeams/groupScores are the (home, away) pairs of
 * the level being played or last played, and their goals.
 * playerData row i describes squad slot i of current: [0..5] playerStat 0..5, [6] player id
 * (-1 empty), [7] status (0 fit, 1 injured, 2 sent off/suspended), [8] matches left out.
 */
public class Arena {
    public static int level, secondLeg, season, teamPickMode = 1;
    public static int[][] transfers = new int[0][2];
    public static short[][] playerData = emptyRows();
    public static byte[] playerFlags = new byte[0];
    public static String[] names = new String[0];
    // Per player: pace, defending (handling for keepers), passing, shooting, position (0 GK .. 3 FW).
    public static byte[][] attributes = new byte[0][5];

    public GameCanvas canvas;
    public byte[] text;
    public int balance, matchDay, formation, tier, seed, lastScorer = -1;
    public boolean cupMode, seasonDone, loaded, roundDone;
    public byte rank;
    public Player2 current;
    public Player2[] matchSides = new Player2[2];
    public Player2[] all = new Player2[0], teams, cupTeams, groupTeams;
    public Player2[][] grid;
    public byte[] cupScores, groupScores, scores = new byte[2];
    // Per level: the human's opponent id and the result (own goals << 8 | their goals), -1 = none yet.
    public short[] fixtures = new short[15], results = new short[15];

    public Arena(GameCanvas canvas, byte[] text) {
        this.canvas = canvas;
        this.text = text;
        seed = (int) System.currentTimeMillis();
        // A new career base starts as a fresh program would, even when the emulator reuses its VM.
        teamPickMode = 1;
    }

    static short[][] emptyRows() {
        short[][] rows = new short[30][9];
        for (int i = 0; i < 30; i++) {
            rows[i][6] = -1;
        }
        return rows;
    }

    // Builds the database from /teams.txt and a fresh competition with every club in it.
    public void start() {
        String s = readText("/teams.txt");
        Vector clubs = new Vector(), people = new Vector(), stats = new Vector();
        Player2 t = null;
        int tiers = 1;
        for (int pos = 0, end; pos < s.length(); pos = end + 1) {
            if ((end = s.indexOf('\n', pos)) < 0) {
                end = s.length();
            }
            String[] f = split(s.substring(pos, end).trim());
            if (f[0].equals("T") && f.length >= 5) {
                t = new Player2(this, clubs.size(), f[1]);
                t.tier = Integer.parseInt(f[2]);
                t.side = Integer.parseInt(f[3]);
                t.stats[0] = Integer.parseInt(f[4]);
                for (int k = 0, c = 0; f.length > 5 && k < 8; k++, c += 7) {
                    t.kit[k] = Integer.parseInt(f[5].substring(c, c + 6), 16);
                }
                tiers = Math.max(tiers, t.tier + 1);
                clubs.addElement(t);
            } else if (f[0].equals("P") && f.length >= 7 && t != null) {
                t.addMember(people.size());
                people.addElement(f[1]);
                byte[] a = new byte[5];
                for (int k = 0; k < 4; k++) {
                    a[k] = (byte) Integer.parseInt(f[k + 3]);
                }
                a[4] = (byte) Integer.parseInt(f[2]);
                stats.addElement(a);
            }
        }
        names = new String[people.size()];
        attributes = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) people.elementAt(i);
            attributes[i] = (byte[]) stats.elementAt(i);
        }
        all = new Player2[clubs.size()];
        clubs.copyInto(all);
        grid = new Player2[tiers][];
        for (int r = 0; r < tiers; r++) {
            int n = 0;
            for (int i = 0; i < all.length; i++) {
                if (all[i].tier == r) {
                    n++;
                }
            }
            grid[r] = new Player2[n];
            n = 0;
            for (int i = 0; i < all.length; i++) {
                if (all[i].tier == r) {
                    // One club of each tier per group; the table starts in tier order.
                    all[i].group = (byte) n;
                    all[i].position = (byte) (r + 1);
                    grid[r][n++] = all[i];
                }
            }
        }
        teams = new Player2[all.length];
        System.arraycopy(all, 0, teams, 0, all.length);
        cupTeams = groupTeams = null;
        cupScores = groupScores = null;
        transfers = new int[0][2];
        playerFlags = new byte[names.length];
        playerData = emptyRows();
        level = secondLeg = 0;
        matchDay = 0;
        for (int i = 0; i < 15; i++) {
            fixtures[i] = results[i] = -1;
        }
    }

    String readText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String[] split(String line) {
        Vector v = new Vector();
        int pos = 0;
        for (int bar; (bar = line.indexOf('|', pos)) >= 0; pos = bar + 1) {
            v.addElement(line.substring(pos, bar));
        }
        v.addElement(line.substring(pos));
        String[] f = new String[v.size()];
        v.copyInto(f);
        return f;
    }

    public Player2 teamById(int id) {
        return id >= 0 && id < all.length ? all[id] : null;
    }

    public Player2 teamOfPlayer(short playerId) {
        for (int i = 0; i < all.length; i++) {
            for (int j = 0; j < all[i].squadSize; j++) {
                if (all[i].squad[j] == playerId) {
                    return all[i];
                }
            }
        }
        return null;
    }

    // Makes team the managed club, with a fit squad, in the first season of a new career.
    public void manageTeam(Player2 team) {
        current = team;
        playerData = emptyRows();
        rebuild();
        season = 0;
        newSeason();
    }

    // The managed club's best player (the pending offer id of the career screens).
    public int bestPlayer(Player2 team) {
        int best = -1, bestValue = -1;
        for (int i = 0; i < team.squadSize; i++) {
            int v = playerStat(team.squad[i], 5);
            if (v > bestValue) {
                bestValue = v;
                best = team.squad[i];
            }
        }
        return best;
    }

    // playerData row i = squad slot i of current; status columns 7-8 follow the player id.
    public void rebuild() {
        if (current == null) {
            return;
        }
        short[][] old = playerData;
        playerData = emptyRows();
        for (int i = 0; i < 30; i++) {
            short id = current.squad[i];
            short[] row = playerData[i];
            row[6] = id;
            if (id < 0) {
                continue;
            }
            for (int k = 0; k < 6; k++) {
                row[k] = (short) playerStat(id, k);
            }
            int j = indexIn(old, id);
            if (j >= 0) {
                row[7] = old[j][7];
                row[8] = old[j][8];
            }
        }
    }

    // Derived state after a load or a team change: playerData, level, secondLeg and the two sides.
    public void sync() {
        if (current == null) {
            return;
        }
        rebuild();
        level = matchDay < 0 ? 0 : matchDay > 14 ? 14 : matchDay;
        secondLeg = level == 1 || level > 8 && level < 14 && (level & 1) == 1 ? 1 : 0;
        // After a finished season the next match is the next season's qualifying tie, at home.
        Player2 other = seasonDone ? qualifier(season + 1) : teamById(fixtures[level]);
        if (other == null || other == current) {
            other = rival(level);
        }
        boolean home = seasonDone || (level & 1) == 0;
        matchSides[0] = home ? current : other;
        matchSides[1] = home ? other : current;
        current.previousScore = other.previousScore = 0;
        if ((secondLeg & 1) != 0 && results[level - 1] >= 0) {
            current.previousScore = results[level - 1] >> 8;
            other.previousScore = results[level - 1] & 255;
        }
    }

    // A club of current's group (the k-th one, wrapping), or any other club.
    Player2 rival(int k) {
        Player2[] list = teams != null && teams.length > 1 ? teams : all;
        Vector mates = new Vector();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != current && list[i].group == current.group) {
                mates.addElement(list[i]);
            }
        }
        if (mates.size() > 0) {
            return (Player2) mates.elementAt(k % mates.size());
        }
        return list[0] != current ? list[0] : list[1];
    }

    // 1 = group match (draws stand), 2 = leg of a two-legged tie, 3 = single match (final).
    public int getMatchType() {
        return level < 2 ? 2 : level < 8 ? 1 : level < 14 ? 2 : 3;
    }

    // Before a match: the level's matches set up (beginRound), no goals yet.
    public void reset() {
        beginRound();
        scores[0] = scores[1] = 0;
        roundDone = false;
        for (int i = 0; i < 2; i++) {
            if (matchSides[i] != null) {
                matchSides[i].score = 0;
            }
        }
    }

    // The two sides of the next match; each fields the first eleven of its squad, where an injured
    // or suspended one changes places with the first fit player of the bench in his position, or
    // else in any.
    public void setup(Player2 home, Player2 away) {
        matchSides[0] = home;
        matchSides[1] = away;
        for (int i = 0; i < 2; i++) {
            Player2 p = matchSides[i];
            for (int j = 0; j < 11; j++) {
                for (int pass = 0; pass < 2; pass++) {
                    for (int k = 11; out(p.squad[j]) && k < p.squadSize; k++) {
                        if (!out(p.squad[k]) && (pass == 1 || playerStat(p.squad[k], 4) == playerStat(p.squad[j], 4))) {
                            short id = p.squad[j];
                            p.squad[j] = p.squad[k];
                            p.squad[k] = id;
                        }
                    }
                }
                matchSides[i].fieldedIds[j] = matchSides[i].squad[j];
            }
        }
        rebuild();
    }

    boolean out(short playerId) {
        return isInjured(playerId) || isSuspended(playerId);
    }

    public void release() {
        loaded = false;
    }

    // === Competition ===
    // The group schedule: per matchday two (home, away) pairs of group slots 0-3. Slot 0, the
    // human's club, is at home on the even levels, as sync() expects.
    static final byte[] DAYS = {0, 1, 2, 3, 2, 0, 3, 1, 0, 3, 1, 2, 1, 0, 3, 2, 0, 2, 1, 3, 3, 0, 2, 1};
    // The level whose matches groupTeams holds (-1 = none yet), and how far of 50 steps they are.
    int roundLevel = -1, progress;

    // A new season: the groups drawn again (one club of each tier per group), tables cleared, and the
    // human's qualifying tie against a club of its tier; the loser of that tie leaves its group.
    public void newSeason() {
        season++;
        seasonDone = false;
        level = matchDay = 0;
        teams = new Player2[all.length];
        System.arraycopy(all, 0, teams, 0, all.length);
        for (int r = 0; r < grid.length; r++) {
            Player2[] row = grid[r];
            for (int i = 0; i < row.length; i++) {
                row[i].group = (byte) i;
            }
            for (int i = row.length - 1; i > 0; i--) {
                int j = nextRandom() % (i + 1);
                byte g = row[i].group;
                row[i].group = row[j].group;
                row[j].group = g;
            }
        }
        for (int i = 0; i < teams.length; i++) {
            Player2 t = teams[i];
            t.wins = t.draws = t.losses = 0;
            t.goalsFor = t.goalsAgainst = t.points = 0;
        }
        order();
        cupTeams = new Player2[]{current, qualifier(season)};
        cupScores = new byte[2];
        groupTeams = null;
        groupScores = null;
        for (int i = 0; i < 15; i++) {
            fixtures[i] = results[i] = -1;
        }
        advance();
    }

    // The club's opponent in the qualifying tie of season s: the clubs of its tier in turn.
    Player2 qualifier(int s) {
        Player2[] row = grid[current.tier];
        return row[s % row.length] != current ? row[s % row.length] : row[(s + 1) % row.length];
    }

    // Fixtures of the level just reached (all six group matchdays at once), then the two sides.
    void advance() {
        matchDay = level;
        roundLevel = -1;
        for (int l = level, last = level >= 2 && level < 8 ? 7 : Math.min(level | 1, 14); l <= last; l++) {
            Player2[] m = pairs(l);
            for (int k = 0; k < m.length; k++) {
                if (m[k] == current) {
                    fixtures[l] = (short) m[k ^ 1].id;
                }
            }
        }
        sync();
    }

    // The matches of level l as (home, away) pairs: the group matchday, or the legs of cupTeams' ties.
    public Player2[] pairs(int l) {
        Vector v = new Vector();
        if (l >= 2 && l < 8) {
            for (int g = 0; g < grid[0].length; g++) {
                Player2[] s = slots(g);
                for (int k = 4 * (l - 2); k < 4 * (l - 1); k += 2) {
                    if (s[DAYS[k]] != null && s[DAYS[k + 1]] != null) {
                        v.addElement(s[DAYS[k]]);
                        v.addElement(s[DAYS[k + 1]]);
                    }
                }
            }
        } else {
            for (int k = 0; cupTeams != null && k + 1 < cupTeams.length; k += 2) {
                v.addElement(cupTeams[k + (l & 1)]);
                v.addElement(cupTeams[k + 1 - (l & 1)]);
            }
        }
        Player2[] m = new Player2[v.size()];
        v.copyInto(m);
        return m;
    }

    // Group g in schedule slots 0-3, null for a bye: the human's club first, then by tier.
    Player2[] slots(int g) {
        Player2[] s = new Player2[4];
        int n = 0;
        if (current.group == g) {
            s[n++] = current;
        }
        for (int r = 0; r < grid.length; r++) {
            for (int i = 0; i < grid[r].length; i++) {
                if (grid[r][i].group == g && grid[r][i] != current && n < 4) {
                    s[n++] = grid[r][i];
                }
            }
        }
        return s;
    }

    // Group g in table order: points, goal difference, goals scored, then the stronger tier.
    public Player2[] table(int g) {
        Vector v = new Vector();
        for (int i = 0; i < teams.length; i++) {
            int k = v.size();
            while (teams[i].group == g && k > 0 && ahead(teams[i], (Player2) v.elementAt(k - 1))) {
                k--;
            }
            if (teams[i].group == g) {
                v.insertElementAt(teams[i], k);
            }
        }
        Player2[] t = new Player2[v.size()];
        v.copyInto(t);
        return t;
    }

    static boolean ahead(Player2 a, Player2 b) {
        int d = a.points - b.points;
        d = d != 0 ? d : a.goalsFor - a.goalsAgainst - b.goalsFor + b.goalsAgainst;
        d = d != 0 ? d : a.goalsFor - b.goalsFor;
        return (d != 0 ? d : b.tier - a.tier) > 0;
    }

    // Table positions 1.. within each group; 0 for a club out of the groups.
    void order() {
        for (int i = 0; i < teams.length; i++) {
            teams[i].position = 0;
        }
        for (int g = 0; g < grid[0].length; g++) {
            Player2[] t = table(g);
            for (int k = 0; k < t.length; k++) {
                t[k].position = (byte) (k + 1);
            }
        }
    }

    // Who goes through after a second leg with these goals (home, away) and the first leg's goals of
    // each side: 0 the home side, 1 the away side, -1 level (as GameCanvas.hasWinner: aggregate,
    // then away goals). With legs false (the final) the one match decides.
    public static int winner(int home, int away, int homeFirst, int awayFirst, boolean legs) {
        int i = home + (legs ? homeFirst : 0), j = away + (legs ? awayFirst : 0);
        if (i == j && legs) {
            i = home + homeFirst * 2;
            j = away * 2 + awayFirst;
        }
        return i == j ? -1 : i > j ? 0 : 1;
    }

    // The chance in 1000 that a scores in one of a match's 50 steps against b.
    int chance(Player2 a, Player2 b, boolean home) {
        int p = 26 + (a.rating() - b.rating()) * 2 + (home ? 4 : 0);
        return p < 6 ? 6 : p > 80 ? 80 : p;
    }

    // Plays a (at home) against b from step progress (of 50) to the end, from the given score.
    public void playRound(Player2 a, Player2 b, int progress, byte scoreA, byte scoreB) {
        play(a, b, progress, 50, scoreA, scoreB);
    }

    void play(Player2 a, Player2 b, int from, int to, byte scoreA, byte scoreB) {
        for (int i = from; i < to; i++) {
            scoreA += nextRandom() % 1000 < chance(a, b, true) ? 1 : 0;
            scoreB += nextRandom() % 1000 < chance(b, a, false) ? 1 : 0;
        }
        a.score = scoreA;
        b.score = scoreB;
    }

    // During the match a-b (a at home) at step progress of 50: its score goes into groupScores and
    // the round's other matches are played on to the same step.
    public void simulate(Player2 a, Player2 b, int progress, byte scoreA, byte scoreB) {
        if (roundLevel != level) {
            beginRound();
        }
        progress = progress > 50 ? 50 : progress;
        for (int k = 0; k < groupTeams.length; k += 2) {
            if (groupTeams[k] == a) {
                groupScores[k] = scoreA;
                groupScores[k + 1] = scoreB;
            } else if (this.progress < progress) {
                play(groupTeams[k], groupTeams[k + 1], this.progress, progress, groupScores[k], groupScores[k + 1]);
                groupScores[k] = groupTeams[k].score;
                groupScores[k + 1] = groupTeams[k + 1].score;
            }
        }
        this.progress = Math.max(this.progress, progress);
    }

    // Before a match: the level's matches with no goals, after a finished season a new season.
    public void beginRound() {
        if (seasonDone) {
            newSeason();
        }
        groupTeams = pairs(level);
        groupScores = new byte[groupTeams.length];
        roundLevel = level;
        progress = 0;
    }

    static int find(Player2[] list, Player2 t) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == t) {
                return i;
            }
        }
        return -1;
    }

    // After the human's match (matchSides[0] at home): the round's other matches are played out, then
    // the tables, first legs or ties are settled, results[level] kept and the next fixture set.
    // The season is done when the human's club is out or the final is played.
    public void recordResult(int homeGoals, int awayGoals) {
        if (seasonDone) {
            return;
        }
        simulate(matchSides[0], matchSides[1], 50, (byte) homeGoals, (byte) awayGoals);
        Player2[] m = groupTeams, next = new Player2[m.length / 2];
        byte[] s = groupScores;
        boolean ko = level < 2 || level > 7;
        for (int k = 0; k < m.length; k += 2) {
            Player2 h = m[k], a = m[k + 1];
            if (!ko) {
                h.goalsFor += s[k];
                h.goalsAgainst += s[k + 1];
                a.goalsFor += s[k + 1];
                a.goalsAgainst += s[k];
                int w = s[k] == s[k + 1] ? -1 : s[k] > s[k + 1] ? 0 : 1;
                if (w < 0) {
                    h.draws++;
                    a.draws++;
                    h.points++;
                    a.points++;
                } else {
                    m[k + w].wins++;
                    m[k + w].points += 3;
                    m[k + 1 - w].losses++;
                }
            } else if ((level & 1) == 0 && level < 14) {
                // A first leg: the goals the second leg reads.
                cupScores[find(cupTeams, h)] = s[k];
                cupScores[find(cupTeams, a)] = s[k + 1];
            } else {
                int w = winner(s[k], s[k + 1], cupScores[find(cupTeams, h)], cupScores[find(cupTeams, a)], level < 14);
                if (w < 0) {
                    // Level after extra time: the shoot-out's winner gets one goal more.
                    s[k + (w = nextRandom() & 1)]++;
                }
                next[k >> 1] = m[k + w];
                if (level == 1) {
                    m[k + 1 - w].group = -1;
                }
            }
            if (h == current || a == current) {
                int own = h == current ? 0 : 1;
                results[level] = (short) (s[k + own] << 8 | s[k + 1 - own]);
            }
        }
        if (!ko) {
            order();
            if (level == 7) {
                next = new Player2[grid[0].length * 2];
                for (int g = 0; g < grid[0].length; g++) {
                    next[2 * g] = table((g + 1) % grid[0].length)[1];
                    next[2 * g + 1] = table(g)[0];
                }
            }
        }
        if (level == 7 || ko && ((level & 1) == 1 || level == 14)) {
            for (int k = 0; k + 1 < next.length; k += 2) {
                if (next[k + 1] == current) {
                    next[k + 1] = next[k];
                    next[k] = current;
                }
            }
            cupTeams = level == 1 ? new Player2[0] : next;
            cupScores = new byte[cupTeams.length];
            if (level == 1) {
                order();
            }
            seasonDone = level == 14 || find(level == 1 ? next : cupTeams, current) < 0;
        }
        if (!seasonDone) {
            level++;
            advance();
        } else {
            // The next match is the next season's first.
            sync();
        }
    }

    public void logEvent(int playerId) {
        lastScorer = playerId;
    }

    // 0..32767.
    public int nextRandom() {
        seed = seed * 1103515245 + 12345;
        return (seed >>> 16) & 0x7fff;
    }

    public boolean isInjured(short playerId) {
        int row = indexOf(playerId);
        return row >= 0 && playerData[row][7] == 1;
    }

    public boolean isSuspended(short playerId) {
        int row = indexOf(playerId);
        return row >= 0 && playerData[row][7] == 2;
    }

    static int indexIn(short[][] rows, int id) {
        for (int i = 0; id >= 0 && i < rows.length; i++) {
            if (rows[i][6] == id) {
                return i;
            }
        }
        return -1;
    }

    // The playerData row of a squad member, -1 when absent.
    public static int indexOf(int playerId) {
        return indexIn(playerData, playerId);
    }

    static boolean known(int id) {
        return id >= 0 && id < names.length;
    }

    public static String nameOf(int playerId) {
        return known(playerId) && names[playerId] != null ? names[playerId] : "";
    }

    public static String nameOf(short playerId) {
        return nameOf((int) playerId);
    }

    public static void setText(short playerId, String name) {
        if (known(playerId) && name != null) {
            names[playerId] = name;
        }
    }

    public static byte attributeOf(short playerId, int k) {
        return known(playerId) ? attributes[playerId][k] : 0;
    }

    public static void setAttribute(short playerId, int k, byte value) {
        if (known(playerId)) {
            attributes[playerId][k] = value;
        }
    }

    // Parts 0-3 the attributes, 4 the position (0 GK, 1 DF, 2 MF, 3 FW), 5 the mean attribute.
    public static int playerStat(short playerId, int part) {
        if (!known(playerId)) {
            return 0;
        }
        byte[] a = attributes[playerId];
        return part < 5 ? a[part] : (a[0] + a[1] + a[2] + a[3]) / 4;
    }
}
