// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    double[] getTPS();

    String getIp();

    int getPort();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();
}
