// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
