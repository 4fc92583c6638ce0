// Stand-in for the game server's API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with aliases, usage, description and permission. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        // Usage starts empty, whereas Bukkit's Command starts with "/" followed by the name.
        this.usage = "";
    }

    /** Runs the command; returns whether it succeeded. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
