// Stand-in for CraftBukkit's Main (not the real server): starts the server in a folder, ticks it every 50 ms and reads console lines.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;

public class Main {
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setErr(out);
        // args[0] is taken as the server folder, whereas CraftBukkit's Main parses named
        // command-line options.
        CraftServer server = new CraftServer(new File(args[0]));
        new Thread(() -> {
            while (true) {
                long start = System.nanoTime();
                server.getScheduler().tick();
                LockSupport.parkNanos(50_000_000L - (System.nanoTime() - start));
            }
        }, "Server thread").start();
        server.sync(server::start);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split(" +");
            // "join <name> [uuid]" simulates a login here and is not a real console command.
            if (a[0].equals("join") && a.length > 1) {
                UUID id = a.length > 2 ? UUID.fromString(a[2]) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8));
                Thread login = new Thread(() -> server.join(a[1], id), "User Authenticator");
                login.start();
                login.join();
            } else if (!a[0].isEmpty()) {
                String command = line.trim();
                server.sync(() -> server.dispatchCommand(server.getConsoleSender(), command));
            }
        }
        server.sync(server::stop);
    }
}
