/*
 * Immutable snapshot of the plugin settings, built by OptionsIO.load and checked by
 * RulesCheck.evaluate. The depth fields are Y coordinates, the interval is in ticks, and the two
 * world sets come from the enabled and disabled world lists.
 */
package px86.phantom.conf;

import java.util.Set;

public record Options(
    boolean enabled, int maskY, int clearY,
    Set<String> protectedWorlds, Set<String> excludedWorlds,
    boolean bypassAllowed, boolean skipBedrock,
    boolean fillEnabled, String fillBlock,
    boolean dungeonMasking, int dungeonRevealDistance, int dungeonMinCobble, int dungeonMinMossy,
    boolean mineshaftMasking, int mineshaftRevealDistance, int mineshaftMinCobwebs,
    boolean rehideChunks, int visibilityIntervalTicks, int extraChunkRadius, int maxChunkRadius,
    boolean continuousResync, int continuousResyncRadius, int continuousResyncPerTick, int continuousResyncCap,
    boolean movementOptimized,
    boolean asyncPackets, int workerThreads, int rayCount
) {}
