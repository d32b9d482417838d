/*
 * Runs as a Velocity proxy plugin that sends players to one configured hub server with a /hub
 * command and can check a web page for a newer release. On proxy start, loadConfig fills the
 * settings and message fields from config.yml, and the command and update check are set up only
 * after that. The update check runs once on a scheduler thread and writes latestVersion and
 * updateAvailableFlag. The login handler and message formatting read those two fields from other
 * threads. Every player-facing text goes through apply for placeholders and then color for
 * MiniMessage parsing.
 */
package it.valmerix.novahub;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;
import net.kyori.adventure.text.minimessage.MiniMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

/**
 * Annotation values must be compile-time constants, which is why the version and URL come from the
 * static final String literals below.
 */
@Plugin(
        id = "novahub",
        name = "NovaHub",
        version = NovaHub.VERSION,
        description = "Powerful and lightweight Velocity hub plugin",
        authors = {"ExampleDev"},
        url = NovaHub.DEFAULT_HANGAR_URL
)
public final class NovaHub {

    // Also serves as the local side of isNewerVersion and as the value of %current%.
    public static final String VERSION = "1.0.1";
    public static final String DEFAULT_HANGAR_URL = "https://hangar.example/ExampleDev/NovaHub";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    // One shared parser is reused for every message sent.
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // These fields stay null until loadConfig reads them, and they keep whatever it managed to set
    // if loading fails partway.
    private String hubServer;
    private String hangarUrl;

    private boolean updateCheckerEnabled;
    private boolean notifyAdminsOnJoin;
    private boolean requireHubPermission;
    private String hubPermission;
    private String adminPermission;

    private String prefix;
    private String connecting;
    private String alreadyInHub;
    private String serverNotFound;
    private String onlyPlayers;
    private String noPermission;
    private String updateAvailable;

    // Both are volatile because the scheduler task writes them while login events and commands
    // read them on other threads; latestVersion stays null until a check finds a version.
    private volatile String latestVersion;
    private volatile boolean updateAvailableFlag;

