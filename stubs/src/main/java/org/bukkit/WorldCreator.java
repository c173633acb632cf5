// Stand-in for the Bukkit API, which is not served here: only what WorldManager and the stand-in server use.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;

    /**
     * This stub accepts a null name, whereas Bukkit's WorldCreator rejects it with
     * IllegalArgumentException.
     */
    public WorldCreator(String name) { this.name = name; }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public String name() { return name; }

    public World.Environment environment() { return environment; }

    public ChunkGenerator generator() { return generator; }

    public WorldType type() { return type; }

    public boolean generateStructures() { return generateStructures; }
}
