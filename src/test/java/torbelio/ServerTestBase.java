package torbelio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import net.minecraft.server.dedicated.DedicatedServer;

/**
 * Runs the stand-in dedicated server as its main does, on one run directory per test class (the
 * configs bind to their files once per JVM, and each test class gets its own JVM). Each test starts
 * with no saved vote data.
 */
public abstract class ServerTestBase {

    @ClassRule
    public static TemporaryFolder runDir = new TemporaryFolder();

    protected DedicatedServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startServer() throws IOException {
        // The previous test's stop saved its data here; deleting it gives each test an empty
        // start.
        dataFile("vote_data.json").delete();
        server = DedicatedServer.start(runDir.getRoot(), new PrintStream(printed, true, "UTF-8"));
        beforeEach();
    }

    /** Stops the server and starts it again on the same run directory, its saved data kept. */
    protected void restart() throws IOException {
        server.stop();
        startAgain();
    }

    /** Starts the server again on the same run directory, after a stop. */
    protected void startAgain() throws IOException {
        // Uses the same buffer as before, so the offsets in run keep counting across a restart.
        server = DedicatedServer.start(runDir.getRoot(), new PrintStream(printed, true, "UTF-8"));
    }

    /** What a test class sets up after the server starts. */
    protected void beforeEach() throws IOException {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        // Returns only the bytes printed from here on, so earlier output can never match.
        int start = printed.size();
        for (String line : lines) {
            server.handleLine(line);
        }
        return new String(printed.toByteArray(), start, printed.size() - start, StandardCharsets.UTF_8);
    }

    protected static void assertHas(String printed, String... expected) {
        for (String line : expected) {
            assertTrue("missing: " + line + "\nin:\n" + printed, printed.contains(line));
        }
    }

    /** The four players of the issues: Bob, Ann, Cid and Op, all of Konoha. */
    protected void loginPlayers() {
        // Ann, level 20, is above the default voting minimum of 10 but below the running minimum
        // of 50; the trailing op makes Op an operator.
        run("login Bob 1 Jonin 60", "login Ann 1 Genin 20", "login Cid 1 Jonin 60", "login Op 1 Kage 90 op");
    }

    protected static File dataFile(String name) {
        return new File(runDir.getRoot(), "config/TorbeLio/" + name);
    }

    protected static String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Replaces the first place of a text in a config file, for a later reload. */
    protected static void write(String name, String text) throws IOException {
        // Overwrites the whole file, creating config/TorbeLio first so this works before any
        // start.
        dataFile(name).getParentFile().mkdirs();
        Files.write(dataFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void edit(String name, String from, String to) throws IOException {
        // Replaces only the first match, taken literally; if the text is not found, the file is
        // left as it was.
        write(name, read(name).replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to)));
    }
}
