package px86.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.access.TerrainVisibilityEvent;
import px86.phantom.access.TerrainVisibilityEvent.Mode;

/** What Phantom does, driven through the stand-in server the way its console drives them. */
class PhantomServerTest {

    /**
     * JUnit gives each test an empty folder, so config and worlds never carry over between tests.
     */
    @TempDir
    Path dir;

    private StandIn host;

    @AfterEach
    void stop() {
        // Tests that stop the server themselves set host to null so that it is not stopped twice.
        if (host != null) host.run("stop");
    }

    /**
     * Records the mode of each TerrainVisibilityEvent in the order they are fired.
     */
    public static final class ModeLog implements Listener {
        final List<Mode> modes = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(TerrainVisibilityEvent event) {
            modes.add(event.mode());
        }
    }

    @Test
    void startWritesConfigAndStopUnregistersEverything() throws Exception {
        host = new StandIn(dir, null, "world");
        assertTrue(Files.exists(dir.resolve("plugins/Phantom/config.yml")));
        // Tab completion of "phantom r" offers both subcommands that start with r.
        assertEquals("[reload, refresh]", host.run("tab phantom r"));
        // The ore is placed while the plugin runs, and the player joins after stop, so the ore is
        // seen unmasked.
        host.run("block world 0 10 0 DIAMOND_ORE", "stop");
        assertFalse(host.phantom.isEnabled());
        assertNull(host.phantom.getPresenceHub());
        host.run("join alice 0 70 0");
        assertEquals("diamond_ore", host.run("see alice 0 10 0"));
        host = null;
    }

    @Test
    void anInvalidConfigDisablesThePluginAtStart() throws Exception {
        // mask-y 999 fails validation, so the plugin disables itself before creating its packet
        // filter.
        host = new StandIn(dir, "mask-y: 999\n", "world");
        assertFalse(host.phantom.isEnabled());
        assertNull(host.phantom.getChunkWireFilter());
    }

    @Test
    void masksDeepBlocksAndEntitiesAndRevealsOnDescent() throws Exception {
        host = new StandIn(dir, null, "world");
        ModeLog log = new ModeLog();
        Bukkit.getPluginManager().registerEvents(log, host.phantom);
        // The spawn command prints "spawned <id>", and removing the prefix leaves the entity id.
        String id = host.run("block world 0 10 0 DIAMOND_ORE", "spawn world 0 5 0").replace("spawned ", "");
        host.run("join alice 0 70 0", "tick 5");
        assertTrue(host.phantom.isClientMasked(host.player("alice")));
        // The ore at y 10 is below the default depth of 16, so it shows as the default fill, and
        // the entity at y 5 is not sent.
        assertEquals("deepslate", host.run("see alice 0 10 0"));
        assertEquals("[]", host.run("entities alice"));

        // Moving to y 5, below the depth, reveals both the ore and the entity and fires exactly
        // one CLEAR event.
        host.run("move alice 0 5 0", "tick 20");
        assertEquals("diamond_ore", host.run("see alice 0 10 0"));
        assertEquals("[" + id + "]", host.run("entities alice"));
        assertEquals(List.of(Mode.CLEAR), log.modes);

        // Climbing back masks the ore again and appends a HIDDEN event.
        host.run("move alice 0 70 0", "tick 20");
        assertEquals("deepslate", host.run("see alice 0 10 0"));
        assertEquals(List.of(Mode.CLEAR, Mode.HIDDEN), log.modes);
    }

    @Test
    void repairsTheFloorUnderAMaskedPlayer() throws Exception {
        host = new StandIn(dir, null, "world");
        // A 3 by 3 layer of air at y 15 lies under bob at y 16. It is first seen as fill, and
        // after five ticks it is seen as the real air.
        host.run("fill world -1 15 -1 1 15 1 AIR", "join bob 0 16 0");
        assertEquals("deepslate", host.run("see bob 0 15 0"));
        host.run("tick 5");
        assertEquals("air", host.run("see bob 0 15 0"));
    }

    @Test
    void hidesSpawnerRoomsUntilThePlayerComesNear() throws Exception {
        host = new StandIn(dir, null, "world");
        // The cobblestone floor at y 29 holds four mossy blocks, with a spawner and a chest above
        // it. From y 70 both show as the surrounding stone.
        host.run("fill world 4 29 4 12 29 12 COBBLESTONE", "fill world 4 29 4 5 29 5 MOSSY_COBBLESTONE",
            "block world 8 30 8 SPAWNER", "block world 9 30 8 CHEST", "join carol 8 70 8");
        assertEquals("stone", host.run("see carol 8 30 8"));
        assertEquals("stone", host.run("see carol 9 30 8"));
        // At y 36 the player is six blocks from the room's y 30, which is within reveal distance,
        // so the real blocks are shown.
        host.run("move carol 8 36 8", "tick 10");
        assertEquals("spawner", host.run("see carol 8 30 8"));
        assertEquals("chest", host.run("see carol 9 30 8"));
    }

