import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

/** The career: name entry, the hub, car shop, upgrades, item and event choice, statistics, saves. */
class CareerTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    private static int money(GameDriver game) throws Exception {
        return (Integer) game.field("playerCash");
    }

    /** A first start to the main menu; with cheat, the main menu's own cheat (2 1 6 8, then 3) gives money and unlocks. */
    private static GameDriver start(boolean cheat) throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        if (cheat) {
            game.keys('2', '1', '6', '8', '3');
        }
        return game;
    }

    /** Main menu item 1 on a first career: the name "A", then the enter cell, to the hub. */
    private static void toHub(GameDriver game) throws Exception {
        game.keys(DOWN, FIRE);
        game.await(21);
        // The enter cell is two rows up and one column left of A, across the empty cells.
        game.keys(FIRE, UP, UP, LEFT, FIRE);
        game.await(22);
    }

    /** From the hub, the entry at the given row. */
    private static void hubEntry(GameDriver game, int row, int scene) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        game.await(scene);
    }

    @Test
    void nameEntryRefusesAnEmptyNameKeepsTheNameAndIsSkippedOnceItExists() throws Exception {
        GameDriver game = start(false);
        game.keys(DOWN, FIRE);
        game.await(21);
        // Enter on an empty name does nothing.
        game.keys(UP, UP, LEFT, FIRE);
        assertEquals(21, game.state());
        // Back to A, then A, B, C; delete takes the C off.
        game.keys(RIGHT, DOWN, DOWN, FIRE, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals("ABC", game.field("enteredName"));
        // Up twice reaches the row of delete and enter through the space row, at its first cell.
        game.keys(UP, UP, RIGHT, RIGHT, FIRE);
        assertEquals("AB", game.field("enteredName"));
        game.keys(RIGHT, FIRE);
        game.await(22);
        assertEquals("AB", game.field("enteredName"));
        game.press(BACK);
        game.await(16);
        game.keys(DOWN, FIRE);
        game.await(22);
        game.destroy();
    }

    @Test
    void shopRefusesACarTheMoneyDoesNotCoverThenSellsAndSelectsIt() throws Exception {
        GameDriver game = start(false);
        toHub(game);
        hubEntry(game, 0, 27);
        // The shop opens on the selected car 1. Car 2 is for sale at 65000; a new career has no money.
        game.keys(RIGHT, FIRE, FIRE);
        assertEquals(1, ((byte[]) game.field("carOwned"))[2]);
        assertEquals(0, money(game));
        game.keys(BACK, BACK);
        game.await(16);
        game.keys('2', '1', '6', '8', '3');
        int money = money(game);
        game.keys(DOWN, FIRE);
        game.await(22);
        hubEntry(game, 0, 27);
        game.keys(RIGHT, FIRE, FIRE);
        assertEquals(2, ((byte[]) game.field("carOwned"))[2]);
        assertEquals(money - 65000, money(game));
        // An owned car: down picks its next colour, confirm selects it and returns to the hub.
        game.keys(DOWN, FIRE);
        game.await(22);
        assertEquals(2, ((byte[]) game.field("stateBytes"))[0]);
        assertEquals(1, ((byte[][]) game.field("chosenIndexes"))[2][0]);
        game.destroy();
    }

    /** A field of a game object the driver handed out. */
    private static Object member(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void upgradeBuysAPartForItsPriceAndTheEquippedPartTunesTheCarInTheRaceAfterTheNextStart() throws Exception {
        GameDriver game = start(true);
        toHub(game);
        hubEntry(game, 1, 29);
        // Part 2, its option 1: bought, then equipped.
        game.keys(RIGHT, RIGHT, FIRE);
        game.await(30);
        int money = money(game);
        game.keys(DOWN, FIRE, FIRE);
        assertEquals(2, ((byte[][]) game.field("partOptionStates"))[2][1]);
        assertEquals(money - 1000, money(game));
        game.keys(FIRE);
        game.await(29);
        // The parts belong to the selected car, car 1 in a new career.
        assertEquals(1, ((byte[][]) game.field("chosenIndexes"))[1][2]);
        // The option adds 1 to the top speed, power and tank, 2 % each; the 0-100 time stays.
        assertEquals(81, ((int[]) game.field("currentValues"))[1]);
        assertEquals(0, ((int[]) game.field("currentValues"))[3]);
        game.keys(BACK);
        game.await(22);
        // At the next start the part counts in the race without the upgrade screen being opened.
        game.destroy();
        game = GameDriver.restart();
        game.toMainMenu();
        game.keys(DOWN, FIRE);
        game.await(22);
        hubEntry(game, 3, 25);
        game.keys(FIRE);
        game.await(26);
        game.keys(FIRE);
        game.await(47);
        // The partner is copied from the player's car before the parts apply.
        Object player = game.field("player");
        Object ally = game.field("ally");
        int top = ((int[]) member(ally, "speeds"))[3];
        assertEquals(top + (top * 81 >> 12), ((int[]) member(player, "speeds"))[3]);
        assertEquals(member(ally, "gain"), member(player, "gain"));
        game.destroy();
    }

    @Test
    void itemChoiceIsKeptInTheProgress() throws Exception {
        GameDriver game = start(true);
        toHub(game);
        hubEntry(game, 2, 31);
        game.keys(RIGHT, FIRE);
        game.await(22);
        byte item = ((byte[]) game.field("stateBytes"))[4];
        assertNotEquals(-1, item);
        game.destroy();
        game = GameDriver.restart();
        game.toMainMenu();
        assertEquals(item, ((byte[]) game.field("stateBytes"))[4]);
        game.destroy();
    }

    @Test
    void eventAndStageChoiceLeadIntoTheRace() throws Exception {
        GameDriver game = start(true);
        toHub(game);
        hubEntry(game, 3, 25);
        game.keys(RIGHT, FIRE);
        game.await(26);
        game.keys(RIGHT, FIRE);
        game.await(47);
        byte[] progress = (byte[]) game.field("stateBytes");
        assertEquals(1, progress[1], "event group");
        assertEquals(1, progress[2], "stage");
        assertEquals(2, ((byte[][]) game.field("eventResults"))[1][1]);
        game.destroy();
    }

    @Test
    void statisticsCountTheOwnedCars() throws Exception {
        GameDriver game = start(true);
        game.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        game.await(23);
        assertEquals(2, ((int[]) game.field("statValues"))[3]);
        game.press(BACK);
        game.await(16);
        game.destroy();
    }

    /** Parts unlock for sale once the money earned reaches ten thousand times an option's price. */
    @Test
    void partsUnlockAtTheirMoneyThresholds() throws Exception {
        GameDriver game = start(false);
        // The money a race would have paid, with no reward for this place (mode 0, fourth).
        game.set("earningsCounters", new int[10][3]);
        game.set("playerPlace", 3);
        game.set("playerCash", 10000);
        game.call("awardRaceCash");
        byte[][] parts = (byte[][]) game.field("partOptionStates");
        assertEquals(1, parts[2][1], "option 1 costs 1, unlocked at 10000");
        assertEquals(0, parts[2][2], "option 2 costs 2, locked below 20000");
        assertEquals(2, parts[1][1], "parts 0 and 1 are all owned from the start");
        game.destroy();
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("a4", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    void progressIsSavedAndReadBackByteForByteAtTheNextStart() throws Exception {
        GameDriver game = start(true);
        toHub(game);
        hubEntry(game, 0, 27);
        game.keys(RIGHT, FIRE, FIRE);
        int money = money(game);
        byte[] owned = ((byte[]) game.field("carOwned")).clone();
        byte[] saved = record();
        game.destroy();

        game = GameDriver.restart();
        game.toMainMenu();
        assertEquals("A", game.field("enteredName"));
        assertEquals(money, money(game));
        assertArrayEquals(owned, (byte[]) game.field("carOwned"));
        // The sound prompt saved again what the start read, with the same answer.
        assertArrayEquals(saved, record());
        game.destroy();
    }
}
