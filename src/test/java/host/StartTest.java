package host;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host starts server and client with the mod loaded, and the mod's command sees a vessel put into the world. */
class StartTest {

    @Test
    void drydockListNamesAVesselPutIntoTheWorld(@TempDir Path dir) {
        // Loaded through the Mixin loader (the session listener), as the game loads the mod.
        assertInstanceOf(MixinLoader.class, StartTest.class.getClassLoader());
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        Game game = Game.start();
        try {
            game.tick(1);
            new Console(game).vessel("test_barge", 3, 62, 3, 2, 1, 2, "stone");
            game.tick(1);
            List<String> feedback = game.command("/drydock list");
            assertTrue(feedback.stream().anyMatch(line -> line.contains("test_barge")), () -> "feedback: " + feedback);
        } finally {
            game.stop();
        }
    }
}
