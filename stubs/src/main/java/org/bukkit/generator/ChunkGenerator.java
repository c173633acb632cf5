// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;

public abstract class ChunkGenerator {
    public abstract ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome);

    /** New chunk data, all air. */
    protected final ChunkData createChunkData(World world) { return (x, y, z) -> Material.AIR; }

    public interface ChunkData {
        Material getType(int x, int y, int z);
    }

    public interface BiomeGrid {}
}
