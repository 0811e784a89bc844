/* Stand-in for the Bukkit API's PluginCommand: a plugin.yml command, its permission and executor. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    /**
     * Null until set, whereas Bukkit starts it as the owning plugin.
     */
    private CommandExecutor executor;

    public PluginCommand(String name, String permission, Plugin owner) {
        super(name);
        this.permission = permission;
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public String getPermission() { return permission; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
