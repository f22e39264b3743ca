import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The online screens, and ServerSession with HttpConnector under them, against the stand-in score server. */
class OnlineTest {

    private static ScoreServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ScoreServer(0, "LOCAL");
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.APP_PROPERTIES.put("GGI", "LOCAL");
    }

    private static ServerSession session(int port) {
        MicroEmuTestSupport.APP_PROPERTIES.put("LeadXPlayerURL", "http://127.0.0.1:" + port + "/lxp?d=");
        return new ServerSession(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
    }

    /** Polls once a frame, as the online screen does, until the request is no longer in flight. */
    private static int await(ServerSession session, Runnable poll) throws InterruptedException {
        for (int frame = 0; frame < 1000; frame++) {
            poll.run();
            int status = session.getResultCode();
            if (status != -1) {
                return status;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no reply");
    }

    private static ServerSession login(String token, String name) throws InterruptedException {
        ServerSession session = session(server.port());
        session.setUserToken(token);
        session.setNickname(name);
        session.setPlayerName(token);
        session.requestLogin(null);
        assertEquals(0, await(session, session::pollLogin));
        session.closeRequest();
        return session;
    }

    @Test
    void scoresOfTwoPlayersComeBackRanked() throws Exception {
        ServerSession alice = login("5550001111^DE", "ALICE");
        ServerSession bob = login("5552222222^FR", "BOB");
        alice.requestScore(900, 3, 1);
        assertEquals(0, await(alice, alice::pollScore));
        bob.requestScore(1000, 3, 1);
        assertEquals(0, await(bob, bob::pollScore));

        alice.requestTable(3, 10, 1, 0);
        assertEquals(0, await(alice, alice::pollTable));
        assertEquals(2, alice.getOwnRank());
        assertEquals(900, alice.getOwnScore());
        assertEquals(2, alice.getItemCount());
        assertEquals(1, alice.getRank(0));
        assertEquals("BOB", alice.getName(0));
        assertEquals(1000, alice.getScore(0));
        assertEquals("5552222222^FR", alice.getLabel(0));
        assertEquals("ALICE", alice.getName(1));
        assertEquals(900, alice.getScore(1));

        alice.requestRanking();
        assertEquals(0, await(alice, alice::pollRanking));
    }

    private static final int UP = -1, DOWN = -2, FIRE = -5;

    /** A first start to the main menu, with the online items and the score server on the given port. */
    private static GameDriver start(int port) throws Exception {
        MicroEmuTestSupport.APP_PROPERTIES.put("WCG", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("LeadXPlayerURL", "http://127.0.0.1:" + port + "/lxp?d=");
        GameDriver game = GameDriver.restart();
        game.toMainMenu();
        return game;
    }

    /** Main menu item 3, the notice, then the online menu: name, number, country and submit. */
    private static void toOnlineMenu(GameDriver game) throws Exception {
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(55);
        game.keys(FIRE);
        game.await(56);
    }

    @Test
    void aQuickOnlineRaceEndsInTheSubmitDialogAndTheMenuOverTheRaceSubmitsItsScoreBelowTheTopTen() throws Exception {
        // Ten better scores on China's board.
        for (int i = 0; i < 10; i++) {
            server.answer("f|11|i|LOCAL|n|P" + i + "|u|9" + i + "^CN|");
            server.answer("f|0|i|LOCAL|u|9" + i + "^CN|l|1|t|1|pn|9" + i + "^CN|s|5000|");
        }
        GameDriver game = start(server.port());
        // The main menu's cheat (2 1 6 8) on, whose race key 9 ends the race; then main menu item 2.
        game.keys('2', '1', '6', '8', DOWN, DOWN, FIRE);
        game.await(47);
        game.keys('9');
        for (int i = 0; i < 40 && game.state() == 47; i++) {
            game.keys(FIRE);
            Thread.sleep(300);
        }
        game.await(54);
        // The race's points, as if it had scored them.
        game.set("raceCash", 1234);
        game.keys(FIRE);
        game.await(56);
        // Over the race the menu has six rows: name, number, country, score, submit and leave.
        // The score row cannot be chosen.
        game.keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, game.field("onlineMode"));
        game.keys(DOWN, DOWN);
        assertEquals(5, ((int[]) game.field("cursors"))[1]);
        game.keys(UP, FIRE);
        game.await(57);
        // The race's points are the player's score on the board, ranked eleventh: the list has the
        // top ten and the player's own row under them.
        Object session = game.field("serverSession");
        assertEquals(1234, session.getClass().getMethod("getOwnScore").invoke(session));
        assertEquals(10, session.getClass().getMethod("getItemCount").invoke(session));
        assertEquals(11, ((int[]) game.field("cursors"))[1]);
        game.keys(FIRE);
        game.await(16);
        game.destroy();
    }

    @Test
    void theOnlineMenuTakesANameByMultiTapAndANumberSubmitsShowsTheListAndTakesTheServersNameForAKnownNumber() throws Exception {
        GameDriver game = start(server.port());
        toOnlineMenu(game);
        // Key 2 once is A; key 3 twice within a second is E.
        game.keys(FIRE, '2');
        Thread.sleep(1200);
        game.keys('3', '3');
        Thread.sleep(1200);
        game.keys(FIRE);
        assertEquals("AE", ((String[]) game.field("userFields"))[0]);
        game.keys(DOWN, FIRE, '5', '5', '5', FIRE);
        assertEquals("555", ((String[]) game.field("userFields"))[1]);
        // The menu is rebuilt on its first row after an entry; down three times reaches submit.
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(57);
        game.keys(FIRE);
        game.await(16);
        // A second submit logs in again, with the same number under the guest name: the server
        // answers error 5 with the name it holds for the number, and the menu takes that name.
        toOnlineMenu(game);
        game.keys(DOWN, FIRE, '5', '5', '5', FIRE, DOWN, DOWN, DOWN, FIRE);
        for (int i = 0; i < 100 && (Integer) game.field("requestStep") != -1; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(5, game.field("requestResult"));
        assertEquals("AE", ((String[]) game.field("userFields"))[0]);
        game.keys(FIRE);
        assertEquals(0, game.field("onlineMode"));
        game.destroy();
    }

    @Test
    void aTouchedAndTypedNameStopsAtItsLimitTheCountryListJumpsByLetterAndWithNoServerTheFailureGoesBack() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GameDriver game = start(closedPort);
        toOnlineMenu(game);
        // The name: A tapped on the keyboard's first cell, then eight keys in turn, of which the
        // last finds the eight places full.
        game.keys(FIRE);
        Thread.sleep(300);
        game.tap(54, ((int[]) game.field("textState"))[9] + 12);
        game.keys('2', '3', '4', '5', '6', '7', '8', '9');
        Thread.sleep(1200);
        game.keys(FIRE);
        assertEquals("AADGJMPT", ((String[]) game.field("userFields"))[0]);
        // In the country list key 8 twice (U) jumps to Ukraine.
        game.keys(DOWN, DOWN, FIRE, '8', '8');
        Thread.sleep(300);
        game.keys(FIRE);
        assertEquals("Ukraine", ((String[]) game.field("userFields"))[2]);
        game.keys(DOWN, DOWN, DOWN, FIRE);
        for (int i = 0; i < 100 && (Integer) game.field("requestStep") != -1; i++) {
            Thread.sleep(100);
        }
        assertEquals(-2, game.field("requestResult"));
        game.keys(FIRE);
        assertEquals(0, game.field("onlineMode"));
        assertEquals(56, game.state());
        game.destroy();
    }
}
