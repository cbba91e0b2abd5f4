package pku.yim.magicsync.bungee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pku.yim.magicsync.Host.eventually;
import static pku.yim.magicsync.Host.uuid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pku.yim.magicsync.Host;
import pku.yim.magicsync.bungee.api.Licensed;
import pku.yim.magicsync.bungee.api.MagicSyncAPI;
import pku.yim.magicsync.bungee.api.Unlicensed;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.data.state.PlayerDataStateInUse;
import pku.yim.magicsync.common.redis.message.RedisMessage;
import pku.yim.magicsync.common.redis.message.RedisMessageBackup;
import pku.yim.magicsync.common.redis.message.RedisMessageCrossServer;
import pku.yim.magicsync.common.redis.message.RedisMessageTeleportLocation;

/** The proxy side's jobs: MagicSyncBungee enabled in an in-process proxy stand-in, and once as a jar in a started one. */
class ProxyJobsTest {
    /**
     * Captures everything printed after start() redirects System.out. It is never reset, so
     * awaitOutput also matches text printed during earlier tests.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static BungeeCord proxy;
    private static MagicSyncBungee plugin;
    private static File backups;
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Licensed
     * API. The tests use it instead of MagicSyncBungee.getMagicSyncAPI(), which the first test
     * shows is unlicensed.
     */
    private final MagicSyncAPI licensed = new Licensed();

    @BeforeAll
    static void start() throws Exception {
        // Clears every Redis key once before all tests. Host.PUBLISHED is not cleared.
        Host.flushRedis();
        Path folder = Paths.get("target", "run", "inproxy").toAbsolutePath();
        Files.createDirectories(folder.resolve("plugins/MagicSync"));
        // The servers lobby and survival exist for the cross-server test. The query_port 25599 is
        // the value the last test expects from Bukkit.getPort.
        Files.writeString(folder.resolve("config.yml"), "listeners:\n- {host: '0.0.0.0:25577', query_port: 25599, priorities: [lobby]}\n"
                + "servers:\n  lobby: {address: 'localhost:25566'}\n  survival: {address: 'localhost:25567'}\n");
        // max-backups 2 is the cap that scheduledBackupRunsWhenDueAndKeepsItsCap checks.
        Files.writeString(folder.resolve("plugins/MagicSync/config.yml"), "prevent-login-before-license: false\nbackup: {interval: 60, max-backups: 2}\n");
        // Redirected before the proxy is built, so its output and the plugin's land in OUTPUT;
        // autoflush makes each println visible at once.
        System.setOut(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        proxy = new BungeeCord(folder.toFile());
        proxy.start();
        PluginDescription description = new PluginDescription();
        description.setName("MagicSync");
        plugin = new MagicSyncBungee(proxy, description);
        // The plugin is built directly rather than through a plugin manager. Plugin's non-public
        // init is therefore called by reflection to bind the proxy and description before
        // onEnable.
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, proxy, description);
        plugin.onEnable();
        backups = new File(plugin.getDataFolder(), "backups");
    }

    private static void awaitOutput(String text) throws InterruptedException {
        eventually(() -> OUTPUT.toString(StandardCharsets.UTF_8).contains(text));
    }

    private static PlayerData data(String name, int level) {
        PlayerData data = new PlayerData();
        data.setPlayerUUID(uuid(name));
        data.setName(name);
        data.setExpLevel(level);
        return data;
    }

    private static int redisLevel(String name) {
        return PlayerData.fromRedis(uuid(name)).getExpLevel();
    }

