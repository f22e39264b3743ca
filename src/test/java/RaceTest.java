import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The race: its end and rewards, a failed race, the pause menu, wrecks, the speed trap, touch. */
class RaceTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -6, BACK = -7;

    /** A first start to the main menu with the main menu's cheat (2 1 6 8) on, whose race keys end a race. */
    private static GameDriver start() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.keys('2', '1', '6', '8');
        return game;
    }

    /** Main menu item 1 on a first career, the name "A", then the first stage of the first event. */
    private static void careerRace(GameDriver game) throws Exception {
        game.keys(DOWN, FIRE);
        game.await(21);
        game.keys(FIRE, UP, UP, LEFT, FIRE);
        game.await(22);
        hubRace(game);
    }

    /** From the hub, the first stage of the first event. */
    private static void hubRace(GameDriver game) throws Exception {
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(25);
        game.keys(FIRE);
        game.await(26);
        game.keys(FIRE);
        game.await(47);
    }

    /** Confirms until the scene changes, as a screen that first finishes its count on confirm needs. */
    private static void confirm(GameDriver game, int scene) throws Exception {
        for (int i = 0; i < 40 && game.state() == scene; i++) {
            game.keys(FIRE);
            Thread.sleep(300);
        }
    }

    /** How far the racer is ahead of the player, 1024 a cell, or a large number when it is not out. */
    private static int ahead(GameDriver game, String racer) throws Exception {
        if (!(Boolean) game.field(racer + ".active")) {
            return Integer.MAX_VALUE;
        }
        int length = (Integer) game.field("pathLength");
        return ((Integer) game.field(racer + ".lap") * length + (Integer) game.field(racer + ".trackPos")) * 1024 + (Integer) game.field(racer + ".posY")
                - ((Integer) game.field("player.lap") * length + (Integer) game.field("player.trackPos")) * 1024 - (Integer) game.field("player.posY");
    }

    /**
     * Drives to the finish by keys alone, as a player does, one key held at a time: around the
     * traffic and the parked car ahead, a drift on each bend that lasts, boost from the bar the
     * drifts fill, else back to the right-hand lane.
     */
    private static void driveToTheFinish(GameDriver game) throws Exception {
        int held = 0;
        for (int i = 0; i < 4000 && !(Boolean) game.field("raceOver"); i++) {
            int x = (Integer) game.field("player.posX");
            int mode = (Integer) game.field("player.mode");
            boolean skidding = (Integer) game.field("player.skidDir") != 0;
            int target = 250;
            boolean dodge = false;
            for (String car : new String[] {"coinCar", "trafficCar"}) {
                int carX = (Integer) game.field(car + ".posX");
                int gap = ahead(game, car);
                if (gap > -200 && gap < 8000 && Math.abs(carX - x) < 400 && !(car.equals("coinCar") && mode >= 3)) {
                    target = carX > 350 || carX > x && carX > -350 ? carX - 500 : carX + 500;
                    dodge = true;
                }
            }
            int key = 0;
            if (dodge && Math.abs(target - x) > 100) {
                key = target < x ? LEFT : RIGHT;
            } else if ((Boolean) game.field("drifting") && !skidding) {
                key = ((int[]) game.field("rowOffsets"))[(Integer) game.field("player.trackPos")] > 0 ? '1' : '3';
            } else if (!skidding && Math.abs(target - x) > 200) {
                key = target < x ? LEFT : RIGHT;
            } else if ((Integer) game.field("energy") >= 1024 && (mode < 3 || (Integer) game.field("Racer.countdown") < 3000)) {
                key = UP;
            }
            if (key != held) {
                if (held != 0) {
                    game.release(held);
                }
                if (key != 0) {
                    game.hold(key);
                }
                held = key;
            }
            Thread.sleep(30);
        }
        if (held != 0) {
            game.release(held);
        }
    }

    @Test
    void aCareerRaceDrivenByKeysAloneIsWonAndGoesThroughRankingLevelUpAndUnlocksWithItsRewardsSaved() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        careerRace(game);
        driveToTheFinish(game);
        // The result waits for the car to stop and the jingle, then for confirm.
        confirm(game, 47);
        game.await(35);
        int place = (Integer) game.field("playerPlace");
        assertTrue(place >= 0 && place <= 2, "place " + place);
        assertEquals(place, (int) ((byte[][]) game.field("bestMedals"))[0][0], "the medal is recorded");
        int money = (Integer) game.field("playerCash");
        assertTrue(money > 0, "the place pays");
        assertTrue((Integer) game.field("experiencePoints") > 0, "and gives experience");
        // Experience was gained, so the level screen comes before the unlocks.
        confirm(game, 35);
        game.await(36);
        confirm(game, 36);
        game.await(37);
        confirm(game, 37);
        game.await(22);
        game.destroy();

        game = GameDriver.restart();
        game.toMainMenu();
        assertEquals(money, game.field("playerCash"));
        assertEquals(place, (int) ((byte[][]) game.field("bestMedals"))[0][0]);
        game.destroy();
    }

    @Test
    void aFailedCareerRaceOffersLeavingOrARetryThatStartsItAgain() throws Exception {
        GameDriver game = start();
        careerRace(game);
        // Cheat key 7 ends the race in fifth place, which fails a race.
        game.keys('7');
        game.await(45);
        assertEquals(false, game.field("raceWon"));
        // Leaving goes through the ranking back to the hub; a race there failed again is retried.
        game.keys(UP, FIRE);
        game.await(35);
        confirm(game, 35);
        game.await(22);
        hubRace(game);
        game.keys('7');
        game.await(45);
        game.keys(FIRE);
        game.await(50);
        game.await(47);
        assertEquals(1, ((Integer) game.field("player.lap")).intValue());
        // The pause menu's last row exits the game after a yes.
        game.keys(PAUSE);
        game.await(43);
        game.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        game.await(44);
        game.keys(DOWN, FIRE);
        for (int i = 0; i < 50 && !MicroEmuTestSupport.destroyed; i++) {
            Thread.sleep(100);
        }
        assertTrue(MicroEmuTestSupport.destroyed);
    }

    @Test
    void pauseMenuResumesRestartsSwitchesSoundAndUnitsShowsTheInformationAndQuitsToTheMenu() throws Exception {
        GameDriver game = start();
        game.keys(FIRE);
        game.await(47);
        // The pause box at the top left, tapped, acts as the left soft key.
        game.tap(15, 75);
        game.await(43);
        game.keys(FIRE);
        game.await(47);
        // Row 1 restarts after a yes.
        game.keys(PAUSE);
        game.await(43);
        game.keys(DOWN, FIRE);
        game.await(44);
        game.keys(DOWN, FIRE);
        game.await(50);
        game.await(47);
        // Rows 2 and 3 switch the sound and the units in place.
        game.keys(PAUSE);
        game.await(43);
        boolean sound = (Boolean) game.field("soundOn");
        boolean metric = (Boolean) game.field("useMetric");
        game.keys(DOWN, DOWN, FIRE);
        assertEquals(!sound, game.field("soundOn"));
        game.keys(DOWN, FIRE);
        assertEquals(!metric, game.field("useMetric"));
        // Row 4 shows two information pages, left and right without wrapping, and back returns.
        game.keys(DOWN, FIRE);
        game.await(46);
        game.keys(RIGHT);
        assertEquals(1, ((int[]) game.field("cursors"))[1]);
        game.keys(RIGHT);
        assertEquals(1, ((int[]) game.field("cursors"))[1]);
        game.keys(LEFT, LEFT);
        assertEquals(0, ((int[]) game.field("cursors"))[1]);
        game.keys(BACK);
        game.await(43);
        game.keys(FIRE);
        game.await(47);
        // Row 5 quits to the main menu after a yes.
        game.keys(PAUSE);
        game.await(43);
        game.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        game.await(44);
        game.keys(DOWN, FIRE);
        game.await(16);
        game.destroy();
    }

    /** Main menu item 0 on a first career: the only unlocked event, a mode 0 race. */
    private static GameDriver quickRace() throws Exception {
        GameDriver game = start();
        game.keys(FIRE);
        game.await(47);
        return game;
    }

    /** Waits for the player to reach the cell on the given lap. */
    private static void reach(GameDriver game, int lap, int cell) throws Exception {
        for (int i = 0; i < 900 && ((Integer) game.field("player.lap") < lap || (Integer) game.field("player.trackPos") < cell); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void aWreckWithThePacerChasingGoesThroughTheWreckSceneAndAWreckAloneRespawns() throws Exception {
        GameDriver game = quickRace();
        // The bar reaching 95 brings the pacer, and a car it catches braking is a wreck, counted.
        reach(game, 1, 30);
        game.set("eventProgress", 95);
        Thread.sleep(300);
        assertEquals(true, game.field("pacer.active"));
        game.hold(DOWN);
        game.await(48);
        game.release(DOWN);
        game.await(51);
        game.await(47);
        assertEquals(1, ((int[]) game.field("scoreTable"))[15]);
        assertEquals(false, game.field("pacer.active"));
        // With nothing chasing, a crash respawns: in the left lane, which the tunnel closes, the
        // car meets its entrance at cell 62 (flag 208).
        reach(game, 1, 44);
        game.hold(LEFT);
        game.await(51);
        game.release(LEFT);
        game.await(47);
        int cell = (Integer) game.field("player.trackPos");
        assertTrue(cell >= 62 && cell < 66, "crashed at the tunnel, at " + cell);
        // Braking, the car falls short of the jump at cell 70 into the gap after it, and comes
        // back past the gap.
        game.hold(DOWN);
        game.await(51);
        game.release(DOWN);
        game.await(47);
        assertEquals(1, ((int[]) game.field("scoreTable"))[15]);
        cell = (Integer) game.field("player.trackPos");
        assertTrue(cell > 71 && cell < 76, "respawned past the gap, at " + cell);
        game.destroy();
    }

    @Test
    void aSpeedTrapOnTheSecondLapSnapsTheCarAndPaysForItsSpeed() throws Exception {
        GameDriver game = quickRace();
        // The trap is at cell 97; a boost from the bar carries the car over it fast enough.
        reach(game, 2, 85);
        game.hold(UP);
        for (int i = 0; i < 150 && (Integer) game.field("speedTrapPrizeIndex") == 0; i++) {
            Thread.sleep(100);
        }
        game.release(UP);
        // The pay grows with the speed over the trap, from prize 4 up.
        int size = (Integer) game.field("speedTrapPrizeIndex");
        assertTrue(size >= 4 && size <= 10, "prize " + size);
        assertTrue((Integer) game.field("raceCash") >= ((int[]) game.field("prizeValues"))[size]);
        assertTrue((Integer) game.field("snapshotTimer") > 0, "the snapshot is shown");
        game.destroy();
    }

    @Test
    void aQuickRaceIsSteeredByTouchAndRunsItsTwoLapsToTheFinishAndTheMenu() throws Exception {
        GameDriver game = quickRace();
        int x = (Integer) game.field("player.posX");
        game.touch(200, 300, 1000);
        int right = (Integer) game.field("player.posX");
        assertTrue(right > x, "the right strip steers right");
        game.touch(40, 300, 1000);
        assertTrue((Integer) game.field("player.posX") < right, "the left strip steers left");
        game.tap(60, 389);
        assertEquals(2, game.field("player.mode"), "the bar boosts");
        // The race is over once the player is past the second lap; confirm then leaves to the menu.
        for (int i = 0; i < 900 && !(Boolean) game.field("raceOver"); i++) {
            Thread.sleep(100);
        }
        assertEquals(3, game.field("player.lap"));
        confirm(game, 47);
        game.await(16);
        game.destroy();
    }

    /** Cells the player has covered since the start. */
    private static int covered(GameDriver game) throws Exception {
        return (Integer) game.field("player.lap") * ((short[]) game.field("frameCodes")).length + (Integer) game.field("player.trackPos");
    }

    @Test
    void aComboIsPaidUpToTheNextPrizeAndSlowMotionSlowsTheRace() throws Exception {
        GameDriver game = quickRace();
        // Three rams of 250 make a combo of 750; when its timer runs out it is paid up to the next prize, 1000.
        int money = (Integer) game.field("raceCash");
        game.set("comboTotal", 750);
        game.set("comboCount", 3);
        game.set("comboTimer", 1);
        Thread.sleep(300);
        assertEquals(money + 250, game.field("raceCash"));
        // A rival's crash starts three seconds of slow motion, in which the race runs at a third.
        int from = covered(game);
        Thread.sleep(1500);
        int normal = covered(game) - from;
        game.call("startSlowMotion");
        from = covered(game);
        Thread.sleep(1500);
        int slow = covered(game) - from;
        assertTrue(slow * 2 < normal, slow + " cells against " + normal);
        Thread.sleep(2000);
        assertEquals(0, game.field("slowMotionTimer"));
        game.destroy();
    }
}
