// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name, version, main;
    public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }
    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
}
