/*
 * Sends chat messages to any command sender as Adventure components. Every helper except blank
 * puts the same bold "Phantom »" prefix in front of the text and picks a color for the kind of
 * message.
 */
package px86.phantom.platform;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

/** Adventure-native chat output. Never uses deprecated legacy Bukkit chat strings. */
public final class Chat {

    private Chat() {}

    public static void send(CommandSender sender, String message) {
        info(sender, message);
    }

    /**
     * colorIfAbsent sets gray only when the caller's component has no color of its own, so a
     * message built with its own color keeps it after the prefix.
     */
    public static void send(CommandSender sender, Component message) {
        sender.sendMessage(PREFIX.append(message.colorIfAbsent(NamedTextColor.GRAY)));
    }

    /**
     * Static fields are initialized before any static method can run, so declaring PREFIX below
     * the methods that use it does no harm. Each append returns a new component and leaves this
     * shared prefix as it is.
     */
    private static final Component PREFIX = Component.text()
        .append(Component.text("Phantom", NamedTextColor.DARK_AQUA, TextDecoration.BOLD))
        .append(Component.text(" » ", NamedTextColor.DARK_GRAY))
        .build();

    public static void info(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message, NamedTextColor.GRAY)));
    }

    public static void success(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message, NamedTextColor.GREEN)));
    }

    public static void error(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message, NamedTextColor.RED)));
    }

    public static void warn(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message, NamedTextColor.YELLOW)));
    }

    /**
     * The key is shown as dark gray "key: " and the value follows in white, both after the prefix.
     */
    public static void detail(CommandSender sender, String key, String value) {
        sender.sendMessage(PREFIX.append(
            Component.text()
                .append(Component.text(key + ": ", NamedTextColor.DARK_GRAY))
                .append(Component.text(value, NamedTextColor.WHITE))
                .build()
        ));
    }

    /**
     * Unlike the other helpers, this sends an empty line with no prefix, for spacing between
     * blocks of output.
     */
    public static void blank(CommandSender sender) {
        sender.sendMessage(Component.empty());
    }
}
