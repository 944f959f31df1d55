// Stand-in for the Paper server: loads plug-ins, runs their tasks and events, reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    public static final ScheduledExecutorService SERVER_THREAD = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    public static final ScheduledExecutorService ASYNC = Executors.newSingleThreadScheduledExecutor(daemon("Async tasks"));
    private static final String LINES = "join <name> <ping>, quit <name>, world <name> <NORMAL|NETHER|THE_END>, "
            + "spawn <world> <ENTITY_TYPE> <count>, chunks <world> <count>, tps <value>, stop";

    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, String> usages = new HashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private volatile double tps = 20.0;

    public StandInServer(File folder) {
        this.folder = folder;
        for (World.Environment environment : World.Environment.values()) {
            String name = environment == World.Environment.NORMAL ? "world" : "world_" + environment.name().toLowerCase();
            worlds.put(name, new StandInWorld(name, environment));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        System.out.println("Ready. Console lines: " + LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) System.out.println(server.console(line));
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the loader holds, as a server loads a jar, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        if (declared != null) {
            declared.forEach((command, info) -> {
                // Only declared command names are registered; aliases in plugin.yml are ignored
                // here, unlike Bukkit, which registers them as well.
                commands.put(command, plugin);
                usages.put(command, info != null && info.get("usage") != null ? info.get("usage").toString() : "/" + command);
            });
        }
        onServerThread(() -> {
            plugin.onEnable();
            return null;
        });
        plugins.add(plugin);
        return plugin;
    }

    /** Disables every plug-in; their players' quit events never reach them. */
    public void stop() throws Exception {
        for (JavaPlugin plugin : new ArrayList<>(plugins)) {
            onServerThread(() -> {
                plugin.onDisable();
                listeners.values().removeIf(owner -> owner == plugin);
                commands.values().removeIf(owner -> owner == plugin);
                return null;
            });
            plugins.remove(plugin);
        }
    }

    /** Runs one console line on the server thread and returns its answer. */
    public String console(String line) throws Exception {
        return onServerThread(() -> dispatch(line.trim().split("\\s+")));
    }

    private String dispatch(String[] a) {
        try {
            switch (a[0]) {
                case "join": {
                    StandInPlayer player = new StandInPlayer(a[1], Integer.parseInt(a[2]));
                    if (players.putIfAbsent(a[1], player) != null) return a[1] + " is already online";
                    fire(new PlayerJoinEvent(player));
                    return a[1] + " joined";
                }
                case "quit": {
                    StandInPlayer player = players.remove(a[1]);
                    if (player == null) return a[1] + " is not online";
                    fire(new PlayerQuitEvent(player));
                    return a[1] + " left";
                }
                case "world":
                    worlds.put(a[1], new StandInWorld(a[1], World.Environment.valueOf(a[2])));
                    return "World " + a[1] + " created";
                case "spawn": {
                    EntityType type = EntityType.valueOf(a[2]);
                    // All entities from one spawn line share one instance that only has getType,
                    // unlike Bukkit, where each entity is a distinct object.
                    Entity entity = () -> type;
                    world(a[1]).entities.addAll(Collections.nCopies(Integer.parseInt(a[3]), entity));
                    return "Spawned " + a[3] + " " + type + " in " + a[1];
                }
                case "chunks":
                    world(a[1]).chunks = Integer.parseInt(a[2]);
                    return a[2] + " chunks loaded in " + a[1];
                case "tps":
                    tps = Double.parseDouble(a[1]);
                    return "TPS set to " + tps;
                default:
                    return command(a);
            }
        } catch (RuntimeException e) {
            return "Cannot use '" + String.join(" ", a) + "' (" + e + "). Console lines: " + LINES;
        }
    }

    private String command(String[] a) {
        JavaPlugin plugin = commands.get(a[0].toLowerCase());
        if (plugin == null) return "Unknown command. Console lines: " + LINES + ", or a plug-in command";
        List<String> answer = new ArrayList<>();
        CommandSender sender = answer::add;
        if (!plugin.onCommand(sender, new Command(a[0].toLowerCase()), a[0], Arrays.copyOfRange(a, 1, a.length))) {
            answer.add(usages.get(a[0].toLowerCase()).replace("<command>", a[0]));
        }
        return String.join("\n", answer);
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private void fire(Object event) {
        for (Map.Entry<Listener, Plugin> listener : new ArrayList<>(listeners.entrySet())) {
            for (Method method : listener.getKey().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener.getKey(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        listener.getValue().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }

    private static <T> T onServerThread(Callable<T> task) throws Exception {
        try {
            return SERVER_THREAD.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    public double[] getTPS() {
        // Returns the one current value three times, unlike Paper, whose getTPS gives separate 1-,
        // 5- and 15-minute averages.
        return new double[] {tps, tps, tps};
    }

    @Override
    public String getIp() {
        // Always empty here; Bukkit returns the server-ip set in server.properties.
        return "";
    }

    @Override
    public int getPort() {
        // Fixed here; Bukkit returns the port configured in server.properties.
        return 25565;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy here, unlike Bukkit, which returns an unmodifiable live view of the
        // online players.
        return new ArrayList<>(players.values());
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20 here; Bukkit returns the configured player limit.
        return 20;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    private record StandInPlayer(String getName, int getPing) implements Player {
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class StandInWorld implements World {
        private final String name;
        private final Environment environment;
        private final List<Entity> entities = new ArrayList<>();
        private int chunks;

        StandInWorld(String name, Environment environment) {
            this.name = name;
            this.environment = environment;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Chunk[] getLoadedChunks() {
            Chunk[] loaded = new Chunk[chunks];
            // Every slot holds the same Chunk object here, unlike Bukkit, which returns a distinct
            // chunk for each loaded one.
            Arrays.fill(loaded, new Chunk() { });
            return loaded;
        }

        @Override
        public List<Entity> getEntities() {
            return new ArrayList<>(entities);
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }
    }
}
