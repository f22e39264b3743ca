import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ServerSession and HttpConnector against the stand-in score server, as the online screens use them. */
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
        assertEquals(0, await(alice, alice::pollTrack));
        bob.requestScore(1000, 3, 1);
        assertEquals(0, await(bob, bob::pollTrack));

        alice.requestLevel(3, 10, 1, 0);
        assertEquals(0, await(alice, alice::pollLevel));
        assertEquals(2, alice.getScoreBase());
        assertEquals(900, alice.getScoreBonus());
        assertEquals(2, alice.getItemCount());
        assertEquals(1, alice.getId(0));
        assertEquals("BOB", alice.getName(0));
        assertEquals(1000, alice.getSize(0));
        assertEquals("5552222222^FR", alice.getLabel(0));
        assertEquals("ALICE", alice.getName(1));
        assertEquals(900, alice.getSize(1));

        alice.requestRanking();
        assertEquals(0, await(alice, alice::pollRanking));
    }

    @Test
    void noServerGivesTheFailureCode() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerSession session = session(closedPort);
        session.setUserToken("5550001111^DE");
        session.setNickname("ALICE");
        session.requestLogin(null);
        assertEquals(-2, await(session, session::pollLogin));
    }

    @Test
    void aQuickOnlineRaceEndsInTheSubmitDialogAndTheMenuOverTheRaceSubmitsItsScore() throws Exception {
        final int DOWN = -2, UP = -1, FIRE = -5;
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.APP_PROPERTIES.put("WCG", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("GGI", "LOCAL");
        MicroEmuTestSupport.APP_PROPERTIES.put("LeadXPlayerURL", "http://127.0.0.1:" + server.port() + "/lxp?d=");
        GameDriver game = GameDriver.restart();
        game.toMainMenu();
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
        game.set("bonus2", 1234);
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
        // The race's points are the player's score on the board; the first on the country's
        // board ranks first, and that row is highlighted.
        Object session = game.field("serverSession");
        assertEquals(1234, session.getClass().getMethod("getScoreBonus").invoke(session));
        assertEquals(1, ((int[]) game.field("cursors"))[1]);
        game.keys(FIRE);
        game.await(16);
        game.destroy();
    }

    @Test
    void theOnlineMenuTakesANameByMultiTapAndANumberSubmitsShowsTheListAndTakesTheServersNameForAKnownNumber() throws Exception {
        final int DOWN = -2, FIRE = -5;
        MicroEmuTestSupport.APP_PROPERTIES.put("WCG", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("LeadXPlayerURL", "http://127.0.0.1:" + server.port() + "/lxp?d=");
        GameDriver game = GameDriver.restart();
        game.toMainMenu();
        // Main menu item 3, the notice, then the online menu: name, number, country and submit.
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(55);
        game.keys(FIRE);
        game.await(56);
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
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(55);
        game.keys(FIRE);
        game.await(56);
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
        final int DOWN = -2, FIRE = -5;
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MicroEmuTestSupport.APP_PROPERTIES.put("WCG", "1");
        MicroEmuTestSupport.APP_PROPERTIES.put("LeadXPlayerURL", "http://127.0.0.1:" + closedPort + "/lxp?d=");
        GameDriver game = GameDriver.restart();
        game.toMainMenu();
        game.keys(DOWN, DOWN, DOWN, FIRE);
        game.await(55);
        game.keys(FIRE);
        game.await(56);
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
