package px86.phantom.track;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One player's tracked state; ints unset are {@code Integer.MIN_VALUE}, applied depths {@code Integer.MAX_VALUE}. */
public final class ClientProbe {

    public volatile boolean bypass;

    public volatile String lastWorld;
    public volatile String previousWorld;
    public volatile int lastChunkX = Integer.MIN_VALUE;
    public volatile int lastChunkZ = Integer.MIN_VALUE;
    public volatile int previousChunkX = Integer.MIN_VALUE;
    public volatile int previousChunkZ = Integer.MIN_VALUE;
    public volatile int lastBlockY = Integer.MIN_VALUE;
    public volatile int previousBlockY = Integer.MIN_VALUE;

    public volatile int appliedMaskY = Integer.MAX_VALUE;
    public volatile int appliedClearY = Integer.MAX_VALUE;

    public volatile boolean maskingActive;
    public volatile boolean maskStateKnown;

    public volatile int lastResyncChunkX = Integer.MIN_VALUE;
    public volatile int lastResyncChunkZ = Integer.MIN_VALUE;

    /** Chunk keys the client holds, and those still to be sent again unmasked. */
    public final Set<Long> openChunks = ConcurrentHashMap.newKeySet();
    public final Set<Long> pendingOpenChunks = ConcurrentHashMap.newKeySet();
}
