/*
 * A Bukkit event carrying one player and a HIDDEN or CLEAR mode. The boolean constructors map true
 * to HIDDEN and false to CLEAR, and the int-taking constructors drop their extra argument.
 */
package px86.phantom.access;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries a player's terrain visibility mode (hidden or clear).
 */
public final class TerrainVisibilityEvent extends Event {

    public enum Mode { HIDDEN, CLEAR }

    /**
     * One static list backs both getHandlers and the static getHandlerList, which Bukkit's event
     * registration expects for each event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Mode mode;

    public TerrainVisibilityEvent(Player player, Mode mode) {
        this.player = player;
        this.mode = mode;
    }

    /** Accepts and ignores an extra int argument. */
    public TerrainVisibilityEvent(Player player, Mode mode, int ignored) {
        this(player, mode);
    }

    public TerrainVisibilityEvent(Player player, boolean hidden) {
        this(player, hidden ? Mode.HIDDEN : Mode.CLEAR);
    }

    /** Accepts and ignores an extra int argument. */
    public TerrainVisibilityEvent(Player player, boolean hidden, int ignored) {
        this(player, hidden);
    }

    public Player getPlayer() {
        return player;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * A null mode counts as not hidden.
     */
    public boolean isHidden() {
        return mode == Mode.HIDDEN;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
