// Part of the stand-in server for the driver's tests: the listener and the public API.
package com.alnoro.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain stand-in for the database: it listens on a loopback port, serves each connection on its
 * own thread (see StandInSession) and records every function it serves in a log.
 */
public final class StandInServer implements AutoCloseable
{
    final StandInSettings settings;
    private final ServerSocket serverSocket;
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextSessionId = new AtomicInteger(100);
    private final AtomicInteger nextSerial = new AtomicInteger(4000);
    private volatile boolean closed;

    private StandInServer(StandInSettings settings, int port) throws IOException
    {
        this.settings = settings;
        passwords.putAll(settings.users);
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static StandInServer start(Path settingsFile, int port) throws IOException
    {
        StandInServer server = new StandInServer(StandInSettings.load(settingsFile), port);
        Thread t = new Thread(server::acceptLoop, "stand-in listener " + server.getPort());
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public List<String> log()
    {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public String password(String user)
    {
        return passwords.get(user.toUpperCase(Locale.ROOT));
    }

    public void close()
    {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.err.println("usage: StandInServer settingsFile [port]");
            System.exit(2);
        }
        StandInServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("listening on " + server.getPort());
        System.out.flush();
        while (true)
            Thread.sleep(Long.MAX_VALUE);
    }

    void log(String entry)
    {
        synchronized (log) {
            log.add(entry);
        }
    }

    void setPassword(String user, String password)
    {
        passwords.put(user, password);
    }

    int newSessionId()
    {
        return nextSessionId.getAndIncrement();
    }

    int newSerial()
    {
        return nextSerial.getAndIncrement();
    }

    private void acceptLoop()
    {
        while (!closed) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(socket);
            Thread t = new Thread(() -> {
                try {
                    new StandInSession(this, socket).run();
                } finally {
                    sockets.remove(socket);
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // gone
                    }
                }
            }, "stand-in connection " + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }
}
