// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.event;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        // The wrapper forwards only onPacketSend. PacketEvents' own wrapper also passes received
        // packets and connection events to the listener.
        return registerListener(new PacketListenerCommon(priority) {
            @Override
            public void onPacketSend(PacketSendEvent event) { listener.onPacketSend(event); }
        });
    }

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) { listeners.remove(listener); }

    public void callEvent(PacketSendEvent event) {
        PacketListenerCommon[] all = listeners.toArray(new PacketListenerCommon[0]);
        Arrays.sort(all, Comparator.comparing(PacketListenerCommon::getPriority)); // stable
        for (PacketListenerCommon l : all) {
            try {
                l.onPacketSend(event);
            } catch (Throwable t) {
                Logger.getLogger("PacketEvents").log(Level.WARNING, "Listener " + l + " failed on " + event.getPacketType(), t);
            }
        }
        if (!event.needsReEncode()) event.setLastUsedWrapper(event.original);
    }
}
