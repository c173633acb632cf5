// Stand-in for a Minecraft server with Vault, which is not served here. It loads the plug-in named by
// plugin.yml as a real server does and lets console lines play the host's part: players joining,
// moving and running commands. Every change the plug-in makes to the server is printed.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in that plugin.yml names and turns console lines into joins, moves, permission
 * grants, balances and commands, printing each change the plug-in makes. The manager, services and
 * scheduler getters all return this one object. Worlds and players are kept in insertion order, so
 * the first world is the main one. Async tasks run on plain threads that run joins once input
 * ends.
 */
public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private final File container;
    private final PrintStream out;
    private final boolean vault;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Set<String> unloadedFolders = new HashSet<>();
    private final List<Thread> tasks = new ArrayList<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final String pluginName;
    private final String pluginVersion;
    private boolean enabled = true;

    private final Plugin vaultPlugin = new Plugin() {};

    /** Vault's economy, kept in memory; every balance starts at 0. */
    private final Economy economy = new Economy() {
        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(((Player) player).getName(), 0.0);
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player) - amount;
            balances.put(((Player) player).getName(), balance);
            print("[server] " + ((Player) player).getName() + " paid " + amount + ", balance " + balance);
            return new EconomyResponse(amount, balance);
        }
    };

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("CONSOLE: " + message); }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File container, PrintStream out, boolean vault) throws ReflectiveOperationException, IOException {
        this.container = container;
        this.out = out;
        this.vault = vault;
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));

        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        pluginName = String.valueOf(description.get("name"));
        pluginVersion = String.valueOf(description.get("version"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object name : map.keySet()) commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name), plugin));
        }
        Logger logger = new Logger(pluginName, null) {
            @Override
            public void log(LogRecord record) { print("[" + pluginName + "] " + record.getLevel() + ": " + record.getMessage()); }
        };
        plugin.init(this, new File(container, "plugins/" + pluginName), logger, commands);
        print("[server] Enabling " + pluginName + " v" + pluginVersion);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(args));
        boolean vault = !options.remove("--no-vault");
        File folder = new File(options.isEmpty() ? "." : options.get(0));
        new StandInServer(folder, System.out, vault).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Runs console lines until "stop" or the end of input, then waits for async tasks. */
    public void run(BufferedReader in) throws IOException, InterruptedException {
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("[server] error: " + e);
            }
        }
        List<Thread> running;
        synchronized (tasks) { running = new ArrayList<>(tasks); }
        for (Thread task : running) task.join();
    }

    private void handle(String line) {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = new StandInPlayer(words[1], worlds.get("world").getSpawnLocation());
                players.put(player.name, player);
                print("[server] " + player.name + " joined at " + describe(player.location));
                fire(new PlayerJoinEvent(player, player.name + " joined the game"));
            }
            case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "move" -> {
                StandInPlayer player = player(words[1]);
                Location from = player.location;
                float yaw = words.length > 5 ? Float.parseFloat(words[5]) : from.getYaw();
                float pitch = words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch();
                Location to = new Location(from.getWorld(), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw, pitch);
                fire(new PlayerMoveEvent(player, from, to));
                // A handler that teleported the player decides where the player ends up.
                if (player.location == from) player.location = to;
            }
            case "tab" -> {
                // Completion keeps a trailing empty word: "tab console mw " asks for the first argument.
                String[] all = line.stripLeading().split(" +", -1);
                CommandSender sender = all[1].equals("console") ? console : player(all[1]);
                PluginCommand command = commands.get(all[2]);
                TabCompleter completer = command == null || !enabled ? null : command.getTabCompleter();
                List<String> completions = completer == null ? List.of()
                        : completer.onTabComplete(sender, command, all[2], Arrays.copyOfRange(all, 3, all.length));
                print("[server] completions: " + String.join(" ", completions));
            }
            case "perm" -> player(words[1]).permissions.add(words[2]);
            case "money" -> balances.put(player(words[1]).name, Double.parseDouble(words[2]));
            default -> dispatch(console, words);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!enabled) {
            sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin " + pluginName + " v" + pluginVersion + " - plugin is disabled.");
        } else {
            // The executor's boolean result is dropped and no command permission is checked;
            // Bukkit sends the command's usage line when onCommand returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private void fire(Event event) {
        // Handlers run in registration order; Bukkit orders them by EventPriority instead.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                print("[server] Could not pass " + event.getClass().getSimpleName() + " to " + pluginName + ": "
                        + (e.getCause() == null ? e : e.getCause()));
            }
        }
    }

    private synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    private static String describe(Location location) {
        return location.getWorld().getName() + " (" + location.getX() + ", " + location.getY() + ", " + location.getZ()
                + ") facing (" + location.getYaw() + ", " + location.getPitch() + ")";
    }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override
    public File getWorldContainer() { return container; }

    /** Loads the world from its folder when the folder exists, else makes a new one there. */
    @Override
    public World createWorld(WorldCreator creator) {
        if (worlds.containsKey(creator.name())) return worlds.get(creator.name());
        StandInWorld world = new StandInWorld(creator);
        boolean existed = world.levelFile.exists();
        if (existed) world.read();
        else world.write();
        worlds.put(world.name, world);
        print("[server] world " + world.name + (existed ? " loaded" : " created") + ": environment " + creator.environment()
                + ", type " + creator.type() + ", generator "
                + (creator.generator() == null ? "none" : creator.generator().getClass().getSimpleName())
                + ", structures " + creator.generateStructures());
        return world;
    }

    /** Refuses the main world and a world with players in it, as a server does. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and nothing is written; the folder name is recorded so a later
        // async task can report its deletion.
        if (world == getWorlds().get(0) || !world.getPlayers().isEmpty()) return false;
        worlds.remove(world.getName());
        synchronized (unloadedFolders) { unloadedFolders.add(world.getName()); }
        print("[server] world " + world.getName() + " unloaded");
        return true;
    }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Player getPlayer(String name) { return players.get(name); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public Plugin getPlugin(String name) { return vault && name.equals("Vault") ? vaultPlugin : null; }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Whatever plug-in is passed, the one loaded plug-in is disabled and no onDisable runs;
        // Bukkit calls onDisable and cancels the plug-in's tasks.
        enabled = false;
        handlers.clear();
        print("[server] Disabling " + pluginName + " v" + pluginVersion);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods come from getMethods, so a private @EventHandler is never registered
        // here, while Bukkit also scans declared methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return vault && service == Economy.class ? new RegisteredServiceProvider<>(service.cast(economy)) : null;
    }

    /** Runs the task on its own thread, then reports the folders of unloaded worlds that are gone. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Each task gets its own new thread, and the returned task offers nothing to cancel it.
        Thread thread = new Thread(() -> {
            task.run();
            synchronized (unloadedFolders) {
                for (String name : new ArrayList<>(unloadedFolders)) {
                    if (new File(container, name).exists()) continue;
                    unloadedFolders.remove(name);
                    print("[server] world folder " + name + " deleted");
                }
            }
        });
        synchronized (tasks) { tasks.add(thread); }
        thread.start();
        return new BukkitTask() {};
    }

    private class StandInWorld implements World {
        private final String name;
        private final ChunkGenerator generator;
        private final File levelFile;
        private final Map<String, Material> blocks = new LinkedHashMap<>();
        private final Map<String, ChunkGenerator.ChunkData> chunks = new HashMap<>();
        private int spawnX = 0, spawnY = 64, spawnZ = 0;

        StandInWorld(WorldCreator creator) {
            name = creator.name();
            generator = creator.generator();
            levelFile = new File(new File(container, name), "level.dat");
        }

        /** level.dat holds the spawn and each block that was set, one per line. */
        void write() {
            StringBuilder text = new StringBuilder("spawn " + spawnX + " " + spawnY + " " + spawnZ + "\n");
            blocks.forEach((key, type) -> text.append("block ").append(key).append(" ").append(type).append("\n"));
            try {
                levelFile.getParentFile().mkdirs();
                Files.writeString(levelFile.toPath(), text);
            } catch (IOException e) {
                print("[server] could not save world " + name + ": " + e);
            }
        }

        void read() {
            try {
                for (String line : Files.readAllLines(levelFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(" ");
                    if (parts[0].equals("spawn")) {
                        spawnX = Integer.parseInt(parts[1]);
                        spawnY = Integer.parseInt(parts[2]);
                        spawnZ = Integer.parseInt(parts[3]);
                    } else if (parts[0].equals("block")) {
                        blocks.put(parts[1] + " " + parts[2] + " " + parts[3], Material.valueOf(parts[4]));
                    }
                }
            } catch (IOException e) {
                print("[server] could not read world " + name + ": " + e);
            }
        }

        /** A block that was set keeps its type; others come from the generator, else solid ground below y=64. */
        Material typeAt(int x, int y, int z) {
            Material set = blocks.get(x + " " + y + " " + z);
            if (set != null) return set;
            if (generator == null) return y < 64 ? Material.STONE : Material.AIR;
            // Chunks get an unseeded Random, so a generator that draws from it can differ between
            // runs, whereas Bukkit seeds it from the world seed.
            ChunkGenerator.ChunkData chunk = chunks.computeIfAbsent((x >> 4) + " " + (z >> 4),
                    key -> generator.generateChunkData(this, new Random(), x >> 4, z >> 4, new ChunkGenerator.BiomeGrid() {}));
            return chunk.getType(x & 15, y, z & 15);
        }

        @Override
        public String getName() { return name; }

        @Override
        public List<Player> getPlayers() {
            List<Player> here = new ArrayList<>();
            for (StandInPlayer player : players.values()) if (player.location.getWorld() == this) here.add(player);
            return here;
        }

        @Override
        public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ, 0, 0); }

        @Override
        public boolean setSpawnLocation(int x, int y, int z) {
            spawnX = x;
            spawnY = y;
            spawnZ = z;
            write();
            print("[server] world " + name + ": spawn set to (" + x + ", " + y + ", " + z + ")");
            return true;
        }

        @Override
        public Block getBlockAt(int x, int y, int z) {
            return new Block() {
                @Override
                public Material getType() { return typeAt(x, y, z); }

                @Override
                public void setType(Material type) {
                    blocks.put(x + " " + y + " " + z, type);
                    write();
                    print("[server] world " + name + ": block (" + x + ", " + y + ", " + z + ") set to " + type);
                }

                @Override
                public Location getLocation() { return new Location(StandInWorld.this, x, y, z, 0, 0); }
            };
        }

        @Override
        public <T> boolean setGameRule(GameRule<T> rule, T value) {
            print("[server] world " + name + ": game rule " + rule.getName() + " set to " + value);
            return true;
        }

        @Override
        public void setPVP(boolean pvp) { print("[server] world " + name + ": pvp set to " + pvp); }
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final Set<String> permissions = new HashSet<>();
        private Location location;

        StandInPlayer(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        @Override
        public void sendMessage(String message) { print(name + ": " + message); }

        /**
         * Only nodes granted by the perm console line count; permission defaults from plugin.yml,
         * which Bukkit applies, are ignored.
         */
        @Override
        public boolean hasPermission(String node) { return permissions.contains(node); }

        @Override
        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

        @Override
        public String getName() { return name; }

        @Override
        public boolean isOnline() { return players.get(name) == this; }

        @Override
        public Location getLocation() { return location; }

        @Override
        public World getWorld() { return location.getWorld(); }

        /** Moving into another world fires PlayerChangedWorldEvent once the player is there. */
        @Override
        public boolean teleport(Location to) {
            // No PlayerTeleportEvent is fired first, so no listener can cancel or redirect the
            // move as on Bukkit.
            World from = location.getWorld();
            location = to;
            print("[server] " + name + " teleported to " + describe(to));
            if (to.getWorld() != from) fire(new PlayerChangedWorldEvent(this, from));
            return true;
        }

        /** Steps along the look direction from the eye, 1.62 above the feet. */
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            double yaw = Math.toRadians(location.getYaw());
            double pitch = Math.toRadians(location.getPitch());
            double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
            for (double d = 0; d <= maxDistance; d += 0.01) {
                int x = (int) Math.floor(location.getX() + dx * d);
                int y = (int) Math.floor(location.getY() + 1.62 + dy * d);
                int z = (int) Math.floor(location.getZ() + dz * d);
                Block block = getWorld().getBlockAt(x, y, z);
                // Any non-air type stops the ray, fluids included, whereas Bukkit's
                // getTargetBlockExact ignores fluids and uses exact collision shapes.
                if (block.getType() != Material.AIR) return block;
            }
            return null;
        }

        @Override
        public void playSound(Location at, Sound sound, float volume, float pitch) {
            print("[server] " + name + " hears " + sound + " at " + describe(at));
        }

        @Override
        public void stopSound(Sound sound) { print("[server] " + sound + " stopped for " + name); }

        @Override
        public void setGameMode(GameMode mode) { print("[server] " + name + " game mode set to " + mode); }

        @Override
        public void setFallDistance(float distance) { print("[server] " + name + " fall distance set to " + distance); }
    }
}