    @Inject
    public NovaHub(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Must run first, because command handling and the update check both read fields that
        // loadConfig sets.
        loadConfig();

        proxy.getCommandManager().register("hub", new HubCommand());

        logger.info("============================================");
        logger.info("NovaHub enabled! Version: {}", VERSION);
        logger.info("Developed by ExampleDev");
        logger.info("Hub server: {}", hubServer);
        logger.info("============================================");

        // Only schedules the check, so initialization returns without waiting for the network.
        if (updateCheckerEnabled) {
            checkForUpdates(false, null);
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        logger.info("NovaHub disabled. Thanks for using NovaHub.");
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // The flag stays false until the background check has finished, so players who join
        // earlier get no notice.
        if (!notifyAdminsOnJoin || !updateAvailableFlag) return;

        Player player = event.getPlayer();
        if (player.hasPermission(adminPermission)) {
            player.sendMessage(color(apply(updateAvailable)));
        }
    }

    // As an inner class it reads the outer fields on every call, so it always uses the values held
    // at that moment.
    private final class HubCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();

            if (!(source instanceof Player player)) {
                source.sendMessage(color(apply(onlyPlayers)));
                return;
            }

            // The permission is checked only when require-hub-permission is true; otherwise every
            // player may use the command.
            if (requireHubPermission && !player.hasPermission(hubPermission)) {
                player.sendMessage(color(apply(noPermission)));
                return;
            }

            // A missing server is reported before the already-in-hub test, so a wrong hub-server
            // name always yields serverNotFound.
            Optional<RegisteredServer> server = proxy.getServer(hubServer);
            if (server.isEmpty()) {
                player.sendMessage(color(apply(serverNotFound)));
                return;
            }

            if (player.getCurrentServer().isPresent()) {
                ServerConnection current = player.getCurrentServer().get();
                // The name comparison ignores case, so a configured "Hub" still matches a current
                // server named "hub".
                if (current.getServerInfo().getName().equalsIgnoreCase(hubServer)) {
                    player.sendMessage(color(apply(alreadyInHub)));
                    return;
                }
            }

            player.sendMessage(color(apply(connecting)));
            // The connecting message is sent before the transfer, and the result of the request is
            // not reported back to the player.
            player.createConnectionRequest(server.get()).fireAndForget();
        }
    }

    private void loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            Path configPath = dataDirectory.resolve("config.yml");
            // The default file is written only when none exists, so an existing file is never
            // overwritten; keys it lacks fall back to the defaults passed to the getters below.
            if (!Files.exists(configPath)) {
                Files.writeString(configPath, defaultConfig(), StandardCharsets.UTF_8);
            }

            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(configPath)
                    .build();

            CommentedConfigurationNode root = loader.load();

            // Each fallback matches the value in defaultConfig, so a partial file behaves like the
            // generated one.
            hubServer = root.node("settings", "hub-server").getString("hub");
            requireHubPermission = root.node("settings", "require-hub-permission").getBoolean(false);
            hubPermission = root.node("permissions", "hub").getString("novahub.use");
            adminPermission = root.node("permissions", "admin").getString("novahub.admin");

            updateCheckerEnabled = root.node("update-checker", "enabled").getBoolean(true);
            notifyAdminsOnJoin = root.node("update-checker", "notify-admins-on-join").getBoolean(true);
            hangarUrl = root.node("update-checker", "hangar-url").getString(DEFAULT_HANGAR_URL);

            prefix = root.node("messages", "prefix").getString("<dark_gray>[<aqua>NovaHub</aqua><dark_gray>]</dark_gray>");
            connecting = root.node("messages", "connecting").getString("%prefix% <green>Sending you to <yellow>%server%</yellow>...</green>");
            alreadyInHub = root.node("messages", "already-in-hub").getString("%prefix% <red>You are already connected to the hub.</red>");
            serverNotFound = root.node("messages", "server-not-found").getString("%prefix% <red>The server <yellow>%server%</yellow> was not found in the proxy.</red>");
            onlyPlayers = root.node("messages", "only-players").getString("%prefix% <red>Only players can use this command.</red>");
            noPermission = root.node("messages", "no-permission").getString("%prefix% <red>You do not have permission.</red>");
            updateAvailable = root.node("messages", "update-available").getString("%prefix% <yellow>A new update is available!</yellow> <gray>Current:</gray> <red>%current%</red> <gray>Latest:</gray> <green>%latest%</green> <gray>Download:</gray> <aqua>%url%</aqua>");

        } catch (IOException exception) {
            // The error is logged and not rethrown, so the command is still registered even if
            // some fields remain null.
            logger.error("Could not load NovaHub config.yml", exception);
        }
    }

    private void checkForUpdates(boolean manual, CommandSource feedbackTarget) {
        if (!updateCheckerEnabled) return;

        // Runs once, one second after scheduling, off the calling thread; the results reach other
        // threads through the volatile fields.
        proxy.getScheduler().buildTask(this, () -> {
            try {
                String html = readUrl(hangarUrl);
                String found = findVersion(html);

                // When no version is found, latestVersion and the flag keep their previous values.
                if (found == null) {
                    logger.warn("NovaHub update check completed, but no version was detected from Hangar.");
                    return;
                }

                latestVersion = found;
                // A check can also reset the flag to false when the found version is equal to or
                // older than VERSION.
                updateAvailableFlag = isNewerVersion(found, VERSION);

                if (updateAvailableFlag) {
                    logger.warn("A new NovaHub update is available! Current: {} Latest: {} Download: {}", VERSION, found, hangarUrl);
                }
            } catch (Exception exception) {
                // Every exception is caught here, including network timeouts and HTTP errors, and
                // only its message is logged.
                logger.warn("NovaHub update check failed: {}", exception.getMessage());
            }
        }).delay(1, TimeUnit.SECONDS).schedule();
    }

    private String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // Connecting and reading each give up after five seconds, which keeps the scheduler task
        // from hanging indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "NovaHub UpdateChecker");

        StringBuilder result = new StringBuilder();
        // HttpURLConnection.getInputStream throws IOException for error status codes, and that
        // exception propagates to the catch in checkForUpdates.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is re-joined with a newline, so the regex sees the page as one string.
                result.append(line).append('\n');
            }
        } finally {
            connection.disconnect();
        }

        return result.toString();
    }

    // Takes the first dotted number that follows "version", "release" or "download" in the page
    private String findVersion(String html) {
        if (html == null) return null;

        // The match is case-insensitive and allows up to 120 non-digit characters between the
        // keyword and a number that needs at least one dot; for example "Version: 1.2.3" gives
        // "1.2.3" and "release v2.0" gives "2.0".
        Matcher matcher = Pattern.compile("(?i)(?:version|release|download)[^0-9]{0,120}([0-9]+\\.[0-9]+(?:\\.[0-9]+)*)").matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    // Compares part by part and treats missing parts as 0; for example remote "1.1" against local
    // "1.0.1" is already greater at the second part and returns true, while "1.0" against "1.0.0"
    // returns false because all parts are equal.
    private boolean isNewerVersion(String remote, String local) {
        String[] remoteParts = remote.split("\\.");
        String[] localParts = local.split("\\.");
        int max = Math.max(remoteParts.length, localParts.length);

        for (int i = 0; i < max; i++) {
            int remoteNumber = i < remoteParts.length ? parseInt(remoteParts[i]) : 0;
            int localNumber = i < localParts.length ? parseInt(localParts[i]) : 0;

            if (remoteNumber > localNumber) return true;
            if (remoteNumber < localNumber) return false;
        }

        return false;
    }

    private int parseInt(String value) {
        try {
            // Non-digits are removed first, so "3-beta" becomes 3; an empty result or a value too
            // large for int throws and gives 0.
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    // String.replace works on literal text, not regex. Because %prefix% is replaced first, any
    // %server% or other placeholder written inside the prefix is also filled in by the later
    // steps.
    private String apply(String message) {
        if (message == null) return "";
        return message
                .replace("%prefix%", prefix == null ? "" : prefix)
                .replace("%server%", hubServer == null ? "hub" : hubServer)
                .replace("%current%", VERSION)
                .replace("%latest%", latestVersion == null ? "Unknown" : latestVersion)
                .replace("%url%", hangarUrl == null ? DEFAULT_HANGAR_URL : hangarUrl);
    }

    private Component color(String message) {
        // A null message becomes an empty component rather than failing to parse.
        return miniMessage.deserialize(message == null ? "" : message);
    }

    private String defaultConfig() {
        // The text block strips the common leading indentation, so the file gets the YAML nesting
        // shown here; it is written only when config.yml is missing.
        return """
                # ============================================
                # NovaHub
                # Powerful Velocity hub plugin
                # Developed by ExampleDev
                # ============================================

                settings:
                  # This must match the server name inside velocity.toml
                  hub-server: "hub"
                  # Keep false if every player can use /hub
                  require-hub-permission: false

                permissions:
                  hub: "novahub.use"
                  admin: "novahub.admin"

                update-checker:
                  enabled: true
                  notify-admins-on-join: true
                  hangar-url: "https://hangar.example/ExampleDev/NovaHub"

                messages:
                  prefix: "<dark_gray>[<aqua>NovaHub</aqua><dark_gray>]</dark_gray>"
                  connecting: "%prefix% <green>Sending you to <yellow>%server%</yellow>...</green>"
                  already-in-hub: "%prefix% <red>You are already connected to the hub.</red>"
                  server-not-found: "%prefix% <red>The server <yellow>%server%</yellow> was not found in the proxy.</red>"
                  only-players: "%prefix% <red>Only players can use this command.</red>"
                  no-permission: "%prefix% <red>You do not have permission.</red>"
                  update-available: "%prefix% <yellow>A new update is available!</yellow> <gray>Current:</gray> <red>%current%</red> <gray>Latest:</gray> <green>%latest%</green> <gray>Download:</gray> <aqua>%url%</aqua>"
                  update-none: "%prefix% <green>You are using the latest version.</green>"
                  update-failed: "%prefix% <red>Unable to check for updates right now.</red>"
                """;
    }
}
