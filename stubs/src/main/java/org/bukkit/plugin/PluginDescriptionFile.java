// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name, version;
    public PluginDescriptionFile(String name, String version) { this.name = name; this.version = version; }
    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
}