    @Test
    void startsUnlicensedAndRefusesLoginsAndLicensedCommands() throws Exception {
        // Starts from an empty MagicSync config.yml; the lines awaited below show the started
        // proxy being refused its licence.
        try (Host started = Host.proxy("")) {
            assertTrue(started.log().contains("Enabled plugin MagicSync"));
            started.ask("msb help", "/msb rollback sql <name|uuid> - Roll a player's data back from the database");
            started.ask("join Alice", "Alice was refused");
            started.await("Licence refused");
            started.ask("msb license", "Licence refused");
            // Marks Alice as in use in the shared Redis, so the free command sent next would have
            // something to change if it ran.
            PlayerDataStateInUse.set(uuid("Alice"), "elsewhere");
            started.send("msb free " + uuid("Alice")).send("msb cmd all say unlicensed");
            // The two commands above are sent without waiting. Awaiting the reload reply gives
            // them time to be handled before the checks below.
            started.ask("msb reload", "MagicSync reloaded!");
            assertInstanceOf(PlayerDataStateInUse.class, PlayerDataState.fromRedis(uuid("Alice")));
            assertFalse(Host.PUBLISHED.contains("RUN_COMMAND:all$say unlicensed"));
        }
        // Checked in this JVM after the child proxy has closed: the in-process plugin's static API
        // is the unlicensed one too.
        assertInstanceOf(Unlicensed.class, MagicSyncBungee.getMagicSyncAPI());
    }

    @Test
    void postLoginBringsDataFromSqlIntoRedis() throws Exception {
        MagicSyncBungee.getSqlDatabase().savePlayerData(data("Kim", 3));
        proxy.join("Kim", uuid("Kim"));
        // Checked right after join with no polling. The copy into Redis and the free state must
        // therefore already be in place when join returns.
        assertEquals(3, redisLevel("Kim"));
        assertInstanceOf(PlayerDataStateFree.class, PlayerDataState.fromRedis(uuid("Kim")));
        proxy.quit("Kim");
    }

