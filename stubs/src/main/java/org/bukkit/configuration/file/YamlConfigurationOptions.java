// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;
    private boolean copyDefaults;
    YamlConfigurationOptions() {}
    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    public boolean copyDefaults() { return copyDefaults; }
}
