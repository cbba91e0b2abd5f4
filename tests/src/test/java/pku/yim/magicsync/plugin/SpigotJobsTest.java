/*
 * Runs the plugin's jobs end to end by sending console commands to server processes and checking
 * their output, Redis state and published messages. lobby and survival are started once, after
 * Redis is flushed, and are shared by every test; each test uses its own player names so that
 * shared servers do not mix their data. Some tests start extra hosts with their own config for
 * cases the shared two cannot cover. The quit helper waits until the player's state is free in
 * Redis, so a following join on another server finds the data released rather than racing the
 * save.
 */
package pku.yim.magicsync.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pku.yim.magicsync.Host.eventually;
import static pku.yim.magicsync.Host.uuid;

import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pku.yim.magicsync.Host;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;
import pku.yim.magicsync.common.data.state.PlayerDataStateInUse;
import pku.yim.magicsync.common.redis.message.RedisMessage;
import pku.yim.magicsync.common.redis.message.RedisMessageResume;
import pku.yim.magicsync.common.redis.message.RedisMessageRollback;
import pku.yim.magicsync.common.redis.message.RedisMessageTeleportLocation;

/** The Spigot side's jobs, on two servers of the stand-in that share Redis. */
class SpigotJobsTest {
    private static Host lobby;
    private static Host survival;

    @BeforeAll
    static void start() throws Exception {
        Host.flushRedis();
        // lobby's 2000 ms login wait timeout bounds how long a join waits on data held elsewhere;
        // money sync on both servers lets the economy balance travel between them.
        lobby = Host.server("lobby", "server-name-on-bungee: lobby\nlogin: {wait-timeout: 2000}\nsync: {money: true}\n");
        survival = Host.server("survival", "server-name-on-bungee: survival\nsync: {money: true}\n");
    }

    @AfterAll
    static void stop() throws Exception {
        lobby.close();
        survival.close();
    }

    private static String serverUUID(Host host) throws Exception {
        // Takes the first 36-character run of lowercase hex digits and dashes in the plugin's
        // server_uuid.yml as that server's UUID.
        Matcher matcher = Pattern.compile("[0-9a-f-]{36}").matcher(Files.readString(host.folder.resolve("plugins/MagicSync/server_uuid.yml")));
        assertTrue(matcher.find());
        return matcher.group();
    }

    private static void quit(Host host, String name) throws Exception {
        host.ask("quit " + name, name + " left");
        // Leaving alone is not enough: the data must be saved and marked free before another
        // server may take it.
        eventually(() -> PlayerDataState.fromRedis(uuid(name)) instanceof PlayerDataStateFree);
    }

    @Test
    void startsWarnsReloadsAndSavesPlayersAtStop() throws Exception {
        // An empty config leaves the bungee server name unset, which the plugin warns about at
        // startup.
        Host solo = Host.server("solo", "");
        assertTrue(solo.log().contains("[MagicSync] Enabling MagicSync"));
        assertTrue(solo.log().contains("Server name on bungee not set!"));
        solo.ask("msync", "/msync free <player-uuid> - Mark a player's data free");
        solo.ask("msync cmd all say subscribed", "[Server] subscribed");
        // Rewriting config.yml before reload checks that reload rereads the file: the reply
        // switches to the new lang text.
        Files.writeString(solo.folder.resolve("plugins/MagicSync/config.yml"), "lang: {command-reload: Reloaded again}\n");
        solo.ask("msync reload", "Reloaded again");
        solo.ask("join Carol", "Carol joined");
        solo.ask("give Carol diamond 2", "Gave");
        // Closing the server with Carol still online must save her on disable, so her state ends
        // free and lobby later loads the two diamonds.
        solo.close();
        assertTrue(solo.log().contains("[MagicSync] Disabling MagicSync"));
        assertInstanceOf(PlayerDataStateFree.class, PlayerDataState.fromRedis(uuid("Carol")));
        lobby.ask("join Carol", "Carol joined");
        lobby.ask("data get entity Carol", "{id:\"minecraft:diamond\",Count:2b,Slot:0b}");
        quit(lobby, "Carol");
    }

