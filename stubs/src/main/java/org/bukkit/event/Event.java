// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
    public String getEventName() { return getClass().getSimpleName(); }
}
