/*
 * Sends a describe request with FUNCode 98, either for a cursor id with empty SQL or for SQL text
 * with cursor 0, and then reads the column descriptions of the reply. streamIn reads a column
 * count and calls readColumn once per column. readColumn reads the fields of one column in a fixed
 * order, discards the ones it does not need and skips extra fields based on the connection's
 * server and wire versions. getColumnDescriptions returns null until streamIn has run.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleColumn;
import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilTransliterator;

import java.sql.SQLException;

public class TTIFUN_ODNY extends TTIFUNDataPacket
{

        // RCS footprint:
        private static String footprint = "$Revision:   3.20.1.2  $";

        private short cid;
        private String SQLToDescribe;
        private OracleColumn columnDescriptions[];
        private int nrColumns;
        private boolean wireCSmatchesOracleCS;
        private OracleImplConnection implConn;

        public TTIFUN_ODNY(short theCursorID, OracleImplConnection conn)
        {
            // This default is overwritten two lines below by the connection's own flag.
            wireCSmatchesOracleCS = true;
            TTCCode = 3;
            FUNCode = 98;
            wireCSmatchesOracleCS = conn.wireCSmatchesOracleCS;
            implConn = conn;
            cid = theCursorID;
            SQLToDescribe = "";
            // A value of -1 marks that no reply has been read yet.
            nrColumns = -1;
        }

        public TTIFUN_ODNY(String sql, OracleImplConnection conn)
        {
            wireCSmatchesOracleCS = true;
            TTCCode = 3;
            FUNCode = 98;
            wireCSmatchesOracleCS = conn.wireCSmatchesOracleCS;
            implConn = conn;
            cid = 0;
            SQLToDescribe = sql;
            nrColumns = -1;
        }

        public void streamOut(OracleDataConsumer out)
            throws UtilException
        {
            byte sqlBytes[] = out.getTransliterator().encode(SQLToDescribe);
            // The layout is byte 7, the B2 cursor, a boolean for whether SQL is present, the text
            // length, B4 2, two bytes of 1, and then the text.
            out.writeByte((byte)7);
            out.writeB2(cid);
            boolean saddr = sqlBytes.length > 0;
            out.writeBoolean(saddr);
            // The length is in bytes when the charsets match and in chars otherwise. For example,
            // 10 chars that encode to 12 bytes are sent as 12 or as 10.
            if (wireCSmatchesOracleCS)
                out.writeB4(sqlBytes.length);
            else
                out.writeB4(SQLToDescribe.length());
            out.writeB4(2);
            out.writeByte((byte)1);
            out.writeByte((byte)1);
            if (wireCSmatchesOracleCS)
                out.writeBytes(sqlBytes, 0, sqlBytes.length);
            else
            if (sqlBytes.length > 0)
                out.writeCLR(sqlBytes, 0, sqlBytes.length);
        }

        public void streamIn(OracleDataProvider in)
            throws UtilException, SQLException
        {
            // A count of zero yields an empty array, so no columns are read.
            nrColumns = in.readB2();
            columnDescriptions = new OracleColumn[nrColumns];
            for(int i = 0; i < nrColumns; i++)
            {
                columnDescriptions[i] = readColumn(implConn, in);
            }

        }

        public static OracleColumn readColumn(OracleImplConnection conn, OracleDataProvider in)
            throws UtilException, SQLException
        {
            short csid;
            byte ncsid;
            short scale;
            byte form;
            // Converts the signed byte to the range 0 to 255. For example, -76 becomes 180.
            int type = in.readByte();
            if(type < 0)
                type += 256;
            in.readByte();
            byte nullAllowed = in.readByte();
            // These five types carry a two-byte scale, and all other types a one-byte scale.
            if(type == 2 || type == 180 || type == 181 || type == 183 || type == 231)
                scale = in.readB2();
            else
                scale = in.readByte();
            int size = in.readB4();
            // Values that are read and not kept still have to be consumed so that the later fields
            // stay aligned.
            in.readB4();
            in.readB4();
            in.readVCS();
            in.readB2();
            csid = in.readB2();
            form = in.readByte();
            int csize;
            // Servers below this version do not send csize, so it falls back to size.
            if(conn.oracleServerVersion >= 900000000L)
                csize = in.readB4();
            else
                csize = size;
            ncsid = in.readByte();
            in.readByte();
            byte bytes[] = in.readVCS();
            String name = in.getTransliterator().decode(bytes, 0, bytes.length);
            in.readVCS();
            in.readVCS();
            UtilTransliterator trans;
            // Only types 1, 96 and 112 with form 2 use the national charset transliterator.
            if ((type == 1 || type == 96 || type == 112) && form == 2)
                trans = in.transliteratorForNationalCharset;
            else
                trans = in.transliterator;
            // Newer server versions, and newer wire protocols, add trailing fields that are read
            // and discarded here.
            if(conn.oracleServerVersion >= 1000000000L)
                in.readB4();
            if(conn.m_wireProtocolVersion > 8 && conn.oracleServerVersion >= 1102000000L)
                in.readB4();
            return new OracleColumn(type, name, size, nullAllowed, csize, scale, ncsid, csid, form, conn, trans);
        }

        public OracleColumn[] getColumnDescriptions()
        {
            return columnDescriptions;
        }
}
