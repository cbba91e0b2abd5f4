/*
 * Wraps one pooled Redis client for key/value reads and writes, key pattern lookups and publishing
 * to the configured message channel. It also builds a listener task that subscribes to that
 * channel on its own connection. The instance is created on the first getInstance call and then
 * reused. The listener loop and close share the volatile isActiveAndEnabled flag and the current
 * pubSub: close clears the flag and unsubscribes, which lets the blocking subscribe return so the
 * loop ends.
 */
package pku.yim.magicsync.common.redis;

import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import pku.yim.magicsync.common.config.Option;
import pku.yim.magicsync.libs.jedis.Connection;
import pku.yim.magicsync.libs.jedis.DefaultJedisClientConfig;
import pku.yim.magicsync.libs.jedis.Jedis;
import pku.yim.magicsync.libs.jedis.JedisClientConfig;
import pku.yim.magicsync.libs.jedis.JedisPooled;
import pku.yim.magicsync.libs.jedis.JedisPubSub;
import pku.yim.magicsync.libs.jedis.exceptions.JedisConnectionException;
import pku.yim.magicsync.libs.jedis.exceptions.JedisException;

public class RedisManager {
    private static RedisManager instance;
    private final JedisPooled jedisPool;
    private volatile boolean isActiveAndEnabled = false;
    private volatile JedisPubSub pubSub;

    /**
     * Picks the pool constructor from the config: a non-empty password gives authenticated
     * connections with a 4000 ms timeout, adding the user name only if one is set, while an empty
     * password connects to host and port with defaults.
     */
    private RedisManager() {
        if (!Option.REDIS_PASSWORD.get().isEmpty()) {
            if (Option.REDIS_USER.get().isEmpty()) {
                this.jedisPool = new JedisPooled(new GenericObjectPoolConfig<Connection>(), Option.REDIS_HOST.get(), Option.REDIS_PORT.get(), 4000, Option.REDIS_PASSWORD.get(), false);
            } else {
                this.jedisPool = new JedisPooled(new GenericObjectPoolConfig<Connection>(), Option.REDIS_HOST.get(), Option.REDIS_PORT.get(), 4000, Option.REDIS_USER.get(), Option.REDIS_PASSWORD.get(), false);
            }
        } else {
            this.jedisPool = new JedisPooled(Option.REDIS_HOST.get(), Option.REDIS_PORT.get());
        }
    }

    public static RedisManager getInstance() {
        if (instance == null) {
            instance = new RedisManager();
        }
        return instance;
    }

    public void set(String key, String value) {
        jedisPool.set(key, value);
    }

    public String get(String key) {
        return jedisPool.get(key);
    }

    /**
     * The argument is a Redis KEYS pattern, so wildcards such as * can match many keys.
     */
    public Set<String> getKeys(String key) {
        return jedisPool.keys(key);
    }

    public void set(byte[] key, byte[] value) {
        jedisPool.set(key, value);
    }

    public byte[] get(byte[] key) {
        return jedisPool.get(key);
    }

    public void publish(String message) {
        jedisPool.publish(Option.REDIS_MESSAGE_CHANNEL.get(), message);
    }

    public void close() {
        jedisPool.close();
        isActiveAndEnabled = false;
        if (pubSub != null && pubSub.isSubscribed()) {
            pubSub.unsubscribe();
        }
    }

    /**
     * Returns a task meant to run on its own thread, since subscribe blocks while messages arrive.
     * Each pass of the loop opens a fresh connection, so a dropped connection is retried until
     * close clears the flag or another Jedis error ends the loop.
     */
    public Runnable buildListener(Consumer<String> messageHandler) {
        return () -> {
            isActiveAndEnabled = true;
            while (isActiveAndEnabled) {
                Jedis subscriber = null;
                try {
                    // The Jedis constructors connect already
                    if (Option.REDIS_PASSWORD.get().isEmpty()) {
                        subscriber = new Jedis(Option.REDIS_HOST.get(), Option.REDIS_PORT.get());
                    } else {
                        JedisClientConfig config = DefaultJedisClientConfig.builder().user(Option.REDIS_USER.get().isEmpty() ? null : Option.REDIS_USER.get())
                                .password(Option.REDIS_PASSWORD.get()).timeoutMillis(2000).build();
                        subscriber = new Jedis(Option.REDIS_HOST.get(), Option.REDIS_PORT.get(), config);
                    }
                    subscriber.connect();
                    // Keeping the subscription in pubSub lets close unsubscribe it from another
                    // thread.
                    subscriber.subscribe(pubSub = new JedisPubSub() {
                        @Override
                        public void onMessage(String channel, String message) {
                            // Messages from other channels are ignored, and handler errors are
                            // printed and swallowed so that one bad message does not end the
                            // subscription.
                            if (!channel.equals(Option.REDIS_MESSAGE_CHANNEL.get())) {
                                return;
                            }
                            try {
                                messageHandler.accept(message);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, Option.REDIS_MESSAGE_CHANNEL.get());
                } catch (JedisConnectionException connectionException) {
                    // Connection failures are caught before the general JedisException. They
                    // print, wait one second (1,000,000,000 ns), then loop to reconnect.
                    connectionException.printStackTrace();
                    // Wait a moment before connecting again
                    LockSupport.parkNanos(1000000000L);
                } catch (JedisException jedisException) {
                    // Any other Jedis error stops the loop after this pass.
                    isActiveAndEnabled = false;
                    jedisException.printStackTrace();
                } finally {
                    // The subscriber is closed on every exit from the pass, so each retry starts
                    // with a new connection.
                    if (subscriber != null) {
                        subscriber.close();
                    }
                }
            }
        };
    }
}
