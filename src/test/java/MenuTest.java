/*
 * Drives the whole MIDlet through GameDriver, by key or by tap, over the screens around the race,
 * and checks the scene number and static fields after each step. The scenes seen here are 11
 * language list, 14 sound prompt, 15 title, 16 main menu, 17 exit question, 18 options, 19 help,
 * 20 credits, 34 reset question, 43 pause and 47 race. The settings tests end one run with destroy
 * and then call restart, which keeps the record store, to check what a second start reads back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The screens around the race: language, sound prompt, options, help, credits, exit, pause, touch. */
class MenuTest {

    /**
     * Negative codes for the direction, fire and back keys as the display passes them to the game,
     * while digit keys are sent as their characters.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    private static String text(GameDriver game, int id) throws Exception {
        // Text 0 of the loaded language begins with a language code, so its prefix tells which
        // language table is in use.
        return ((String[]) game.field("MathUtil.texts"))[id];
    }

    /** From the main menu, the item at the given row. */
    private static void open(GameDriver game, int row, int scene) throws Exception {
        // Waiting for scene 16 first lets open follow a BACK directly; the downs count from the
        // row the cursor stands on when the menu appears, which is row 0 in these tests.
        game.await(16);
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        game.await(scene);
    }

    @Test
    void languageChosenOnTheFirstStartIsUsedAtTheNext() throws Exception {
        GameDriver game = GameDriver.start();
        game.await(11);
        assertTrue(text(game, 0).startsWith("EN"));
        // Moving the cursor alone already swaps the texts; down and then up return to entry 1
        // before FIRE confirms it.
        game.press(DOWN);
        assertTrue(text(game, 0).startsWith("FR"), "the texts switch at once");
        game.press(DOWN);
        game.press(UP);
        game.press(FIRE);
        game.await(14);
        assertTrue(text(game, 0).startsWith("FR"));
        // The sound prompt's answer saves the settings.
        game.press(FIRE);
        game.await(15);
        game.destroy();

        // With a language saved, the second start skips the list and opens on the sound prompt.
        game = GameDriver.restart();
        game.await(14);
        assertEquals(1, game.field("langIndex"));
        assertTrue(text(game, 0).startsWith("FR"));
        game.destroy();
    }

    @Test
    void theLastLanguageIsDrawnInTheGameFontAndItsLinesKeepWithinTheirWidth() throws Exception {
        GameDriver game = GameDriver.start();
        game.await(11);
        // Eight downs from the first entry reach the last one, whose text 0 starts with SC.
        for (int i = 0; i < 8; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        game.await(14);
        assertTrue(text(game, 0).startsWith("SC"));
        // The game stops; its texts, its font and the font's rules of the chosen language stay
        // for the calls below.
        game.destroy();
        // The pause lets the game loop stop before wrapText and drawTextBlock are called directly
        // on the static state it left.
        Thread.sleep(300);
        // Glyphs are 7 wide and a space 6. The long word breaks after 25 glyphs (175 of 176), and
        // the next line, from the glyph kept at that break, takes the next word and breaks at the
        // space after it.
        String a = "A".repeat(30), b = "B".repeat(19);
        assertEquals("A".repeat(25) + "\nAAAAA " + b + "\ncc", game.call("wrapText", a + " " + b + " cc", 1, 176));
        // Font 2 is outlined, 2 more a glyph: 20 glyphs are 180 wide and take two lines of 13 and
        // the gap of 1 between them.
        assertEquals(27, game.call("drawTextBlock", "A".repeat(20), 2, 120, 70, 17));
    }

    @Test
    void soundPromptChoiceIsSavedAndTheTitleLeadsToTheMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.await(11);
        game.press(FIRE);
        game.await(14);
        // Down moves to the prompt's second answer, which turns sound on with volume 100; any key
        // on the title, here LEFT, then opens the main menu.
        game.press(DOWN);
        game.press(FIRE);
        game.await(15);
        assertEquals(true, game.field("soundOn"));
        assertEquals(100, ((int[]) game.field("MathUtil.volumes"))[0]);
        game.press(LEFT);
        game.await(16);
        game.destroy();

        game = GameDriver.restart();
        game.await(14);
        assertEquals(true, game.field("soundOn"), "sound on, as saved");
        // The prompt opens with sound on as saved, yet FIRE on its first answer turns it off and
        // sets volume 0, so the answer chosen decides and not the saved value.
        game.press(FIRE);
        game.await(15);
        assertEquals(false, game.field("soundOn"));
        assertEquals(0, ((int[]) game.field("MathUtil.volumes"))[0]);
        game.destroy();
    }

    @Test
    void optionsChangeSoundUnitsAndLanguageAndKeepThemForTheNextStart() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        // With WCG set, options sit at row 4. Rows 0, 1 and 2 of options each change a setting on
        // FIRE: sound, then units, then language, which steps from entry 0 to entry 1.
        open(game, 4, 18);
        assertEquals(false, game.field("soundOn"));
        assertEquals(true, game.field("useMetric"));
        game.press(FIRE);
        assertEquals(true, game.field("soundOn"));
        assertEquals(100, ((int[]) game.field("MathUtil.volumes"))[0]);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(false, game.field("useMetric"));
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(1, game.field("langIndex"));
        assertTrue(text(game, 0).startsWith("FR"), "the texts switch at once");
        game.press(BACK);
        game.await(16);
        game.destroy();

