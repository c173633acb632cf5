// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    List<Player> getPlayers();

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    Block getBlockAt(int x, int y, int z);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    void setPVP(boolean pvp);

    enum Environment { NORMAL, NETHER, THE_END }
}
