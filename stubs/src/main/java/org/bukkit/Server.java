// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    World getWorld(String name);

    List<World> getWorlds();

    File getWorldContainer();

    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    BukkitScheduler getScheduler();

    Player getPlayer(String name);

    Collection<? extends Player> getOnlinePlayers();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();
}
