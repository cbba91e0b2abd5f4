package pku.yim.magicsync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import pku.yim.magicsync.common.redis.RedisManager;
import pku.yim.magicsync.libs.jedis.Jedis;

/** A Spigot server or the BungeeCord proxy stand-in, started with MagicSync.jar in its plugins folder and driven through its console. */
public class Host implements AutoCloseable {
    /**
     * The parent of the working directory; the jar paths below resolve against it, so tests are
     * expected to run with their module folder as working directory.
     */
    public static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
    /** Every message published on MagicSync's Redis channel since the tests began. */
    public static final List<String> PUBLISHED = new CopyOnWriteArrayList<>();
    public final Path folder;
    private final Process process;
    private final Writer console;
    private final List<String> output = new ArrayList<>();
    /**
     * Index of the next line await will examine; every line before it has been consumed, whether
     * it matched or not.
     */
    private int read;

    private Host(String jar, String name, String config, String... files) throws IOException {
        folder = Paths.get("target", "run", name).toAbsolutePath();
        // Walking in reverse order lists files before their parent folders, so each directory is
        // already empty when its delete runs.
        if (Files.exists(folder)) {
            try (Stream<Path> old = Files.walk(folder)) {
                old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        Files.createDirectories(folder.resolve("plugins/MagicSync"));
        Files.copy(ROOT.resolve("bukkit/target/MagicSync.jar"), folder.resolve("plugins/MagicSync.jar"));
        Files.writeString(folder.resolve("plugins/MagicSync/config.yml"), config);
        // Extra files come as pairs of path then content, so an odd count ends in an index out of
        // bounds.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
        // The run folder is the jar's only argument, and stderr is merged into stdout so the
        // single reader below sees both.
        process = new ProcessBuilder("java", "-jar", ROOT.resolve(jar).toString(), folder.toString()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A server with MagicSync's config.yml and other files given as path, content. */
    public static Host server(String name, String config, String... files) throws IOException {
        Host host = new Host("stubs/minecraft/target/minecraft-stub-1.0.1-server.jar", name, config, files);
        host.await("Done");
        return host;
    }

    public static Host proxy(String config, String... files) throws IOException {
        Host host = new Host("stubs/bungeecord/target/bungeecord-stub-1.0.1-proxy.jar", "proxy", config, files);
        host.await("Listening on");
        return host;
    }

    static {
        // Started once, when Host is first loaded, as a daemon so it cannot keep the test JVM
        // alive. PUBLISHED is never cleared, so it holds messages from every test.
        Thread subscriber = new Thread(RedisManager.getInstance().buildListener(PUBLISHED::add));
        subscriber.setDaemon(true);
        subscriber.start();
    }

    public static void flushRedis() {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // Removes every key in every database of that Redis server, not just MagicSync's.
            jedis.flushAll();
        }
    }

    public static void deleteData(UUID player) {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // The key is the 11 ASCII bytes of msync-data: followed by the UUID's two longs,
            // big-endian. That is 11 + 8 + 8 = 27 bytes, which fills the buffer exactly, so
            // array() returns just the key.
            jedis.del(ByteBuffer.allocate(27).put("msync-data:".getBytes()).putLong(player.getMostSignificantBits())
                    .putLong(player.getLeastSignificantBits()).array());
        }
    }

    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    public static UUID uuid(String name) {
        // The name-based UUID of OfflinePlayer: plus the name, which is how offline-mode Minecraft
        // servers derive player UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Host send(String line) {
        try {
            console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Waits for the next output line holding the text, past the lines matched before. */
    public String await(String text) {
        // A line that lacks the text is skipped for good. Waiting for B and then for A therefore
        // misses an A printed before B. After 30 seconds the test fails and shows the whole log.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (output) {
                while (read < output.size()) {
                    String line = output.get(read++);
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return fail("No line holding " + text + " in:\n" + log());
    }

    /** Sends a line and waits for its answer. */
    public String ask(String line, String text) {
        return send(line).await(text);
    }

    public String log() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            // Path.endsWith compares the last name element, so the run/proxy folder gets end and
            // every other folder gets stop.
            send(folder.endsWith("proxy") ? "end" : "stop");
        }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
