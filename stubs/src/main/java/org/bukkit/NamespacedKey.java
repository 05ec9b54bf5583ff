// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit;

public final class NamespacedKey {
    private final String key;
    private NamespacedKey(String key) { this.key = key; }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey(key); }
    public String getKey() { return key; }
}
