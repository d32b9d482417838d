/*
 * Runs NovaHub end to end inside StandInProxy. Each test writes a config, or leaves it out, in a
 * fresh temporary plug-ins folder, feeds console lines, and then checks the captured transcript or
 * the config file. run sends System.out and System.err into one buffer for the whole load, run and
 * shutdown cycle, so messages, moves and log lines can be matched in the order they appeared.
 * checkUpdate puts a local HTTP page in front of that cycle and counts the requests it gets in a
 * shared counter. JUnit makes a new instance for each test, so requests and url start empty every
 * time.
 */
package it.valmerix.novahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInProxy;

final class NovaHubTest {

    /**
     * A new empty folder for each test; the plug-in's config is read from and written to
     * novahub/config.yml inside it.
     */
    @TempDir
    Path plugins;

    /**
     * Raised by every hit on the fake update page; disabledUpdateCheckSendsNoRequest expects it to
     * stay at 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by checkUpdate before the proxy starts; the admin notice must end with this same address
     * as its download link.
     */
    private String url;

    // Loads NovaHub in the stand-in proxy (servers hub and lobby) as its console start does, runs
    // the console lines and returns all that was printed and logged.
    private String run(String config, boolean awaitUpdateCheck, String... lines) throws Exception {
        // With a null config the folder stays empty, so the plug-in has to create its default file
        // itself.
        if (config != null) {
            Files.createDirectories(plugins.resolve("novahub"));
            Files.writeString(plugins.resolve("novahub/config.yml"), config);
        }
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        // System.out already points at the new stream here, so stderr shares the buffer and log
        // lines stay in order with the messages.
        System.setErr(System.out);
        try {
            StandInProxy proxy = new StandInProxy(plugins, "hub", "lobby");
            proxy.load(NovaHub.class);
            // Waits up to a minute for the scheduled update check to finish, so the later logins
            // see its result.
            if (awaitUpdateCheck) proxy.awaitTasks();
            // The proxy stops at the end of this input and fires ProxyShutdownEvent, so every run
            // also includes the shutdown log.
            proxy.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return output.toString();
    }

    // Serves the page on 127.0.0.1 as the update page, lets the check run, then logs in an admin
    // (bob) and a plain player (carol).
    private String checkUpdate(int status, String page, String updateSettings) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Builds YAML in which updateSettings must carry its own two-space indent, e.g. "
            // enabled: false" becomes a second key under update-checker.
            return run("update-checker:\n  hangar-url: \"" + url + "\"\n" + updateSettings + "\n", true,
                    "login bob lobby novahub.admin", "login carol lobby");
        } finally {
            // Stopped only after run returns, so the page stays up for the whole check.
            server.stop(0);
        }
    }

    @Test
    void enableWritesDefaultConfigAndRegistersHub() throws Exception {
        String output = run(null, false, "hub");
        assertTrue(Files.readString(plugins.resolve("novahub/config.yml")).contains("hub-server: \"hub\""));
        // The console is not a player, so hub must refuse it.
        assertTrue(output.contains("[console] [NovaHub] Only players can use this command."), output);
    }

    @Test
    void enableKeepsAndReadsExistingConfig() throws Exception {
        String config = "settings:\n  hub-server: \"lobby\"\nupdate-checker:\n  enabled: false\n";
        String output = run(config, false, "login alice hub", "as alice hub");
        // The file must match byte for byte, which shows the existing config was read and not
        // rewritten.
        assertEquals(config, Files.readString(plugins.resolve("novahub/config.yml")));
        assertTrue(output.contains("[alice] [NovaHub] Sending you to lobby...\nalice moved to lobby\n"), output);
    }

    @Test
    void hubSendsPlayerToHub() throws Exception {
        String output = run(null, false, "login alice lobby", "as alice hub");
        assertTrue(output.contains("[alice] [NovaHub] Sending you to hub...\nalice moved to hub\n"), output);
    }

    @Test
    void adminWhoLogsInAfterCheckIsToldOfNewerVersion() throws Exception {
        String output = checkUpdate(200, "<p>Latest release: v1.2.0</p>", "");
        assertTrue(output.contains("[bob] [NovaHub] A new update is available! Current: 1.0.1 Latest: 1.2.0 Download: " + url + "\n"), output);
        // carol lacks novahub.admin, so nothing at all may be sent to her.
        assertFalse(output.contains("[carol]"), output);
    }

    @Test
    void shutdownLogsGoodbye() throws Exception {
        assertTrue(run(null, false).contains("NovaHub disabled. Thanks for using NovaHub."));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "require-hub-permission: true | login alice lobby            | You do not have permission.",
        "require-hub-permission: true | login alice lobby novahub.use | Sending you to hub...",
        "hub-server: \"spawn\"         | login alice lobby            | The server spawn was not found in the proxy.",
        "hub-server: \"HUB\"           | login alice hub              | You are already connected to the hub."})
    void hubAnswersByPermissionAndServer(String setting, String login, String answer) throws Exception {
        String output = run("settings:\n  " + setting + "\nupdate-checker:\n  enabled: false\n", false, login, "as alice hub");
        // The last row expects the name "HUB" to match the server hub even though the case
        // differs.
        assertTrue(output.contains("[alice] [NovaHub] " + answer + "\n"), output);
    }

    // Equal, older, no dotted version, error status, missing trailing parts as 0, notice turned off.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "200 | Version 1.0.1       | ''                               | false",
        "200 | Version 1.0.0       | ''                               | false",
        "200 | Release 2 is coming | ''                               | false",
        "500 | Version 9.0         | ''                               | false",
        "200 | Version 1.0.1.0     | ''                               | false",
        "200 | Version 1.0.1.1     | ''                               | true",
        "200 | Version 1.2.0       | '  notify-admins-on-join: false' | false"})
    void adminIsToldOnlyOfNewerVersions(int status, String page, String updateSettings, boolean told) throws Exception {
        assertEquals(told, checkUpdate(status, page, updateSettings).contains("[bob]"));
    }

    @Test
    void disabledUpdateCheckSendsNoRequest() throws Exception {
        checkUpdate(200, "Version 1.2.0", "  enabled: false");
        // A count of 0 shows that no request was made at all, not just that a failure was ignored.
        assertEquals(0, requests.get());
    }
}
