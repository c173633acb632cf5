// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit;

public interface OfflinePlayer {}
