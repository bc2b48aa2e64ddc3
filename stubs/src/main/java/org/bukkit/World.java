// Stand-in for Paper's org.bukkit.World (only the members Server Doctor calls), backed by the stand-in server.
package org.bukkit;

import java.io.File;
import java.util.List;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    List<Entity> getEntities();
    Chunk[] getLoadedChunks();
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    long getSeed();
    boolean getPVP();
    int getViewDistance();
    int getSimulationDistance();
    int getPlayerCount();
    File getWorldFolder();
    void save();
}
