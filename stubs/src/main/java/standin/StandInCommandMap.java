// The stand-in server (not the real game server).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** The server's commands by lower-case name, alias and prefix:name. */
public class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().trim();
        String name = command.getName().toLowerCase();
        known.put(prefix + ":" + name, command);
        boolean tookName = known.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(), command);
            known.put(prefix + ":" + alias.toLowerCase(), command);
        }
        return tookName;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase());
    }

    /** Removes every label of the command. */
    public void unregister(Command command) {
        known.values().removeIf(c -> c == command);
    }

    /** Runs a command line (a leading / is dropped); false when no such command exists. */
    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" ", -1);
        String label = parts[0];
        Command command = getCommand(label);
        if (command == null) {
            return false;
        }
        String permission = command.getPermission();
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        // Empty words from doubled spaces are all dropped here; the real map passes inner ones on
        // as empty arguments.
        String[] args = Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        try {
            command.execute(sender, label, args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }

    /** Completions for a partial command line: command names, or the command's completions. */
    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        List<String> out = new ArrayList<>();
        if (parts.length == 1) {
            for (String label : known.keySet()) {
                if (!label.contains(":") && label.startsWith(parts[0].toLowerCase())) {
                    out.add(label);
                }
            }
            return out;
        }
        Command command = getCommand(parts[0]);
        if (command != null) {
            List<String> r = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            if (r != null) {
                out.addAll(r);
            }
        }
        return out;
    }
}
