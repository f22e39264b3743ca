import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The MIDlet's own start: GloftASP4 builds the canvas and its game thread, which runs the scenes. */
class GameStartTest {

    static int gameState() throws Exception {
        Field f = GameScreen.class.getDeclaredField("gameState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void startRunsTheLoopAndDestroyEndsIt() throws Exception {
        MicroEmuTestSupport.init();
        // Scene 1 reads the splash image, entry 1 of pack "/4"; the data files are not shipped yet.
        if (GameStartTest.class.getResource("/4") == null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
            MathUtilTest.writePack("/4", new byte[0], png.toByteArray());
        }
        GloftASP4 midlet = new GloftASP4();
        midlet.startApp();
        long end = System.currentTimeMillis() + 5000;
        while (gameState() == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(gameState() > 1, "the loop left scene 1");
        midlet.destroyApp(true);
        assertEquals(-1, gameState());
    }
}
