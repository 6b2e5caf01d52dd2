/*
 * Holds what the repository entities share: query strings that each subclass sets in its
 * constructor, a message formatter and trace taken from the global CxContext, and a dirty flag.
 * getConnection opens a new JDBC-backed session from the REPOSITORY section of the global config
 * and registers the subclass's two retrieve queries under the names in RETRIEVE and
 * PREDICATE_RETRIEVE. A subclass must therefore set all four before it calls getConnection. The
 * caller owns the returned session and must release it. insertVersion writes into the version
 * table through a session the caller supplies.
 */
package Server.RepositoryServices;

import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.CxMsgFormat;
import PrineVel.CxVector;
import PrineVel.Exceptions.PersistentSessionException;
import PrineVel.Exceptions.RepositoryException;
import PrineVel.PersistentServices.PersistentSession;

import java.sql.SQLException;

/**
 * Base of the repository's entities: the accessor queries that each entity sets, its name and
 * type, trace, and sessions on the repository database.
 */
public abstract class RepositoryEntity
{
    protected String RETRIEVE;
    protected String PREDICATE_RETRIEVE;
    protected String RETRIEVE_ACCESSOR;
    protected String RETRIEVE_ACCESSOR_WITH_PREDICATE;
    protected String updateQuery;
    protected String writeQuery;
    protected String deleteQuery;
    protected String myTableName;

    /**
     * Put in front of error texts, as ReposVersion.update does with its failure message.
     */
    protected String msgPrefix = "REPOSITORY";
    /**
     * A field initializer, so it takes CxContext.msgs as it is when the entity is built; global
     * messaging must be set before any entity is created.
     */
    protected CxMsgFormat msg = CxContext.msgs;
    protected boolean dirty = false;

    private int reposObjType;
    private String entityName;

    protected void setReposObjType(int reposObjType)
    {
        this.reposObjType = reposObjType;
    }

    protected void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public String getEntityName()
    {
        return entityName;
    }

    protected boolean isTraceEnabled()
    {
        return CxContext.trace.isEnabled();
    }

    protected boolean isTraceEnabled(int level)
    {
        return CxContext.trace.isEnabled(level);
    }

    protected void printTrace(String text)
    {
        // Trace lines carry the entity's table name, so myTableName should be set before anything
        // is traced.
        CxContext.trace.write("REPOSITORY", myTableName + ":", text);
    }

    /**
     * The DBMS that the DB_CONNECTIVITY section names: SQLSERVER 1, ORACLE 3, DB2 5, else 0.
     */
    protected int getConfiguredDbms()
    {
        try {
            // A missing section or attribute throws CxConfigException, which leads to 0 below.
            // Matching ignores case, so a configured value of "oracle" returns 3.
            String dbms = CxContext.config.getAttrValue("DB_CONNECTIVITY", "DBMS");
            if (dbms.equalsIgnoreCase("SQLSERVER"))
                return 1;
            if (dbms.equalsIgnoreCase("ORACLE"))
                return 3;
            if (dbms.equalsIgnoreCase("DB2"))
                return 5;
        }
        catch (CxConfigException e) {
            // no DBMS configured
        }
        return 0;
    }

    /**
     * Records the version of a newly created table.
     */
    protected void insertVersion(PersistentSession session, String tableName, String version)
        throws PersistentSessionException
    {
        CxVector values = new CxVector(2);
        values.addElement(tableName);
        values.addElement(version);
        // Runs ReposVersion's two-placeholder insert on the caller's session; a failure reaches
        // the caller as PersistentSessionException.
        session.executeImmediate(ReposVersion.WRITE_QUERY, values);
    }

    /**
     * A session on the repository database with this entity's query services registered.
     */
    protected PersistentSession getConnection() throws RepositoryException
    {
        try {
            String password;
            try {
                // The password is optional and falls back to empty. The data source and user name
                // are required: if either is missing, the outer handler turns the failure into a
                // RepositoryException.
                password = CxContext.config.getAttrValue("REPOSITORY", "PASSWORD");
            }
            catch (CxConfigException e) {
                password = "";
            }
            PersistentSession session = new PersistentSession(PersistentSession.getJdbcConnection(
                CxContext.config.getAttrValue("REPOSITORY", "DATA_SOURCE_NAME"),
                CxContext.config.getAttrValue("REPOSITORY", "USER_NAME"), password));
            // Every call opens a new connection. Registering ties each service name to its SQL, so
            // that a subclass can call doService with PREDICATE_RETRIEVE.
            session.registerService(RETRIEVE, RETRIEVE_ACCESSOR);
            session.registerService(PREDICATE_RETRIEVE, RETRIEVE_ACCESSOR_WITH_PREDICATE);
            return session;
        }
        catch (CxConfigException e) {
            throw new RepositoryException(e.getExceptionObject());
        }
        catch (SQLException e) {
            // Connection failures from JDBC are reported with the driver's message text.
            throw new RepositoryException(msg.generateMsg(1010, 6, e.getMessage()));
        }
    }
}
