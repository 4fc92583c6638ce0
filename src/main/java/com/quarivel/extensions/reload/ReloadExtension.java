/*
 * Provides the reload feature as an extension. On enable it binds the "mxreload" command to a
 * ReloadCommand. Its reloadConfig cascades: it rereads the host plugin's config file, has the
 * config manager refresh its values, then asks every other registered extension to reload, logging
 * a severe message for any extension that throws and carrying on with the rest. getConfig hands
 * back the host plugin's config, so this extension has no config of its own.
 */
package com.quarivel.extensions.reload;

import com.quarivel.QuariVel;
import com.quarivel.api.QuariVelExtension;
import com.quarivel.extensions.reload.commands.ReloadCommand;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

public class ReloadExtension extends QuariVelExtension {

    public ReloadExtension(QuariVel plugin) {
        super(plugin, "CoreReload", "1.0.0");
    }

    @Override
    public void onLoad() {
        getPlugin().getLogger().info("CoreReload extension loading...");
    }

    @Override
    public void onEnable() {
        // requireNonNull turns a missing "mxreload" entry into an immediate NullPointerException
        // at enable, because Bukkit's getCommand returns null for a command the plugin does not
        // declare.
        Objects.requireNonNull(getPlugin().getCommand("mxreload"))
                .setExecutor(new ReloadCommand(this));
        getPlugin().getLogger().info("CoreReload extension enabled.");
    }

    @Override
    public void onDisable() {
        getPlugin().getLogger().info("CoreReload extension disabled.");
    }

    @Override
    public FileConfiguration getConfig() {
        return getPlugin().getConfig();
    }

    @Override
    public void reloadConfig() {
        getPlugin().reloadConfig();
        // Runs after the file is reread, so the config manager refreshes against the new contents.
        getPlugin().getConfigManager().reloadConfigValues();
        getPlugin().getLogger().info("Main plugin config.yml reloaded and values refreshed.");

        getPlugin().getExtensionManager().getExtensions().forEach(ext -> {
            try {
                // Skipping by name keeps this extension out of the loop; otherwise its own
                // reloadConfig would call itself again without end.
                if (!ext.getName().equals(this.getName())) {
                    ext.reloadConfig();
                }
            } catch (Exception e) {
                getPlugin().getLogger().severe("Failed to reload config for extension " + ext.getName() + ": " + e.getMessage());
            }
        });

        getPlugin().getLogger().info("QuariVel and all extensions configurations successfully reloaded.");
    }
}
