/*
 * Makes sure the PacketEvents plugin is present and enabled before Phantom relies on it. If a copy
 * is already installed, ensure uses it and only warns when its version differs. Otherwise it looks
 * for the pinned jar in the plugins folder, downloads it from a list of mirrors when it is missing
 * or its SHA-256 digest differs, and then loads and enables it through the plugin manager.
 * Downloads are written to a temporary sibling file and replace the jar only after the HTTP status
 * and the digest check pass.
 */
package px86.phantom.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Self-contained bootstrap for the PacketEvents 2.11.2 dependency. */
public final class PeBootstrap {

    /**
     * Also used as a case-insensitive prefix when comparing against the installed version.
     */
    public static final String REQUIRED_VERSION = "2.11.2";

    private static final String PLUGIN_NAME = "packetevents";
    private static final String JAR_NAME = "packetevents-spigot-2.11.2.jar";
    private static final String EXPECTED_SHA256 =
        "e62dd46a3236786d81d8066807ff78ea522ef14c7568dca8985dcfe1976ea7dd";
    private static final String[] DOWNLOAD_URLS = new String[] {
        "https://github.com/retrooper/packetevents/releases/download/v2.11.2/" + JAR_NAME,
        "https://cdn.modrinth.com/data/HYKaKraK/versions/YjTc55NR/" + JAR_NAME
    };

    private PeBootstrap() {}

    public static boolean ensure(JavaPlugin phantom) {
        Logger logger = phantom.getLogger();
        PluginManager manager = Bukkit.getPluginManager();

        // An installed copy is never replaced, even at another version. Enabling is attempted, and
        // success is read back from isEnabled.
        Plugin existing = manager.getPlugin(PLUGIN_NAME);
        if (existing != null) {
            warnIfVersionMismatch(logger, existing);
            if (!existing.isEnabled()) {
                logger.info("Enabling existing PacketEvents plugin...");
                manager.enablePlugin(existing);
            }
            if (!existing.isEnabled()) {
                logger.severe("PacketEvents is installed but failed to enable.");
                return false;
            }
            return true;
        }

        // The plugins directory is taken to be the parent of Phantom's own data folder.
        Path pluginsDir = phantom.getDataFolder().toPath().getParent();
        if (pluginsDir == null) {
            logger.severe("Could not resolve the server plugins directory.");
            return false;
        }
        Path jarPath = pluginsDir.resolve(JAR_NAME);

        try {
            // A jar already on disk is reused only if its digest matches; otherwise the download
            // overwrites it.
            if (!Files.isRegularFile(jarPath) || !sha256Matches(jarPath)) {
                // download returns false when no mirror served a good file. Its IOExceptions
                // propagate to the catch below, which logs them.
                if (!download(logger, jarPath, phantom.getPluginMeta().getVersion())) return false;
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Failed to prepare PacketEvents " + REQUIRED_VERSION, e);
            return false;
        }

        try {
            logger.info("Loading PacketEvents " + REQUIRED_VERSION + " from " + JAR_NAME + "...");
            Plugin loaded = manager.loadPlugin(jarPath.toFile());
            if (loaded == null) {
                logger.severe("PluginManager returned null while loading PacketEvents.");
                return false;
            }
            manager.enablePlugin(loaded);
            if (!loaded.isEnabled()) {
                logger.severe("PacketEvents was loaded but failed to enable.");
                return false;
            }
            logger.info("PacketEvents " + REQUIRED_VERSION + " loaded successfully.");
            return true;
        } catch (InvalidPluginException | InvalidDescriptionException e) {
            logger.log(Level.SEVERE, "Failed to load downloaded PacketEvents jar", e);
            return false;
        }
    }

    /**
     * True only when the plugin is registered and enabled; its version is not checked.
     */
    public static boolean isAvailable() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        return plugin != null && plugin.isEnabled();
    }

    private static void warnIfVersionMismatch(Logger logger, Plugin pe) {
        String actual = pe.getPluginMeta().getVersion();
        if (actual == null) return;
        // Case-insensitive prefix test, so a suffixed build such as "2.11.2-SNAPSHOT" gives no
        // warning.
        if (!actual.toLowerCase(Locale.ROOT).startsWith(REQUIRED_VERSION.toLowerCase(Locale.ROOT))) {
            logger.warning("PacketEvents " + actual + " is installed; Phantom was built against "
                + REQUIRED_VERSION + ". Update PacketEvents if you hit protocol issues.");
        }
    }

    private static boolean download(Logger logger, Path target, String phantomVersion)
        throws IOException, NoSuchAlgorithmException {
        // A leftover temp file from an earlier run is deleted first, because the body handler
        // writes the response straight into it.
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(JAR_NAME + ".download");
        Files.deleteIfExists(temp);

        // 15-second connect timeout and a 90-second limit per request. Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        IOException lastError = null;
        // Mirrors are tried in order, and the first one that passes both checks wins.
        for (String url : DOWNLOAD_URLS) {
            try {
                logger.info("Downloading PacketEvents " + REQUIRED_VERSION + " from " + url + " ...");
                HttpResponse<Path> response = client.send(
                    HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(90))
                        .header("User-Agent", "Phantom/" + phantomVersion + " (PacketEvents dependency bootstrap)")
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.ofFile(temp));

                // A non-2xx response body was still written to the temp file, so that file is
                // deleted before the next mirror is tried.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    logger.warning("Download failed (HTTP " + response.statusCode() + ") from " + url);
                    Files.deleteIfExists(temp);
                    continue;
                }

                if (!sha256Matches(temp)) {
                    logger.warning("Downloaded PacketEvents jar failed SHA-256 check from " + url);
                    Files.deleteIfExists(temp);
                    continue;
                }

                // An atomic move switches the final name directly from the old file to the new
                // one. Where the file system refuses an atomic move, a plain replacing move is
                // used.
                try {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                logger.info("Saved PacketEvents " + REQUIRED_VERSION + " to " + target.getFileName());
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Files.deleteIfExists(temp);
                logger.severe("PacketEvents download interrupted.");
                return false;
            } catch (IOException e) {
                lastError = e;
                logger.log(Level.WARNING, "Failed downloading PacketEvents from " + url, e);
                try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
            }
        }

        // If any mirror failed with an I/O error, the last such error is thrown and ensure logs
        // it. The manual-install message appears only when every failure was an HTTP status or
        // digest mismatch.
        if (lastError != null) throw lastError;
        logger.severe("Could not download PacketEvents " + REQUIRED_VERSION
            + " from any mirror. Install " + JAR_NAME + " into the plugins folder manually.");
        return false;
    }

    /**
     * Streams the file into the digest in 8 KiB blocks and compares the lowercase hex result
     * without regard to case. A missing or non-regular file gives false.
     */
    private static boolean sha256Matches(Path file) throws IOException, NoSuchAlgorithmException {
        if (!Files.isRegularFile(file)) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return EXPECTED_SHA256.equalsIgnoreCase(HexFormat.of().formatHex(digest.digest()));
    }
}
