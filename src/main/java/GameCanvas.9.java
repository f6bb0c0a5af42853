/*
 * Holds the game's shared state on a Canvas and saves and restores it. loadSave and writeSave read
 * and write a single record as a fixed sequence of fields behind a one-byte sum. mainLoop builds
 * the Arena and picks the starting team through selectStage. updateFinances derives totals from
 * the arrays that resetFinances sets up. loadRecoloredImage swaps PNG palette colours and
 * recomputes that chunk's CRC with the table-driven CRC-32 helpers. initMessages, addMessage and
 * drawDialog keep a short event log and draw an animated, vertically centred message box, with
 * arena as the main collaborator throughout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runnable canvas whose public fields are read and written directly by the save, finance and
 * dialog code below.
 */
public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    /**
     * Handed to each new Arena in mainLoop, so that Arena receives this canvas.
     */
    public static GameCanvas instance;
    public int selectedIndex = -1;
    public boolean paused;
    public boolean started;
    public boolean initialized;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public int mode;
    public int state;
    /**
     * Text resource passed to the Arena constructor and read by readString when drawDialog builds
     * its lines.
     */
    public byte[] textBytes;
    public static final int[] LANE_X = new int[] {2, 5, 8, 10, -6};
    public int offsetX;
    public int offsetY;
    public int areaWidth;
    public int areaHeight;
    public int marginTop;
    public int marginBottom;
    public int columnWidth;
    public int rowHeight;
    public int padding;
    public static int bonusScore;
    public static Sprite[] heroes;
    public static Sprite[] awayPlayers;
    public static Random random;
    /**
     * drawDialog case 0 shows actionFlag and cpuScore as one line in the form "actionFlag -
     * cpuScore".
     */
    public byte actionFlag;
    public byte cpuScore;
    public int selected;
    public int fontColor;
    /**
     * Dialog boxes are lineHeight + 12 pixels tall for one line and 2 * lineHeight + 12 for two.
     */
    public int lineHeight;
    public boolean soundOn;
    public int totalPlayed;
    public int totalWon;
    public int[] careerStats;
    public int totalDrawn;
    public int totalLost;
    public String managerName;
    public int cupsWon;
    public int leaguesWon;
    public int promotions;
    public int relegations;
    public int bestPosition;
    public int worstPosition;
    public boolean musicOn;
    public int ticketPrice;
    public int merchandisePrice;
    public int youthBudget;
    public int scoutBudget;
    public int matchesThisSeason;
    public int weekNumber;
    /**
     * Each positive value v at index i selects difficultyTimes[i][v - 1] in updateFinances;
     * resetFinances sizes it to six entries.
     */
    public byte[] recordData;
    public static int[][] difficultyTimes;
    /**
     * resetFinances sets the defaults {50, 100, 200, 10}, which updateFinances uses as multipliers
     * of fanCount.
     */
    public int[] levelCounts;
    public int[] levelScores;
    public int[] levelCoins;
    /**
     * Two rows of three ints; updateFinances counts column 0 of a row only when column 1 of that
     * row is positive.
     */
    public int[][] contracts;
    public short[] itemIds;
    public short[] itemCounts;
    public int deckSize;
    /**
     * Set to 1 whenever selectStage loads a team from the grid; saved and restored with the rest
     * of the record.
     */
    public int dirtyFlag;
    public int fanCount;
    public int[] records;
    public Arena arena;
    public int budget;
    // crcTable: 256-entry CRC-32 lookup table
    public int[] crcTable;
    /**
     * False until initCrcTable has filled crcTable; updateCrc checks it so that the table is built
     * lazily on first use.
     */
    public boolean crcReady;
    /**
     * Only the outer reference is final; loadSave overwrites every element from the saved record.
     */
    public static final int[][] levelCosts;
    /**
     * message, messageScores and messageSides are parallel arrays filled by addMessage, with one
     * slot per stored event.
     */
    public String[] message;
    public int[][] messageScores;
    public boolean[] messageSides;
    /**
     * Counts every event passed to addMessage, so it can exceed the 24 slots that initMessages
     * allocates.
     */
    public int messageCount;
    /**
     * Running totals for sides 0 and 1, copied into messageScores after each event.
     */
    public int[] ammoCounts;
    public boolean[] unlockedItems;
    public int[] pendingIds;
    public int pendingId;
    public byte[] progress;
    /**
     * Selects the content of drawDialog; -1 draws nothing.
     */
    public static int animCode;
    /**
     * Last animCode seen by drawDialog, so that animFrames restarts only when a different dialog
     * is requested.
     */
    public int hoverSlot;
    public int animFrames;
    public static Sprite lastCar;
    public static Sprite cancelButton;
    public int seasonsPlayed;

    /**
     * Before calling this, unlockedItems, careerStats, recordData, levelCounts, contracts,
     * records, pendingIds (3) and progress (25) must already be allocated, because their loops use
     * the existing lengths. levelScores, levelCoins, itemIds, itemCounts and the cup and group
     * lists are reallocated here instead.
     */
    public final void loadSave() {
        byte[] data;
        // accessRecord is called with null to read the record back; when nothing is stored, the
        // current state is written to create it.
        if ((data = accessRecord(null, "uefa07")) == null) {
            writeSave();
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            // The first byte holds the sum of all following bytes
            byte checksum = 0;
            for (int i = 1; i < data.length; i++) {
                checksum += data[i];
            }
            // On a mismatch the stored record is replaced by the current in-memory state. For
            // example, three payload bytes of 100 sum to 300, which wraps to 44 in a byte.
            if (checksum != stream.readByte()) {
                writeSave();
                return;
            }
            byte options = stream.readByte();
            musicOn = (options & 1) != 0;
            soundOn = (options & 2) != 0;
            // The current team's two stats are read before that team is known, and they are
            // assigned once teamById has resolved it below.
            int stat0 = stream.readInt();
            int stat1 = stream.readInt();
            budget = stream.readInt();
            for (int i = 0; i < unlockedItems.length; i++) {
                unlockedItems[i] = stream.readByte() != 0;
            }
            totalPlayed = stream.readInt();
            totalWon = stream.readInt();
            totalDrawn = stream.readInt();
            totalLost = stream.readInt();
            managerName = stream.readUTF();
            leaguesWon = stream.readInt();
            promotions = stream.readInt();
            relegations = stream.readInt();
            bestPosition = stream.readInt();
            worstPosition = stream.readInt();
            cupsWon = stream.readInt();
            seasonsPlayed = stream.readInt();
            ticketPrice = stream.readInt();
            merchandisePrice = stream.readInt();
            youthBudget = stream.readInt();
            scoutBudget = stream.readInt();
            for (int i = 0; i < careerStats.length; i++) {
                careerStats[i] = stream.readInt();
            }
            Arena.livesLeft = stream.readInt();
            arena.balance = stream.readInt();
            arena.matchDay = stream.readInt();
            arena.formation = stream.readInt();
            arena.cupMode = stream.readBoolean();
            // Written as an int by writeSave and narrowed back to a byte here.
            arena.rank = (byte) stream.readInt();
            arena.tier = stream.readInt();
            arena.current = arena.teamById(stream.readInt());
            arena.current.stats[0] = stat0;
            arena.current.stats[1] = stat1;
            weekNumber = stream.readInt();
            dirtyFlag = stream.readInt();
            matchesThisSeason = stream.readInt();
            arena.seasonDone = stream.readByte() != 0;
            Arena.season = stream.readInt();
            arena.teams = new Player[stream.readInt()];
            for (int i = 0; i < arena.teams.length; i++) {
                arena.teams[i] = arena.teamById(stream.readInt());
                arena.teams[i].group = stream.readByte();
                arena.teams[i].wins = (short) stream.readByte();
                arena.teams[i].draws = (short) stream.readByte();
                arena.teams[i].losses = (short) stream.readByte();
                arena.teams[i].goalsFor = stream.readByte();
                arena.teams[i].goalsAgainst = stream.readByte();
                arena.teams[i].points = stream.readByte();
                arena.teams[i].position = stream.readByte();
            }
            // Each transfer is replayed: the player moves from whichever team holds him now to the
            // recorded team. The move is skipped when no team holds him or he is already there.
            Arena.transfers = new int[stream.readInt()][2];
            for (int i = 0; i < Arena.transfers.length; i++) {
                Arena.transfers[i][0] = stream.readInt();
                Arena.transfers[i][1] = stream.readInt();
                Player oldTeam = arena.teamOfPlayer((short) Arena.transfers[i][0]);
                Player newTeam = arena.teamById(Arena.transfers[i][1]);
                if (oldTeam != null && oldTeam.id != newTeam.id) {
                    oldTeam.removeMember(Arena.transfers[i][0]);
                    newTeam.addMember(Arena.transfers[i][0]);
                }
            }
            arena.current.squadSize = 0;
            // Always 30 slots, where -1 marks an empty slot; squadSize counts the slots that are
            // not -1.
            for (int i = 0; i < 30; i++) {
                arena.current.squad[i] = (short) stream.readInt();
                if (arena.current.squad[i] != -1) {
                    arena.current.squadSize++;
                }
            }
            // Attribute blocks exist only for slots holding an id of 0 or more, matching the
            // condition writeSave uses when emitting them.
            for (int i = 0; i < 30; i++) {
                short playerId;
                if ((playerId = arena.current.squad[i]) >= 0) {
                    Arena.playerData[i][6] = playerId;
                    Arena.setAttribute(playerId, 0, stream.readByte());
                    Arena.setAttribute(playerId, 1, stream.readByte());
                    Arena.setAttribute(playerId, 2, stream.readByte());
                    Arena.setAttribute(playerId, 3, stream.readByte());
                    Arena.playerData[i][7] = stream.readByte();
                    Arena.playerData[i][8] = stream.readByte();
                    Arena.setText(playerId, stream.readUTF());
                } else {
                    Arena.playerData[i][6] = -1;
                }
            }
            deckSize = stream.readInt();
            levelScores = new int[4];
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = stream.readInt();
            }
            levelCoins = new int[4];
            for (int i = 0; i < levelCoins.length; i++) {
                levelCoins[i] = stream.readInt();
            }
            for (int i = 0; i < recordData.length; i++) {
                recordData[i] = stream.readByte();
            }
            for (int i = 0; i < levelCounts.length; i++) {
                levelCounts[i] = stream.readInt();
            }
            for (int i = 0; i < contracts.length; i++) {
                contracts[i][0] = stream.readInt();
                contracts[i][1] = stream.readInt();
                contracts[i][2] = stream.readInt();
            }
            itemIds = new short[stream.readInt()];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = stream.readShort();
            }
            itemCounts = new short[stream.readInt()];
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = stream.readShort();
            }
            for (int i = 0; i < records.length; i++) {
                records[i] = stream.readInt();
            }
            for (int i = 0; i < levelCosts.length; i++) {
                for (int j = 0; j < levelCosts[i].length; j++) {
                    levelCosts[i][j] = stream.readInt();
                }
            }
            for (int i = 0; i < arena.fixtures.length; i++) {
                arena.fixtures[i] = stream.readShort();
            }
            for (int i = 0; i < arena.results.length; i++) {
                arena.results[i] = stream.readShort();
            }
            for (int i = 0; i < Arena.playerFlags.length; i++) {
                Arena.playerFlags[i] = stream.readByte();
            }
            pendingId = stream.readInt();
            pendingIds[0] = stream.readInt();
            pendingIds[1] = stream.readInt();
            pendingIds[2] = stream.readInt();
            // The counts and the team ids of the cup and group lists are stored in single bytes,
            // so they come back intact only within the signed byte range.
            byte cupCount = stream.readByte();
            byte groupCount = stream.readByte();
            arena.cupTeams = new Player[cupCount];
            arena.cupScores = new byte[cupCount];
            arena.groupTeams = new Player[groupCount];
            arena.groupScores = new byte[groupCount];
            for (int i = 0; i < cupCount; i++) {
                arena.cupTeams[i] = arena.teamById(stream.readByte());
                arena.cupScores[i] = stream.readByte();
            }
            for (int i = 0; i < groupCount; i++) {
                arena.groupTeams[i] = arena.teamById(stream.readByte());
                arena.groupScores[i] = stream.readByte();
            }
            for (int i = 0; i < 25; i++) {
                progress[i] = stream.readByte();
            }
            // Lets the arena recompute its derived state from everything just restored.
            arena.sync();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The field order here must mirror loadSave exactly; adding, removing or reordering a field on
     * one side breaks every later read on the other.
     */
    public final void writeSave() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Placeholder for the checksum, filled in once all data is written
            out.writeByte(0);
            byte flagBits;
            // Music sets bit 1 and sound sets bit 2, so both enabled gives 3.
            out.writeByte((byte) ((flagBits = (byte) (musicOn ? 1 : 0)) | (byte) (soundOn ? 2 : 0)));
            out.writeInt(arena.current.stats[0]);
            out.writeInt(arena.current.stats[1]);
            out.writeInt(budget);
            for (int i = 0; i < unlockedItems.length; i++) {
                out.writeByte(unlockedItems[i] ? 1 : 0);
            }
            out.writeInt(totalPlayed);
            out.writeInt(totalWon);
            out.writeInt(totalDrawn);
            out.writeInt(totalLost);
            out.writeUTF(managerName);
            out.writeInt(leaguesWon);
            out.writeInt(promotions);
            out.writeInt(relegations);
            out.writeInt(bestPosition);
            out.writeInt(worstPosition);
            out.writeInt(cupsWon);
            out.writeInt(seasonsPlayed);
            out.writeInt(ticketPrice);
            out.writeInt(merchandisePrice);
            out.writeInt(youthBudget);
            out.writeInt(scoutBudget);
            for (int i = 0; i < careerStats.length; i++) {
                out.writeInt(careerStats[i]);
            }
            out.writeInt(Arena.livesLeft);
            out.writeInt(arena.balance);
            out.writeInt(arena.matchDay);
            out.writeInt(arena.formation);
            out.writeBoolean(arena.cupMode);
            out.writeInt(arena.rank);
            out.writeInt(arena.tier);
            out.writeInt(arena.current.id);
            out.writeInt(weekNumber);
            out.writeInt(dirtyFlag);
            out.writeInt(matchesThisSeason);
            out.writeByte(arena.seasonDone ? 1 : 0);
            out.writeInt(Arena.season);
            out.writeInt(arena.teams.length);
            for (int i = 0; i < arena.teams.length; i++) {
                out.writeInt(arena.teams[i].id);
                out.writeByte(arena.teams[i].group);
                out.writeByte(arena.teams[i].wins);
                out.writeByte(arena.teams[i].draws);
                out.writeByte(arena.teams[i].losses);
                out.writeByte(arena.teams[i].goalsFor);
                out.writeByte(arena.teams[i].goalsAgainst);
                out.writeByte(arena.teams[i].points);
                out.writeByte(arena.teams[i].position);
            }
            out.writeInt(Arena.transfers.length);
            for (int i = 0; i < Arena.transfers.length; i++) {
                out.writeInt(Arena.transfers[i][0]);
                out.writeInt(Arena.transfers[i][1]);
            }
            // Slots at or beyond squadSize are written as -1 whatever they hold.
            for (int i = 0; i < 30; i++) {
                if (i < arena.current.squadSize) {
                    out.writeInt(arena.current.squad[i]);
                } else {
                    out.writeInt(-1);
                }
            }
            for (int i = 0; i < 30; i++) {
                short playerId;
                if ((playerId = arena.current.squad[i]) >= 0) {
                    int index = Arena.indexOf(arena.current.squad[i]);
                    out.writeByte(Arena.attributeOf(playerId, 0));
                    out.writeByte(Arena.attributeOf(playerId, 1));
                    out.writeByte(Arena.attributeOf(playerId, 2));
                    out.writeByte(Arena.attributeOf(playerId, 3));
                    out.writeByte(Arena.playerData[index][7]);
                    out.writeByte(Arena.playerData[index][8]);
                    out.writeUTF(Arena.textOf(playerId));
                }
            }
            out.writeInt(deckSize);
            for (int i = 0; i < levelScores.length; i++) {
                out.writeInt(levelScores[i]);
            }
            for (int i = 0; i < levelCoins.length; i++) {
                out.writeInt(levelCoins[i]);
            }
            for (int i = 0; i < recordData.length; i++) {
                out.writeByte(recordData[i]);
            }
            for (int i = 0; i < levelCounts.length; i++) {
                out.writeInt(levelCounts[i]);
            }
            for (int i = 0; i < contracts.length; i++) {
                out.writeInt(contracts[i][0]);
                out.writeInt(contracts[i][1]);
                out.writeInt(contracts[i][2]);
            }
            out.writeInt(itemIds.length);
            for (int i = 0; i < itemIds.length; i++) {
                out.writeShort(itemIds[i]);
            }
            out.writeInt(itemCounts.length);
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeShort(itemCounts[i]);
            }
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            for (int i = 0; i < levelCosts.length; i++) {
                for (int j = 0; j < levelCosts[i].length; j++) {
                    out.writeInt(levelCosts[i][j]);
                }
            }
            for (int i = 0; i < arena.fixtures.length; i++) {
                out.writeShort(arena.fixtures[i]);
            }
            for (int i = 0; i < arena.results.length; i++) {
                out.writeShort(arena.results[i]);
            }
            for (int i = 0; i < Arena.playerFlags.length; i++) {
                out.writeByte(Arena.playerFlags[i]);
            }
            out.writeInt(pendingId);
            out.writeInt(pendingIds[0]);
            out.writeInt(pendingIds[1]);
            out.writeInt(pendingIds[2]);
            // A null cup or group list is saved as a count of 0, so loadSave later restores it as
            // an empty array rather than null.
            int cupCount = 0;
            int groupCount = 0;
            if (arena.cupTeams != null) {
                cupCount = arena.cupTeams.length;
            }
            if (arena.groupTeams != null) {
                groupCount = arena.groupTeams.length;
            }
            out.writeByte(cupCount);
            out.writeByte(groupCount);
            for (int k = 0; k < cupCount; k++) {
                out.writeByte(arena.cupTeams[k].id);
                out.writeByte(arena.cupScores[k]);
            }
            for (int k = 0; k < groupCount; k++) {
                out.writeByte(arena.groupTeams[k].id);
                out.writeByte(arena.groupScores[k]);
            }
            for (int k = 0; k < 25; k++) {
                out.writeByte(progress[k]);
            }
            // The sum covers every byte after the first one, using the same wrapping byte addition
            // as loadSave, and is stored in the first byte.
            byte[] data = bytes.toByteArray();
            byte checksum = 0;
            for (int k = 1; k < data.length; k++) {
                checksum += data[k];
            }
            data[0] = checksum;
            // The same accessRecord call with a non-null array stores the record under the same
            // name that loadSave reads.
            accessRecord(data, "uefa07");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Gives the finance arrays fresh sizes and defaults; loadSave relies on recordData,
     * levelCounts and contracts being allocated by this or another caller before it runs.
     */
    public final void resetFinances() {
        recordData = new byte[6];
        levelScores = new int[4];
        levelCoins = new int[4];
        levelCounts = new int[]{50, 100, 200, 10};
        contracts = new int[2][3];
        itemIds = new short[0];
        itemCounts = new short[0];
        deckSize = 0;
    }

    /**
     * With fanCount 10 and the default levelCounts: slot 2 gets 10*100/2 + 10*200/4 + 10*50/4 =
     * 500 + 500 + 125 = 1125. Slot 3 gets 10/2*10 = 50, and since fanCount is halved first, 11
     * also gives 50. Slots levelScores[1], levelCoins[1] and levelCoins[3] are not touched here.
     */
    public final void updateFinances() {
        levelScores[0] = (contracts[0][1] > 0 ? contracts[0][0] : 0) + (contracts[1][1] > 0 ? contracts[1][0] : 0);
        levelScores[2] = fanCount * levelCounts[1] / 2 + fanCount * levelCounts[2] / 4 + fanCount * levelCounts[0] / 4;
        levelScores[3] = fanCount / 2 * levelCounts[3];
        levelCoins[0] = 0;
        for (int i = 0; i < recordData.length; i++) {
            // A recordData value of 1 picks column 0 of that row of difficultyTimes; values of 0
            // or below add nothing.
            if (recordData[i] > 0) {
                levelCoins[0] += difficultyTimes[i][recordData[i] - 1];
            }
        }
        levelCoins[2] = 0;
    }

    public final void mainLoop() {
        arena = new Arena(instance, textBytes);
        arena.start();
        // Decrementing before selectStage means a count of 1 becomes 0, which takes the new-stage
        // path. A count of 0 becomes -1, which loads a team without resetting the pending ids.
        Arena.livesLeft--;
        selectStage(0);
        // Runs after selectStage, so the finance arrays are reset once the team is chosen.
        resetFinances();
    }

    public final void selectStage(int slot) {
        boolean newStage;
        // Only at 0 or -1 is the current team replaced by grid[tier][slot] and loaded.
        if ((newStage = Arena.livesLeft == 0) || Arena.livesLeft == -1) {
            arena.current = arena.grid[arena.tier][slot];
            arena.loadPlayer(arena.current);
            dirtyFlag = 1;
        }
        if (newStage && newStage) {
            pendingIds[0] = -1;
            pendingIds[1] = -1;
            pendingIds[2] = -1;
            // The pending ids are cleared and a fresh bonus is chosen only at 0, the new-stage
            // case.
            pendingId = arena.bonusFor(arena.current);
        }
        arena.rebuild();
        arena.sync();
        int rating = arena.current.rating();
        // Lower rank numbers go with higher ratings; for example, a rating of 52 falls below 58
        // and gives rank 2, while 65 or above gives rank 0.
        if (rating < 45) {
            arena.rank = 4;
        } else if (rating < 50) {
            arena.rank = 3;
        } else if (rating < 58) {
            arena.rank = 2;
        } else if (rating < 65) {
            arena.rank = 1;
        } else {
            arena.rank = 0;
        }
    }

    // Finds the PNG "PLTE" chunk, replaces matching palette entries and rewrites the chunk's CRC
    public final Image loadRecoloredImage(byte[] data, byte[][] colorSet, int[] colorSetValues) {
        // The search starts at offset 32, past the PNG signature and the start of the header
        // chunk, and looks for the chunk type bytes.
        int stopMark1 = 32;

        while (data[stopMark1] != 80 || data[stopMark1 + 1] != 76 || data[stopMark1 + 2] != 84
                || data[stopMark1 + 3] != 69) {
            ++stopMark1;
        }
        // i marks the chunk type, which the CRC must cover together with the palette data.
        int i = stopMark1;
        stopMark1 += 4;
        // The length is taken from the byte just before the type, which is the lowest byte of the
        // big-endian length field.
        int dataLen = data[stopMark1 - 5];

        // Each palette entry is three bytes; it is compared only on the upper four bits of each
        // channel, so 0x3A matches a key of 0x35. The first matching entry of colorSet wins, and
        // colorSet needs at least as many rows as colorSetValues has entries.
        for (int offset = 0; offset < dataLen; offset += 3) {
            boolean replaced = false;

            for (int entry = 0; !replaced && entry < colorSetValues.length; entry++) {
                if ((data[stopMark1 + offset] & 0xF0) == (colorSet[entry][0] & 0xF0)
                        && (data[stopMark1 + offset + 1] & 0xF0) == (colorSet[entry][1] & 0xF0)
                        && (data[stopMark1 + offset + 2] & 0xF0) == (colorSet[entry][2] & 0xF0)) {
                    // A colorSetValues entry of 0x12AB34 writes red 0x12, green 0xAB and blue
                    // 0x34.
                    data[stopMark1 + offset] = (byte) (colorSetValues[entry] >> 16 & 255); // Red
                    data[stopMark1 + offset + 1] = (byte) (colorSetValues[entry] >> 8 & 255); // Green
                    data[stopMark1 + offset + 2] = (byte) (colorSetValues[entry] & 255); // Blue
                    replaced = true;
                }
            }
        }

        stopMark1 += dataLen;
        // The CRC is computed over the type and data (dataLen + 4 bytes) and stored big-endian
        // straight after the data. The byte array is modified in place before the image is
        // decoded.
        int checksum = computeCrc(data, i, dataLen + 4);
        data[stopMark1] = (byte) ((checksum & 0xFF000000) >> 24);
        data[stopMark1 + 1] = (byte) ((checksum & 0x00FF0000) >> 16);
        data[stopMark1 + 2] = (byte) ((checksum & 0x0000FF00) >> 8);
        data[stopMark1 + 3] = (byte) (checksum & 255);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Table-driven byte-at-a-time CRC update; the index is the low byte of checksum XORed with
     * each data byte, and the shift uses >>> so no sign bits enter from the left.
     */
    public final int updateCrc(int checksum, byte[] data, int offset, int length) {
        int i = 0;

        if (!crcReady) {
            initCrcTable();
        }

        for (i = 0; i < length; ++i) {
            checksum = crcTable[(checksum ^ data[offset + i]) & 255] ^ checksum >>> 8;
        }

        return checksum;
    }

    public final int computeCrc(byte[] data, int offset, int length) {
        // Starting from -1 and inverting the result gives the standard CRC-32 value that PNG
        // decoders check.
        return updateCrc(-1, data, offset, length) ^ -1;
    }

    // Builds the table for the reflected CRC-32 polynomial 0xEDB88320
    public final void initCrcTable() {
        // Expects crcTable to already hold 256 slots; each slot is the CRC of its index byte,
        // found by eight shift-and-conditional-XOR rounds.
        for (int i = 0; i < 256; ++i) {
            int c = i;

            for (int j = 0; j < 8; ++j) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crcTable[i] = c;
        }

        crcReady = true;
    }

    public static final void clearSelections() {
        // Assumes heroes and awayPlayers each hold at least 11 sprites.
        for (int i = 0; i < 11; ++i) {
            heroes[i].selected = false;
            awayPlayers[i].selected = false;
        }
    }

    /**
     * messageSides is not allocated here and must already hold at least as many slots as
     * messageScores.
     */
    public final void initMessages() {
        message = new String[24];
        messageScores = new int[24][2];
        messageCount = 0;
        ammoCounts = new int[2];
    }

    /**
     * side must be 0 or 1. After events on sides 0, 1 and 0, the stored scores read 1-0, 1-1 and
     * 2-1.
     */
    public final void addMessage(int id, int side) {
        ammoCounts[side]++;
        // Beyond 24 events the counters and the arena log still advance, but nothing further is
        // stored.
        if (messageCount < messageScores.length) {
            message[messageCount] = Arena.textOf(id);
            messageScores[messageCount][0] = ammoCounts[0];
            messageScores[messageCount][1] = ammoCounts[1];
            // Marks whether the event belongs to the side held in selected.
            messageSides[messageCount] = side == selected;
        }

        arena.logEvent(id);
        messageCount++;
    }

    public final void drawDialog() {
        // The frame counter restarts only when a different dialog code arrives, so repeated calls
        // with the same code continue the animation.
        if (hoverSlot != animCode) {
            animFrames = 0;
        }
        hoverSlot = animCode;
        int boxHeight = 0;
        String[] lines = null;
        int showCancel = 0;
        boolean showCar = false;
        setLastSelected(7);
        switch (animCode) {
            case -1:
                break;
            case 0:
                boxHeight = (lineHeight << 1) + 12;
                lines = new String[2];
                lines[0] = readString(textBytes, 112, animCode);
                lines[1] = new StringBuffer().append("").append(actionFlag).append(" - ").append(cpuScore).toString();
                showCar = true;
                break;
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                String text = readString(textBytes, 112, animCode);
                // Text narrower than the screen gets a one-line box; anything wider is wrapped and
                // given a two-line box.
                if (screenWidth > textWidth(text)) {
                    boxHeight = lineHeight + 12;
                    lines = new String[1];
                    lines[0] = text;
                } else {
                    boxHeight = (lineHeight << 1) + 12;
                    lines = wrapLine(text, screenWidth);
                }
                break;
            case 2:
            case 3:
                boxHeight = lineHeight + 12;
                lines = new String[1];
                lines[0] = readString(textBytes, 112, animCode);
                showCar = true;
                showCancel = 1;
                break;
            // Case 6 falls through to cases 4 and 5, so it differs from them only by also drawing
            // lastCar.
            case 6:
                showCar = true;
            case 4:
            case 5:
                boxHeight = lineHeight + 12;
                lines = new String[1];
                lines[0] = readString(textBytes, 112, animCode);
                break;
            default:
                boxHeight = (lineHeight << 1) + 12;
                break;
        }

        if (animCode != -1) {
            // The box grows during the first frames and shrinks during the last ones
            int shownHeight = animFrames < 4 ? boxHeight >> 4 - animFrames
                    : animFrames > 22 ? boxHeight >> 4 - (26 - animFrames) : boxHeight;

            setLastSelected(7);
            setBox(0, 0, screenWidth, screenHeight);
            // (screenHeight - shownHeight) >> 1 centres the box; on a 208-pixel screen with 40
            // shown, it spans rows 84 to 124, where one-pixel lines in colour 16777215 are drawn.
            fillRect(0, 0, screenHeight - shownHeight >> 1, screenWidth, shownHeight);
            fillRect(16777215, 0, screenHeight - shownHeight >> 1, screenWidth, 1);
            fillRect(16777215, 0, screenHeight + shownHeight >> 1, screenWidth, 1);
            // Narrowing the box to the band before drawLines keeps the text positioned inside the
            // shown height.
            setBox(0, screenHeight - shownHeight >> 1, screenWidth, shownHeight);
            drawLines(lines, 0, 0, fontColor, 24586);
            if (showCar) {
                // Placed from the full boxHeight rather than the animated height, and likewise for
                // cancelButton.
                drawUnit(lastCar, screenWidth, boxHeight, false);
            }

            if (showCancel != 0) {
                drawUnit(cancelButton, 0, boxHeight, true);
            }
        }
    }
}
