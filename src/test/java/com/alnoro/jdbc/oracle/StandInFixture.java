package com.alnoro.jdbc.oracle;

import com.alnoro.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Starts a stand-in server from the README example's settings plus the lines a test gives, and
 * connects to it through DriverManager.
 */
class StandInFixture implements AutoCloseable
{
    final StandInServer server;

    StandInFixture(String... settings) throws Exception
    {
        server = StandInServer.start(settingsFile(settings), 0);
    }

    // The same over TLS, with the server's key and certificate in keyStore.
    StandInFixture(Path keyStore, char[] password, String... settings) throws Exception
    {
        server = StandInServer.startTls(settingsFile(settings), 0, keyStore, password);
    }

    private static Path settingsFile(String... settings) throws Exception
    {
        Path file = Files.createTempFile("standin", ".properties");
        Files.writeString(file, Files.readString(Path.of("example/standin.properties")) + String.join("\n", settings) + "\n");
        return file;
    }

    String url(String extra)
    {
        return "jdbc:alnoro:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL" + extra;
    }

    // Connects as user/password with the name=value pairs given.
    Connection connect(String user, String password, String... pairs) throws SQLException
    {
        return connectTo(url(""), user, password, pairs);
    }

    static Connection connectTo(String url, String user, String password, String... pairs) throws SQLException
    {
        Properties props = new Properties();
        if (user != null)
            props.setProperty("user", user);
        if (password != null)
            props.setProperty("password", password);
        for (int i = 0; i < pairs.length; i += 2)
            props.setProperty(pairs[i], pairs[i + 1]);
        return DriverManager.getConnection(url, props);
    }

    Connection connect() throws SQLException
    {
        return connect("scott", "TIGER");
    }

    public void close()
    {
        server.close();
    }
}
