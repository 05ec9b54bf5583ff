/*
 * Checks an Options snapshot and sorts problems into errors, which make the outcome invalid, and
 * warnings, which do not. evaluate runs the depth, world-list, fill, structure and runtime checks
 * in turn, each appending to the same two lists, then logs the outcome once and returns it.
 * Outcome stores copies of both lists, and ValidationResult builds an Outcome from a flag and
 * lists it is given.
 */
package px86.phantom.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Material;

public final class RulesCheck {
  /**
   * Both bounds are inclusive when depths are checked.
   */
  private static final int MIN_Y = -64;
  private static final int MAX_Y = 320;

  private RulesCheck() { }

  /**
   * A null logger throws before any check; null options return a failed outcome without logging
   * anything.
   */
  public static Outcome evaluate(Options opt, Logger log) {
    Objects.requireNonNull(log, "log");
    final List<String> errors = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();

    if (opt == null) {
      errors.add("options snapshot is null");
      return Outcome.failed(errors, warnings);
    }

    checkDepths(opt, errors, warnings);
    checkWorldLists(opt, warnings);
    checkFill(opt, errors, warnings);
    checkStructures(opt, errors, warnings);
    checkRuntimeBudget(opt, errors, warnings);

    // Logging happens only after every check has run, so one call reports all problems at once.
    Outcome out = errors.isEmpty() ? Outcome.ok(warnings) : Outcome.failed(errors, warnings);
    out.emit(log);
    return out;
  }

  public static Outcome validate(Options opt, Logger log) {
    return evaluate(opt, log);
  }

  private static void checkDepths(Options o, List<String> errors, List<String> warnings) {
    if (o.maskY() < MIN_Y || o.maskY() > MAX_Y) {
      errors.add("mask-y out of range [" + MIN_Y + "," + MAX_Y + "]: " + o.maskY());
    }
    if (o.clearY() < MIN_Y || o.clearY() > MAX_Y) {
      errors.add("clear-y out of range [" + MIN_Y + "," + MAX_Y + "]: " + o.clearY());
    }
    // Only a warning: mask 16 with clear 8 still yields a valid outcome.
    if (o.clearY() < o.maskY()) {
      warnings.add("clear-y (" + o.clearY() + ") is below mask-y (" + o.maskY() + ")");
    }
  }

  private static void checkWorldLists(Options o, List<String> warnings) {
    // A null or empty set gives one warning; otherwise each blank or null entry adds its own
    // warning.
    if (o.protectedWorlds() == null || o.protectedWorlds().isEmpty()) {
      warnings.add("worlds.enabled is empty — no worlds will be protected");
    } else {
      o.protectedWorlds().stream()
          .filter(s -> s == null || s.isBlank())
          .forEach(s -> warnings.add("blank entry in worlds.enabled"));
    }
    if (o.excludedWorlds() != null) {
      o.excludedWorlds().stream()
          .filter(s -> s == null || s.isBlank())
          .forEach(s -> warnings.add("blank entry in worlds.disabled"));
    }
  }

  private static void checkFill(Options o, List<String> errors, List<String> warnings) {
    // With fill disabled the block name is not checked at all.
    if (!o.fillEnabled()) return;
    String block = o.fillBlock();
    if (block == null || block.isBlank()) {
      errors.add("fill.block is required when fill is enabled");
      return;
    }
    try {
      // Trimming and upper-casing with Locale.ROOT lets " deepslate " match DEEPSLATE; an unknown
      // name throws IllegalArgumentException and becomes an error, while a known non-block
      // material is only a warning.
      Material m = Material.valueOf(block.trim().toUpperCase(Locale.ROOT));
      if (!m.isBlock()) {
        warnings.add("fill.block '" + block + "' is not a placeable block");
      }
    } catch (IllegalArgumentException unknown) {
      errors.add("fill.block is not a valid material: " + block);
    }
  }

