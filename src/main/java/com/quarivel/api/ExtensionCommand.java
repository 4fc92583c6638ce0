package com.quarivel.api;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A command contributed by an extension; ExtensionManager registers it with the server.
 */
public interface ExtensionCommand {

    /**
     * The name ExtensionManager registers this command under with the server.
     */
    String getName();

    String getDescription();

    String getUsage();

    /**
     * May be null when the command needs no permission.
     */
    String getPermission();

    List<String> getAliases();

    /**
     * Gets the sender, the label used and the arguments after it.
     */
    boolean execute(CommandSender sender, String label, String[] args);

    List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
