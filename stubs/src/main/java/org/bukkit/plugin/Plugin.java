// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    PluginMeta getPluginMeta();
    PluginDescriptionFile getDescription();
    Server getServer();
    void onLoad();
    void onEnable();
    void onDisable();
}
