import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The MIDlet's own start on the shipped data: loading, the main menu, and a quick race. */
class GameStartTest {

    @Test
    void firstStartLoadsToTheMainMenuAndDestroyEndsTheLoop() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        assertTrue(game.waitFor(16, 15000), "main menu, state " + game.state());
        game.destroy();
        assertEquals(-1, game.state());
    }

    /** Segments driven: laps times the track length, plus the segment of this lap. */
    private static int distance(GameDriver game) throws Exception {
        return (Integer) game.field("player.lap") * (Integer) game.field("pathLength") + (Integer) game.field("player.trackPos");
    }

    @Test
    void quickRaceLoadsAndCanBeDriven() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        assertTrue(game.waitFor(16, 15000));
        Thread.sleep(300);
        // Item 0 of the main menu is the quick race.
        game.press(-5);
        assertTrue(game.waitFor(47, 30000), "race, state " + game.state());
        int start = distance(game);
        game.hold(-1);
        Thread.sleep(3000);
        game.release(-1);
        assertTrue((Integer) game.field("player.speed") > 0);
        assertTrue(distance(game) > start, "the car moved along the track");
        // The road ahead is projected: the rows past the camera have a width on screen.
        assertTrue(((int[]) game.field("rowWidths"))[2] > 0, "road rows projected");
        assertEquals(47, game.state());
        game.destroy();
    }
}
