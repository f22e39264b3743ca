import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The race around the driving: its end and rewards, a failed race, the pause menu. */
class RaceTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, PAUSE = -6;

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
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(25);
        game.keys(FIRE);
        game.await(26);
        game.keys(FIRE);
        game.await(47);
    }

    /** Confirms until the scene changes, as a screen that first finishes its count on confirm needs. */
    private static void confirm(GameDriver game, int scene) throws Exception {
        for (int i = 0; i < 10 && game.state() == scene; i++) {
            game.keys(FIRE);
            Thread.sleep(300);
        }
    }

    @Test
    void aWonCareerRaceGoesThroughRankingLevelUpAndUnlocksWithItsRewardsSaved() throws Exception {
        GameDriver game = start();
        careerRace(game);
        // Cheat key 9 ends the race in one of the first three places.
        game.keys('9');
        // The result waits for the car to stop and the jingle, then for confirm.
        for (int i = 0; i < 40 && game.state() == 47; i++) {
            game.keys(FIRE);
            Thread.sleep(300);
        }
        game.await(35);
        int place = (Integer) game.field("currentSlot2");
        assertTrue(place >= 0 && place <= 2);
        assertEquals(place, (int) ((byte[][]) game.field("frameIndices"))[0][0], "the medal is recorded");
        int money = (Integer) game.field("bestScore2");
        assertTrue(money > 0, "the place pays");
        assertTrue((Integer) game.field("checksum") > 0, "and gives experience");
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
        assertEquals(money, game.field("bestScore2"));
        assertEquals(place, (int) ((byte[][]) game.field("frameIndices"))[0][0]);
        game.destroy();
    }

    @Test
    void aFailedCareerRaceOffersARetryThatStartsItAgain() throws Exception {
        GameDriver game = start();
        careerRace(game);
        // Cheat key 7 ends the race in fifth place, which fails a race.
        game.keys('7');
        game.await(45);
        assertEquals(false, game.field("bonusFlag"));
        game.keys(FIRE);
        game.await(50);
        game.await(47);
        assertEquals(1, ((Integer) game.field("player.lap")).intValue());
        game.destroy();
    }

    @Test
    void pauseMenuResumesRestartsAndQuitsToTheMenu() throws Exception {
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
        // Row 5 quits to the main menu after a yes.
        game.keys(PAUSE);
        game.await(43);
        game.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        game.await(44);
        game.keys(DOWN, FIRE);
        game.await(16);
        game.destroy();
    }
}