    @Test
    void sparesBypassBedrockAndOtherWorldsAndDropsLoadedDisabledWorlds() throws Exception {
        // mine is listed both as enabled and as disabled. The saved file keeps only world, which
        // shows that a disabled world is removed from the enabled list.
        host = new StandIn(dir, "access:\n  skip-bedrock-players: true\nworlds:\n  enabled: [world, mine]\n  disabled: [mine]\n",
            "world", "mine");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dir.resolve("plugins/Phantom/config.yml").toFile());
        assertEquals(List.of("world"), saved.getStringList("worlds.enabled"));

        host.run("block world 0 10 0 DIAMOND_ORE", "block mine 0 10 0 DIAMOND_ORE",
            "join alice 0 70 0", "join .bedrock 0 70 0", "join miner 0 70 0 mine", "join bob 0 70 0");
        assertEquals("deepslate", host.run("see bob 0 10 0"));
        // Granting the bypass permission takes effect after a refresh. Bob, the player named
        // ".bedrock" (skipped while skip-bedrock-players is on) and the player in mine all see the
        // ore, while alice stays masked.
        host.run("perm bob phantom.bypass", "phantom refresh", "tick 20");
        for (String name : List.of("bob", ".bedrock", "miner")) {
            assertEquals("diamond_ore", host.run("see " + name + " 0 10 0"), name);
        }
        assertEquals("deepslate", host.run("see alice 0 10 0"));
    }

    @Test
    void commandAnswersAndAFailedReloadKeepsTheSettings() throws Exception {
        host = new StandIn(dir, null, "world");
        assertTrue(host.run("phantom").contains("/phantom reload"));
        assertTrue(host.run("phantom nope").contains("Unknown subcommand: nope"));
        assertTrue(host.run("phantom menu").contains("Only a player"));
        host.run("join carol 0 70 0");
        assertTrue(host.run("as carol phantom status").contains("do not have permission"));

        Path file = dir.resolve("plugins/Phantom/config.yml");
        // Depends on the default config holding "mask-y: 16" and "DEEPSLATE"; they become 20 and
        // TUFF.
        Files.writeString(file, Files.readString(file).replace("mask-y: 16", "mask-y: 20").replace("DEEPSLATE", "TUFF"));
        assertTrue(host.run("phantom reload").contains("Configuration reloaded"));
        assertTrue(host.run("tick 20").contains("Players refreshed"));
        assertEquals("tuff", host.run("see carol 0 10 0"));
        assertTrue(host.run("phantom status").contains("Mask Y: 20"));
        // The invalid reload is rejected, and the loaded depth stays at 20.
        Files.writeString(file, Files.readString(file).replace("mask-y: 20", "mask-y: 999"));
        assertTrue(host.run("phantom reload").contains("previous settings are kept"));
        assertEquals(20, host.phantom.options().maskY());
    }

    @Test
    void menuToggleSwitchesMaskingOff() throws Exception {
        host = new StandIn(dir, null, "world");
        host.run("block world 0 10 0 DIAMOND_ORE", "join dave 0 70 0", "perm dave phantom.admin");
        assertTrue(host.run("as dave phantom menu").contains("Phantom: on"));
        // Clicking slot 2 of the menu is cancelled as an inventory click and disarms the plugin.
        // After the tick, the ore is shown.
        String clicked = host.run("click dave 2");
        assertTrue(clicked.contains("cancelled") && clicked.contains("Phantom: off"), clicked);
        assertFalse(host.phantom.isArmed());
        host.run("tick 20");
        assertEquals("diamond_ore", host.run("see dave 0 10 0"));
    }

    @Test
    void depthHooksDecidePerPlayer() throws Exception {
        host = new StandIn(dir, null, "world");
        // The hook sets erin's mask depth to 40, so y 30 is masked for her. frank's clear depth of
        // 100 is above his y of 70, so he is not masked, while his mask depth remains the default
        // of 16.
        host.phantom.getApi().installMaskDepthHook(p -> p.getName().equals("erin") ? OptionalInt.of(40) : OptionalInt.empty());
        host.phantom.getApi().hookClearDepth(p -> p.getName().equals("frank") ? 100 : null);
        host.run("block world 0 10 0 DIAMOND_ORE", "join erin 0 70 0", "join frank 0 70 0");
        assertEquals("deepslate", host.run("see erin 0 30 0"));
        assertEquals("diamond_ore", host.run("see frank 0 10 0"));
        assertFalse(host.phantom.isClientMasked(host.player("frank")));
        assertEquals(16, host.phantom.getApi().maskDepthFor(host.player("frank")));
    }
}
