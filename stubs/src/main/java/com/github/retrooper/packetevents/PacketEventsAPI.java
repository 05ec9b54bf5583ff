// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

public abstract class PacketEventsAPI<T> {
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }

    public abstract PlayerManager getPlayerManager();
}