  private static void checkStructures(Options o, List<String> errors, List<String> warnings) {
    if (o.dungeonMasking()) {
      // OptionsIO.load already raises this to at least 1, so the error arises only for records
      // built some other way.
      if (o.dungeonMinCobble() < 1) {
        errors.add("structures.dungeons.min-cobblestone must be >= 1");
      } else if (o.dungeonMinCobble() < 3) {
        warnings.add("structures.dungeons.min-cobblestone is very low");
      }
      if (o.dungeonMinMossy() < 0) {
        errors.add("structures.dungeons.min-mossy-cobblestone must be >= 0");
      }
      if (o.dungeonRevealDistance() < 0) {
        errors.add("structures.dungeons.reveal-distance must be >= 0");
      }
    }
    if (o.mineshaftMasking()) {
      if (o.mineshaftRevealDistance() < 0) {
        errors.add("structures.mineshafts.reveal-distance must be >= 0");
      }
      if (o.mineshaftMinCobwebs() < 0) {
        errors.add("structures.mineshafts.min-cobwebs must be >= 0");
      }
    }
  }

  private static void checkRuntimeBudget(Options o, List<String> errors, List<String> warnings) {
    if (o.workerThreads() < 1) {
      errors.add("performance.worker-threads must be >= 1");
    }
    // Twice the processor count, at least 2: four processors allow 8 threads before a warning.
    int maxAllowed = Math.max(2, Runtime.getRuntime().availableProcessors() * 2);
    if (o.workerThreads() > maxAllowed) {
      warnings.add("performance.worker-threads (" + o.workerThreads() + ") is above recommended " + maxAllowed);
    }
    if (o.visibilityIntervalTicks() < 1) {
      errors.add("reveal.check-every-ticks must be >= 1");
    }
    // Both radii must lie in 1..16 inclusive.
    if (o.maxChunkRadius() < 1 || o.maxChunkRadius() > 16) {
      errors.add("reveal.max-chunk-radius must be 1..16");
    }
    if (o.continuousResyncRadius() < 1 || o.continuousResyncRadius() > 16) {
      errors.add("reveal.continuous.radius must be 1..16");
    }
    // Exceeding 256 only warns; there is no upper error bound.
    if (o.continuousResyncPerTick() > 256) {
      warnings.add("reveal.continuous.max-chunks-per-tick is very high (" + o.continuousResyncPerTick() + ")");
    }
    if (o.rayCount() < 1) {
      errors.add("reveal.ray-count must be >= 1");
    }
  }

  public record Outcome(boolean valid, List<String> errors, List<String> warnings) {
    public static Outcome ok(List<String> warnings) {
      // ok always records no errors, whatever the caller holds.
      return new Outcome(true, List.of(), List.copyOf(warnings));
    }

    public static Outcome failed(List<String> errors, List<String> warnings) {
      return new Outcome(false, List.copyOf(errors), List.copyOf(warnings));
    }

    public boolean isValid() { return valid; }

    public List<String> getErrors() { return errors; }

    public List<String> getWarnings() { return warnings; }

    /**
     * Errors are logged only for an invalid outcome, under a severe header; warnings are logged
     * whenever any exist, valid or not.
     */
    void emit(Logger log) {
      if (!valid) {
        log.severe("Phantom config rejected:");
        errors.forEach(e -> log.severe("  • " + e));
      }
      if (!warnings.isEmpty()) {
        log.warning("Phantom config notes:");
        warnings.forEach(w -> log.warning("  • " + w));
      }
    }
  }

  /**
   * Deprecated wrapper whose getters all delegate to an Outcome.
   */
  @Deprecated
  public static final class ValidationResult {
    private final Outcome outcome;

    public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
      // When valid is true the errors argument is ignored.
      this.outcome = valid ? Outcome.ok(warnings) : Outcome.failed(errors, warnings);
    }

    public boolean isValid() { return outcome.isValid(); }

    public List<String> getErrors() { return outcome.getErrors(); }

    public List<String> getWarnings() { return outcome.getWarnings(); }
  }
}