        game = GameDriver.restart();
        game.await(14);
        // All three settings outlive the restart, and the language list is skipped because a
        // language is saved.
        assertEquals(true, game.field("soundOn"));
        assertEquals(false, game.field("useMetric"));
        assertEquals(1, game.field("langIndex"));
        game.destroy();
    }

    @Test
    void resetClearsProgressOnlyOnYes() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        // The main menu's cheat (2 1 6 8, then 3) gives money and unlocks every event.
        for (int key : new int[] {'2', '1', '6', '8', '3'}) {
            game.press(key);
        }
        // A 1 in eventResults[1][0] is the cheat's unlock that the reset question acts on.
        assertEquals(1, ((byte[][]) game.field("eventResults"))[1][0]);
        open(game, 4, 18);
        // Row 3 of options asks to reset; FIRE on the question's first answer is no and returns to
        // options, while down then FIRE answers yes.
        for (int i = 0; i < 3; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        game.await(34);
        game.press(FIRE);
        game.await(18);
        assertEquals(1, ((byte[][]) game.field("eventResults"))[1][0], "no keeps the progress");
        game.press(FIRE);
        game.await(34);
        game.press(DOWN);
        game.press(FIRE);
        game.await(18);
        assertEquals(0, ((byte[][]) game.field("eventResults"))[1][0], "yes clears the unlocks");
        game.destroy();
    }

    /** Without the WCG property the two online items are hidden and the rows below move up. */
    @Test
    void mainMenuRowsSkipTheHiddenOnlineItems() throws Exception {
        // Setting up the support again without putting WCG, and calling restart instead of start,
        // gives a start with the property absent.
        MicroEmuTestSupport.init();
        GameDriver game = GameDriver.restart();
        game.toMainMenu();
        // Seven rows instead of nine, so options move from row 4 to row 2 and exit from row 8 to
        // row 6.
        assertEquals(7, game.field("menuListRows"));
        open(game, 2, 18);
        game.press(BACK);
        open(game, 6, 17);
        game.destroy();
    }

    @Test
    void helpTurnsFourteenPagesWithoutWrapping() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        open(game, 6, 19);
        // cursors[0] holds the help page; left on page 0 keeps it at 0, and the rights stop at 13,
        // the last of pages 0 to 13.
        game.press(LEFT);
        assertEquals(0, ((int[]) game.field("cursors"))[0]);
        for (int i = 0; i < 14; i++) {
            game.press(RIGHT);
        }
        assertEquals(13, ((int[]) game.field("cursors"))[0]);
        game.press(LEFT);
        assertEquals(12, ((int[]) game.field("cursors"))[0]);
        game.press(BACK);
        game.await(16);
        game.destroy();
    }

    @Test
    void creditsScrollAndReturn() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        open(game, 7, 20);
        // creditsScroll changes within a second with no key pressed, so the text moves on its own.
        Object first = game.field("creditsScroll");
        Thread.sleep(1000);
        assertNotEquals(first, game.field("creditsScroll"));
        game.press(BACK);
        game.await(16);
        game.destroy();
    }

    @Test
    void exitAsksAndYesEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        open(game, 8, 17);
        // FIRE on the exit question's first answer is no and returns to the menu; down then FIRE
        // is yes, which must set gameState to -1 and, after a pause, the support's destroyed flag.
        game.press(FIRE);
        game.await(16);
        open(game, 8, 17);
        game.press(DOWN);
        game.press(FIRE);
        assertTrue(game.waitFor(-1, 5000), "state " + game.state());
        Thread.sleep(500);
        assertTrue(MicroEmuTestSupport.destroyed);
    }

    @Test
    void hidingPausesTheLoopAndARaceResumesInThePauseMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        // The key is still held when the canvas hides; once the canvas returns, the menu cursor
        // must still be at row 0.
        game.hold(DOWN);
        game.hideAndShow(500);
        game.await(16);
        assertEquals(0, ((int[]) game.field("cursors"))[0], "the held key was dropped");
        game.press(FIRE);
        game.await(47);
        // Hidden during the race, the game comes back in the pause menu, scene 43, and FIRE there
        // resumes the race.
        game.hideAndShow(500);
        game.await(43);
        game.press(FIRE);
        game.await(47);
        game.destroy();
    }

    @Test
    void tapsActAsKeys() throws Exception {
        GameDriver game = GameDriver.start();
        game.await(11);
        // One tap on a language row both picks and confirms it, with y 95 landing on entry 1; y
        // 285 on the prompt then turns sound on, and any tap on the title opens the menu.
        game.tap(100, 95);
        game.await(14);
        assertEquals(1, game.field("langIndex"));
        game.tap(100, 285);
        game.await(15);
        assertEquals(true, game.field("soundOn"));
        game.tap(120, 200);
        game.await(16);
        // Row 6 of the main menu, help; its right arrow box turns the page; the right corner box is back.
        game.tap(120, 100 + 6 * 32);
        game.await(19);
        game.tap(200, 200);
        assertEquals(1, ((int[]) game.field("cursors"))[0]);
        game.tap(210, 390);
        game.await(16);
        game.destroy();
    }
}