    @Test
    void syncsAcrossServers() throws Exception {
        lobby.ask("join Alice", "Alice joined");
        lobby.ask("give Alice diamond 5", "Gave");
        lobby.ask("xp Alice 7", "Gave");
        lobby.ask("gamemode creative Alice", "Set");
        // Damage 4 from full health shows up as Health 16.0 on the other server.
        lobby.ask("damage Alice 4", "Applied");
        lobby.ask("eco Alice 50", "Alice has 50.0");
        quit(lobby, "Alice");
        survival.ask("join Alice", "Alice joined");
        String data = survival.ask("data get entity Alice", "Alice has the following entity data");
        assertTrue(data.contains("{id:\"minecraft:diamond\",Count:5b,Slot:0b}"), data);
        assertTrue(data.contains("XpLevel:7,") && data.contains("playerGameType:1,") && data.contains("Health:16.0f"), data);
        survival.ask("eco Alice", "Alice has 50.0");
        quit(survival, "Alice");
    }

    @Test
    void syncSwitchedOffLeavesItsFieldAlone() throws Exception {
        // This host has experience sync switched off, so XP neither arrives on join nor leaves on
        // quit, while items still sync.
        try (Host noExp = Host.server("noexp", "server-name-on-bungee: noexp\nsync: {experience: false}\n")) {
            lobby.ask("join Dave", "Dave joined");
            lobby.ask("xp Dave 5", "Gave");
            lobby.ask("give Dave apple 3", "Gave");
            quit(lobby, "Dave");
            noExp.ask("join Dave", "Dave joined");
            String data = noExp.ask("data get entity Dave", "following entity data");
            assertTrue(data.contains("minecraft:apple") && data.contains("XpLevel:0,"), data);
            noExp.ask("xp Dave 2", "Gave");
            quit(noExp, "Dave");
            lobby.ask("join Dave", "Dave joined");
            // The 2 levels given on noexp were not written back, so lobby still sees 5.
            assertTrue(lobby.ask("data get entity Dave", "following entity data").contains("XpLevel:5,"));
            quit(lobby, "Dave");
        }
    }

    @Test
    void handsOverAnOnlinePlayer() throws Exception {
        lobby.ask("join Erin", "Erin joined");
        lobby.ask("give Erin stone 3", "Gave");
        // Joining survival while still online on lobby makes lobby drop Erin, and survival
        // receives the stone she held there.
        survival.ask("join Erin", "Erin joined");
        lobby.await("Erin left");
        assertTrue(survival.ask("data get entity Erin", "following entity data").contains("minecraft:stone"));
        quit(survival, "Erin");
    }

    @Test
    void refusesDataInUseAfterWaitTimeout() throws Exception {
        // Frank's data is marked as used by a server UUID that no host has, so nothing ever
        // releases it and lobby refuses the join once its wait timeout passes.
        PlayerDataStateInUse.set(uuid("Frank"), UUID.randomUUID().toString());
        lobby.ask("join Frank", "Frank was refused");
        assertTrue(lobby.log().contains("Player data is used by another server!"));
    }

    @Test
    void releasesAndResumesAnOfflinePlayer() throws Exception {
        UUID grace = uuid("Grace");
        lobby.ask("join Grace", "Grace joined");
        lobby.ask("give Grace emerald 4", "Gave");
        quit(lobby, "Grace");
        Host.deleteData(grace);
        // Grace is offline but marked as in use by lobby, so survival cannot treat her data as
        // free and must get it back through lobby; the emerald proves it arrived.
        PlayerDataStateInUse.set(grace, serverUUID(lobby));
        survival.ask("join Grace", "Grace joined");
        assertTrue(survival.ask("data get entity Grace", "following entity data").contains("minecraft:emerald"));
        quit(survival, "Grace");
        Host.deleteData(grace);
        // A resume message addressed to survival's UUID must make player data for Grace appear in
        // Redis again.
        new RedisMessageResume(grace, serverUUID(survival)).send();
        eventually(() -> PlayerData.fromRedis(grace) != null);
    }

