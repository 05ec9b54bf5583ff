// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.event;

public interface Listener {
}
