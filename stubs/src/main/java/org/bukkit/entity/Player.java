// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Player {
    String getName();

    UUID getUniqueId();

    int getPing();
}