    @Test
    void backsUpOnWorldSave() throws Exception {
        lobby.ask("join Heidi", "Heidi joined");
        lobby.ask("give Heidi bread 2", "Gave");
        // A world save backs up each online player: data lands in Redis, a BACKUP message is
        // published, and the state stays in use because Heidi is still online.
        lobby.ask("save-all", "Saved the game");
        eventually(() -> PlayerData.fromRedis(uuid("Heidi")) != null);
        assertTrue(Host.PUBLISHED.contains("BACKUP:" + uuid("Heidi")));
        assertInstanceOf(PlayerDataStateInUse.class, PlayerDataState.fromRedis(uuid("Heidi")));
        quit(lobby, "Heidi");
    }

    @Test
    void rollsBackAnOnlinePlayer() throws Exception {
        UUID ivan = uuid("Ivan");
        lobby.ask("join Ivan", "Ivan joined");
        lobby.ask("give Ivan diamond 1", "Gave");
        lobby.ask("save-all", "Saved the game");
        eventually(() -> PlayerData.fromRedis(ivan) != null);
        // The stone is added after the backup, so rolling back to that backup must keep the
        // diamond and drop the stone.
        lobby.ask("give Ivan stone 9", "Gave");
        new RedisMessageRollback(ivan).send();
        lobby.await("Player data rollback successfully! - Ivan");
        String data = lobby.ask("data get entity Ivan", "following entity data");
        assertTrue(data.contains("minecraft:diamond") && !data.contains("minecraft:stone"), data);
        quit(lobby, "Ivan");
    }

    @Test
    void runsCommandsOnTheServersNamed() {
        // A named target reaches only that server, while "all" also runs on the sender, as the
        // later lobby check shows.
        lobby.send("msync cmd survival say for-survival");
        survival.await("[Server] for-survival");
        lobby.send("msync cmd all say for-all");
        lobby.await("[Server] for-all");
        survival.await("[Server] for-all");
        assertFalse(lobby.log().contains("for-survival"));
    }

    @Test
    void teleportsToALocationHereOrOnAnotherServer() throws Exception {
        lobby.ask("join Judy", "Judy joined");
        lobby.send("msync tploc Judy lobby world 1 2 3");
        // A location on the same server is applied locally; it is polled because the move does not
        // show at once.
        eventually(() -> lobby.ask("data get entity Judy", "following entity data").contains("Pos:[1.0d,2.0d,3.0d]"));
        lobby.send("msync tploc Judy survival world 10 70 -5 90");
        // For another server the plugin publishes CROSS_SERVER with the UUID and server name
        // joined, and survival places Judy at the location when she joins.
        eventually(() -> Host.PUBLISHED.contains("CROSS_SERVER:" + uuid("Judy") + "survival"));
        // No TELEPORT_LOCATION message for Judy naming lobby may be published: the local teleport
        // happens only on lobby itself.
        assertTrue(Host.PUBLISHED.stream().filter(m -> m.startsWith("TELEPORT_LOCATION:")).map(m -> (RedisMessageTeleportLocation) RedisMessage.parse(m))
                .noneMatch(m -> m.getPlayerUUID().equals(uuid("Judy")) && m.getServerName().equals("lobby")));
        survival.ask("join Judy", "Judy joined at world 10.0 70.0 -5.0");
        quit(survival, "Judy");
    }

    @Test
    void adminCommands() throws Exception {
        UUID kate = uuid("Kate");
        lobby.ask("join Kate", "Kate joined");
        lobby.send("msync tpserver Kate survival");
        eventually(() -> Host.PUBLISHED.contains("CROSS_SERVER:" + kate + "survival"));
        // Freezing hides Kate from the list and from commands, and freeing by UUID marks her data
        // free while a plain name is rejected.
        lobby.ask("msync test freeze Kate", "Kate");
        assertFalse(lobby.ask("list", "players online").contains("Kate"));
        lobby.ask("give Kate stone", "No player was found");
        lobby.ask("msync free " + kate, "Player data is free!");
        assertInstanceOf(PlayerDataStateFree.class, PlayerDataState.fromRedis(kate));
        lobby.ask("msync free Kate", "Error: Invalid UUID");
        lobby.ask("quit Kate", "Kate left");
    }

