// Stand-in for the BungeeCord proxy (not the real BungeeCord): servers/listeners from config.yml, players, scheduler, console; the real PluginManager.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {
    private static final String DEFAULT_CONFIG = """
            listeners:
            - host: 0.0.0.0:25577
              query_port: 25577
              motd: '&1Another Bungee server'
              max_players: 1
              priorities:
              - lobby
            servers:
              lobby:
                address: localhost:25566
                motd: '&1Just another BungeeCord - Forced Host'
                restricted: false
              survival:
                address: localhost:25567
                motd: '&1Just another BungeeCord - Forced Host'
                restricted: false
            """;
    private final File folder;
    private final Logger logger = new Logger("BungeeCord", null) {};
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final List<ListenerInfo> listeners = new ArrayList<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", "", true, (m, a) -> { throw no(); });
    private final ProxyConfig config = fake(ProxyConfig.class, "config", (m, a) -> switch (m) {
        case "getListeners" -> listeners;
        case "getServers" -> servers;
        case "getDisabledCommands" -> List.of();
        // Online mode is fixed to false whatever config.yml says, while BungeeCord reads
        // online_mode from its config.
        case "isLogCommands", "isOnlineMode" -> false;
        default -> throw no();
    });

    public BungeeCord(File folder) {
        this.folder = folder;
        SimpleFormatter format = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                System.out.println((logger.getName().equals(r.getLoggerName()) ? "[BungeeCord] " : "") + format.formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }

            public void flush() {}

            public void close() {}
        });
        try {
            // setInstance refuses a second proxy; tests may build several in one JVM
            Field f = ProxyServer.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws IOException {
        BungeeCord proxy = new BungeeCord(new File(args[0]));
        proxy.start();
        proxy.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        getPluginsFolder().mkdirs();
        File file = new File(folder, "config.yml");
        if (!file.exists()) Files.writeString(file.toPath(), DEFAULT_CONFIG);
        Configuration c = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        Configuration s = c.getSection("servers");
        for (String name : s.getKeys()) {
            InetSocketAddress address = address(s.getString(name + ".address"));
            String motd = s.getString(name + ".motd", "");
            boolean restricted = s.getBoolean(name + ".restricted");
            servers.put(name, fake(ServerInfo.class, name, (m, a) -> switch (m) {
                case "getName" -> name;
                case "getAddress", "getSocketAddress" -> address;
                case "getMotd" -> motd;
                case "isRestricted" -> restricted;
                default -> throw no();
            }));
        }
        for (Object o : c.getList("listeners")) {
            Map<?, ?> l = (Map<?, ?>) o;
            InetSocketAddress host = address((String) l.get("host"));
            listeners.add(new ListenerInfo(host, (String) get(l, "motd", "&1Another Bungee server"), (Integer) get(l, "max_players", 1),
                    60, (List<String>) l.get("priorities"), false, Map.of(), "GLOBAL_PING", false, false,
                    (Integer) get(l, "query_port", host.getPort()), false));
        }
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        // Only logs the address; no socket is opened, unlike BungeeCord, which listens for clients
        // there.
        for (ListenerInfo l : listeners) logger.info("Listening on " + l.getHost().getHostString() + ":" + l.getHost().getPort());
    }

    public void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            String[] w = line.trim().split(" +");
            try {
                switch (w[0]) {
                    case "" -> {}
                    // join and quit simulate a player and are not BungeeCord commands; every other
                    // line goes to the plugin manager as a console command.
                    case "join" -> join(w[1], w.length > 2 ? UUID.fromString(w[2]) : offlineUUID(w[1]));
                    case "quit" -> quit(w[1]);
                    default -> {
                        if (!pluginManager.dispatchCommand(console, line.trim())) System.out.println("Command not found");
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        stop();
    }

    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ProxiedPlayer join(String name, UUID uuid) {
        PendingConnection connection = fake(PendingConnection.class, name, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getUniqueId" -> uuid;
            default -> throw no();
        });
        CompletableFuture<PreLoginEvent> done = new CompletableFuture<>();
        // Fires PreLoginEvent and then PostLoginEvent but never LoginEvent, which BungeeCord fires
        // between them.
        pluginManager.callEvent(new PreLoginEvent(connection, (e, t) -> done.complete(e)));
        PreLoginEvent pre = done.join();
        if (pre.isCancelled()) {
            BaseComponent reason = pre.getReason();
            System.out.println(name + " was refused: " + (reason == null ? "login cancelled" : reason.toPlainText()));
            return null;
        }
        ServerInfo[] at = new ServerInfo[1];
        Server server = fake(Server.class, name, (m, a) -> {
            if (m.equals("getInfo")) return at[0];
            throw no();
        });
        // Players never hold a permission here, while BungeeCord grants them from the groups in
        // its config; messages are printed to standard output instead of sent.
        ProxiedPlayer player = sender(ProxiedPlayer.class, name, "[to " + name + "] ", false, (m, a) -> switch (m) {
            case "getUniqueId" -> uuid;
            case "getServer" -> at[0] == null ? null : server;
            // Connecting only records the server and prints it: no ServerConnectEvent fires and no
            // backend is contacted, unlike BungeeCord.
            case "connect" -> {
                at[0] = (ServerInfo) a[0];
                System.out.println(name + " is sent to " + at[0].getName());
                yield null;
            }
            default -> throw no();
        });
        players.put(uuid, player);
        pluginManager.callEvent(new PostLoginEvent(player));
        // The first priority server of the first listener is used directly, without the reconnect
        // handler BungeeCord consults.
        player.connect(getServerInfo(listeners.get(0).getServerPriority().get(0)));
        return player;
    }

    public void quit(String name) {
        ProxiedPlayer player = getPlayer(name);
        if (player == null) {
            System.out.println(name + " is not online");
            return;
        }
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        players.remove(player.getUniqueId());
        System.out.println(name + " left");
    }

    @Override
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin p : plugins) {
            logger.info("Disabling plugin " + p.getDescription().getName());
            try {
                p.onDisable();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Exception disabling plugin " + p.getDescription().getName(), t);
            }
            scheduler.cancel(p);
        }
        scheduler.timer.shutdownNow();
        scheduler.async.shutdownNow();
        logger.info("Closing");
    }

    private static Object get(Map<?, ?> map, String key, Object def) {
        Object v = map.get(key);
        return v == null ? def : v;
    }

    private static InetSocketAddress address(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    private static UnsupportedOperationException no() {
        return new UnsupportedOperationException("not in the proxy stand-in");
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, String name, BiFunction<String, Object[], Object> f) {
        return (T) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> name;
            default -> f.apply(m.getName(), a);
        });
    }

    private static <T> T sender(Class<T> type, String name, String prefix, boolean op, BiFunction<String, Object[], Object> more) {
        return fake(type, name, (m, a) -> switch (m) {
            case "getName" -> name;
            case "hasPermission" -> op;
            case "sendMessage" -> {
                Object o = a[a.length - 1];
                System.out.println(prefix + (o instanceof BaseComponent[] b ? BaseComponent.toLegacyText(b)
                        : o instanceof BaseComponent b ? b.toLegacyText() : o));
                yield null;
            }
            default -> more.apply(m, a);
        });
    }

    private class Scheduler implements TaskScheduler {
        private final ThreadFactory daemons = r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
        private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4, daemons);
        private final ExecutorService async = Executors.newCachedThreadPool(daemons);
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();

        /**
         * A task stays in tasks until cancelled, even after a one-shot run, so cancel(Plugin)
         * counts finished tasks too; BungeeCord removes a task when it ends.
         */
        private class Task implements ScheduledTask {
            private final int id = ids.incrementAndGet();
            private final Plugin owner;
            private final Runnable task;
            private Future<?> future;

            Task(Plugin owner, Runnable task) {
                this.owner = owner;
                this.task = task;
                tasks.put(id, this);
            }

            void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task " + id + " encountered an exception", t);
                }
            }

            public int getId() { return id; }

            public Plugin getOwner() { return owner; }

            public Runnable getTask() { return task; }

            public void cancel() {
                future.cancel(true);
                tasks.remove(id);
            }
        }

        /**
         * An unknown id throws NullPointerException here, where BungeeCord throws
         * IllegalArgumentException.
         */
        public void cancel(int id) { tasks.get(id).cancel(); }

        public void cancel(ScheduledTask task) { task.cancel(); }

        public int cancel(Plugin plugin) {
            int n = 0;
            for (Task t : tasks.values()) {
                if (t.owner == plugin) {
                    t.cancel();
                    n++;
                }
            }
            return n;
        }

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            Task t = new Task(owner, task);
            t.future = async.submit(t::run);
            return t;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            Task t = new Task(owner, task);
            t.future = timer.schedule(t::run, delay, unit);
            return t;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task t = new Task(owner, task);
            // Runs at a fixed rate, while BungeeCord sleeps the period after each run ends.
            t.future = timer.scheduleAtFixedRate(t::run, delay, period, unit);
            return t;
        }

        /**
         * Throws, while BungeeCord returns access to its executor service.
         */
        public Unsafe unsafe() { throw no(); }
    }

    public String getName() { return "BungeeCord"; }

    /**
     * A fixed string, where BungeeCord reports its build's implementation version.
     */
    public String getVersion() { return "1.20-R0.2"; }

    public String getTranslation(String name, Object... args) {
        // Only no_permission has a text and any other key is formatted as given, while BungeeCord
        // reads every key from its message bundle.
        return MessageFormat.format(name.equals("no_permission") ? "§cYou do not have permission to execute this command!" : name, args);
    }

    public Logger getLogger() { return logger; }

    public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }

    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ProxiedPlayer getPlayer(UUID uuid) { return players.get(uuid); }

    public Map<String, ServerInfo> getServers() { return servers; }

    public ServerInfo getServerInfo(String name) { return servers.get(name); }

    public PluginManager getPluginManager() { return pluginManager; }

    public CommandSender getConsole() { return console; }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    public TaskScheduler getScheduler() { return scheduler; }

    public Collection<String> getDisabledCommands() { return config.getDisabledCommands(); }

    public ProxyConfig getConfig() { return config; }

    /**
     * This call and those below throw UnsupportedOperationException instead of doing what
     * BungeeCord does.
     */
    public ConfigurationAdapter getConfigurationAdapter() { throw no(); }

    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no(); }

    public ReconnectHandler getReconnectHandler() { throw no(); }

    public void setReconnectHandler(ReconnectHandler handler) { throw no(); }

    public void stop(String reason) { throw no(); }

    public void registerChannel(String channel) { throw no(); }

    public void unregisterChannel(String channel) { throw no(); }

    public Collection<String> getChannels() { throw no(); }

    public String getGameVersion() { throw no(); }

    public int getProtocolVersion() { throw no(); }

    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw no(); }

    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no(); }

    public int getOnlineCount() { throw no(); }

    public void broadcast(String message) { throw no(); }

    public void broadcast(BaseComponent... message) { throw no(); }

    public void broadcast(BaseComponent message) { throw no(); }

    public Collection<ProxiedPlayer> matchPlayer(String match) { throw no(); }

    public Title createTitle() { throw no(); }
}
