// Stand-in for CraftBukkit 1.19.4's CraftServer (not the real server): the Bukkit server over the nms player list, logins, quits and console commands.
package org.bukkit.craftbukkit.v1_19_R3;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

public class CraftServer implements Server {
    private static final List<String> MODES = List.of("survival", "creative", "adventure", "spectator");
    private final DedicatedServer console;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    /**
     * Operators are held only in memory, by lower-cased name, and are lost when the process ends,
     * whereas the real server stores them in ops.json.
     */
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<EntityPlayer> connections = new CopyOnWriteArrayList<>();
    private final CommandSender consoleSender = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * Takes only a folder and builds its own DedicatedServer and PluginManager, whereas
     * CraftBukkit's constructor receives the already running dedicated server and player list.
     */
    public CraftServer(File folder) {
        console = new DedicatedServer(folder);
        pluginManager = new PluginManager(new File(folder, "plugins"));
        Bukkit.setServer(this);
    }

    public DedicatedPlayerList getHandle() {
        return console.playerList;
    }

    public DedicatedServer getServer() {
        return console;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return console.playerList.k.stream().map(p -> (Player) p.getBukkitEntity()).toList();
    }

    public Player getPlayer(UUID id) {
        EntityPlayer p = console.playerList.get(id);
        return p == null ? null : (Player) p.getBukkitEntity();
    }

    public Player getPlayerExact(String name) {
        EntityPlayer p = console.playerList.get(name);
        return p == null ? null : (Player) p.getBukkitEntity();
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        NBTTagCompound data = console.playerList.read(id);
        NBTTagCompound extra = data == null ? new NBTTagCompound() : data.getCompound("bukkit");
        return new OfflinePlayer() {
            public String getName() {
                return extra.hasKey("lastKnownName") ? extra.getString("lastKnownName") : null;
            }

            public UUID getUniqueId() {
                return id;
            }

            public boolean isOnline() {
                return false;
            }

            public Player getPlayer() {
                return null;
            }

            public long getLastPlayed() {
                return extra.getLong("lastPlayed");
            }
        };
    }