    @Test
    void backupMessageSavesRedisDataIntoSql() throws Exception {
        data("Lena", 4).toRedis();
        new RedisMessageBackup(uuid("Lena")).send();
        // The backup runs only after the message comes back through Redis, so the SQL row is
        // polled. Checked SQL exceptions are wrapped because BooleanSupplier cannot throw them.
        eventually(() -> {
            try {
                PlayerData saved = MagicSyncBungee.getSqlDatabase().getPlayerData(uuid("Lena"));
                return saved != null && saved.getExpLevel() == 4;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void crossServerSendsThePlayerOn() throws Exception {
        proxy.join("Leo", uuid("Leo"));
        new RedisMessageCrossServer(uuid("Leo"), "survival").send();
        awaitOutput("Leo is sent to survival");
        new RedisMessageCrossServer(uuid("Leo"), "nowhere").send();
        // nowhere is not in the proxy's servers list, so the player receives the red (§c) error
        // instead of being sent.
        awaitOutput("[to Leo] §cThe specified target server doesn't exist!");
        proxy.quit("Leo");
    }

    @Test
    void licensedApiLooksUpBacksUpFreesAndRollsBack() throws Exception {
        for (String name : List.of("Nora", "Otto")) {
            MagicSyncBungee.getSqlDatabase().savePlayerData(data(name, 5));
            data(name, 5).toRedis();
            PlayerDataStateInUse.set(uuid(name), "elsewhere");
        }
        assertTrue(licensed.getPlayerUUIDs().containsAll(List.of(uuid("Nora").toString(), uuid("Otto").toString())));
        assertTrue(licensed.getPlayerNames().containsAll(List.of("Nora", "Otto")));
        assertEquals(uuid("Otto"), licensed.getPlayerUUID("Otto"));
        assertNull(licensed.getPlayerUUID("Nobody"));

        licensed.backupImmediately("manual");
        File noraFile = new File(backups, "manual/" + uuid("Nora") + ".dat");
        assertEquals("Nora", PlayerData.fromFile(noraFile).getName());
        List<String> completions = new ArrayList<>();
        // Dispatching a partial command with a list collects its tab completions. The backup
        // written above must be offered by its path relative to the backups folder.
        proxy.getPluginManager().dispatchCommand(proxy.getConsole(), "msb rollback file manual/", completions);
        assertTrue(completions.contains("manual/" + uuid("Nora") + ".dat"), completions.toString());

        licensed.freeAll();
        assertInstanceOf(PlayerDataStateFree.class, PlayerDataState.fromRedis(uuid("Otto")));

        data("Nora", 9).toRedis();
        // Redis was just set to level 9, so level 5 can only come from the SQL row saved at the
        // top. The ROLLBACK message reaches PUBLISHED through the subscriber thread, hence the
        // polling.
        licensed.rollbackFromSql("Nora");
        assertEquals(5, redisLevel("Nora"));
        eventually(() -> Host.PUBLISHED.contains("ROLLBACK:" + uuid("Nora")));
        licensed.rollbackFromSql("Nobody");
        awaitOutput("Player data not found! Nobody");

        data("Nora", 9).toRedis();
        licensed.rollbackFromFile(noraFile);
        assertEquals(5, redisLevel("Nora"));
        // A missing file only prints an error, which is matched without its path.
        licensed.rollbackFromFile(new File(backups, "manual/missing.dat"));
        awaitOutput("Player data file not found! ");

        data("Nora", 9).toRedis();
        data("Otto", 9).toRedis();
        // Restores each player file in the folder: here Nora's and Otto's from the manual backup,
        // both at level 5.
        licensed.rollbackFromFolder(new File(backups, "manual"));
        assertEquals(5, redisLevel("Nora"));
        assertEquals(5, redisLevel("Otto"));
    }

    private static RedisMessageTeleportLocation sentTo(String name) {
        // Parses the recorded TELEPORT_LOCATION messages and returns the first one for that
        // player, or null. PUBLISHED spans all tests, so an older message for the same player
        // would win.
        return Host.PUBLISHED.stream().filter(m -> m.startsWith("TELEPORT_LOCATION:")).map(m -> (RedisMessageTeleportLocation) RedisMessage.parse(m))
                .filter(m -> m.getPlayerUUID().equals(uuid(name))).findFirst().orElse(null);
    }

    @Test
    void licensedApiSendsTeleportLocation() throws Exception {
        // join returns the player that tploc takes. The numbers are x, y, z, yaw and pitch,
        // compared exactly below in that order.
        licensed.tploc(proxy.join("Pia", uuid("Pia")), "survival", "world", 1.5, 70, -2, 90, 10);
        eventually(() -> sentTo("Pia") != null);
        RedisMessageTeleportLocation message = sentTo("Pia");
        assertEquals("survival", message.getServerName());
        assertArrayEquals(new double[]{1.5, 70, -2, 90, 10}, new double[]{message.getX(), message.getY(), message.getZ(), message.getYaw(), message.getPitch()});
        proxy.quit("Pia");
    }

    @Test
    void scheduledBackupRunsWhenDueAndKeepsItsCap() throws Exception {
        // Empties the backups folder one level deep, so only the two aged folders below count
        // toward the cap.
        for (File folder : backups.listFiles()) {
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }
        data("Quinn", 1).toRedis();
        PlayerDataStateFree.set(uuid("Quinn"));
        for (int hours = 3; hours >= 2; hours--) {
            File folder = new File(backups, "old-" + hours);
            folder.mkdirs();
            // old-3 is dated three hours back and old-2 two hours back, so old-3 is the oldest
            // once a new backup is made.
            folder.setLastModified(System.currentTimeMillis() - hours * 3600000L);
        }
        plugin.checkBackup(licensed);
        String[] folders = backups.list();
        // Trace: old-3 and old-2 plus the new backup make three. The cap of 2 removes the oldest,
        // old-3, which leaves old-2 and the new folder.
        assertEquals(2, folders.length);
        assertFalse(new File(backups, "old-3").exists());
        // File.list gives no order, so the new folder is whichever entry isn't old-2. Its name
        // must be four digits followed by five two-digit groups, all joined by dashes.
        String made = folders[0].equals("old-2") ? folders[1] : folders[0];
        assertTrue(made.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"), made);
        assertTrue(new File(backups, made + "/" + uuid("Quinn") + ".dat").isFile());
        // A second check straight after must leave the count at the cap.
        plugin.checkBackup(licensed);
        assertEquals(2, backups.list().length);
    }

    @Test
    void bukkitGetPortAnswersTheFirstListenersQueryPort() {
        // 25599 is the query_port of the only listener written in start().
        assertEquals(25599, Bukkit.getPort());
    }
}
