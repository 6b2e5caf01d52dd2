/*
 * Wraps one JDBC Connection. A statement runs directly, or under a service name registered
 * earlier. Its parameters are bound in order, and every result row is buffered as a CxVector
 * before the statement closes. hasMoreElements and nextElement then walk that buffer, and
 * getUpdateCount gives the count for a statement that is not a query. The static methods list
 * tables, sequences and procedures from the driver's metadata and filter their names with
 * likeMatches.
 */
package PrineVel.PersistentServices;

import PrineVel.CxContext;
import PrineVel.CxVector;
import PrineVel.Exceptions.PersistentSessionException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JDBC session on one database: immediate statements, named query services whose rows are read
 * as CxVectors, and the schema lookups of the repository tools.
 */
public class PersistentSession
{
    private Connection conn;
    /**
     * Maps a service name to its SQL text; registerService fills it and doService reads it.
     */
    private Hashtable services = new Hashtable();
    /**
     * Rows of the last run only; each run replaces this list rather than adding to it.
     */
    private Vector rows = new Vector();
    private int nextRow = 0;
    /**
     * The count from the last run when it was not a query; otherwise 0.
     */
    private int updateCount = 0;

    public PersistentSession(Connection conn)
    {
        this.conn = conn;
    }

    public static Connection getJdbcConnection(String jdbcUrl, String userName, String password)
        throws SQLException
    {
        return DriverManager.getConnection(jdbcUrl, userName, password);
    }

    public static String getCurrentUser(Connection conn) throws PersistentSessionException
    {
        try {
            return conn.getMetaData().getUserName();
        }
        catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public static CxVector getSchemaInfo(Connection conn, String userName, String pattern)
        throws PersistentSessionException
    {
        // A null userName leaves the schema unrestricted, and only objects of type TABLE are
        // listed.
        return objectNames(conn, userName, pattern, "TABLE");
    }

    public static CxVector getSequenceInfo(Connection conn, String pattern, int driverType)
        throws PersistentSessionException
    {
        // The schema is always null here, so sequences from every schema are listed.
        return objectNames(conn, null, pattern, "SEQUENCE");
    }

    public static CxVector getSPInfo(Connection conn, String userName, String pattern)
        throws PersistentSessionException
    {
        CxVector names = new CxVector();
        // The driver gets a null name pattern and returns every procedure in the schema;
        // likeMatches does the filtering, ignoring case.
        try (ResultSet rs = conn.getMetaData().getProcedures(null, userName, null)) {
            while (rs.next())
                if (likeMatches(pattern, rs.getString("PROCEDURE_NAME")))
                    names.addElement(rs.getString("PROCEDURE_NAME"));
        }
        catch (SQLException e) {
            throw sqlError(e);
        }
        return names;
    }

    private static CxVector objectNames(Connection conn, String userName, String pattern, String type)
        throws PersistentSessionException
    {
        CxVector names = new CxVector();
        // As in getSPInfo, the driver returns every name of this type and likeMatches filters
        // them.
        try (ResultSet rs = conn.getMetaData().getTables(null, userName, null, new String[] { type })) {
            while (rs.next())
                if (likeMatches(pattern, rs.getString("TABLE_NAME")))
                    names.addElement(rs.getString("TABLE_NAME"));
        }
        catch (SQLException e) {
            throw sqlError(e);
        }
        return names;
    }

    /**
     * Matches a name against an SQL LIKE pattern (% any run, _ one character) without regard to
     * case, since databases differ in the case they store unquoted names in.
     */
    public static boolean likeMatches(String pattern, String name)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Any character other than % and _ is quoted, so characters such as . or $ match only
            // themselves.
            if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // The whole name must match. "cust_%" matches CUST_ORDERS, and also CUSTXORDERS because _
        // stands for any one character, but not CUS. A null name never matches.
        return name != null
            && java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE)
                   .matcher(name).matches();
    }

    private static PersistentSessionException sqlError(SQLException e)
    {
        return new PersistentSessionException(CxContext.msgs.generateMsg(1010, 6, e.getMessage()));
    }

    public void registerService(String serviceName, String query)
    {
        // Registering a second query under the same name replaces the first.
        services.put(serviceName, query);
    }

    public void executeImmediate(String statement) throws PersistentSessionException
    {
        executeImmediate(statement, new Vector());
    }

    public void executeImmediate(String statement, Vector params) throws PersistentSessionException
    {
        run(statement, params);
    }

    public void doService(String serviceName) throws PersistentSessionException
    {
        doService(serviceName, new Vector());
    }

    public void doService(String serviceName, Vector params) throws PersistentSessionException
    {
        String query = (String) services.get(serviceName);
        // An unknown name fails with message 1011 before run is reached, so the rows and count of
        // the previous run are kept.
        if (query == null)
            throw new PersistentSessionException(CxContext.msgs.generateMsg(1011, 6, serviceName));
        run(query, params);
    }

    private void run(String statement, Vector params) throws PersistentSessionException
    {
        // State is cleared before executing, so a failed statement leaves no rows and an update
        // count of 0.
        rows = new Vector();
        nextRow = 0;
        updateCount = 0;
        try (PreparedStatement stmt = conn.prepareStatement(statement)) {
            // Element 0 of params fills the first placeholder, because JDBC numbers parameters
            // from 1.
            for (int i = 0; i < params.size(); i++)
                stmt.setObject(i + 1, params.elementAt(i));
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                int columns = rs.getMetaData().getColumnCount();
                // Every row is read now, because closing the statement at the end of the try also
                // closes its result set.
                while (rs.next()) {
                    CxVector row = new CxVector(columns);
                    for (int c = 1; c <= columns; c++)
                        row.addElement(rs.getObject(c));
                    rows.addElement(row);
                }
            }
            else
                updateCount = stmt.getUpdateCount();
        }
        catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public boolean hasMoreElements()
    {
        // Call this before nextElement; reading past the last row throws, as Vector.elementAt
        // does.
        return nextRow < rows.size();
    }

    public Object nextElement()
    {
        return rows.elementAt(nextRow++);
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    /**
     * Rolls back the open transaction; a session in auto-commit mode has none to roll back.
     */
    public void rollback() throws PersistentSessionException
    {
        try {
            if (!conn.getAutoCommit())
                conn.rollback();
        }
        catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public void release()
    {
        try {
            conn.close();
        }
        catch (SQLException e) {
            // already closed
        }
    }
}
