/*
 * Runs a Bukkit plugin behind the single /mw command that creates, teleports between, deletes and
 * reports on extra worlds, and that defines box-shaped teleport portals. Created worlds are
 * recorded in config.yml as "name:ENV:style" strings; loadSavedWorlds replays them at startup, and
 * the style part is looked up again by the gamemode, void-rescue, music and status logic to pick
 * per-style settings. Portals live in a separate portals.yml keyed by lowercase name; players mark
 * two corner blocks with pos1 and pos2, held in memory per UUID, before portal create can store
 * the box, and settarget adds the destination afterwards. A move listener tests each
 * block-changing step against the portal boxes in the player's world until one matches, while join
 * and world-change listeners apply music and the configured gamemode. Paid teleports charge
 * through the Vault economy, which onEnable requires before it registers anything.
 */
package com.example.worldmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldManagerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Vault economy provider filled in by setupEconomy; onEnable returns before registering the
     * command if none is found, so the tp branch only runs once this is set.
     */
    private static Economy econ = null;

    /**
     * Corner blocks chosen with /mw pos1 and /mw pos2, keyed by player UUID; an entry is only
     * replaced by that player's next selection, and portal create needs both entries for the same
     * player.
     */
    private final Map<UUID, Location> pos1Map = new HashMap<>();
    private final Map<UUID, Location> pos2Map = new HashMap<>();

    /**
     * portals.yml and its in-memory contents; every portal edit goes to portalsConfig and is
     * written back with savePortalsConfig, and the move listener reads it directly on each step.
     */
    private File portalsFile;
    private FileConfiguration portalsConfig;

    @Override
    public void onEnable() {
        // Copies the default config.yml out of the plugin jar only when the data folder has none,
        // so an edited file is left untouched.
        saveDefaultConfig();
        createPortalsConfig();

        // Without an economy the plugin disables itself and returns, so the command, listeners and
        // saved worlds are never set up.
        if (!setupEconomy()) {
            getLogger().severe("Disabled due to no Vault dependency found!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // getCommand returns null when mw is not declared in the plugin descriptor; the check
        // skips registration instead of throwing.
        if (getCommand("mw") != null) {
            getCommand("mw").setExecutor(this);
            getCommand("mw").setTabCompleter(this);
        }

        getServer().getPluginManager().registerEvents(this, this);

        // Loads each world recorded by /mw create so they exist again after a restart.
        loadSavedWorlds();

        getLogger().info("WorldManager V12.6 (Compilation Fix) has been enabled!");
    }

    private boolean setupEconomy() {
        // Fails both when Vault itself is absent and when no plugin has registered an Economy
        // service with it.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    private void createPortalsConfig() {
        portalsFile = new File(getDataFolder(), "portals.yml");
        // A new file is seeded with an empty portals section; the final load below then runs
        // whether the file existed, was just created, or could not be created.
        if (!portalsFile.exists()) {
            portalsFile.getParentFile().mkdirs();
            try {
                portalsFile.createNewFile();
                portalsConfig = YamlConfiguration.loadConfiguration(portalsFile);
                portalsConfig.set("portals", new HashMap<String, String>());
                portalsConfig.save(portalsFile);
            } catch (IOException e) {
                getLogger().severe("Could not dynamically create blank portals.yml!");
            }
        }
        portalsConfig = YamlConfiguration.loadConfiguration(portalsFile);
    }

    private void savePortalsConfig() {
        // Write failures are only logged, so the in-memory portals stay changed even when the file
        // on disk does not.
        try { portalsConfig.save(portalsFile); } catch (IOException e) {
            getLogger().severe("Could not save portals.yml!");
        }
    }

    private void loadSavedWorlds() {
        // Each entry has the form name:ENV:style as written by /mw create, and entries with fewer
        // than three parts are skipped; "arena:NETHER:void" creates world arena with the NETHER
        // environment and the void generator. An environment name that valueOf does not know
        // throws IllegalArgumentException out of this loop.
        List<String> savedWorlds = getConfig().getStringList("worlds");
        for (String entry : savedWorlds) {
            String[] parts = entry.split(":");
            if (parts.length >= 3) {
                String worldName = parts[0];
                World.Environment env = World.Environment.valueOf(parts[1]);
                String style = parts[2];
                createWorldInstance(worldName, env, style);
            }
        }
    }

    /**
     * Looks up messages.<key>, falling back to a text naming the missing key, then treats
     * placeholders as search/replacement pairs: ("%world%", "lobby") turns "Created %world%" into
     * "Created lobby". A trailing unpaired placeholder is ignored, and & colour codes become §
     * codes at the end.
     */
    private void sendMessage(CommandSender sender, String key, String... placeholders) {
        String msg = getConfig().getString("messages." + key, "Missing message: " + key);
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                msg = msg.replace(placeholders[i], placeholders[i + 1]);
            }
        }
        sender.sendMessage(msg.replace("&", "§"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each branch below matches the lowercased first argument and returns true, so Bukkit
        // never prints its own usage text.
        if (args.length == 0) { sendHelp(sender); return true; }

        String sub = args[0].toLowerCase();

        // /mw gamemode [world_name] [mode]
        if (sub.equals("gamemode")) {
            if (!sender.hasPermission("worldmanager.admin")) {
                sendMessage(sender, "no-permission");
                return true;
            }

            if (args.length < 3) {
                sender.sendMessage("§cUsage: /mw gamemode [world_name] [survival/creative/adventure/spectator]");
                return true;
            }

            String targetWorldName = args[1];
            // Uppercased so that input such as "creative" matches GameMode.CREATIVE in the valueOf
            // below.
            String modeInput = args[2].toUpperCase();

            // Check if the world is currently loaded on the server
            if (Bukkit.getWorld(targetWorldName) == null) {
                sender.sendMessage("§c[WorldManager] World '" + targetWorldName + "' is not loaded or does not exist!");
                return true;
            }

            try {
                // Convert and verify that the selected string is a valid native Bukkit gamemode
                GameMode parsedGM = GameMode.valueOf(modeInput);
                
                // Save change permanently to config.yml
                getConfig().set("world-gamemodes." + targetWorldName, parsedGM.name());
                // The override is only stored here; players receive it the next time
                // handleGameModeSwitch runs for them, on join, world change or portal use.
                saveConfig();
                
                sender.sendMessage("§a[WorldManager] Successfully set default gamemode for §e" + targetWorldName + " §ato §b" + parsedGM.name() + "§a!");
            } catch (IllegalArgumentException e) {
                sender.sendMessage("§cInvalid gamemode! Use: SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR");
            }
            return true;
        }

        if (sub.equals("pos1") || sub.equals("pos2")) {
            if (!(sender instanceof Player)) { sendMessage(sender, "player-only"); return true; }
            if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
            
            Player player = (Player) sender;
            // Ray-traces up to 5 blocks along the player's view, so the corner is the block looked
            // at, not the block the player stands on.
            Block target = player.getTargetBlockExact(5);
            
            if (target == null || target.getType() == Material.AIR) {
                player.sendMessage("§cYou must look at a block within 5 blocks to set the position!");
                return true;
            }
            
            Location loc = target.getLocation();
            if (sub.equals("pos1")) {
                pos1Map.put(player.getUniqueId(), loc);
                player.sendMessage("§a[WorldManager] Position 1 set to: (" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")");
            } else {
                pos2Map.put(player.getUniqueId(), loc);
                player.sendMessage("§a[WorldManager] Position 2 set to: (" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")");
            }
            return true;
        }

        if (sub.equals("portal")) {
            if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
            // An action other than create, settarget or delete falls out of this branch and
            // reaches sendHelp at the end of the method.
            if (args.length < 2) { sender.sendMessage("§cUsage: /mw portal [create/settarget/delete]"); return true; }
            String action = args[1].toLowerCase();

            if (action.equals("create")) {
                if (!(sender instanceof Player)) { sendMessage(sender, "player-only"); return true; }
                if (args.length < 4) { sender.sendMessage("§cUsage: /mw portal create [name] [permission_node/false]"); return true; }
                Player player = (Player) sender;
                String portalName = args[2].toLowerCase();
                String reqPerm = args[3];

                Location p1 = pos1Map.get(player.getUniqueId());
                Location p2 = pos2Map.get(player.getUniqueId());

                if (p1 == null || p2 == null) { player.sendMessage("§cYou must set both /mw pos1 and /mw pos2 before creating a portal!"); return true; }
                // The stored box carries one world name, so corners from two worlds are refused.
                if (!p1.getWorld().equals(p2.getWorld())) { player.sendMessage("§cBoth positions must be in the same world!"); return true; }

                // "none" and "false", in any case, are both stored as the literal "false", which
                // the move listener treats as no permission required.
                if (reqPerm.equalsIgnoreCase("false") || reqPerm.equalsIgnoreCase("none")) {
                    reqPerm = "false";
                }

                // Coordinates are stored as min/max per axis so corner order does not matter: p1
                // (5, 70, -3) and p2 (2, 72, -1) give X 2..5, Y 70..72, Z -3..-1. Re-creating an
                // existing name overwrites these keys but leaves an earlier target subsection in
                // place.
                String path = "portals." + portalName + ".";
                portalsConfig.set(path + "world", p1.getWorld().getName());
                portalsConfig.set(path + "minX", Math.min(p1.getBlockX(), p2.getBlockX()));
                portalsConfig.set(path + "maxX", Math.max(p1.getBlockX(), p2.getBlockX()));
                portalsConfig.set(path + "minY", Math.min(p1.getBlockY(), p2.getBlockY()));
                portalsConfig.set(path + "maxY", Math.max(p1.getBlockY(), p2.getBlockY()));
                portalsConfig.set(path + "minZ", Math.min(p1.getBlockZ(), p2.getBlockZ()));
                portalsConfig.set(path + "maxZ", Math.max(p1.getBlockZ(), p2.getBlockZ()));
                portalsConfig.set(path + "permission", reqPerm);
                
                // Default messages
                portalsConfig.set(path + "message-success", "&a[Portal] Whoosh! You have been teleported via " + portalName + ".");
                portalsConfig.set(path + "message-failure", "&c[Portal] You do not have the required rank to pass through here!");
                savePortalsConfig();

                player.sendMessage("§aPortal '" + portalName + "' created with permission: §e" + reqPerm);
                return true;
            }

            if (action.equals("settarget")) {
                if (!(sender instanceof Player)) { sendMessage(sender, "player-only"); return true; }
                if (args.length < 3) { sender.sendMessage("§cUsage: /mw portal settarget [name]"); return true; }
                Player player = (Player) sender;
                String portalName = args[2].toLowerCase();
                // settarget only adds to an existing portal; the destination is the player's exact
                // position and facing at the moment of the command.
                if (!portalsConfig.contains("portals." + portalName)) { player.sendMessage("§cPortal '" + portalName + "' does not exist!"); return true; }

                Location target = player.getLocation();
                String tPath = "portals." + portalName + ".target.";
                portalsConfig.set(tPath + "world", target.getWorld().getName());
                portalsConfig.set(tPath + "x", target.getX());
                portalsConfig.set(tPath + "y", target.getY());
                portalsConfig.set(tPath + "z", target.getZ());
                portalsConfig.set(tPath + "yaw", target.getYaw());
                portalsConfig.set(tPath + "pitch", target.getPitch());
                savePortalsConfig();

                player.sendMessage("§aTarget location for portal '" + portalName + "' has been set successfully!");
                return true;
            }

            // Delete needs no player location, so it also works from the console.
            if (action.equals("delete")) {
                if (args.length < 3) { sender.sendMessage("§cUsage: /mw portal delete [name]"); return true; }
                String portalName = args[2].toLowerCase();
                if (!portalsConfig.contains("portals." + portalName)) { sender.sendMessage("§cPortal not found."); return true; }
                // Setting the path to null removes the whole portal section, target included.
                portalsConfig.set("portals." + portalName, null);
                savePortalsConfig();
                sender.sendMessage("§aPortal deleted.");
                return true;
            }
        }

        if (sub.equals("create")) {
            if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
            if (args.length < 4) { sendMessage(sender, "create-usage"); return true; }
            String name = args[1];
            // A leftover folder in the world container also blocks the name, so creation never
            // picks up old files on disk.
            File targetFolder = new File(Bukkit.getWorldContainer(), name);
            if (Bukkit.getWorld(name) != null || targetFolder.exists()) {
                sender.sendMessage("§c[WorldManager] Error: A world named '" + name + "' already exists!");
                return true;
            }

            World.Environment env;
            // After uppercasing, the accepted names are those of World.Environment, such as
            // NORMAL, NETHER and THE_END offered by tab completion.
            try { env = World.Environment.valueOf(args[2].toUpperCase()); } catch (IllegalArgumentException e) { sendMessage(sender, "invalid-env"); return true; }

            String style = args[3].toLowerCase();
            if (!style.equals("normal") && !style.equals("void") && !style.equals("flat")) { sendMessage(sender, "invalid-style"); return true; }

            sendMessage(sender, "creating-world", "%world%", name, "%env%", env.name(), "%style%", style);
            // createWorldInstance also applies the gamerules; a null world means Bukkit could not
            // create it, and then nothing is recorded.
            World world = createWorldInstance(name, env, style);

            if (world != null) {
                if (style.equals("void")) {
                    // A void world has no blocks, so one bedrock block under the spawn at (0, 65,
                    // 0) gives arriving players something to stand on.
                    world.getBlockAt(0, 64, 0).setType(Material.BEDROCK);
                    world.setSpawnLocation(0, 65, 0);
                }
                List<String> saved = getConfig().getStringList("worlds");
                // Any earlier entry for this name is dropped before the new one is appended,
                // keeping one entry per world; the name + ":" prefix stops "lobby" from matching
                // "lobby2:NORMAL:flat".
                saved.removeIf(e -> e.startsWith(name + ":"));
                saved.add(name + ":" + env.name() + ":" + style);
                getConfig().set("worlds", saved);
                saveConfig();
                sendMessage(sender, "world-created", "%world%", name);
            } else { sendMessage(sender, "create-error"); }
            return true;
        }

        if (sub.equals("tp")) {
            // Either permission allows tp, but sending another player with a third argument needs
            // admin.
            if (!sender.hasPermission("worldmanager.admin") && !sender.hasPermission("worldmanager.use")) { sendMessage(sender, "no-permission"); return true; }
            if (args.length < 2) { sendMessage(sender, "tp-usage"); return true; }
            String name = args[1];
            World world = Bukkit.getWorld(name);
            if (world == null) { sendMessage(sender, "world-not-found", "%world%", name); return true; }

            if (args.length >= 3) {
                if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null || !target.isOnline()) { sendMessage(sender, "player-not-found", "%player%", args[2]); return true; }
                // Sending another player goes straight to the world spawn, with no charge and no
                // confirmation to the sender.
                target.teleport(world.getSpawnLocation());
                return true;
            }

            if (!(sender instanceof Player)) { sendMessage(sender, "player-only"); return true; }
            Player player = (Player) sender;

            // Costs come from world-costs.<name>, 0 when unset, and admins never pay. With cost 50
            // and balance 30 the player gets not-enough-money and stays put; with balance 80 the
            // 50 is withdrawn before the teleport.
            double cost = getConfig().getDouble("world-costs." + name, 0.0);
            if (cost > 0 && !player.hasPermission("worldmanager.admin")) {
                if (econ.getBalance(player) < cost) {
                    sendMessage(player, "not-enough-money", "%cost%", String.valueOf(cost), "%balance%", String.valueOf(econ.getBalance(player)));
                    return true;
                }
                econ.withdrawPlayer(player, cost); 
                sendMessage(player, "money-deducted", "%cost%", String.valueOf(cost));
            }

            player.teleport(world.getSpawnLocation());
            sendMessage(player, "teleported-self", "%world%", name);
            return true;
        }

        if (sub.equals("delete")) {
            if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
            if (args.length < 2) { sender.sendMessage("§cUsage: /mw delete [world_name]"); return true; }

            String name = args[1];
            World targetWorld = Bukkit.getWorld(name);
            if (targetWorld == null) { sendMessage(sender, "world-not-found", "%world%", name); return true; }

            // Players still in the world are moved to the spawn of the first loaded world first,
            // since Bukkit refuses to unload a world that still holds players.
            World mainWorld = Bukkit.getWorlds().get(0);
            for (Player p : targetWorld.getPlayers()) { p.teleport(mainWorld.getSpawnLocation()); }

            // Passing false discards unsaved chunks; the folder is removed right after anyway.
            // A world the server keeps loaded (the main world) must keep its files and entries.
            if (!Bukkit.unloadWorld(targetWorld, false)) { sender.sendMessage("§cWorld '" + name + "' could not be unloaded."); return true; }

            // Config entries are removed only after a successful unload, so a failed unload leaves
            // the world listed with its cost and gamemode settings.
            List<String> saved = getConfig().getStringList("worlds");
            saved.removeIf(e -> e.startsWith(name + ":"));
            getConfig().set("worlds", saved);
            getConfig().set("world-costs." + name, null);
            getConfig().set("world-gamemodes." + name, null); // Clean up the gamemode override too
            saveConfig();

            // The recursive delete runs off the main thread so a large folder does not stall the
            // server; the world is already unloaded at this point.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                deleteDirectory(new File(Bukkit.getWorldContainer(), name));
                sender.sendMessage("§aWorld files wiped from disk.");
            });
            return true;
        }

        if (sub.equals("status")) {
            if (!sender.hasPermission("worldmanager.admin")) { sendMessage(sender, "no-permission"); return true; }
            sender.sendMessage("§b=== Worlds Server Load & Status ===");
            // Shows the same gamemode handleGameModeSwitch would pick: the per-world override
            // first, otherwise default-gamemodes.<style>, with the style taken from the worlds
            // list and "normal" for worlds not in it.
            for (World world : Bukkit.getWorlds()) {
                String wName = world.getName();
                String configuredGM = "SURVIVAL";
                
                // Individual override checking logic
                if (getConfig().contains("world-gamemodes." + wName)) {
                    configuredGM = getConfig().getString("world-gamemodes." + wName);
                } else {
                    // Fallback to category baseline mapping
                    String style = "normal";
                    List<String> saved = getConfig().getStringList("worlds");
                    for (String e : saved) {
                        // Index 2 is the style part of a name:ENV:style entry.
                        if (e.startsWith(wName + ":")) { style = e.split(":")[2]; break; }
                    }
                    configuredGM = getConfig().getString("default-gamemodes." + style, "SURVIVAL");
                }
                
                sender.sendMessage("§a• " + wName + " §7- Players: §e" + world.getPlayers().size() + " §7| Default GameMode: §e" + configuredGM);
            }
            return true;
        }

        if (sub.equals("list")) {
            if (!sender.hasPermission("worldmanager.admin") && !sender.hasPermission("worldmanager.use")) { sendMessage(sender, "no-permission"); return true; }
            sendMessage(sender, "list-header");
            // Lists every loaded world, including ones this plugin did not create.
            for (World world : Bukkit.getWorlds()) sender.sendMessage("§7- §a" + world.getName());
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /**
     * Shared by /mw create and loadSavedWorlds; Bukkit.createWorld loads the world when its folder
     * exists and generates it otherwise. "void" swaps in VoidChunkGenerator, "flat" uses the flat
     * world type without structures, and any other style keeps default generation.
     */
    private World createWorldInstance(String name, World.Environment env, String style) {
        WorldCreator wc = new WorldCreator(name);
        wc.environment(env);
        if (style.equals("void")) wc.generator(new VoidChunkGenerator());
        else if (style.equals("flat")) { wc.type(WorldType.FLAT); wc.generateStructures(false); }
        World w = Bukkit.createWorld(wc);
        if (w != null) applyGameRules(w, style);
        return w;
    }

    private void applyGameRules(World world, String style) {
        // Reads gamerules.<style>.*, falling back to the gamerules.normal section when that style
        // has no section at all; single missing keys take the defaults given here. This runs on
        // every creation, so config edits reach a world the next time it is loaded.
        String prefix = "gamerules." + style + ".";
        if (!getConfig().contains("gamerules." + style)) prefix = "gamerules.normal.";
        world.setGameRule(GameRule.KEEP_INVENTORY, getConfig().getBoolean(prefix + "keepInventory", false));
        world.setGameRule(GameRule.DO_MOB_SPAWNING, getConfig().getBoolean(prefix + "doMobSpawning", true));
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, getConfig().getBoolean(prefix + "doDaylightCycle", true));
        world.setPVP(getConfig().getBoolean(prefix + "pvp", true));
    }

    /**
     * Deletes children depth-first, then the path itself; the return value reflects only that
     * final delete, which is false when the path did not exist.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) deleteDirectory(file);
                    else file.delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * Applies the configured gamemode of the given world to a non-admin player.
     */
    private void handleGameModeSwitch(Player player, World targetWorld) {
        // Players with worldmanager.admin keep whatever gamemode they already have.
        if (player.hasPermission("worldmanager.admin")) return;

        String worldName = targetWorld.getName();
        String modeToApply = null;

        // Per-world override set via /mw gamemode takes precedence
        if (getConfig().contains("world-gamemodes." + worldName)) {
            modeToApply = getConfig().getString("world-gamemodes." + worldName);
        } else {
            // Otherwise fall back to the default for the world's style
            String style = "normal";
            // Worlds without an entry in the worlds list use the normal style's default.
            List<String> saved = getConfig().getStringList("worlds");
            for (String e : saved) {
                if (e.startsWith(worldName + ":")) { style = e.split(":")[2]; break; }
            }
            modeToApply = getConfig().getString("default-gamemodes." + style, "SURVIVAL");
        }

        if (modeToApply != null) {
            try {
                // Uppercasing lets lowercase config values such as "creative" match; an unknown
                // name throws and leaves the player's mode unchanged.
                player.setGameMode(GameMode.valueOf(modeToApply.toUpperCase()));
            } catch (Exception ignored) {
                // Catch invalid string inputs inside config.yml gracefully
            }
        }
    }

    @EventHandler
    public void onPlayerMoveIntoPortal(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Moves within the same block, such as turning the head, return here, so the portal scan
        // below only runs when the block position changes.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
            event.getFrom().getBlockY() == event.getTo().getBlockY() &&
            event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;

        Player player = event.getPlayer();
        Location to = event.getTo();
        String currentWorldName = to.getWorld().getName();

        if (portalsConfig.getConfigurationSection("portals") == null) return;

        for (String portalKey : portalsConfig.getConfigurationSection("portals").getKeys(false)) {
            String path = "portals." + portalKey + ".";

            // Portals stored for another world are skipped by comparing world names.
            if (!portalsConfig.getString(path + "world", "").equals(currentWorldName)) continue;

            int minX = portalsConfig.getInt(path + "minX");
            int maxX = portalsConfig.getInt(path + "maxX");
            int minY = portalsConfig.getInt(path + "minY");
            int maxY = portalsConfig.getInt(path + "maxY");
            int minZ = portalsConfig.getInt(path + "minZ");
            int maxZ = portalsConfig.getInt(path + "maxZ");

            // Block corners are stored, so each max gets +1 to cover the far block fully: blocks X
            // 2..5 accept player X from 2.0 through 6.0.
            if (to.getX() >= minX && to.getX() <= maxX + 1 &&
                to.getY() >= minY && to.getY() <= maxY + 1 &&
                to.getZ() >= minZ && to.getZ() <= maxZ + 1) {

                // A portal without a permission key defaults to "false", meaning anyone may pass.
                String reqPerm = portalsConfig.getString(path + "permission", "false");

                if (!reqPerm.equalsIgnoreCase("false")) {
                    if (!player.hasPermission(reqPerm)) {
                        String failMsg = portalsConfig.getString(path + "message-failure");
                        if (failMsg != null && !failMsg.isEmpty()) {
                            player.sendMessage(failMsg.replace("&", "§"));
                        }
                        // Denied players leave the method here, so the void check at the end is
                        // skipped for this move.
                        return;
                    }
                }

                if (!portalsConfig.contains(path + "target")) {
                    player.sendMessage("§cThis portal doesn't have a target location set yet.");
                    return;
                }

                String tWorldName = portalsConfig.getString(path + "target.world");
                World tWorld = Bukkit.getWorld(tWorldName);
                // An unloaded target world ends the scan without a message; the void check below
                // still runs.
                if (tWorld == null) break;

                double tx = portalsConfig.getDouble(path + "target.x");
                double ty = portalsConfig.getDouble(path + "target.y");
                double tz = portalsConfig.getDouble(path + "target.z");
                float tyaw = (float) portalsConfig.getDouble(path + "target.yaw");
                float tpitch = (float) portalsConfig.getDouble(path + "target.pitch");

                player.teleport(new Location(tWorld, tx, ty, tz, tyaw, tpitch));
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.2f);

                String successMsg = portalsConfig.getString(path + "message-success");
                if (successMsg != null && !successMsg.isEmpty()) {
                    player.sendMessage(successMsg.replace("&", "§"));
                }

                // Apply the target world's gamemode
                handleGameModeSwitch(player, tWorld);
                // Only the first matching portal is used for a move.
                break;
            }
        }

        // Void rescue: below Y 0 in a world listed with the void style, and unless
        // void-protection.enabled is false, the player is sent back to that world's spawn.
        if (player.getLocation().getY() < 0) {
            World world = player.getWorld();
            String style = "normal";
            List<String> saved = getConfig().getStringList("worlds");
            for (String e : saved) {
                if (e.startsWith(world.getName() + ":")) { style = e.split(":")[2]; break; }
            }

            if (style.equals("void") && getConfig().getBoolean("void-protection.enabled", true)) {
                // Clearing the fall distance before the teleport keeps the accumulated fall from
                // damaging the player on arrival.
                player.setFallDistance(0);
                player.teleport(world.getSpawnLocation());
                player.sendMessage(getConfig().getString("messages.void-saved", "&a[WorldManager] Saved from the void!").replace("&", "§"));
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
            }
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Music and gamemode follow the world the player has just entered.
        checkAndPlayMusic(event.getPlayer());
        handleGameModeSwitch(event.getPlayer(), event.getPlayer().getWorld());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Joining players get the music and gamemode of the world they spawn in.
        checkAndPlayMusic(event.getPlayer());
        handleGameModeSwitch(event.getPlayer(), event.getPlayer().getWorld());
    }

    /**
     * Plays music only when music.<style>.enabled is true for the world's style; the sound name is
     * uppercased to match a Sound constant. Stopping the same sound first restarts it instead of
     * layering a second copy, and an unknown sound name throws and is ignored.
     */
    private void checkAndPlayMusic(Player player) {
        World world = player.getWorld();
        String style = "normal";
        List<String> saved = getConfig().getStringList("worlds");
        for (String entry : saved) {
            if (entry.startsWith(world.getName() + ":")) {
                style = entry.split(":")[2];
                break;
            }
        }

        if (getConfig().getBoolean("music." + style + ".enabled", false)) {
            try {
                String soundName = getConfig().getString("music." + style + ".sound", "MUSIC_CREATIVE");
                Sound sound = Sound.valueOf(soundName.toUpperCase());
                player.stopSound(sound);
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // With one argument, suggests the subcommand names that start with what has been typed.
        if (args.length == 1) {
            return Arrays.asList("create", "tp", "delete", "status", "list", "pos1", "pos2", "portal", "gamemode").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }

        // Later arguments depend on the subcommand; any combination not handled below returns the
        // empty list.
        String sub = args[0].toLowerCase();
        
        // /mw gamemode [world_name] [mode]
        if (sub.equals("gamemode")) {
            if (args.length == 2) {
                return Bukkit.getWorlds().stream().map(World::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            } else if (args.length == 3) {
                return Arrays.asList("survival", "creative", "adventure", "spectator").stream()
                        .filter(s -> s.startsWith(args[2].toLowerCase())).collect(Collectors.toList());
            }
        }

        if (sub.equals("tp") && args.length == 2) {
            return Bukkit.getWorlds().stream().map(World::getName).filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        } else if (sub.equals("tp") && args.length == 3) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase())).collect(Collectors.toList());
        } else if (sub.equals("delete") && args.length == 2) {
            return Bukkit.getWorlds().stream().map(World::getName).filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        } else if (sub.equals("create")) {
            if (args.length == 3) return Arrays.asList("normal", "nether", "the_end").stream().filter(s -> s.startsWith(args[2].toLowerCase())).collect(Collectors.toList());
            if (args.length == 4) return Arrays.asList("normal", "void", "flat").stream().filter(s -> s.startsWith(args[3].toLowerCase())).collect(Collectors.toList());
        } else if (sub.equals("portal")) {
            if (args.length == 2) return Arrays.asList("create", "settarget", "delete").stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            // args has at least two elements here, since the one-argument case returned above.
            if ((args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("settarget")) && args.length == 3) {
                if (portalsConfig.getConfigurationSection("portals") == null) return new ArrayList<>();
                return portalsConfig.getConfigurationSection("portals").getKeys(false).stream().filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase())).collect(Collectors.toList());
            }
            if (args[1].equalsIgnoreCase("create") && args.length == 4) {
                // The suggested nodes are only examples; portal create accepts any node typed.
                return Arrays.asList("false", "server.portal.vip", "server.portal.admin").stream().filter(s -> s.startsWith(args[3].toLowerCase())).collect(Collectors.toList());
            }
        }
        return completions;
    }

    /**
     * Printed for no arguments and for any unrecognised subcommand or portal action.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§b=== WorldManager Help ===");
        sender.sendMessage("§e/mw create [name] [normal/nether/the_end] [normal/void/flat]");
        sender.sendMessage("§e/mw gamemode [world_name] [survival/creative/adventure/spectator]");
        sender.sendMessage("§e/mw tp [world_name] (player)");
        sender.sendMessage("§e/mw pos1 §7| §e/mw pos2");
    }

    /**
     * Generator for void worlds: each chunk is returned as freshly created chunk data with no
     * blocks set, so the world stays empty apart from what /mw create places.
     */
    private static class VoidChunkGenerator extends ChunkGenerator {
        @Override
        public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
            return createChunkData(world);
        }
    }
}
