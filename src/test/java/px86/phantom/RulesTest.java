/*
 * Tests rules that need no running server. YAML text is parsed into Options through OptionsIO and
 * checked with RulesCheck. Also tested are RealmFilter world matching, the depth test and chunk
 * key packing in PresenceHub, the reveal radius worked out from a proxied Player, and the IntMixer
 * bit helpers.
 */
package px86.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import px86.phantom.conf.Options;
import px86.phantom.conf.OptionsIO;
import px86.phantom.conf.RulesCheck;
import px86.phantom.platform.RealmFilter;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;
import zalvazo.IntMixer;

/** Rules that need no server: settings, their checks, world filter, depth rules, IntMixer. */
class RulesTest {

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        return config;
    }

    @Test
    void originalSchemaKeysAreAliasesAndCurrentKeysWin() throws Exception {
        // The legacy y-threshold sets both the mask and the clear depth, and world names are
        // lowercased.
        YamlConfiguration legacy = yaml("y-level-hiding:\n  y-threshold: 20\n  mask-block: TUFF\nworlds: [World, mine]\n");
        assertTrue(OptionsIO.usesLegacySchema(legacy));
        Options options = OptionsIO.load(legacy);
        assertEquals(20, options.maskY());
        assertEquals(20, options.clearY());
        assertEquals("TUFF", options.fillBlock());
        assertEquals(Set.of("world", "mine"), options.protectedWorlds());
        assertEquals(Set.of(), options.excludedWorlds());

        // When the current key and the legacy key are both present, the current mask-y wins.
        YamlConfiguration both = yaml("mask-y: 5\ny-level-hiding:\n  y-threshold: 20\n");
        assertEquals(5, OptionsIO.load(both).maskY());
        assertFalse(OptionsIO.usesLegacySchema(yaml("mask-y: 5\nworlds:\n  enabled: [world]\n")));
    }

    @Test
    void rulesCheckRejectsBadDepthsAndMaterialsAndWarnsOnItems() throws Exception {
        Logger log = Logger.getAnonymousLogger();
        // An empty file loads the defaults, and these pass validation.
        assertTrue(RulesCheck.validate(OptionsIO.load(yaml("")), log).isValid());

        RulesCheck.Outcome bad = RulesCheck.validate(OptionsIO.load(yaml("mask-y: 999\nfill:\n  block: NOPE\n")), log);
        assertFalse(bad.isValid());
        // Three errors come from one bad mask-y, the clear-y that follows it, and the unknown
        // block.
        assertEquals(3, bad.errors().size()); // clear-y follows mask-y

        // A material that exists but is an item gives only a warning.
        RulesCheck.Outcome item = RulesCheck.validate(OptionsIO.load(yaml("fill:\n  block: diamond\n")), log);
        assertTrue(item.isValid());
        assertTrue(item.warnings().stream().anyMatch(w -> w.contains("not a placeable block")));
    }

    @Test
    void realmFilterExcludesFirstAndIgnoresCase() {
        // Exclusion wins even though the world is also listed as protected.
        assertFalse(RealmFilter.allows("Mine", List.of("mine"), List.of("MINE")));
        // Leading spaces and case are ignored when names go through index.
        assertTrue(RealmFilter.allows(" World", RealmFilter.index(List.of("WORLD")), Set.of()));
        assertFalse(RealmFilter.allows("nether", Set.of("world"), Set.of()));
        assertFalse(RealmFilter.allows(null, Set.of("world"), Set.of()));
        // A plain set with " Mine" still matches, so allows normalises the entries itself.
        assertTrue(RealmFilter.allows("mine", new LinkedHashSet<>(List.of("world", " Mine")), Set.of()));
    }

    @Test
    void depthRulesChunkKeysAndRevealRadius() throws Exception {
        ClientProbe probe = new ClientProbe();
        // A last Y that is unset (Integer.MIN_VALUE) never hides. At Y 16 the player is hidden for
        // depth 16 and not for depth 17.
        assertFalse(PresenceHub.hideByDepth(probe, -100));
        probe.lastBlockY = 16;
        assertTrue(PresenceHub.hideByDepth(probe, 16));
        assertFalse(PresenceHub.hideByDepth(probe, 17));

        // X sits in the high 32 bits and Z in the low 32 bits, and both keep their signs.
        long key = PresenceHub.chunkKey(-3, -7);
        assertEquals(-3, (int) (key >> 32));
        assertEquals(-7, (int) key);

        Options options = OptionsIO.load(yaml("reveal:\n  max-chunk-radius: 3\n  extra-chunk-radius: 1\n"));
        // A view distance of 8 is capped at the maximum of 3; a view distance of 1 plus the extra
        // radius of 1 gives 2.
        assertEquals(3, PresenceHub.revealRadiusChunks(viewing(8), options));
        assertEquals(2, PresenceHub.revealRadiusChunks(viewing(1), options));
    }

    /**
     * Every Player method called on the proxy returns the given distance.
     */
    private static Player viewing(int distance) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> distance);
    }

    @Test
    void intMixerRotatesLikeTheJdkAndKeepsItsZeroGuard() {
        // Values with high bits set check that the bits carried out on the left wrap around to the
        // right.
        for (int value : new int[] {0x80000001, 0xF0000000, 0x12345678}) {
            assertEquals(Integer.rotateLeft(value, 3), IntMixer.rotateLeft3(value));
            assertEquals(Integer.rotateLeft(value, 3), IntMixer.rotateLeft3Alt(value));
        }
        // Zero maps to zero.
        assertEquals(0, IntMixer.scramble(0));
    }
}
