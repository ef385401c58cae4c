// Part of the stand-in server for the driver's tests: the listener and the public API.
package com.alnoro.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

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
    private volatile boolean echo;  // main prints each log entry as it is added

    private StandInServer(StandInSettings settings, ServerSocket serverSocket)
    {
        this.settings = settings;
        passwords.putAll(settings.users);
        this.serverSocket = serverSocket;
    }

    public static StandInServer start(Path settingsFile, int port) throws IOException
    {
        return listen(settingsFile, new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    public static StandInServer startTls(Path settingsFile, int port, Path keyStore, char[] password)
            throws IOException
    {
        return startTls(settingsFile, port, keyStore, password, null, null);
    }

    /**
     * Serves the same sessions over TLS: the server's key and certificate come from keyStore
     * (PKCS12 or JKS; its store and key password is password). Given a trustStore, the client
     * must show a certificate that the store trusts.
     */
    public static StandInServer startTls(Path settingsFile, int port, Path keyStore, char[] password,
            Path trustStore, char[] trustPassword) throws IOException
    {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyStore, password), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (trustStore != null)
                tmf.init(load(trustStore, trustPassword));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), trustStore == null ? null : tmf.getTrustManagers(), null);
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            socket.setNeedClientAuth(trustStore != null);
            return listen(settingsFile, socket);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS: " + e.getMessage(), e);
        }
    }

    private static KeyStore load(Path store, char[] password) throws IOException, GeneralSecurityException
    {
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password);
            return ks;
        }
    }

    private static StandInServer listen(Path settingsFile, ServerSocket serverSocket) throws IOException
    {
        StandInServer server;
        try {
            server = new StandInServer(StandInSettings.load(settingsFile), serverSocket);
        } catch (IOException | RuntimeException e) {
            serverSocket.close();
            throw e;
        }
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
        // Closing the server also drops every open client connection, whereas stopping a real
        // database listener leaves the sessions it already handed over running.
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
            System.err.println("usage: StandInServer settingsFile [port [tlsPort keyStore password [trustStore trustPassword]]]");
            System.exit(2);
        }
        StandInServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.echo = true;
        System.out.println("listening on " + server.getPort());
        if (args.length > 4) {
            StandInServer tls = startTls(Paths.get(args[0]), Integer.parseInt(args[2]), Paths.get(args[3]),
                    args[4].toCharArray(), args.length > 6 ? Paths.get(args[5]) : null,
                    args.length > 6 ? args[6].toCharArray() : null);
            tls.echo = true;
            System.out.println("TLS listening on " + tls.getPort());
        }
        System.out.flush();
        while (true)
            Thread.sleep(Long.MAX_VALUE);
    }

    void log(String entry)
    {
        synchronized (log) {
            log.add(entry);
            if (echo)
                System.out.println(entry);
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
