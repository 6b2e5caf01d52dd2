/*
 * Reads, writes and creates the table CxReposVersion, which maps a table name to a version string.
 * The constructor fills the base class's query fields, and getConnection registers the two
 * retrieve queries as named services, so retrieve runs the predicate query by name on a session it
 * opens and releases itself. createSchema and update instead run SQL directly on a session that
 * the caller passes in and keeps. retrieve fills this object from the matching row and returns
 * this, so a later update writes back under the same table name.
 */
package Server.RepositoryServices;

import PrineVel.CxVector;
import PrineVel.CxVersion;
import PrineVel.Exceptions.InterchangeExceptions;
import PrineVel.Exceptions.RepositoryException;
import PrineVel.PersistentServices.PersistentSession;

import java.util.Vector;

/**
 * The stored version of each repository table.
 */
public class ReposVersion extends RepositoryEntity
{
    private static final String MY_TABLE_NAME = "CxReposVersion";
    /**
     * Package-visible so that RepositoryEntity.insertVersion can use it; the values go in column
     * order, table name first and then version, as in the create statement.
     */
    static final String WRITE_QUERY = "insert into " + MY_TABLE_NAME + " values (?, ?)";

    private String tableName;
    private String version;

    public ReposVersion()
    {
        myTableName = MY_TABLE_NAME;
        RETRIEVE = "Version Retrieve";
        PREDICATE_RETRIEVE = "Version PredRetrieve";
        RETRIEVE_ACCESSOR = "select * from " + MY_TABLE_NAME;
        // The one placeholder takes the table name given to retrieve.
        RETRIEVE_ACCESSOR_WITH_PREDICATE = RETRIEVE_ACCESSOR + " where tableName = ?";
        updateQuery = "update " + MY_TABLE_NAME + " set version = ? where tableName = ?";
    }

    public void createSchema(PersistentSession session) throws RepositoryException
    {
        try {
            session.executeImmediate("create table " + MY_TABLE_NAME
                + " (tableName varchar(80) not null, version varchar(40) not null)");
        }
        catch (InterchangeExceptions e) {
            // Any session failure while creating the table becomes a RepositoryException that
            // carries the session's own message text.
            throw new RepositoryException(msg.generateMsg(2006, 7, e.getMessage()));
        }
    }

    /**
     * The stored version of a table; a table without one is an error.
     */
    public ReposVersion retrieve(String tableName) throws RepositoryException
    {
        PersistentSession session = getConnection();
        CxVector input = new CxVector(1);
        input.addElement(tableName);
        try {
            // Runs the query that getConnection registered under this name; the result rows are
            // then read from the session one element at a time.
            session.doService(PREDICATE_RETRIEVE, input);
            if (!session.hasMoreElements())
                throw new RepositoryException(msg.generateMsg(2113, 6, "", "the version of table " + tableName, "no version stored"));
            // Only the first matching row is read; columns 0 and 1 follow the order of the create
            // statement.
            Vector row = (Vector) session.nextElement();
            this.tableName = (String) row.elementAt(0);
            this.version = (String) row.elementAt(1);
            setEntityName(this.tableName);
            return this;
        }
        catch (RepositoryException e) {
            // Passes the not-found error thrown above on as it is, before the handler below can
            // wrap it.
            throw e;
        }
        catch (InterchangeExceptions e) {
            throw new RepositoryException(msg.generateMsg(2113, 6, "", "the version of table " + tableName, e.getMessage()));
        }
        finally {
            // The session was opened by getConnection inside this method, so it is released here
            // on every path, including errors.
            session.release();
        }
    }

    public String getVersion()
    {
        return version;
    }

    public void setEntityVersion(CxVersion version)
    {
        this.version = version.toString();
        // Marks the entity as changed; update as written neither reads nor clears this flag.
        dirty = true;
    }

    public void update(PersistentSession session) throws RepositoryException
    {
        Vector values = new Vector(2);
        // Values follow the placeholder order of updateQuery, version first and then table name.
        // tableName is set only by retrieve, so an update without an earlier retrieve binds null
        // as the table name.
        values.addElement(version);
        values.addElement(tableName);
        try {
            session.executeImmediate(updateQuery, values);
        }
        catch (InterchangeExceptions e) {
            throw new RepositoryException(msg.generateMsg(2116, 6, msgPrefix + ": ", "version of", tableName, e.getMessage()));
        }
    }
}
