package px86.phantom.access;

import java.util.OptionalInt;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * Integration surface for querying and overriding Phantom's mask/clear depth
 * resolution. Consumers can install hooks on the mask/clear depth functions.
 */
public interface TerrainAccess {

    /** True if Phantom is currently masking layers for {@code player}. */
    boolean isClientMasked(Player player);

    /** Configured default mask depth (Y). */
    int baseMaskDepth();

    /** Configured default clear depth (Y). */
    int baseClearDepth();

    /** Resolves the actual mask depth for {@code player} (possibly hooked). */
    int maskDepthFor(Player player);

    /** Resolves the actual clear depth for {@code player} (possibly hooked). */
    int clearDepthFor(Player player);

    /** Installs a hook consulted when Phantom resolves the mask depth. */
    void hookMaskDepth(Function<Player, Integer> resolver);

    /** Installs a hook consulted when Phantom resolves the clear depth. */
    void hookClearDepth(Function<Player, Integer> resolver);

    /** Removes any installed mask-depth hook. */
    void clearMaskDepthHook();

    /** Removes any installed clear-depth hook. */
    void clearClearDepthHook();

    /**
     * Installs an OptionalInt-based mask depth hook. Convenience wrapper over
     * {@link #hookMaskDepth(Function)}; a null or empty result maps to null.
     * Passing a null resolver removes the mask-depth hook.
     */
    default void installMaskDepthHook(Function<Player, OptionalInt> resolver) {
        // A null resolver removes the hook rather than installing a wrapper that would throw on
        // its first call.
        if (resolver == null) {
            clearMaskDepthHook();
            return;
        }
        // The resolver is called on every resolution, not once at install time.
        hookMaskDepth(player -> {
            OptionalInt value = resolver.apply(player);
            // Mixing null and int makes this conditional yield Integer, so the empty branch
            // returns null without an unboxing NullPointerException.
            return value == null || value.isEmpty() ? null : value.getAsInt();
        });
    }
}
