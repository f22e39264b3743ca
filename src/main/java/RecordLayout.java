/**
 * Offsets in the save record (store "a4", record 1), as saveGame and loadGame use them.
 * saveGame writes bytes 0 to 245 with literals:
 * 0 version, 1 to 4 settings, 5 unused,
 * 6 to 35 six rows of 5 bytes,
 * 36 to 155 six rows of 5 ints,
 * 156 to 245 ten cars of 9 bytes.
 * The regions below continue from 246 without gaps, in the order saveGame writes them.
 * The code does not fix these values. It only requires that the regions do not overlap and
 * that they end within recordSize. A stored record of any other length is rejected and reset.
 */
interface RecordLayout {

    /**
     * One state byte per building. The length must equal LevelData.buildingCount.
     */
    static final int buildingStatesOffset = 246;
    static final int buildingStatesLength = 3;

    /**
     * Nine rows of 4 bytes.
     */
    static final int partOptionStatesOffset = 249;

    /**
     * Six rows of 5 bytes.
     */
    static final int eventResultsOffset = 285;

    /**
     * One byte per car. There are 10 cars.
     */
    static final int carOwnedOffset = 315;
    static final int carOwnedLength = 10;

    /**
     * Four big-endian ints.
     */
    static final int experiencePointsOffset = 325;
    static final int playerCashOffset = 329;
    static final int moneySpentOffset = 333;
    static final int completionPercentOffset = 337;

    /**
     * A length byte, then up to 8 name bytes. The name entry stops at 8 characters.
     */
    static final int nameOffset = 341;

    /**
     * The six stateBytes.
     */
    static final int stateOffset = 350;

    static final int recordSize = 356;
}
