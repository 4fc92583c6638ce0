/*
 * Defines an extension whose onEnable registers a single command, sample, that replies with its
 * arguments and with how many times reloadConfig has been called. Its tab completion offers alpha
 * and beta whatever was typed. getConfig hands back the host plug-in's configuration, while
 * reloadConfig only bumps a counter. So the count read when the command runs shows how many
 * reloads reached this extension instance.
 */
package sample;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

import com.quarivel.QuariVel;
import com.quarivel.api.ExtensionCommand;
import com.quarivel.api.QuariVelExtension;

/**
 * An extension that ExtensionTest compiles and packs into a jar, away from the test class path; it
 * adds the command /sample.
 */
public class SampleExtension extends QuariVelExtension {

    /**
     * Read by the command on every run, so a reload is reflected in the next reply.
     */
    private int configReloads;

    public SampleExtension(QuariVel plugin) {
        super(plugin, "Sample", "0.1");
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
        registerCommand(new ExtensionCommand() {
            public String getName() {
                return "sample";
            }

            public String getDescription() {
                return "";
            }

            public String getUsage() {
                return "";
            }

            public String getPermission() {
                return null;
            }

            public List<String> getAliases() {
                return List.of();
            }

            public boolean execute(CommandSender sender, String label, String[] args) {
                // For example, /sample a b after two reloads replies "sample ran with a b after 2
                // config reloads".
                sender.sendMessage(Reply.text(args, configReloads));
                return true;
            }

            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return List.of("alpha", "beta");
            }
        });
    }

    @Override
    public void onDisable() {
    }

    @Override
    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    @Override
    public void reloadConfig() {
        // Nothing is re-read from disk; the call is only counted for the command to report.
        configReloads++;
    }

    /** First loaded when /sample runs, after the jar has been loaded. */
    static class Reply {
        static String text(String[] args, int configReloads) {
            return "sample ran with " + String.join(" ", args) + " after " + configReloads + " config reloads";
        }
    }
}
