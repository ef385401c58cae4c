package example;

import com.alnoro.jdbc.oracle.OracleImplConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Connects through DriverManager and prints what the server reports.
 * Arguments: url user password.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("user", args[1]);
        props.setProperty("password", args[2]);
        try (Connection connection = DriverManager.getConnection(args[0], props)) {
            OracleImplConnection impl = connection.unwrap(OracleImplConnection.class);
            System.out.println("user: " + impl.getUser());
            System.out.println("server version: " + impl.oracleServerVersionString);
            System.out.println("password protocol: " + impl.m_wireProtocolVersion);
            System.out.println("time zone offset: " + impl.getTimeZoneHours() + ":" + impl.getTimeZoneMinutes());
            connection.setAutoCommit(false);
            connection.setSavepoint("SP1");
            connection.rollback();
            connection.commit();
        }
    }
}
