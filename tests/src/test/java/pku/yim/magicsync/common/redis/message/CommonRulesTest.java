/*
 * Round-trips each Redis message type, player data, data states, the Redis listener, UUID checks
 * and the lock helper against a live local Redis. The message test parses each message's
 * "TYPE:content" text back into an object and compares class and content. The listener test points
 * a fresh RedisManager at a closed port under a temporary ACL user, then switches the port back
 * and expects it to reconnect and receive a publish. Every option it changes is restored in a
 * finally block, and the ACL user is deleted there too, so later tests see the usual Redis
 * settings.
 */
package pku.yim.magicsync.common.redis.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import pku.yim.magicsync.Host;
import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.data.state.PlayerDataStateInUse;
import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.common.util.Util;
import pku.yim.magicsync.libs.jedis.Jedis;
import pku.yim.magicsync.plugin.listener.LockUtil;

class CommonRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own
     * random player and server UUIDs and none sees another's Redis keys.
     */
    private final UUID player = UUID.randomUUID();
    private final String server = UUID.randomUUID().toString();

    @Test
    void everyMessageTypeParsesBackWhatItSends() {
        RedisMessageTeleportLocation teleport = new RedisMessageTeleportLocation();
        teleport.setSourceServerID(server);
        teleport.setPlayerUUID(player);
        teleport.setServerName("survival");
        teleport.setWorldName("world");
        teleport.setX(1.5);
        teleport.setY(64);
        teleport.setZ(-3);
        teleport.setYaw(90);
        teleport.setPitch(-10);
        List<RedisMessage> messages = List.of(new RedisMessageBackup(player), new RedisMessageDisconnect(player, server),
                new RedisMessageRelease(player, server), new RedisMessageResume(player, server),
                new RedisMessageRunCommand("lobby", "say a$b c"), teleport, new RedisMessageCrossServer(player, "survival"),
                new RedisMessageRollback(player));
        // One sample per enum constant is required, so adding a message type fails this check
        // until a sample is added to the list.
        assertEquals(RedisMessageType.values().length, messages.size());
        for (RedisMessage message : messages) {
            // The first '$' in the content splits server name from command, so the "$" inside "say
            // a$b c" must survive the round trip.
            RedisMessage parsed = RedisMessage.parse(message.getType() + ":" + message.getContent());
            assertEquals(message.getClass(), parsed.getClass());
            assertEquals(message.getContent(), parsed.getContent());
        }
        assertEquals("say a$b c", ((RedisMessageRunCommand) RedisMessage.parse("RUN_COMMAND:lobby$say a$b c")).getCommand());
    }

    @Test
    void playerDataSurvivesBytesAndGzipFileAndRefusesForeignClasses() throws Exception {
        PlayerData data = new PlayerData();
        data.setPlayerUUID(player);
        data.setName("Alice");
        data.setExpLevel(7);
        data.setInventory(new byte[]{1, 2, 3});
        assertEquals(data, PlayerData.fromByteArray(data.toByteArray()));
        File file = Files.createTempFile("playerdata", ".dat").toFile();
        data.toFile(file);
        PlayerData fromFile = PlayerData.fromFile(file);
        assertEquals(data, fromFile);
        assertArrayEquals(new byte[]{1, 2, 3}, fromFile.getInventory());

        // A serialized ArrayList is a valid object stream of the wrong class; fromByteArray must
        // answer null for it rather than throw or return something cast wrongly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(List.of("not player data")));
        }
        assertNull(PlayerData.fromByteArray(bytes.toByteArray()));
    }

    @Test
    void playerDataStateIsReadFromRedis() {
        // A player with no state key yet reads as null, not as free.
        assertNull(PlayerDataState.fromRedis(player));
        PlayerDataStateFree.set(player);
        assertInstanceOf(PlayerDataStateFree.class, PlayerDataState.fromRedis(player));
        PlayerDataStateInUse.set(player, server);
        assertEquals(server, ((PlayerDataStateInUse) PlayerDataState.fromRedis(player)).getServerUUID());
        // An unrecognised value under the state key also yields null.
        RedisManager.getInstance().set("msync-data-state:" + player, "unknown");
        assertNull(PlayerDataState.fromRedis(player));
    }

    @Test
    void listenerWaitsForRedisLogsInAsItsUserAndStopsAtClose() throws Exception {
        RedisManager publisher = RedisManager.getInstance();
        try (Jedis admin = new Jedis("localhost", 6379)) {
            // Creates a user with password "secret" and access to all keys, channels and commands,
            // so the listener can log in with these credentials.
            admin.aclSetUser("msync-test", "reset", "on", ">secret", "~*", "&*", "+@all");
        }
        int unused;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // the listener's first connections fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        Option.REDIS_USER.set((key, value) -> "msync-test");
        Option.REDIS_PASSWORD.set((key, value) -> "secret");
        Option.REDIS_PORT.set((key, value) -> unused);
        try {
            Constructor<RedisManager> constructor = RedisManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            RedisManager manager = constructor.newInstance();
            List<String> received = new CopyOnWriteArrayList<>();
            Thread listener = new Thread(manager.buildListener(received::add));
            listener.start();
            // After 1.5 s of failed connections the thread must still be alive, meaning connection
            // errors are retried instead of ending the listener.
            Thread.sleep(1500);
            assertTrue(listener.isAlive());
            // Passing the configured value through restores the real port, so a later reconnect
            // attempt reaches Redis.
            Option.REDIS_PORT.set((key, value) -> value);
            // The publish is repeated until seen because the subscription only exists once a
            // reconnect has succeeded.
            Host.eventually(() -> {
                publisher.publish("hello " + player);
                return received.contains("hello " + player);
            });
            // close must end the blocking subscription; join waits at most 5 s before the thread
            // is checked.
            manager.close();
            listener.join(5000);
            assertFalse(listener.isAlive());
        } finally {
            Option.REDIS_PORT.set((key, value) -> value);
            Option.REDIS_USER.set((key, value) -> value);
            Option.REDIS_PASSWORD.set((key, value) -> value);
            try (Jedis admin = new Jedis("localhost", 6379)) {
                admin.aclDelUser("msync-test");
            }
        }
    }

    @Test
    void uuidValidation() {
        assertTrue(Util.isValidUUID(server));
        assertTrue(Util.isValidUUID(server.toUpperCase()));
        assertFalse(Util.isValidUUID("Alice"));
        // A 35-character string and one with the dashes replaced are rejected, while upper case is
        // accepted.
        assertFalse(Util.isValidUUID(server.substring(1)));
        assertFalse(Util.isValidUUID(server.replace('-', 'x')));
    }

    @Test
    void lockIsHeldUntilUnlocked() {
        LockUtil locks = new LockUtil();
        assertTrue(locks.acquireLock(player));
        // A second acquire on the same UUID fails while held, but a different UUID locks
        // independently.
        assertFalse(locks.acquireLock(player));
        assertTrue(locks.acquireLock(UUID.randomUUID()));
        locks.unlock(player);
        assertTrue(locks.acquireLock(player));
    }
}
