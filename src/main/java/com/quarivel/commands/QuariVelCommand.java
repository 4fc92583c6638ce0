/*
 * Handles the plugin's main command: onCommand lowercases the first argument, checks a permission
 * node built from it, then sends it to one of the gui, predict, ghostwatch, toggle, chunklock or
 * reload branches, or falls back to the help text. Each branch reads from and writes to the
 * plugin's shared configuration, and the reload branch re-reads that configuration and then
 * rebuilds dependent state, including the predict handler this class holds. The chunklock lock
 * action turns a text duration into seconds with parseDuration, which caps it by a config value.
 * onTabComplete builds suggestions from the sender's permissions and the typed prefix, and
 * sendHelp prints the fixed help list.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.gui.DashboardGUI;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * One instance serves both execution and tab completion; the predict handler it forwards to is
 * held in a mutable field and set after construction rather than in the constructor.
 */
public class QuariVelCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Source of the config, the config manager, the chunk lock manager, the GhostWatch command and
     * the extension manager used by every branch.
     */
    private final QuariVel plugin;
    /**
     * Null until setPredictCommand is called; while null the predict branch answers that the
     * system is not initialized, and the reload branch replaces it with a new instance.
     */
    private PredictCommand predictCommand;

    public QuariVelCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads runs of digits, each ended by a unit letter, and sums them as seconds, e.g. "1h30m"
     * gives 1*3600 + 30*60 = 5400, then the chunklock.max-duration cap (default 1800) lowers it to
     * 1800; returns 0 for "permanent" or "0", and -1 when a digit run is too long for a long.
     */
    private long parseDuration(String input) {
        // This early return skips the cap below, so a permanent lock is never shortened to the
        // maximum.
        if (input.equalsIgnoreCase("permanent") || input.equals("0")) return 0;
        try {
            long total = 0;
            StringBuilder current = new StringBuilder();
            for (char c : input.toCharArray()) {
                if (Character.isDigit(c)) {
                    current.append(c);
                } else if (current.length() > 0) {
                    // Only digits are ever appended, so parseLong can fail here only when the run
                    // is too long to fit in a long, which lands in the catch and yields -1.
                    long value = Long.parseLong(current.toString());
                    switch (Character.toLowerCase(c)) {
                        case 's': total += value; break;
                        case 'm': total += value * 60; break;
                        case 'h': total += value * 3600; break;
                        case 'd': total += value * 86400; break;
                        case 'w': total += value * 604800; break;
                        case 'y': total += value * 31536000; break;
                        // Any other non-digit character also ends the run and counts it as
                        // seconds, so "5x" gives 5.
                        default: total += value;
                    }
                    // Resetting the buffer starts the next number fresh; a non-digit with an empty
                    // buffer is skipped, so "h5" gives 5.
                    current = new StringBuilder();
                }
            }
            // Digits left at the end with no unit count as seconds, so "90" gives 90 and "2m15"
            // gives 135.
            if (current.length() > 0) {
                total += Long.parseLong(current.toString());
            }
            
            // Apply max duration limit
            long maxDuration = plugin.getConfig().getLong("chunklock.max-duration", 1800L);
            // A maximum of 0 or less turns the cap off; otherwise e.g. 7200 with the default 1800
            // becomes 1800.
            if (maxDuration > 0 && total > maxDuration) {
                total = maxDuration;
            }
            
            return total;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The outside caller wires the handler in after construction; the reload branch also calls
     * this to install a fresh one.
     */
    public void setPredictCommand(PredictCommand predictCommand) {
        this.predictCommand = predictCommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes "GUI" and "gui" match the same branch and the same permission node
        // below.
        String subCommand = args[0].toLowerCase();

        // Read once here for the messages that prepend it; other messages re-read the prefix from
        // the config manager.
        final String prefix = plugin.getConfigManager().getPrefix();

        // Every subcommand first needs "quarivel.<subcommand>" or the admin node. Because the
        // name comes from the sender's own input, an unknown subcommand is checked against a node
        // built from it before the help text is shown.
        if (!sender.hasPermission("quarivel." + subCommand) && !sender.hasPermission("quarivel.admin")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // Both the "tablist" second argument and every other form open the same dashboard for the
        // sending player.
        if (subCommand.equals("gui")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(MessageUtils.colorize(prefix + "&cOnly players can use the GUI command."));
                return true;
            }
            if (args.length >= 2) {
                String guiArg = args[1].toLowerCase();
                if (guiArg.equals("tablist")) {
                    DashboardGUI dashboardGUI = new DashboardGUI(plugin);
                    dashboardGUI.openDashboard((Player) sender);
                    return true;
                }
            }
            DashboardGUI dashboardGUI = new DashboardGUI(plugin);
            dashboardGUI.openDashboard((Player) sender);
            return true;

        } else if (subCommand.equals("predict")) {
            // A null handler here means setPredictCommand has not run and no reload has happened
            // yet.
            if (predictCommand != null) {
                return predictCommand.execute(sender, args);
            } else {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cPrediction system is not initialized."));
                return true;
            }

        } else if (subCommand.equals("ghostwatch")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command."));
                return true;
            }

            // The leading "ghostwatch" word is dropped before forwarding; args has at least one
            // element here, so "/mx ghostwatch" alone forwards an empty array.
            String[] ghostWatchArgs = new String[args.length - 1];
            System.arraycopy(args, 1, ghostWatchArgs, 0, ghostWatchArgs.length);
            return plugin.getGhostWatchCommand().onCommand(sender, command, label, ghostWatchArgs);

        } else if (subCommand.equals("toggle")) {
            // The toggle branch needs a second word naming what to toggle.
            if (args.length < 2) {
                sender.sendMessage(MessageUtils.colorize(prefix + "&cUsage: /mx toggle chatfilter"));
                return true;
            }

            String toggleType = args[1].toLowerCase();

            if (toggleType.equals("chatfilter")) {
                // This checks a separate node from the "quarivel.toggle" check above, so a
                // sender needs one of the two "toggle" grants and also chatfilter or admin.
                if (!sender.hasPermission("quarivel.chatfilter") && !sender.hasPermission("quarivel.admin")) {
                    sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
                    return true;
                }

                // A missing key reads as false, so the first toggle on a fresh config turns the
                // filter on.
                boolean currentlyEnabled = plugin.getConfig().getBoolean("chatfilter.enabled", false);

                boolean newState = !currentlyEnabled;

                // The new value is written into the in-memory config and then saved to disk, so it
                // survives a later reload.
                plugin.getConfig().set("chatfilter.enabled", newState);
                plugin.saveConfig();

                String status = newState ? "&aenabled" : "&cdisabled";
                sender.sendMessage(MessageUtils.colorize(prefix + "&7Chat filter has been " + status + "&7."));
                return true;

            } else {
                sender.sendMessage(MessageUtils.colorize(prefix + "&cInvalid toggle option. Available: chatfilter"));
                return true;
            }
        } else if (subCommand.equals("chunklock")) {
            // Check if chunklock is enabled in config
            if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cChunkLock system is disabled."));
                return true;
            }
            
            if (!sender.hasPermission("quarivel.chunklock") && !sender.hasPermission("quarivel.admin")) {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
                return true;
            }

            if (args.length < 2) {
                sender.sendMessage(MessageUtils.colorize(prefix + "&cUsage: /mx chunklock <lock|unlock|list> [x,z] [world] [duration]"));
                return true;
            }

            String action = args[1].toLowerCase();
            com.quarivel.managers.ChunkLockManager chunkLockManager = plugin.getChunkLockManager();

            if (action.equals("lock")) {
                // Arguments are positional: coords third, world fourth, duration fifth; e.g. "/mx
                // chunklock lock 10,-4 world_nether 2h" locks chunk 10,-4 in world_nether for 7200
                // seconds, capped to 1800 by default.
                String coords = args.length > 2 ? args[2] : null;
                String world = args.length > 3 ? args[3] : (sender instanceof Player ? ((Player) sender).getWorld().getName() : "world");
                // Only a typed duration goes through parseDuration and its cap; the config default
                // (300 if unset) is used as is.
                long duration = args.length > 4 ? parseDuration(args[4]) : plugin.getConfig().getLong("chunklock.default-duration", 300L);

                // Without coordinates a player first tries the selected area, and the console is
                // refused because it has no location to fall back on.
                if (coords == null) {
                    if (sender instanceof Player) {
                        Player player = (Player) sender;
                        // Check if there's a selection
                        if (chunkLockManager.lockSelectedArea(player.getName(), duration)) {
                            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
                            sender.sendMessage(MessageUtils.colorize(message));
                            
                            // The duration line is shown only for a positive duration, so a
                            // permanent lock (0) prints just the locked message.
                            if (duration > 0) {
                                String durationMsg = plugin.getConfig().getString("chunklock.messages.duration-set", "&7Lock duration set to &e{duration}&7 seconds.")
                                    .replace("{duration}", String.valueOf(duration));
                                sender.sendMessage(MessageUtils.colorize(durationMsg));
                            }
                        } else {
                            // No selection: lockChunk locks the area-size square around the
                            // player's chunk.
                            int baseX = player.getLocation().getChunk().getX();
                            int baseZ = player.getLocation().getChunk().getZ();
                            // With no coordinates typed, no world argument can have been typed
                            // either, so the player's current world is used.
                            world = player.getWorld().getName();
                            
                            if (chunkLockManager.lockChunk(baseX, baseZ, world, player.getName(), duration)) {
                                String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
                                sender.sendMessage(MessageUtils.colorize(message));
                                
                                if (duration > 0) {
                                    String durationMsg = plugin.getConfig().getString("chunklock.messages.duration-set", "&7Lock duration set to &e{duration}&7 seconds.")
                                        .replace("{duration}", String.valueOf(duration));
                                    sender.sendMessage(MessageUtils.colorize(durationMsg));
                                }
                            } else {
                                // A false result from lockChunk is reported with the
                                // already-locked message.
                                sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.already-locked", "&cAll chunks in this area are already locked.")));
                            }
                        }
                        // Returning here keeps the coordinate parsing below from running on a null
                        // coords string.
                        return true;
                    } else {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&cYou must specify coordinates when using from console."));
                        return true;
                    }
                }

                // Anything other than exactly two comma-separated parts, such as "5" or "1,2,3",
                // is rejected before parsing.
                String[] coordParts = coords.split(",");
                if (coordParts.length != 2) {
                    sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.invalid-coords", "&cInvalid chunk coordinates. Use format: x,z or x,z,world")));
                    return true;
                }

                try {
                    // parseInt accepts negative chunk coordinates such as "-3"; a non-number in
                    // either part goes to the catch below.
                    int x = Integer.parseInt(coordParts[0].trim());
                    int z = Integer.parseInt(coordParts[1].trim());
                    // Console and any other non-player sender are recorded as "Console".
                    String lockedBy = sender instanceof Player ? ((Player) sender).getName() : "Console";

                    // The world name is passed through as typed; this method does not check that
                    // such a world exists.
                    if (chunkLockManager.lockChunk(x, z, world, lockedBy, duration)) {
                        String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
                        sender.sendMessage(MessageUtils.colorize(message));
                        
                        if (duration > 0) {
                            String durationMsg = plugin.getConfig().getString("chunklock.messages.duration-set", "&7Lock duration set to &e{duration}&7 seconds.")
                                .replace("{duration}", String.valueOf(duration));
                            sender.sendMessage(MessageUtils.colorize(durationMsg));
                        }
                    } else {
                        sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.already-locked", "&cThis chunk is already locked.")));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.invalid-coords", "&cInvalid chunk coordinates. Use format: x,z or x,z,world")));
                }

            } else if (action.equals("unlock")) {
                // "unlock all" is guarded twice: by a config switch (default on) and by a
                // permission node whose name itself comes from config.
                if (args.length >= 3 && args[2].equalsIgnoreCase("all")) {
                    if (!plugin.getConfig().getBoolean("chunklock.unlock-all.enabled", true)) {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&cThe unlock all command is disabled."));
                        return true;
                    }
                    
                    String unlockAllPermission = plugin.getConfig().getString("chunklock.unlock-all.permission", "quarivel.chunklock.unlockall");
                    if (!sender.hasPermission(unlockAllPermission) && !sender.hasPermission("quarivel.admin")) {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&cYou don't have permission to use unlock all."));
                        return true;
                    }

                    // An empty collection is answered up front so the count below is not reported
                    // as a failure.
                    java.util.Collection<com.quarivel.managers.ChunkLockManager.ChunkLock> allLocks = chunkLockManager.getAllLocks();
                    if (allLocks.isEmpty()) {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&7No chunks are currently locked."));
                        return true;
                    }

                    // allLocks is a live view, so the chunks unlocked are the drop in its size.
                    int lockedBefore = allLocks.size();
                    for (com.quarivel.managers.ChunkLockManager.ChunkLock lock : allLocks) {
                        chunkLockManager.unlockChunk(lock.getChunkX(), lock.getChunkZ(), lock.getWorldName());
                    }
                    // For example, 4 locks before the loop and 1 left after gives 3 unlocked.
                    int unlockedCount = lockedBefore - allLocks.size();

                    // A drop of zero means no unlockChunk call removed anything, which is reported
                    // as a failure.
                    if (unlockedCount > 0) {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&aSuccessfully unlocked &e" + unlockedCount + " &achunk(s)."));
                    } else {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&cFailed to unlock any chunks."));
                    }
                    return true;
                }
                
                // Same positional defaults as the lock action; with no coordinates a player
                // unlocks the chunk they stand in, in their current world.
                String coords = args.length > 2 ? args[2] : null;
                String world = args.length > 3 ? args[3] : (sender instanceof Player ? ((Player) sender).getWorld().getName() : "world");

                int x, z;
                if (coords == null) {
                    if (sender instanceof Player) {
                        Player player = (Player) sender;
                        x = player.getLocation().getChunk().getX();
                        z = player.getLocation().getChunk().getZ();
                        world = player.getWorld().getName();
                    } else {
                        sender.sendMessage(MessageUtils.colorize(prefix + "&cYou must specify coordinates when using from console."));
                        return true;
                    }
                } else {
                    String[] coordParts = coords.split(",");
                    if (coordParts.length != 2) {
                        sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.invalid-coords", "&cInvalid chunk coordinates. Use format: x,z or x,z,world")));
                        return true;
                    }

                    try {
                        x = Integer.parseInt(coordParts[0].trim());
                        z = Integer.parseInt(coordParts[1].trim());
                    } catch (NumberFormatException e) {
                        sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.invalid-coords", "&cInvalid chunk coordinates. Use format: x,z or x,z,world")));
                        return true;
                    }
                }

                // A false result means nothing was locked at that world and chunk, answered with
                // the not-locked message.
                if (chunkLockManager.unlockChunk(x, z, world)) {
                    sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.unlocked", "&8[&2✓&8] &aChunk unlocked! &7Building restrictions removed.")));
                } else {
                    sender.sendMessage(MessageUtils.colorize(plugin.getConfig().getString("chunklock.messages.not-locked", "&cThis chunk is not locked.")));
                }

            } else if (action.equals("list")) {
                // Prints a header and then one line per lock, or a single notice when there are
                // none.
                java.util.Collection<com.quarivel.managers.ChunkLockManager.ChunkLock> locks = chunkLockManager.getAllLocks();
                if (locks.isEmpty()) {
                    sender.sendMessage(MessageUtils.colorize(prefix + "&7No chunks are currently locked."));
                } else {
                    sender.sendMessage(MessageUtils.colorize(prefix + "&7Locked chunks:"));
                    for (com.quarivel.managers.ChunkLockManager.ChunkLock lock : locks) {
                        // A duration of 0 or less is shown as permanent, otherwise the seconds left.
                        String timeLeft = lock.getDuration() > 0 ? " (" + (lock.getExpirationTime() - System.currentTimeMillis()) / 1000 + "s remaining)" : " (permanent)";
                        // Each line reads world, chunk coordinates, locker and time, e.g. 45,900
                        // ms left prints "45s remaining" because the integer division drops the
                        // fraction.
                        sender.sendMessage(MessageUtils.colorize("&7- &f" + lock.getWorldName() + " " + lock.getChunkX() + "," + lock.getChunkZ() + " &7by &f" + lock.getLockedBy() + timeLeft));
                    }
                }
            } else if (action.equals("wand")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(MessageUtils.colorize(prefix + "&cThis command can only be used by players."));
                    return true;
                }
                Player player = (Player) sender;
                // The wand item comes from the chunk lock manager and is added to the player's
                // inventory.
                ItemStack wand = chunkLockManager.createWand();
                player.getInventory().addItem(wand);
                player.sendMessage(MessageUtils.colorize(prefix + "&aChunkLock wand added to your inventory!"));
                // These lines tell the player how to make the selection that a lock with no
                // coordinates tries first.
                player.sendMessage(MessageUtils.colorize("&7Left-click blocks to set position 1"));
                player.sendMessage(MessageUtils.colorize("&7Right-click blocks to set position 2"));
                player.sendMessage(MessageUtils.colorize("&7Use &e/mx chunklock lock &7to lock the selected area"));
            } else if (action.equals("testparticles")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(MessageUtils.colorize(prefix + "&cThis command can only be used by players."));
                    return true;
                }
                
                Player player = (Player) sender;
                org.bukkit.Location loc = player.getLocation();
                org.bukkit.World world = player.getWorld();
                
                // Test different particles at player location
                try {
                    // Each call spawns 10 particles spread up to 0.5 blocks on each axis with an
                    // extra value of 0.01; the three kinds sit one block apart along x so they can
                    // be told apart.
                    world.spawnParticle(Particle.FLAME, loc, 10, 0.5, 0.5, 0.5, 0.01);
                    world.spawnParticle(Particle.SMOKE, loc.clone().add(1, 0, 0), 10, 0.5, 0.5, 0.5, 0.01);
                    world.spawnParticle(Particle.CRIT, loc.clone().add(2, 0, 0), 10, 0.5, 0.5, 0.5, 0.01);
                    sender.sendMessage(MessageUtils.colorize(prefix + "&aTest particles spawned at your location!"));
                    sender.sendMessage(MessageUtils.colorize(prefix + "&7FLAME (red), SMOKE (gray), CRIT (sparkles)"));
                } catch (Exception e) {
                    sender.sendMessage(MessageUtils.colorize(prefix + "&cFailed to spawn test particles: " + e.getMessage()));
                }
            } else {
                sender.sendMessage(MessageUtils.colorize(prefix + "&cInvalid ChunkLock action. Use lock, unlock, list, wand, or testparticles."));
            }
            // Every ChunkLock action, valid or not, ends here with true so Bukkit adds no usage
            // text.
            return true;
        } else if (subCommand.equals("reload")) {
            // Besides the shared check at the top, reload checks its own node again before
            // touching any state.
            if (!sender.hasPermission("quarivel.reload") && !sender.hasPermission("quarivel.admin")) {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
                return true;
            }

            // The file is re-read first and the config manager re-reads its values second; the
            // other order would cache the old values.
            plugin.reloadConfig();
            plugin.getConfigManager().reloadConfigValues();

            if (plugin.getGhostWatchCommand() != null) {
                try {
                    // loadConfigValues is looked up by name and made accessible through
                    // reflection, so renaming or removing that method makes this fail with a
                    // logged warning rather than an error to the sender.
                    java.lang.reflect.Method loadConfigMethod = plugin.getGhostWatchCommand().getClass()
                            .getDeclaredMethod("loadConfigValues");
                    loadConfigMethod.setAccessible(true);
                    loadConfigMethod.invoke(plugin.getGhostWatchCommand());
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to reload GhostWatch config: " + e.getMessage());
                }
            }
            // After a reload the predict handler is always a fresh instance, so predict works even
            // if setPredictCommand was never called.
            setPredictCommand(new PredictCommand(plugin));
            
            // Reload chunk lock manager
            if (plugin.getChunkLockManager() != null) {
                // Expired locks are removed before the manager reloads its settings.
                plugin.getChunkLockManager().cleanupExpiredLocks();
                plugin.getChunkLockManager().reload();
            }
            
            // Reload extensions
            if (plugin.getExtensionManager() != null) {
                // Extensions are reloaded last, after the plugin's own config and managers.
                plugin.getExtensionManager().reloadAllExtensions();
            }

            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getReloadMessage()));

        } else {
            // Reached only by a sender holding the node for that unknown name or the admin node;
            // everyone else got the no-permission message above.
            sendHelp(sender);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            if (sender.hasPermission("quarivel.gui") || sender.hasPermission("quarivel.admin")) {
                completions.add("gui");
            }
            if (sender.hasPermission("quarivel.reload") || sender.hasPermission("quarivel.admin")) {
                completions.add("reload");
            }
            if (sender.hasPermission("quarivel.predict") || sender.hasPermission("quarivel.admin")) {
                completions.add("predict");
            }
            if (sender.hasPermission("quarivel.ghostwatch") || sender.hasPermission("quarivel.admin")) {
                completions.add("ghostwatch");
            }
            // "toggle" is offered on quarivel.chatfilter, while running it also needs
            // quarivel.toggle or admin through the check at the top of onCommand.
            if (sender.hasPermission("quarivel.chatfilter") || sender.hasPermission("quarivel.admin")) {
                completions.add("toggle");
            }
            if (sender.hasPermission("quarivel.chunklock") || sender.hasPermission("quarivel.admin")) {
                completions.add("chunklock");
            }

            // Matching is a case-insensitive prefix test, so an empty first word returns every
            // allowed subcommand.
            String partialMatch = args[0].toLowerCase();
            List<String> filtered = new ArrayList<>();
            for (String completion : completions) {
                if (completion.toLowerCase().startsWith(partialMatch)) {
                    filtered.add(completion);
                }
            }
            return filtered;

        } else if (args[0].equalsIgnoreCase("ghostwatch") && args.length == 2) {
            if (sender.hasPermission("quarivel.ghostwatch") || sender.hasPermission("quarivel.admin")) {
                List<String> subCommands = new ArrayList<>();
                subCommands.add("dismiss");

                String partialMatch = args[1].toLowerCase();
                List<String> filtered = new ArrayList<>();
                for (String subCmd : subCommands) {
                    if (subCmd.toLowerCase().startsWith(partialMatch)) {
                        filtered.add(subCmd);
                    }
                }
                return filtered;
            }
        } else if (args[0].equalsIgnoreCase("ghostwatch") && args.length == 3) {
            if (args[1].equalsIgnoreCase("dismiss")) {
                if (sender.hasPermission("quarivel.ghostwatch") || sender.hasPermission("quarivel.admin")) {
                    List<String> players = new ArrayList<>();
                    // "all" is listed ahead of the online player names, and all of them are
                    // filtered by the typed prefix.
                    players.add("all");

                    for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        players.add(p.getName());
                    }

                    String partialMatch = args[2].toLowerCase();
                    List<String> filtered = new ArrayList<>();
                    for (String player : players) {
                        if (player.toLowerCase().startsWith(partialMatch)) {
                            filtered.add(player);
                        }
                    }
                    return filtered;
                }
            }
        } else if (args[0].equalsIgnoreCase("toggle") && args.length == 2) {
            if (sender.hasPermission("quarivel.chatfilter") || sender.hasPermission("quarivel.admin")) {
                List<String> subCommands = new ArrayList<>();
                subCommands.add("chatfilter");

                String partialMatch = args[1].toLowerCase();
                List<String> filtered = new ArrayList<>();
                for (String subCmd : subCommands) {
                    if (subCmd.toLowerCase().startsWith(partialMatch)) {
                        filtered.add(subCmd);
                    }
                }
                return filtered;
            }
        } else if (args[0].equalsIgnoreCase("chunklock")) {
            if (args.length == 2) {
                List<String> subCommands = new ArrayList<>();
                // These suggestions use per-action nodes such as "quarivel.chunklock.lock",
                // which onCommand never checks. "testparticles" is never suggested.
                if (sender.hasPermission("quarivel.chunklock.lock") || sender.hasPermission("quarivel.admin")) {
                    subCommands.add("lock");
                }
                if (sender.hasPermission("quarivel.chunklock.unlock") || sender.hasPermission("quarivel.admin")) {
                    subCommands.add("unlock");
                }
                if (sender.hasPermission("quarivel.chunklock.list") || sender.hasPermission("quarivel.admin")) {
                    subCommands.add("list");
                }
                if (sender.hasPermission("quarivel.chunklock.wand") || sender.hasPermission("quarivel.admin")) {
                    subCommands.add("wand");
                }

                String partialMatch = args[1].toLowerCase();
                List<String> filtered = new ArrayList<>();
                for (String subCmd : subCommands) {
                    if (subCmd.toLowerCase().startsWith(partialMatch)) {
                        filtered.add(subCmd);
                    }
                }
                return filtered;
            } else if (args.length == 3 && (args[1].equalsIgnoreCase("lock") || args[1].equalsIgnoreCase("unlock"))) {
                // Suggest common chunk coords based on player location
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    int x = player.getLocation().getChunk().getX();
                    int z = player.getLocation().getChunk().getZ();
                    // Offers the player's chunk and its two diagonal neighbours, e.g. standing in
                    // chunk 3,-2 gives "3,-2", "2,-3" and "4,-1"; these are not filtered by what
                    // was typed.
                    return Arrays.asList(x + "," + z, (x - 1) + "," + (z - 1), (x + 1) + "," + (z + 1));
                }
            } else if (args.length == 4 && (args[1].equalsIgnoreCase("lock") || args[1].equalsIgnoreCase("unlock"))) {
                // Suggest world names
                List<String> worlds = new ArrayList<>();
                // Every loaded world's name is offered, unfiltered by the typed prefix.
                for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
                    worlds.add(world.getName());
                }
                return worlds;
            } else if (args.length == 5 && args[1].equalsIgnoreCase("lock")) {
                // Suggest common durations
                return Arrays.asList("60", "300", "600", "1800", "3600", "0");
            }
        }

        // Every other position, such as coordinates from the console, gets no suggestions.
        return new ArrayList<>();
    }

    /**
     * Sends each fixed help line after colour-code translation, including moderation commands that
     * this class does not handle itself.
     */
    private void sendHelp(CommandSender sender) {
        List<String> helpMessages = Arrays.asList(
                "&7&m----------&r &5&lQuariVel &7&m----------",
                "&e/mx gui &7- Open the QuariVel Dashboard.",
                "&e/mx reload &7- Reload the plugin configuration.",
                "&e/ban <player> [reason] &7- Permanently ban a player.",
                "&e/tempban <player> <time> <reason> &7- Temporarily ban a player.",
                "&e/unban <player> &7- Unban a player.",
                "&e/mute <player> [reason] &7- Permanently mute a player.",
                "&e/tempmute <player> <time> [reason] &7- Temporarily mute a player.",
                "&e/unmute <player> &7- Unmute a player.",
                "&e/warn <player> <reason> &7- Warn a player.",
                "&e/unwarn <id> [reason] &7- Remove a specific warning.",
                "&e/kick <player> [reason] &7- Kick a player.",
                "&e/kickip <player|IP> [reason] &7- Kick all players on an IP.",
                "&e/dupeip <player|IP> &7- Check for duplicate IP connections.",
                "&e/history <player> &7- View a player's moderation history.",
                "&e/mx predict <player> [threshold] &7- Generate a behavioral risk assessment.",
                "&e/mx ghostwatch &7- Toggle GhostWatch mode for automatic teleportation to suspicious players.",
                "&e/mx ghostwatch dismiss [player] &7- Dismiss player(s) from GhostWatch investigation.",
                "&e/mx toggle chatfilter &7- Toggle chat filter on/off to block bad words and IPs.",
                "&e/mx chunklock <lock|unlock|unlock all|list|wand> [coords] [world] [duration] &7- Lock/unlock chunks to prevent building",
                "&7&m----------&r &5&lQuariVel &7&m----------"
        );

        for (String msg : helpMessages) {
            sender.sendMessage(MessageUtils.colorize(msg));
        }
    }
}
