import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The race around the driving: its end and rewards, a failed race, the pause menu. */
class RaceTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, PAUSE = -6;

    private static void await(GameDriver game, int scene) throws Exception {
        assertTrue(game.waitFor(scene, 30000), "scene " + scene + ", state " + game.state());
        Thread.sleep(300);
    }

    private static void keys(GameDriver game, int... codes) throws Exception {
        for (int code : codes) {
            game.press(code);
        }
    }

    /** A first start to the main menu with the main menu's cheat (2 1 6 8) on, whose race keys end a race. */
    private static GameDriver start() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        await(game, 16);
        keys(game, '2', '1', '6', '8');
        return game;
    }

    /** Main menu item 1 on a first career, the name "A", then the first stage of the first event. */
    private static void careerRace(GameDriver game) throws Exception {
        keys(game, DOWN, FIRE);
        await(game, 21);
        keys(game, FIRE, UP, UP, LEFT, FIRE);
        await(game, 22);
        keys(game, DOWN, DOWN, DOWN, FIRE);
        await(game, 25);
        keys(game, FIRE);
        await(game, 26);
        keys(game, FIRE);
        await(game, 47);
    }

    /** Confirms until the scene changes, as a screen that first finishes its count on confirm needs. */
    private static void confirm(GameDriver game, int scene) throws Exception {
        for (int i = 0; i < 10 && game.state() == scene; i++) {
            keys(game, FIRE);
            Thread.sleep(300);
        }
    }

    @Test
    void aWonCareerRaceGoesThroughRankingLevelUpAndUnlocksWithItsRewardsSaved() throws Exception {
        GameDriver game = start();
        careerRace(game);
        // Cheat key 9 ends the race in one of the first three places.
        keys(game, '9');
        // The result waits for the car to stop and the jingle, then for confirm.
        for (int i = 0; i < 40 && game.state() == 47; i++) {
            keys(game, FIRE);
            Thread.sleep(300);
        }
        await(game, 35);
        int place = (Integer) game.field("currentSlot2");
        assertTrue(place >= 0 && place <= 2);
        assertEquals(place, (int) ((byte[][]) game.field("frameIndices"))[0][0], "the medal is recorded");
        int money = (Integer) game.field("bestScore2");
        assertTrue(money > 0, "the place pays");
        assertTrue((Integer) game.field("checksum") > 0, "and gives experience");
        // Experience was gained, so the level screen comes before the unlocks.
        confirm(game, 35);
        await(game, 36);
        confirm(game, 36);
        await(game, 37);
        confirm(game, 37);
        await(game, 22);
        game.destroy();

        game = GameDriver.restart();
        game.toMainMenu();
        await(game, 16);
        assertEquals(money, game.field("bestScore2"));
        assertEquals(place, (int) ((byte[][]) game.field("frameIndices"))[0][0]);
        game.destroy();
    }

    @Test
    void aFailedCareerRaceOffersARetryThatStartsItAgain() throws Exception {
        GameDriver game = start();
        careerRace(game);
        // Cheat key 7 ends the race in fifth place, which fails a race.
        keys(game, '7');
        await(game, 45);
        assertEquals(false, game.field("bonusFlag"));
        keys(game, FIRE);
        await(game, 50);
        await(game, 47);
        assertEquals(1, ((Integer) game.field("player.lap")).intValue());
        game.destroy();
    }

    @Test
    void pauseMenuResumesRestartsAndQuitsToTheMenu() throws Exception {
        GameDriver game = start();
        keys(game, FIRE);
        await(game, 47);
        // The pause box at the top left, tapped, acts as the left soft key.
        game.tap(15, 75);
        await(game, 43);
        keys(game, FIRE);
        await(game, 47);
        // Row 1 restarts after a yes.
        keys(game, PAUSE);
        await(game, 43);
        keys(game, DOWN, FIRE);
        await(game, 44);
        keys(game, DOWN, FIRE);
        await(game, 50);
        await(game, 47);
        // Row 5 quits to the main menu after a yes.
        keys(game, PAUSE);
        await(game, 43);
        keys(game, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        await(game, 44);
        keys(game, DOWN, FIRE);
        await(game, 16);
        game.destroy();
    }
}
