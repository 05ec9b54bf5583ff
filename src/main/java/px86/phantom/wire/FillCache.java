/*
 * Resolves the configured fill block into a Bukkit Material, a PacketEvents block state and that
 * state's global id, caching each result under the fill block name it was built from. When the
 * name changes, the next call rebuilds the value. The id is built from the block state, which is
 * built from the Material. When fill is disabled, every getter returns air without touching the
 * cache. A null fill block name is keyed as the empty string.
 */
package px86.phantom.wire;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;

import px86.phantom.conf.Options;

/**
 * Cached fill-block {@link Material} + {@link WrappedBlockState} + global block id, each keyed by the
 * configured fill block name so a changed setting is picked up. Reset via {@link #clear()}.
 */
final class FillCache {

    private static final WrappedBlockState AIR = WrappedBlockState.getByString("air");
    /** Global id of the air block state. */
    static final int AIR_ID = AIR.getGlobalId();

    private volatile Material material;
    private volatile String materialKey;

    private volatile WrappedBlockState blockState;
    private volatile String blockStateKey;
    /**
     * Starts as air; because stateIdKey starts null, the first stateId call always resolves a
     * fresh id.
     */
    private volatile int stateId = AIR_ID;
    private volatile String stateIdKey;

    /** Drops the resolved block; it is rebuilt lazily on next use. */
    void clear() {
        material = null;
        materialKey = null;
        blockState = null;
        blockStateKey = null;
        stateIdKey = null;
        stateId = AIR_ID;
    }

    Material material(Options options) {
        // Disabled fill short-circuits before the key check, so switching fill off and on reuses
        // whatever was cached for the same name.
        if (!options.fillEnabled()) return Material.AIR;
        String key = options.fillBlock() == null ? "" : options.fillBlock();
        Material cached = this.material;
        if (cached != null && key.equals(materialKey)) return cached;
        Material resolved = Material.matchMaterial(key);
        // Unknown names and non-block materials (items) both fall back to DEEPSLATE; the fallback
        // is cached under the requested name, so it is not retried until the name changes.
        if (resolved == null || !resolved.isBlock()) resolved = Material.DEEPSLATE;
        this.material = resolved;
        this.materialKey = key;
        return resolved;
    }

    WrappedBlockState blockState(Options options, Logger log) {
        if (!options.fillEnabled()) return AIR;
        String key = options.fillBlock() == null ? "" : options.fillBlock();
        WrappedBlockState cached = this.blockState;
        if (cached != null && key.equals(blockStateKey)) return cached;
        WrappedBlockState resolved = toPacketState(material(options), log);
        this.blockState = resolved;
        this.blockStateKey = key;
        return resolved;
    }

    int stateId(Options options, Logger log) {
        if (!options.fillEnabled()) return AIR_ID;
        String key = options.fillBlock() == null ? "" : options.fillBlock();
        // A null stateIdKey (initial or after clear) never equals a non-null key, so this compares
        // names only and can return the int without a null check.
        if (key.equals(stateIdKey)) return stateId;
        this.stateId = blockState(options, log).getGlobalId();
        this.stateIdKey = key;
        return this.stateId;
    }

    private static WrappedBlockState toPacketState(Material material, Logger log) {
        if (material == null || material == Material.AIR) return AIR;
        // Tries the namespaced key's path first, then the lower-cased enum name, then DEEPSLATE
        // with a warning.
        StateType type = StateTypes.getByName(material.getKey().getKey());
        if (type == null) {
            type = StateTypes.getByName(material.name().toLowerCase(Locale.ROOT));
        }
        if (type == null) {
            log.warning("PacketEvents could not resolve fill block '" + material.name() + "'; using DEEPSLATE");
            type = StateTypes.DEEPSLATE;
        }
        WrappedBlockState state = type.createBlockState();
        // Guards against a non-air material whose created state has air's global id, which would
        // make the fill invisible.
        if (state == null || (state.getGlobalId() == AIR_ID && material != Material.AIR)) {
            log.warning("PacketEvents resolved fill block '" + material.name() + "' to air; using DEEPSLATE");
            return StateTypes.DEEPSLATE.createBlockState();
        }
        return state;
    }

    static boolean isAir(WrappedBlockState state) {
        // A null state or one with no type counts as air.
        return state == null || state.getType() == null || state.getType().isAir();
    }
}
