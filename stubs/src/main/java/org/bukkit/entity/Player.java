// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    Block getTargetBlockExact(int maxDistance);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void stopSound(Sound sound);

    void setGameMode(GameMode mode);

    void setFallDistance(float distance);
}
