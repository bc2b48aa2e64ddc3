// Stand-in for Paper's worlds (implements org.bukkit.World and org.bukkit.Chunk): a world's state as read from
// worlds.yml (seed, difficulty, time, weather, loaded chunks, entity and tile-entity counts).
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final long seed;
    private volatile Difficulty difficulty;
    private volatile long time;
    private volatile boolean storm, thundering;
    private final StandInChunk[] chunks;
    private final Map<Material, Integer> tileCounts = new LinkedHashMap<>();
    final Queue<StandInEntity> entities = new ConcurrentLinkedQueue<>();

    /** Entities and tile entities are spread round-robin over the chunks (tile entities need a chunk). */
    StandInWorld(StandInServer server, String name, long seed, Difficulty difficulty, long time, boolean storm,
                 boolean thundering, int chunkCount, Map<EntityType, Integer> entityCounts, Map<Material, Integer> tileCounts) {
        this.server = server;
        this.name = name;
        this.seed = seed;
        this.difficulty = difficulty;
        this.time = time;
        this.storm = storm;
        this.thundering = thundering;
        int side = (int) Math.ceil(Math.sqrt(chunkCount));
        chunks = new StandInChunk[chunkCount];
        for (int i = 0; i < chunkCount; i++) chunks[i] = new StandInChunk(i % side - side / 2, i / side - side / 2);
        int next = 0;
        for (Map.Entry<EntityType, Integer> e : entityCounts.entrySet()) {
            for (int i = 0; i < e.getValue(); i++, next++) {
                StandInChunk chunk = chunkCount == 0 ? null : chunks[next % chunkCount];
                Location at = chunk == null ? spawn() : new Location(this, chunk.x * 16 + 8, 64, chunk.z * 16 + 8);
                entities.add(StandInEntity.create(e.getKey(), this, chunk, at));
            }
        }
        next = 0;
        if (chunkCount > 0) {
            for (Map.Entry<Material, Integer> e : tileCounts.entrySet()) {
                Material type = e.getKey();
                for (int i = 0; i < e.getValue(); i++, next++) chunks[next % chunkCount].tiles.add(() -> type);
                this.tileCounts.put(type, e.getValue());
            }
        }
        getWorldFolder().mkdirs();
    }

    Location spawn() { return new Location(this, 0.5, 64, 0.5); }

    final class StandInChunk implements Chunk {
        final int x, z;
        final List<BlockState> tiles = new ArrayList<>();

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public Entity[] getEntities() {
            return entities.stream().filter(e -> e.chunk == this).toArray(Entity[]::new);
        }

        @Override public BlockState[] getTileEntities() { return tiles.toArray(new BlockState[0]); }
    }

    @Override public String getName() { return name; }

    /** A new list: this world's entities plus the online players standing in it. */
    @Override public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(entities);
        for (StandInPlayer p : server.players) if (p.getLocation().getWorld() == this) list.add(p);
        return list;
    }

    @Override public Chunk[] getLoadedChunks() { return chunks.clone(); }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty value) { difficulty = value; }
    @Override public long getTime() { return time; }
    @Override public void setTime(long value) { time = value; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean value) { storm = value; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean value) { thundering = value; }
    @Override public long getSeed() { return seed; }
    @Override public boolean getPVP() { return server.pvp; }
    @Override public int getViewDistance() { return server.getViewDistance(); }
    @Override public int getSimulationDistance() { return server.getSimulationDistance(); }

    @Override public int getPlayerCount() {
        return (int) server.players.stream().filter(p -> p.getLocation().getWorld() == this).count();
    }

    @Override public File getWorldFolder() { return new File(server.folder, name); }

    /** Writes this world's current state into worlds.yml. */
    @Override public void save() { server.saveWorld(name, state()); }

    /** The state in worlds.yml form. */
    Map<String, Object> state() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seed", seed);
        out.put("difficulty", difficulty.name().toLowerCase());
        out.put("time", time);
        out.put("storm", storm);
        out.put("thundering", thundering);
        out.put("chunks", chunks.length);
        Map<String, Integer> entityCounts = new LinkedHashMap<>();
        for (StandInEntity e : entities) entityCounts.merge(e.getType().name(), 1, Integer::sum);
        out.put("entities", entityCounts);
        Map<String, Integer> tiles = new LinkedHashMap<>();
        tileCounts.forEach((type, count) -> tiles.put(type.name(), count));
        out.put("tile-entities", tiles);
        return out;
    }
}