    @Test
    void editsAnOfflinePlayersInventoryAndEnderChest() throws Exception {
        UUID liam = uuid("Liam");
        lobby.ask("join Liam", "Liam joined");
        lobby.ask("give Liam diamond 5", "Gave");
        quit(lobby, "Liam");
        // Bob is made an operator so he has the permission the oi and oe commands need; Mallory,
        // not an operator, is refused.
        lobby.ask("op Bob", "Made Bob");
        lobby.ask("join Bob", "Bob joined");
        lobby.ask("as Bob msync oi " + liam, "Bob opened Liam Inventory: 0=DIAMOND x5, 36=IRON_FENCE x1");
        // Slots 45 and 49 of the edit view end up as Slot 100 and Slot -106 in the entity data
        // asserted below, and slot 8 stays slot 8.
        lobby.send("slot Bob 45 diamond_helmet").send("slot Bob 49 shield").send("slot Bob 8 apple 2");
        lobby.ask("close Bob", "[to Bob] §aPlayer inventory saved successfully!");
        String reopened = lobby.ask("as Bob msync oi " + liam, "Bob opened Liam Inventory");
        assertTrue(reopened.contains("8=APPLE x2") && reopened.contains("45=DIAMOND_HELMET x1") && reopened.contains("49=SHIELD x1"), reopened);
        lobby.ask("close Bob", "Bob closed");
        lobby.ask("as Bob msync oe " + liam, "Bob opened Liam Ender Chest");
        lobby.send("slot Bob 26 ender_pearl 3");
        lobby.ask("close Bob", "[to Bob] §aPlayer ender chest saved successfully!");
        lobby.ask("as Bob msync oi " + UUID.randomUUID(), "[to Bob] §cPlayer data not found!");
        lobby.ask("as Bob msync oi Liam", "[to Bob] §cError: Invalid UUID");
        lobby.ask("join Mallory", "Mallory joined");
        lobby.ask("as Mallory msync oi " + liam, "[to Mallory] §cI'm sorry, but you do not have permission");

        survival.ask("join Liam", "Liam joined");
        String data = survival.ask("data get entity Liam", "following entity data");
        assertTrue(data.contains("{id:\"minecraft:diamond_helmet\",Count:1b,Slot:100b}") && data.contains("Slot:-106b")
                && data.contains("{id:\"minecraft:ender_pearl\",Count:3b,Slot:26b}"), data);
        // Once Liam is online on survival, editing his ender chest from lobby is refused.
        lobby.ask("as Bob msync oe " + liam, "[to Bob] §cThis command is not for online player!");
        quit(survival, "Liam");
    }

    @Test
    void watchdogSavesPlayersWhenTheServerThreadStalls() throws Exception {
        // A 1000 ms crash timeout means a stalled server thread is noticed quickly; the pause
        // command stalls it, and the watchdog must still save Oscar to Redis.
        try (Host stalled = Host.server("stalled", "server-name-on-bungee: stalled\ncrash-timeout: 1000\n")) {
            stalled.ask("join Oscar", "Oscar joined");
            stalled.ask("give Oscar gold_ingot 1", "Gave");
            stalled.send("msync test pause");
            stalled.await("Saved player: Oscar");
            stalled.await("MagicSync successfully saved 1 player(s) data.");
            assertNotNull(PlayerData.fromRedis(uuid("Oscar")));
        }
    }

    @Test
    void refusesToStartWithAnInvalidServerUUID() throws Exception {
        // An invalid server UUID stops the plugin before it registers commands or checks the
        // bungee server name, so neither the msync command nor that warning appears.
        try (Host broken = Host.server("broken", "", "plugins/MagicSync/server_uuid.yml", "server-uuid: not-a-uuid\n")) {
            assertTrue(broken.log().contains("Invalid Server UUID!"));
            broken.ask("msync", "Unknown command");
            assertEquals(-1, broken.log().indexOf("Server name on bungee not set"));
        }
    }
}
