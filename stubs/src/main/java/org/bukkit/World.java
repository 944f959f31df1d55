// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    Environment getEnvironment();

    enum Environment { NORMAL, NETHER, THE_END }
}
