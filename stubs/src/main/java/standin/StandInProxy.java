// Stand-in for the Velocity proxy: loads one plug-in and drives it from a console.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, CommandManager, Scheduler {

    private final Path pluginsFolder;
    private final List<String> servers;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Source console = new Source("console", null);
    private Object plugin;

    public StandInProxy(Path pluginsFolder, String... servers) {
        this.pluginsFolder = pluginsFolder;
        this.servers = List.of(servers);
    }

    // Usage: StandInProxy PLUGIN_CLASS SERVER...
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("plugins"), Arrays.copyOfRange(args, 1, args.length));
        proxy.load(Class.forName(args[0]));
        proxy.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // Builds the plug-in with Guice as Velocity does, then fires ProxyInitializeEvent.
    public void load(Class<?> pluginClass) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        Logger logger = LoggerFactory.getLogger(id);
        // Only ProxyServer, the Logger and the @DataDirectory Path can be injected here, unlike
        // Velocity, which also binds its managers, the plug-in's container and its description.
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
        }).getInstance(pluginClass);
        fire(new ProxyInitializeEvent());
    }

    // Runs console lines until "end" or end of input, then fires ProxyShutdownEvent.
    public void run(BufferedReader console) throws IOException {
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("end")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("login") && words.length >= 3) {
                StandInPlayer player = new StandInPlayer(words[1], Set.of(Arrays.copyOfRange(words, 3, words.length)));
                player.server = (Server) getServer(words[2]).orElse(null);
                players.put(player.name, player);
                fire(new PostLoginEvent(player));
            } else if (words[0].equals("as") && words.length >= 3) {
                dispatch(players.get(words[1]), words[2]);
            } else if (!words[0].isEmpty()) {
                dispatch(this.console, words[0]);
            }
        }
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
    }

    // Lets the tasks already scheduled run, then stops the scheduler.
    public void awaitTasks() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);
    }

    private void dispatch(CommandSource source, String alias) {
        // A name with no registered SimpleCommand gets an unknown-command message here, even from
        // a player, unlike Velocity, which passes a player's unhandled command on to the backend
        // server.
        if (commands.get(alias) instanceof SimpleCommand command) {
            command.execute(() -> source);
        } else {
            source.sendMessage(Component.text("Unknown command: " + alias));
        }
    }

    // Hands the event to each @Subscribe method whose parameter takes it.
    private void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    // Finds a registered server by name, ignoring case.
    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return servers.stream().filter(name::equalsIgnoreCase).findFirst().map(Server::new);
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias, command);
        for (String other : otherAliases) {
            commands.put(other, command);
        }
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long delayMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            }
        };
    }

    private record Server(String name) implements RegisteredServer, ServerConnection {
        @Override
        public ServerInfo getServerInfo() {
            return new ServerInfo(name);
        }
    }

    // Prints each message as "[NAME] plain text"; the console (no permission set) has every permission.
    private static class Source implements CommandSource {
        final String name;
        private final Set<String> permissions;

        Source(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            // Only the plain text is printed, so colours and click or hover events are lost,
            // unlike Velocity, which sends the whole component to the client.
            System.out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    private static final class StandInPlayer extends Source implements Player {
        private Server server;

        StandInPlayer(String name, Set<String> permissions) {
            super(name, permissions);
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // The move takes effect at once and never fails here, unlike Velocity, where
            // fireAndForget connects asynchronously and a failed connection leaves the player
            // where they were.
            return () -> {
                server = (Server) target;
                System.out.println(name + " moved to " + server.name());
            };
        }
    }
}
