package host;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** A test class's one game on a fresh world folder, started before its tests and stopped after them. */
public abstract class GameTest {

    @TempDir
    protected static Path dir;
    // Public for the helpers that drive the game beside the tests, such as the manager's.
    public static Game game;
    public static Console console;

    // What a test class needs before the start (optional mods, window size) goes in a @RegisterExtension
    // BeforeAllCallback, which JUnit runs before this; what it needs after goes in its own @BeforeAll.
    @BeforeAll
    static void start() {
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        game.tick(1);
        console = new Console(game);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }
}
