/**
 * Static tables for the menus.
 */
interface LevelData {

    /**
     * One row per building: {name text id, sprite slot, description text id, level needed}.
     * Rows are picked by stateBytes[4]; -1 means none, and several callers use row 1 then.
     * There are 3 buildings, because the statistics screen prints the count as "/3". Their
     * pictures are the sheets that the loader puts in slots 30 to 32.
     * Placeholders: the text ids (0) and the levels. The levels only have to lie within 1..30.
     */
    static final int[][] buildings = {{0, 30, 0, 10}, {0, 31, 0, 20}, {0, 32, 0, 30}};

    /**
     * Number of buildings. It sizes the per-building state bytes that the save record holds
     * (RecordLayout.buildingStatesLength is 3).
     */
    static final int buildingCount = 3;

    /**
     * Number of sheets loaded into slots 30, 31 and so on. Slot 33 is loaded right after them.
     */
    static final int bonusSpriteCount = 3;

    /**
     * The amounts offered in scene 33. An amount can be picked only when cash covers it. Mode 5
     * pays the picked amount doubled. Four entries, drawn 64 px apart from x 24.
     * Placeholder values.
     */
    static final int[] prizes = {1000, 2000, 3000, 4000};

    /**
     * Main menu entries, drawn 40 px apart from y 160. newMarkX has 4 slots, one per entry.
     * Placeholder strings. The real labels are not in the code.
     */
    static final String[] menuKeys = {"MENU 1", "MENU 2", "MENU 3", "MENU 4"};

    /**
     * Frame of sprites[34] drawn left of each menu entry. Placeholder values.
     */
    static final int[] menuFrames = {0, 0, 0, 0};

    /**
     * Names of the four car stats. Text ids 32 to 36 hold the unit that follows each name.
     * Placeholder strings. The real names are not in the code.
     */
    static final String[] statNames = {"STAT 1", "STAT 2", "STAT 3", "STAT 4"};

    /**
     * Only the length is read: it sizes GameScreen.unlockStates. Nothing else uses that array.
     * Placeholder: empty, because neither the contents nor the length are in the code.
     */
    static final int[] unlockIds = {};
}
