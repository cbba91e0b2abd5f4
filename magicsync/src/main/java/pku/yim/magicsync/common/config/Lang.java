/*
 * Keeps the plugin's user-facing messages. Each constant registers itself in a shared list when
 * built, and reload() replaces every registered value through a key/default lookup. toString()
 * yields the current text, so a message can be concatenated directly into a string. Console output
 * goes through a replaceable sender that does nothing until setConsoleSender() is called. Each
 * console line starts with the current PLUGIN_PREFIX text.
 */
package pku.yim.magicsync.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public class Lang {
    /**
     * Must be declared before the constants: static fields initialise in source order, so the list
     * has to exist when each constant's constructor adds itself to it.
     */
    private static final List<Lang> LANG_ARRAY_LIST = new ArrayList<>();
    public static final Lang SERVER_UUID_INVALID = new Lang("lang.server-uuid-invalid", "§6Invalid Server UUID! Regenerate it to the server_uuid.yml.");
    public static final Lang PLAYER_DATA_ROLLBACK_SUCCESS = new Lang("lang.player-data-rollback-success", "§aPlayer data rollback successfully!");
    public static final Lang PLUGIN_PREFIX = new Lang("lang.prefix", "§9[§eMagicSync§9] ");
    public static final Lang VAULT_NOT_FOUND = new Lang("lang.vault-not-found", "§cVault not found! Player's money will not be synced.");
    public static final Lang VAULT_NOT_ENABLED = new Lang("lang.vault-not-enabled", "§cVault service not enabled! Please install Essentials, CMI or other plugin. Player's money will not be synced.");
    public static final Lang SERVER_NOT_FOUND = new Lang("lang.server-not-found", "§cThe specified target server doesn't exist!");
    public static final Lang PLAYER_TO_ROLLBACK_NOT_IN_REDIS = new Lang("lang.player-to-rollback-not-in-redis", "§cPlayer to rollback not in redis! Please take care to possible data loss");
    public static final Lang PLAYER_DATA_IN_USE = new Lang("lang.player-data-in-use", "§cPlayer data is used by another server! Please open that server, or correct the server-uuid.");
    public static final Lang PLAYER_INVENTORY_SAVE_SUCCESS = new Lang("lang.player-inventory-save-success", "§aPlayer inventory saved successfully!");
    public static final Lang PLAYER_ENDER_CHEST_SAVE_SUCCESS = new Lang("lang.player-ender-chest-save-success", "§aPlayer ender chest saved successfully!");
    public static final Lang SERVER_NAME_ON_BUNGEE_NOT_SET = new Lang("lang.server-name-on-bungee-not-set", "§cServer name on bungee not set! Cross-server teleporting on this server is disabled.");

    public static final Lang COMMAND_NOT_FOR_ONLINE_PLAYER = new Lang("lang.command-not-for-online-player", "§cThis command is not for online player!");
    public static final Lang COMMAND_PLAYER_DATA_NOT_FOUND = new Lang("lang.command-player-data-not-found", "§cPlayer data not found! ");
    public static final Lang COMMAND_PLAYER_DATA_FILE_NOT_FOUND = new Lang("lang.command-player-data-file-not-found", "§cPlayer data file not found! ");
    public static final Lang COMMAND_PLAYER_DATA_FREE = new Lang("lang.command-player-data-free", "§aPlayer data is free!");
    public static final Lang COMMAND_DENY_TPA_SELF = new Lang("lang.command-deny-tpa-self", "§cYou can't teleport to yourself!");
    public static final Lang COMMAND_RELOAD = new Lang("lang.command-reload", "§aMagicSync reloaded!");

    public static BiFunction<String, String, String> loader;
    /**
     * The default no-op means console messages sent before a sender is installed are silently
     * dropped rather than failing.
     */
    public static Consumer<String> consoleSender = s -> {};
    private final String key;
    private final String defaultValue;
    private String value;

    /**
     * The value starts as the default, so a message read before any reload shows the built-in
     * text. Any instance made later is also registered and picked up by the next reload.
     */
    public Lang(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        LANG_ARRAY_LIST.add(this);
    }

    public static void setConsoleSender(Consumer<String> consoleSender) {
        Lang.consoleSender = consoleSender;
    }

    /**
     * The loader receives each key with its default, and its return value becomes the new text.
     * For example, a loader that simply returns its second argument resets every message to the
     * built-in default.
     */
    public static void reload(BiFunction<String, String, String> loader) {
        Lang.loader = loader;
        for (Lang lang : LANG_ARRAY_LIST) lang.value = loader.apply(lang.key, lang.defaultValue);
    }

    public static void console(String s) {
        // Concatenating PLUGIN_PREFIX calls its toString(), so the prefix also follows the latest
        // reload.
        consoleSender.accept(PLUGIN_PREFIX + s);
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Same as console(String), but sends this message's own current text after the prefix.
     */
    public void console() {
        consoleSender.accept(PLUGIN_PREFIX + value);
    }
}
