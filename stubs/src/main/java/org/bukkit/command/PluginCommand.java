// Stand-in for the Bukkit API: a command from plugin.yml, run by its plug-in's executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {

    private final JavaPlugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, JavaPlugin plugin) {
        super(name);
        this.usage = usage;
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Returns the executor's result; when it is false the sender is shown the usage.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in or a missing executor gives false here, where Bukkit throws a
        // CommandException, and no command permission is tested, which Bukkit checks first.
        if (!plugin.isEnabled() || executor == null) {
            return false;
        }
        boolean success;
        try {
            success = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!success && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> offered = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
        return offered == null ? new ArrayList<>() : offered;
    }
}
