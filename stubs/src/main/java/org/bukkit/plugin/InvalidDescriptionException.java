// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
    public InvalidDescriptionException(Throwable cause) { super(cause); }
}
