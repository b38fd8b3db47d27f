// Stand-in for a Bukkit server: loads plug-in jars, keeps the online players and runs the console
// lines of ../shared/jobs.md, printing what players and the console would see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.MemoryEconomy;

/**
 * Bukkit's Server is an interface; this class is concrete and also runs console scripts.
 */
public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * With economy, an in-memory Vault economy is registered before any plug-in loads, as an
     * economy plug-in would.
     */
    public Server(File pluginsFolder, PrintStream out, boolean economy) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // Each new Server replaces the static one here. Bukkit's own setServer throws
        // UnsupportedOperationException once a server is set.
        Bukkit.setServer(this);
        if (economy) {
            servicesManager.register(Economy.class, new MemoryEconomy());
        }
    }

    public synchronized void print(String line) {
        out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, is found here. The real server also falls back to the
        // online player whose name starts with the given text.
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * True when a loaded plugin.yml gives the node "default: true".
     */
    public boolean isPermissionDefault(String permission) {
        return "true".equals(String.valueOf(permissionDefaults.get(permission)));
    }

    /**
     * Runs a registered command and returns its executor's result; false for an unknown one.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Reads plugin.yml, registers its commands and permission defaults and creates the main class
     * with its data folder plugins/NAME/.
     */
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader loader) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = pluginYml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        description.getCommands().forEach((name, settings) -> commands.put(name.toLowerCase(),
                new PluginCommand(name, settings == null ? null : (String) settings.get("usage"), plugin)));
        description.getPermissions().forEach((node, settings) -> permissionDefaults.put(node,
                settings == null ? null : settings.get("default")));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /**
     * A plug-in whose onEnable throws is logged and disabled again.
     */
    public void enablePlugins() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Error enabling " + plugin.getDescription().getName() + ": " + e);
                e.printStackTrace();
                plugin.setEnabled(false);
            }
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).setEnabled(false);
        }
        scheduler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs one console line as ../shared/jobs.md describes.
     */
    public void console(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] words = line.trim().split(" ");
        try {
            Player player = words.length > 1 ? getPlayer(words[1]) : null;
            if (player == null && Arrays.asList("op", "perm", "level", "as", "tab", "click", "close", "view", "inv")
                    .contains(words[0])) {
                print("No player " + (words.length > 1 ? words[1] : "") + " online");
                return;
            }
            switch (words[0]) {
                case "join" -> players.put(words[1].toLowerCase(), new Player(words[1], world));
                case "op" -> player.setOp(true);
                case "perm" -> player.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                case "money" -> {
                    if (servicesManager.load(Economy.class) instanceof MemoryEconomy economy) {
                        economy.setBalance(words[1], Double.parseDouble(words[2]));
                    } else {
                        print("No economy registered");
                    }
                }
                case "level" -> {
                    player.setLevel(Integer.parseInt(words[2]));
                    player.setExp(0);
                }
                case "as" -> dispatchCommand(player, line.trim().split(" ", 3)[2]);
                case "tab" -> {
                    String[] args = line.split(" ", 3)[2].split(" ", -1);
                    PluginCommand command = getPluginCommand(args[0]);
                    List<String> offered = command == null ? List.of()
                            : command.tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length));
                    print("[" + player.getName() + "] tab " + offered);
                }
                case "click" -> {
                    // Raw slots, as in Bukkit: the player's own slots follow those of the open inventory.
                    int size = player.getOpenInventory() == null ? 0 : player.getOpenInventory().getSize();
                    int slot = Integer.parseInt(words[2]);
                    pluginManager.callEvent(new InventoryClickEvent(player, slot < size ? player.getOpenInventory()
                            : player.getInventory(), slot < size ? slot : slot - size, words.length > 3 ? words[3] : "left"));
                }
                case "close" -> player.closeInventory();
                case "view" -> {
                    Inventory inventory = player.getOpenInventory();
                    print("[" + player.getName() + "] view "
                            + (inventory == null ? "nothing open" : "\"" + ChatColor.stripColor(inventory.getTitle()) + "\""));
                    printSlots(inventory);
                }
                case "inv" -> {
                    Economy economy = servicesManager.load(Economy.class);
                    print("[" + player.getName() + "] level " + player.getLevel() + ", bar " + player.getExp()
                            + ", total experience " + player.getTotalExperience() + ", balance "
                            + (economy == null ? "none" : economy.getBalance(player)));
                    printSlots(player.getInventory());
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "stop" -> stop();
                default -> dispatchCommand(console, line.trim());
            }
        } catch (Exception e) {
            print("Cannot run \"" + line + "\": " + e);
        }
    }

    private void printSlots(Inventory inventory) {
        for (int slot = 0; inventory != null && slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    /**
     * java -jar this.jar plugin.jar...: loads and enables the plug-ins, then reads console lines
     * from standard input until "stop" or its end. -Dstandin.noEconomy=true starts without an
     * economy.
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("plugins"), out, !Boolean.getBoolean("standin.noEconomy"));
        // One loader for every jar, so that a plug-in sees the classes of those it uses.
        URL[] jars = new URL[args.length];
        for (int i = 0; i < args.length; i++) {
            jars[i] = new File(args[i]).toURI().toURL();
        }
        URLClassLoader loader = new URLClassLoader(jars, Server.class.getClassLoader());
        for (URL pluginYml : Collections.list(loader.findResources("plugin.yml"))) {
            server.loadPlugin(pluginYml, loader);
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
