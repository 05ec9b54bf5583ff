// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) { super(message); }
    public InvalidPluginException(Throwable cause) { super(cause); }
}
