/*
 * Reads the plugin configuration into an Options record. A setting that has older key names comes
 * from its current key if the file itself sets it, otherwise from the first older key that is set,
 * otherwise from the literal fallback. Most numbers are then raised to a floor with Math.max, so
 * the record holds non-negative or positive counts. usesLegacySchema separately reports whether
 * any older layout is present.
 */
package px86.phantom.conf;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

import px86.phantom.platform.RealmFilter;

public final class OptionsIO {
  private OptionsIO() { }

  public static Options load(FileConfiguration root) {
    final boolean enabled = getBoolean(root, "enabled", true, "y-level-hiding.enabled", "raytrace-anti-xray.enabled");
    final int maskY = getInt(root, "mask-y", 16, "y-level-hiding.y-threshold");
    // The fallback is the mask depth just read, so with mask-y 10 and neither clear-y nor reveal-y
    // set, the clear depth is also 10.
    final int clearY = getInt(root, "clear-y", maskY, "y-level-hiding.reveal-y");

    // The older layout wrote worlds as a plain list of names rather than a section with enabled
    // and disabled lists.
    boolean legacyWorldList = isExplicit(root, "worlds") && root.isList("worlds");
    // An explicit worlds.enabled wins; otherwise a legacy list supplies the enabled worlds;
    // otherwise this reads worlds.enabled anyway, which Bukkit returns as an empty list when
    // absent.
    List<String> enabledWorlds = isExplicit(root, "worlds.enabled")
        ? root.getStringList("worlds.enabled")
        : legacyWorldList ? root.getStringList("worlds") : root.getStringList("worlds.enabled");
    // Under the legacy list layout no world is disabled.
    List<String> disabledWorlds = isExplicit(root, "worlds.disabled")
        ? root.getStringList("worlds.disabled")
        : legacyWorldList ? List.of() : root.getStringList("worlds.disabled");

    final Set<String> enabledSet = normalizeWorlds(enabledWorlds);
    final Set<String> disabledSet = normalizeWorlds(disabledWorlds);

    final boolean bypass = root.getBoolean("access.allow-bypass", true);
    final boolean noBedrock = root.getBoolean("access.skip-bedrock-players", false);

    final boolean fill = getBoolean(root, "fill.enabled", true, "y-level-hiding.enabled");
    String fBlock = getString(root, "fill.block", "DEEPSLATE", "y-level-hiding.mask-block", "raytrace-anti-xray.mask-block");
    // A null or blank block name falls back to DEEPSLATE, so the record never holds an empty fill
    // block from this loader.
    if (fBlock == null || fBlock.isBlank()) {
      fBlock = "DEEPSLATE";
    }

    final boolean dungeons = getBoolean(root, "structures.dungeons.enabled", true, "raytrace-anti-xray.enabled");
    final int dungeonDist = Math.max(0, root.getInt("structures.dungeons.reveal-distance", 6));
    // At least 1, so a configured 0 or negative count becomes 1.
    final int dungeonCobble = Math.max(1, root.getInt("structures.dungeons.min-cobblestone", 5));
    final int dungeonMossy  = Math.max(0, root.getInt("structures.dungeons.min-mossy-cobblestone", 2));

    final boolean mineshafts = getBoolean(root, "structures.mineshafts.enabled", true, "raytrace-anti-xray.enabled");
    final int mineshaftDist = Math.max(0, root.getInt("structures.mineshafts.reveal-distance", 6));
    final int mineshaftWebs = Math.max(0, root.getInt("structures.mineshafts.min-cobwebs", 6));

    final boolean rehide = root.getBoolean("reveal.rehide-when-leaving", false);
    // A configured 0 becomes 1, keeping the check interval at one tick or more.
    final int updateTicks = Math.max(1, getInt(root, "reveal.check-every-ticks", 2, "raytrace-anti-xray.update-interval-ticks"));
    final int extraChunks = Math.max(0, root.getInt("reveal.extra-chunk-radius", 2));
    final int maxChunks   = Math.max(1, getInt(root, "reveal.max-chunk-radius", 3, "y-level-hiding.refresh-chunk-radius"));
    final int rays        = Math.max(1, root.getInt("reveal.ray-count", 48));
    final boolean optMove = root.getBoolean("reveal.optimized-movement", true);

    final boolean cont = getBoolean(root, "reveal.continuous.enabled", true, "y-level-hiding.enabled");
    final int contRadius = Math.max(1, getInt(root, "reveal.continuous.radius", 3, "y-level-hiding.refresh-chunk-radius"));
    final int contRate   = Math.max(1, root.getInt("reveal.continuous.max-chunks-per-tick", 150));
    final int contTotal  = Math.max(0, root.getInt("reveal.continuous.total-limit", 0));

    final boolean async = root.getBoolean("performance.async-packets", true);
    // The default is half the processors, at least 1: eight processors give 4, one processor gives
    // 0, raised to 1.
    final int threads    = Math.max(1, root.getInt("performance.worker-threads",
        Math.max(1, Runtime.getRuntime().availableProcessors() / 2)));

    return new Options(
        enabled, maskY, clearY, enabledSet, disabledSet, bypass, noBedrock,
        fill, fBlock,
        dungeons, dungeonDist, dungeonCobble, dungeonMossy,
        mineshafts, mineshaftDist, mineshaftWebs,
        rehide, updateTicks, extraChunks, maxChunks,
        cont, contRadius, contRate, contTotal,
        optMove,
        async, threads, rays
    );
  }

  /**
   * True when worlds is a plain list or any older top-level section is written in the file; values
   * that come only from defaults do not count.
   */
  public static boolean usesLegacySchema(FileConfiguration root) {
    return (isExplicit(root, "worlds") && root.isList("worlds"))
        || isExplicit(root, "raytrace-anti-xray")
        || isExplicit(root, "y-level-hiding")
        || isExplicit(root, "raytrace-entity-hiding")
        || isExplicit(root, "debug");
  }

  /**
   * Current key first, then each legacy key in the given order, then the fallback; a legacy key is
   * read only when the current key is absent from the file.
   */
  private static boolean getBoolean(FileConfiguration root, String path, boolean fallback, String... legacy) {
    if (isExplicit(root, path)) return root.getBoolean(path);
    for (String candidate : legacy) {
      if (isExplicit(root, candidate)) return root.getBoolean(candidate);
    }
    return root.getBoolean(path, fallback);
  }

  private static int getInt(FileConfiguration root, String path, int fallback, String... legacy) {
    if (isExplicit(root, path)) return root.getInt(path);
    for (String candidate : legacy) {
      if (isExplicit(root, candidate)) return root.getInt(candidate);
    }
    return root.getInt(path, fallback);
  }

  private static String getString(FileConfiguration root, String path, String fallback, String... legacy) {
    if (isExplicit(root, path)) return root.getString(path, fallback);
    for (String candidate : legacy) {
      if (isExplicit(root, candidate)) return root.getString(candidate, fallback);
    }
    return root.getString(path, fallback);
  }

  /**
   * Passing true ignores configuration defaults, so default values cannot hide a legacy key the
   * user actually wrote.
   */
  private static boolean isExplicit(FileConfiguration root, String path) {
    return root.contains(path, true);
  }

  private static Set<String> normalizeWorlds(List<String> names) {
    return RealmFilter.index(names);
  }
}
