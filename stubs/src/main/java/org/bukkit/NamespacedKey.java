// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
