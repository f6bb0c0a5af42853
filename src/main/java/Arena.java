import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/*
 * Career and competition state. start() reads the club/player database from /teams.txt
 * (see its header): every club becomes a Player2 with id = its line order, every player an id
 * (file order) into the static tables names/attributes. grid[tier][slot] lists the clubs by tier.
 * Levels 0..14: 0-1 qualifying round (two legs), 2-7 group matchdays, 8-9 last sixteen,
 * 10-11 quarter-finals, 12-13 semi-finals (two legs each), 14 final.
 * playerData row i describes squad slot i of current: [0..5] itemPart 0..5, [6] player id
 * (-1 empty), [7] status (0 fit, 1 injured, 2 sent off/suspended), [8] matches left out.
 */
public class Arena {
    public static int level, options, season, livesLeft = 1;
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
    public Player2[] players = new Player2[2];
    public Player2[] all = new Player2[0], teams, cupTeams, groupTeams;
    public Player2[][] grid;
    public byte[] cupScores, groupScores, scores = new byte[2];
    // Per level: the human's opponent id and the result (own goals << 8 | their goals), -1 = none yet.
    public short[] fixtures = new short[15], results = new short[15];

    public Arena(GameCanvas canvas, byte[] text) {
        this.canvas = canvas;
        this.text = text;
        seed = (int) System.currentTimeMillis();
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
        level = options = 0;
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

    // Makes team the managed club, with a fit squad.
    public void loadPlayer(Player2 team) {
        current = team;
        playerData = emptyRows();
        rebuild();
    }

    // The managed club's best player (the pending offer id of the career screens).
    public int bonusFor(Player2 team) {
        int best = -1, bestValue = -1;
        for (int i = 0; i < team.squadSize; i++) {
            int v = itemPart(team.squad[i], 5);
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
                row[k] = (short) itemPart(id, k);
            }
            int j = indexIn(old, id);
            if (j >= 0) {
                row[7] = old[j][7];
                row[8] = old[j][8];
            }
        }
    }

    // Derived state after a load or a team change: playerData, level, options and the two sides.
    public void sync() {
        if (current == null) {
            return;
        }
        rebuild();
        level = matchDay < 0 ? 0 : matchDay > 14 ? 14 : matchDay;
        options = level == 1 || level > 8 && level < 14 && (level & 1) == 1 ? 1 : 0;
        Player2 other = teamById(fixtures[level]);
        if (other == null || other == current) {
            other = rival(level);
        }
        boolean home = (level & 1) == 0;
        players[0] = home ? current : other;
        players[1] = home ? other : current;
        current.previousScore = other.previousScore = 0;
        if ((options & 1) != 0 && results[level - 1] >= 0) {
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

    // Before a match: no goals yet.
    public void reset() {
        scores[0] = scores[1] = 0;
        roundDone = false;
        for (int i = 0; i < 2; i++) {
            if (players[i] != null) {
                players[i].score = 0;
            }
        }
    }

    // The two sides of the next match; each fields the first eleven of its squad.
    public void setup(Player2 home, Player2 away) {
        players[0] = home;
        players[1] = away;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                players[i].nameIds[j] = players[i].squad[j];
            }
        }
    }

    public void release() {
        loaded = false;
    }

    // Placeholder (competition issue): the rest of the match is not simulated; the scores stand.
    public void playRound(Player2 a, Player2 b, int progress, byte scoreA, byte scoreB) {
        a.score = scoreA;
        b.score = scoreB;
    }

    // Placeholder (competition issue): the other matches of the round, advanced to progress/50.
    public void simulate(Player2 a, Player2 b, int progress, byte scoreA, byte scoreB) {
    }

    public void logEvent(int playerId) {
        lastScorer = playerId;
    }

    // 0..32767.
    public int nextRandom() {
        seed = seed * 1103515245 + 12345;
        return (seed >>> 16) & 0x7fff;
    }

    public boolean isFree(short playerId) {
        int row = indexOf(playerId);
        return row >= 0 && playerData[row][7] == 1;
    }

    public boolean isUnavailable(short playerId) {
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

    public static String textOf(int playerId) {
        return known(playerId) && names[playerId] != null ? names[playerId] : "";
    }

    public static String textOf(short playerId) {
        return textOf((int) playerId);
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
    public static int itemPart(short playerId, int part) {
        if (!known(playerId)) {
            return 0;
        }
        byte[] a = attributes[playerId];
        return part < 5 ? a[part] : (a[0] + a[1] + a[2] + a[3]) / 4;
    }
}
