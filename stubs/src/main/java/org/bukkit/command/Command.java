// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission, usage;
    protected Command(String name) { this.name = name; usage = "/" + name; }
    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
}
