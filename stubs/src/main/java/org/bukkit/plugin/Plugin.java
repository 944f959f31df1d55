// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();
}
