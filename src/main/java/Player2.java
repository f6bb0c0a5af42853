/*
 * A team (not a footballer): its squad of player ids, the two match sides' goals and its
 * competition table line. Player attributes and names live in Arena's static tables.
 */
public class Player2 {
    public Arena arena;
    public int id;
    public String name;
    // Region 0..5 (indexes GameCanvas.rainChance) and strength tier 0..3 (0 strongest).
    public int side, tier;
    // Goals in the match being played, and in the first leg of a two-legged tie.
    public byte score;
    public int previousScore;
    // stats[0] supporters in thousands, stats[1] spare counter; both saved with the career.
    public int[] stats = new int[2];
    // Player ids, compact: slots 0..squadSize-1 hold ids (0 keeper, 1-10 outfield, 11+ bench), -1 after.
    public short[] squad = new short[30];
    public int squadSize;
    // The eleven on the pitch, [0] keeper; filled by Arena.setup.
    public short[] fieldedIds = new short[11];
    // Table line.
    public byte group, goalsFor, goalsAgainst, points, position;
    public short wins, draws, losses;
    // Kit colours 0xRRGGBB: socks, shirt, shorts, trim, then the same four of the alternative kit.
    public int[] kit = { 0xF0F0F0, 0xC81E1E, 0xF0F0F0, 0xC81E1E, 0x141414, 0xF0F0F0, 0x141414, 0x141414 };

    public Player2(Arena arena, int id, String name) {
        this.arena = arena;
        this.id = id;
        this.name = name;
        for (int i = 0; i < 30; i++) {
            squad[i] = -1;
        }
    }

    public boolean isHuman() {
        return arena != null && arena.current == this;
    }

    public void addMember(int playerId) {
        if (squadSize < 30) {
            squad[squadSize++] = (short) playerId;
        }
    }

    // Removes the id and closes the gap, so the squad stays compact.
    public void removeMember(int playerId) {
        for (int i = 0; i < squadSize; i++) {
            if (squad[i] == playerId) {
                System.arraycopy(squad, i + 1, squad, i, 29 - i);
                squad[29] = -1;
                squadSize--;
                return;
            }
        }
    }

    // Mean attribute of the first eleven, about 40 (weak) to 70 (strong).
    public int rating() {
        int n = squadSize < 11 ? squadSize : 11, sum = 0;
        for (int i = 0; i < n; i++) {
            sum += Arena.playerStat(squad[i], 5);
        }
        return n == 0 ? 40 : sum / n;
    }
}
