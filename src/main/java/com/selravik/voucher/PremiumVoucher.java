/*
 * Acts as the plug-in's entry point and the one holder of its managers, which the commands, menus,
 * tasks and API reach through the getters below. Enabling opens the database before anything reads
 * it, and registers command executors only after the managers they call exist. Disabling stops the
 * scheduled tasks first and then closes the database. Both steps are guarded against null, since
 * an enable that threw part-way leaves later fields unset. The economy field can stay null for the
 * plug-in's whole life, so every caller of getEconomy has to check it.
 */
package com.selravik.voucher;

import com.selravik.voucher.api.VoucherAPI;
import com.selravik.voucher.commands.VoucherCommand;
import com.selravik.voucher.commands.VoucherGiveCommand;
import com.selravik.voucher.commands.VoucherReloadCommand;
import com.selravik.voucher.database.DatabaseManager;
import com.selravik.voucher.gui.VoucherGUI;
import com.selravik.voucher.managers.ConfigManager;
import com.selravik.voucher.managers.VoucherManager;
import com.selravik.voucher.tasks.TaskManager;
import com.selravik.voucher.utils.MessageUtil;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class. onEnable builds the managers in dependency order: config, messages, database, then
 * vouchers (whose constructor reads the database), the economy hook, menus, commands and tasks.
 */
public class PremiumVoucher extends JavaPlugin {

    private ConfigManager configManager;
    private MessageUtil messageUtil;
    private DatabaseManager databaseManager;
    private VoucherManager voucherManager;
    private VoucherGUI voucherGUI;
    private TaskManager taskManager;
    private VoucherAPI voucherAPI;
    // Null when no Vault economy is registered; money vouchers then refuse.
    private Economy economy;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        messageUtil = new MessageUtil(this);

        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        voucherManager = new VoucherManager(this);

        // ServicesManager.load returns the registered provider with the highest priority, or null
        // if there is none. The lookup happens once here, so an economy provider that registers
        // after this plug-in enables is never picked up.
        economy = getServer().getServicesManager().load(Economy.class);
        if (economy != null) {
            getLogger().info("Hooked into Vault economy.");
        } else {
            getLogger().warning("No Vault economy found; money vouchers are unavailable.");
        }

        voucherGUI = new VoucherGUI(this);

        VoucherCommand voucherCommand = new VoucherCommand(this);
        // Each of the three command names must be declared in plugin.yml, because getCommand
        // returns null for a name that is not declared.
        getCommand("voucher").setExecutor(voucherCommand);
        // One object serves as both executor and tab completer, so the completions follow the same
        // subcommands it handles.
        getCommand("voucher").setTabCompleter(voucherCommand);
        VoucherGiveCommand giveCommand = new VoucherGiveCommand(this);
        getCommand("vouchergive").setExecutor(giveCommand);
        getCommand("vouchergive").setTabCompleter(giveCommand);
        getCommand("voucherreload").setExecutor(new VoucherReloadCommand(this));

        taskManager = new TaskManager(this);
        taskManager.startTasks();

        // The API is built last, so it can rely on every manager assigned above.
        voucherAPI = new VoucherAPI(this);

        getLogger().info("PremiumVoucher " + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are stopped before the database is closed, so no scheduled run is left writing to
        // a closed connection.
        if (taskManager != null) {
            taskManager.stopTasks();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public VoucherManager getVoucherManager() {
        return voucherManager;
    }

    public VoucherGUI getVoucherGUI() {
        return voucherGUI;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public VoucherAPI getVoucherAPI() {
        return voucherAPI;
    }

    /**
     * Callers must expect null whenever no economy was found at enable.
     */
    public Economy getEconomy() {
        return economy;
    }
}
