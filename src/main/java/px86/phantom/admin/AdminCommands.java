/*
 * Handles the /phantom command by lowercasing its first argument and dispatching to help text, a
 * status report, reload, refresh, toggle or opening the admin menu, with help as the fallback when
 * no argument is given. Tab completion offers the subcommands that start with the typed first
 * argument. The reload, refresh and toggle helpers are static and package-visible, so AdminMenu
 * runs these same actions on its button clicks. Reload refreshes online players only after the
 * config model loads successfully. Toggle flips the armed flag, queues a refresh with no
 * completion callback and reports the new state at once.
 */
package px86.phantom.admin;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.Chat;

/** {@code /phantom}: help, status, reload, refresh, toggle and menu. */
public final class AdminCommands implements CommandExecutor, TabCompleter {

    /**
     * Tab completion offers these names in this order, but onCommand dispatches through its own
     * switch, so a new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "status", "reload", "refresh", "toggle", "menu");

    private final Phantom plugin;
    private final AdminMenu menu;

    public AdminCommands(Phantom plugin, AdminMenu menu) {
        this.plugin = plugin;
        this.menu = menu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT makes the lowercasing independent of the server's default locale. An empty
        // argument list maps to help, so the default branch below can always read args[0].
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> {
                Chat.info(sender, "/phantom help - this list");
                Chat.info(sender, "/phantom status - settings and masked players");
                Chat.info(sender, "/phantom reload - reload config.yml");
                Chat.info(sender, "/phantom refresh - send the chunks around every player again");
                Chat.info(sender, "/phantom toggle - switch masking on or off");
                Chat.info(sender, "/phantom menu - open the admin menu");
            }
            case "status" -> status(sender);
            case "reload" -> reload(plugin, sender);
            case "refresh" -> refresh(plugin, sender);
            case "toggle" -> toggle(plugin, sender);
            case "menu" -> {
                if (sender instanceof Player player) {
                    menu.open(player);
                } else {
                    Chat.error(sender, "Only a player can open the menu.");
                }
            }
            default -> {
                // Echoes the argument as the sender typed it, before lowercasing.
                Chat.error(sender, "Unknown subcommand: " + args[0]);
                Chat.info(sender, "Use /phantom help for the list.");
            }
        }
        // Always true, so Bukkit never prints the command's usage text; every outcome, including
        // errors, is reported through Chat instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first position is completed. For example, typed "RE" is lowercased to "re" and
        // gives [reload, refresh], and any later argument gets an empty list.
        if (args.length != 1) return List.of();
        String typed = args[0].toLowerCase(Locale.ROOT);
        return SUBCOMMANDS.stream().filter(sub -> sub.startsWith(typed)).toList();
    }

    private void status(CommandSender sender) {
        Options options = plugin.options();
        // Shows the enabled option and the runtime armed flag side by side, because toggle changes
        // only the armed flag.
        Chat.detail(sender, "Enabled", options.enabled() + " (armed: " + plugin.isArmed() + ")");
        Chat.detail(sender, "Mask Y", String.valueOf(options.maskY()));
        Chat.detail(sender, "Clear Y", String.valueOf(options.clearY()));
        Chat.detail(sender, "Protected worlds", names(options.protectedWorlds()));
        Chat.detail(sender, "Excluded worlds", names(options.excludedWorlds()));
        Chat.detail(sender, "Fill block", options.fillEnabled() ? options.fillBlock() : "AIR (fill disabled)");
        // Counts the online players for which isClientMasked holds and shows them against the
        // total, as in "3/10".
        long masked = Bukkit.getOnlinePlayers().stream().filter(plugin::isClientMasked).count();
        Chat.detail(sender, "Masked players", masked + "/" + Bukkit.getOnlinePlayers().size());
        if (sender instanceof Player player) {
            Chat.detail(sender, "You are masked", plugin.isClientMasked(player) ? "yes" : "no");
        }
    }

    private static String names(Set<String> worlds) {
        // An empty set prints "none"; otherwise the names are joined in the set's iteration order.
        return worlds.isEmpty() ? "none" : String.join(", ", worlds);
    }

    static void reload(Phantom plugin, CommandSender sender) {
        // When reloadConfigModel reports failure, the method returns before any refresh is queued.
        if (!plugin.reloadConfigModel()) {
            Chat.error(sender, "Reload failed; the previous settings are kept. See the console.");
            return;
        }
        Chat.success(sender, "Configuration reloaded.");
        // The callback sends the second message once the refresh reports completion. The sender is
        // captured so that the message reaches the console or the player who asked.
        plugin.refreshOnlinePlayers(() -> Chat.success(sender, "Players refreshed."));
    }

    static void refresh(Phantom plugin, CommandSender sender) {
        // The count comes from refreshOnlinePlayers' return value. The "Players refreshed."
        // message is left to the callback.
        int queued = plugin.refreshOnlinePlayers(() -> Chat.success(sender, "Players refreshed."));
        Chat.info(sender, "Refreshing " + queued + " player(s)...");
    }

    static void toggle(Phantom plugin, CommandSender sender) {
        // Flips only the runtime armed flag; the enabled option in the configuration is left as it
        // is.
        plugin.setArmed(!plugin.isArmed());
        plugin.refreshOnlinePlayers();
        // Reads isArmed again after the set call, so the message reports the state that is now in
        // force.
        Chat.success(sender, "Phantom is now " + (plugin.isArmed() ? "on" : "off") + ".");
    }
}