    /**
     * Only the single world is checked, by exact name, whereas CraftBukkit looks the name up among
     * all loaded worlds without regard to case.
     */
    public World getWorld(String name) {
        return console.world.world.getName().equals(name) ? console.world.world : null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine) || sender.hasPermission("minecraft.command") && vanilla(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public void sync(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                task.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    public void start() {
        // Vault is registered here directly in code, whereas a real server loads only the plugin
        // jars it finds.
        pluginManager.addPlugin(new Vault(), "Vault", "1.7.3", null);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        System.out.println("Done");
    }

    public void stop() {
        System.out.println("Stopping server");
        pluginManager.disablePlugins();
        for (EntityPlayer p : connections) {
            console.playerList.save(p);
            console.playerList.remove(p);
        }
        System.exit(0);
    }

    public void join(String name, UUID id) {
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + pre.getLoginResult());
            return;
        }
        sync(() -> {
            for (EntityPlayer old : connections) {
                if (old.cs().equals(id) || old.getName().equalsIgnoreCase(name)) {
                    disconnect(old);
                }
            }
            EntityPlayer p = new EntityPlayer(console, console.world, new GameProfile(id, name));
            console.playerList.load(p);
            p.b = new PlayerConnection(new NetworkManager(() -> scheduler.runTask(null, () -> disconnect(p))));
            connections.add(p);
            CraftPlayer player = p.getBukkitEntity();
            pluginManager.callEvent(new PlayerLoginEvent(player));
            PlayerSpawnLocationEvent spawn = new PlayerSpawnLocationEvent(player, player.getLocation());
            pluginManager.callEvent(spawn);
            player.teleport(spawn.getSpawnLocation());
            console.playerList.add(p);
            console.world.players.add(p);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            Location l = player.getLocation();
            System.out.println(name + " joined at " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
        });
    }

    private void disconnect(EntityPlayer p) {
        if (connections.remove(p)) {
            CraftPlayer player = p.getBukkitEntity();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.closeInventory();
            console.playerList.save(p);
            console.playerList.remove(p);
            console.world.players.remove(p);
            System.out.println(p.getName() + " left");
        }
    }

    private boolean vanilla(CommandSender sender, String line) {
        String[] a = line.trim().split(" +");
        String cmd = a[0].toLowerCase(Locale.ROOT), msg = null;
        switch (cmd) {
            case "list" -> {
                List<String> names = getOnlinePlayers().stream().map(Player::getName).toList();
                // The vanilla list reply also states the maximum player count, which this message
                // leaves out.
                msg = "There are " + names.size() + " players online: " + String.join(", ", names);
            }
            // Printed only to standard output and not broadcast to players as vanilla say is.
            case "say" -> System.out.println("[Server] " + line.trim().substring(3).trim());
            case "save-all" -> {
                console.playerList.k.forEach(console.playerList::save);
                pluginManager.callEvent(new WorldSaveEvent(console.world.world));
                msg = "Saved the game";
            }
            case "stop" -> stop();
            case "op" -> {
                ops.add(a[1].toLowerCase(Locale.ROOT));
                msg = "Made " + a[1] + " a server operator";
            }
            case "quit", "as" -> {
                EntityPlayer c = connections.stream().filter(p -> p.getName().equalsIgnoreCase(a[1])).findFirst().orElse(null);
                if (c == null) {
                    msg = "No player was found";
                } else if (cmd.equals("quit")) {
                    disconnect(c);
                } else if (c.b.a.reading) {
                    dispatchCommand((Player) c.getBukkitEntity(), line.trim().split(" +", 3)[2].replaceFirst("^/", ""));
                }
            }
            case "give", "xp", "gamemode", "damage", "eco", "data", "slot", "close" -> {
                CraftPlayer player = (CraftPlayer) getPlayerExact(a[cmd.equals("gamemode") ? 2 : cmd.equals("data") ? 3 : 1]);
                msg = player == null ? "No player was found" : playerCommand(cmd, a, player, player.getHandle());
            }
            default -> {
                return false;
            }
        }
        if (msg != null) {
            sender.sendMessage(msg);
        }
        return true;
    }

    private String playerCommand(String cmd, String[] a, CraftPlayer player, EntityPlayer p) {
        String name = player.getName();
        switch (cmd) {
            case "give", "slot" -> {
                int at = cmd.equals("give") ? 2 : 3;
                Material type = Material.matchMaterial(a[at]);
                if (type == null) {
                    return "Unknown item: " + a[at];
                }
                ItemStack item = new ItemStack(type, a.length > at + 1 ? Integer.parseInt(a[at + 1]) : 1);
                if (cmd.equals("slot")) {
                    if (player.open == null) {
                        return name + " has no open inventory";
                    }
                    player.open.setItem(Integer.parseInt(a[2]), item);
                    return null;
                }
                // Only the first empty slot among 0 to 35 is used, with no merging into existing
                // stacks and no dropping of overflow, unlike vanilla give.
                for (int i = 0; i < 36; i++) {
                    if (p.inventory.getItem(i) == null) {
                        p.inventory.setItem(i, item);
                        return "Gave " + item.getAmount() + " [" + type + "] to " + name;
                    }
                }
                return name + "'s inventory is full";
            }
            case "close" -> {
                if (player.open == null) {
                    return name + " has no open inventory";
                }
                player.closeInventory();
                return null;
            }
            case "xp" -> {
                // "xp <player> <levels>" only adds levels, whereas the vanilla command takes add
                // or query forms with points or levels.
                p.xpLevel += Integer.parseInt(a[2]);
                return "Gave " + a[2] + " experience levels to " + name;
            }
            case "gamemode" -> {
                // Accepts the digits 0 to 3 as well as names, whereas vanilla gamemode since 1.13
                // accepts names only.
                int mode = a[1].matches("[0-3]") ? Integer.parseInt(a[1]) : MODES.indexOf(a[1].toLowerCase(Locale.ROOT));
                if (mode < 0) {
                    return "Unknown game mode: " + a[1];
                }
                p.gameType = mode;
                p.mayfly = mode == 1 || mode == 3;
                p.flying &= p.mayfly;
                String mName = MODES.get(mode);
                return "Set " + name + "'s game mode to " + Character.toUpperCase(mName.charAt(0)) + mName.substring(1) + " Mode";
            }
            case "damage" -> {
                float damage = Float.parseFloat(a[2]);
                // Subtracts directly from health, clamped at zero, with no damage source, armour
                // or death, unlike vanilla damage.
                p.health = Math.max(0, p.health - damage);
                return "Applied " + damage + " damage to " + name;
            }
            case "eco" -> {
                Economy economy = servicesManager.getRegistration(Economy.class).getProvider();
                if (a.length > 2) {
                    economy.createPlayerAccount(player);
                    economy.depositPlayer(player, Double.parseDouble(a[2]) - economy.getBalance(player));
                }
                return name + " has " + economy.getBalance(player);
            }
            default -> {
                NBTTagCompound nbt = new NBTTagCompound();
                p.save(nbt);
                return name + " has the following entity data: " + nbt;
            }
        }
    }
}
