// Stand-in for the Spigot server API (not the real Bukkit): commands by name, alias and prefix:name.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT) + ":";
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.putIfAbsent(name, command);
        known.put(prefix + name, command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            known.put(prefix + alias.toLowerCase(Locale.ROOT), command);
        }
        // Always true; Bukkit returns false when the plain name was taken.
        return true;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.trim().split(" +");
        Command command = known.get(args[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        // Unwrapped; Bukkit wraps execute errors in CommandException.
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }
}
