package px86.phantom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

/** Starts the stand-in server in a folder, with Phantom loaded from the class folder as from a jar. */
final class StandIn {

    final StandInServer server;
    final Phantom phantom;

    StandIn(Path dir, String config, String... worlds) throws Exception {
        // bStats is switched off before the server starts.
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        // With a null config nothing is written, so the plugin creates its own default file.
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/Phantom"));
            Files.writeString(dir.resolve("plugins/Phantom/config.yml"), config);
        }
        server = new StandInServer(dir);
        server.start(List.of(worlds), List.of(new File("target/classes")));
        phantom = (Phantom) Bukkit.getPluginManager().getPlugin("Phantom");
    }

    /** Runs console lines; returns what they printed, trimmed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // The outputs of all lines are joined and trimmed once at the end.
            out.append(server.console(line));
        }
        return out.toString().trim();
    }

    Player player(String name) {
        // Throws when no online player has that name.
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }
}
