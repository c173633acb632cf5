// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit;

public enum Sound { ENTITY_ENDER_DRAGON_FLAP, ENTITY_ENDERMAN_TELEPORT, MUSIC_CREATIVE }
