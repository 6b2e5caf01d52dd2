/*
 * Stores resource classes, each a name and a tag, as rows of a two-column repository table, and
 * creates, upgrades, reads and changes that table. createSchema makes the table and its primary
 * index for the configured DBMS code, records the schema version, and inserts every built-in
 * resource class. Each instance mirrors one row: the constructors set the accessor SQL through
 * initAccessors, mapFromVector and mapToVector convert between a row vector and the name and tag
 * fields, and update decides between insert and update from the isNewObject and dirty flags. The
 * retrieve methods open their own connection and release it on every path, while write, update and
 * delete run on a session the caller passes in.
 */
package Server.RepositoryServices;

import PrineVel.CxConfigException;
import PrineVel.CxConstant;
import PrineVel.CxContext;
import PrineVel.CxVector;
import PrineVel.CxVersion;
import PrineVel.Exceptions.InterchangeExceptions;
import PrineVel.Exceptions.PersistentSessionException;
import PrineVel.Exceptions.RepositoryException;
import PrineVel.PersistentServices.PersistentSession;

import java.util.Enumeration;
import java.util.Vector;

//==============================================================================
//
//  ReposResourceClass.java
//
//      A general class intended to cover the various resource types
//      used in the repository.
//
//==============================================================================

public class ReposResourceClass extends RepositoryEntity implements CxConstant
{

    public static final String copyrights = "Licensed Material - Property of Acme "
    + "Acme(R) Nimbus(R) Servers(R) Version 4.1, 5724-C10. (C) Copyright Acme Corp. 1997-2002 - All Rights Reserved. US Government Users Restricted Rights - Use, duplication or"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    //
    // **************************** Class Constants ****************************
    //

    public static final String RESOURCE_CLASS_PREFIX_CONNECTION_POOL = "_CP_";
    public static final String REPOS_DBMS_RESOURCE_CLASS_NAME_ATTRIBUTE = "varchar(1024)";



    //
    // ************************** Instance Variables ***************************
    //

    // database column ResourceClassName. The primary key.
    private String resourceClassName;

    // database column ResourceTag.
    private String resourceTag;

    //
    // Set for objects created in memory, so that update() inserts
    // them instead of updating an existing row.
    //
    private boolean isNewObject;

    //
    // ****************** Repository Constants and Statics *********************
    //

    private static final String       REPOSITORY_VERSION_NUMBER   = "4.1.0";
    /**
     * Besides naming the table, this string is the key under which insertVersion and
     * ReposVersion.retrieve store and look up the schema version.
     */
    private static final String       MY_TABLE_NAME            = "CxReposResourceClasses";
    private static final String       MY_PRIMARY_IDX_NAME      = "ResourceClassIndex";
    /**
     * Only upgrade uses this name, to drop the index if it exists; neither createSchema nor
     * upgrade creates it.
     */
    private static final String       MY_SECONDARY_IDX_NAME    = "ResourceClassId2";


    //
    // ***************************** Constructors ******************************
    //

    //
    // Default constructor.
    //
    public ReposResourceClass()
    {
        // Every constructor sets the object type and then calls initAccessors before anything
        // else, so the SQL strings in the parent fields are ready before any database call.
        super.setReposObjType(25);
        initAccessors();
        initSpecialAccessors();
    }

    //
    // Constructor. Sets up the msgPrefix to be the passed-in "class" of message
    //
    public ReposResourceClass(String msgPrefix)
    {
        super.setReposObjType(25);
        // The prefix is used later as the first message parameter, with ": " appended, in the
        // errors raised by write, update, delete and mapFromVector.
        super.msgPrefix = msgPrefix;
        initAccessors();
        initSpecialAccessors();
    }

    //
    // Constructor from a resource class name and a resource tag
    //

    public ReposResourceClass(String resourceClassName, String resourceTag)
    {
        super.setReposObjType(25);
        // A name-and-tag object has no row yet, so the flag makes the first update() call go to
        // write(), which inserts it.
        isNewObject = true;
        // Keeping the entity name equal to the class name makes the traces and error messages
        // report the resource class name.
        super.setEntityName(resourceClassName);
        this.resourceClassName = resourceClassName;
        this.resourceTag = resourceTag;
        initAccessors();
        initSpecialAccessors();

        if (isTraceEnabled(5)) {
            StringBuffer traceString = new StringBuffer("");
            traceString.append("Resource Class").append(this.resourceClassName);
            traceString.append(" with tag ").append(this.resourceTag);
            traceString.append(" constructed");
            printTrace(traceString.toString());

        }
    }// ResourceClass


        //
        // Constructor from the vector returned by the database accessors.
        //
        public ReposResourceClass(CxVector values) throws RepositoryException
        {
            super.setReposObjType(25);
            initAccessors();
            initSpecialAccessors();
            // The fields are filled only after the accessors are set; isNewObject stays false, so
            // an object read from the database is updated in place rather than inserted again.
            mapFromVector(values);
        }

    //
    // *************************** Standard Accessors **************************
    //

    public final void initAccessors()
    {
        // Tell the parent class what the name of this table is.
        myTableName = MY_TABLE_NAME;

        // Tell the parent class about my database accessors.
        RETRIEVE
            = "Resource Classes Retrieve";
        // RETRIEVE and PREDICATE_RETRIEVE are the service names that the two retrieve methods pass
        // to session.doService.
        PREDICATE_RETRIEVE
            = "Resource Classes PredRetrieve";
        RETRIEVE_ACCESSOR
            = "select * from " + MY_TABLE_NAME;

        // The single parameter is the resource class name, and it is supplied by retrieve(String).
        RETRIEVE_ACCESSOR_WITH_PREDICATE
            = "select * from " + MY_TABLE_NAME + " where resourceClassName = ? ";

        // Parameter order is tag first, then name, which is the order in which update() fills its
        // values vector.
        updateQuery
            = "update " + MY_TABLE_NAME + " set resourceTag = ? "
              + " where resourceClassName = ? ";
        // The two placeholders follow the column order set in createSchema (name, then tag), which
        // is also the order mapToVector produces.
        writeQuery
            = "insert into "  + MY_TABLE_NAME + " values (?, ?)";
        deleteQuery
            = "delete from " + MY_TABLE_NAME + " where resourceClassName = ? ";
    }   // end init method



    //
    //  Installs any special-purpose accessors (see
    //  registerSpecialAccessors).
    //

    public void initSpecialAccessors()
    {
    }

    //
    //  Registers any special-purpose accessors (such as for queries by
    //  certain clauses) with the PersistentSession
    //

    public void registerSpecialAccessors(PersistentSession session)
     throws RepositoryException
    {
    }

    //
    // *************************** Schema Services *****************************
    //

    //
    // Create the table and indices, and any initial data.
    //
    public final void createSchema(PersistentSession session)
        throws RepositoryException
    {
        // Level 6 tracing reports the table being created before any SQL is run.
        if ( isTraceEnabled(6) )
          printTrace("Creating schema for table " + MY_TABLE_NAME );

        try {
            // Both columns are declared not null, so a null name or tag passed to the two-argument
            // constructor makes the insert in write() fail.
            session.executeImmediate("create table " + MY_TABLE_NAME
                + " (resourceClassName varchar(500) not null, "
                + " resourceTag varchar(500) not null)"
                );

           // Create the indices.
           if (this.getConfiguredDbms() == 1 || this.getConfiguredDbms() == 2) {
                // The index statement depends on the DBMS code: codes 1 and 2 get a clustered
                // unique index, 3 a plain unique index, 4 the cluster form, and 5 none. Any other
                // code throws before the version row and the built-in classes are written.
                session.executeImmediate("create unique clustered index "
                    + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                    + "(resourceClassName)");
           } else if (this.getConfiguredDbms() == 3) {
                session.executeImmediate("create unique index "
                    + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                    + "(resourceClassName)");
           } else if (this.getConfiguredDbms() == 5) {
                // no index is created for this DBMS type
           } else if (this.getConfiguredDbms() == 4) {
                session.executeImmediate("create unique cluster index "
                    + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                    + "(resourceClassName)");

           } else {
                //  we do not support this DBMS type ...
                throw new RepositoryException(msg.generateMsg(2139, 6));

           }

            // Set the repository's version number
            insertVersion(session, MY_TABLE_NAME, REPOSITORY_VERSION_NUMBER);

            // Now create the internal resource classes
            createInternalResourceClasses(session);
        }
        catch (InterchangeExceptions e) {
            // A failure in any step is rewrapped, so the caller cannot tell which step failed, and
            // the steps that already ran are not undone here.
            throw new RepositoryException(
                msg.generateMsg(2006, 7, e.getMessage()));
        }
    }

    //
    // Writes the built-in resource classes to the new table.
    //
    private void createInternalResourceClasses(PersistentSession session)
        throws RepositoryException
    {
        try {
            // Each row of the constant table holds the name at index 0 and the tag at index 1; an
            // empty table writes nothing.
            int numResourceClasses
                = CxConstant.internalResourceClasses.length;
            for (int i = 0; i < numResourceClasses; i++) {
                // The two-argument constructor marks the object as new, so update() below inserts
                // it. A name that already exists makes write() throw, which stops the loop.
                ReposResourceClass current = new ReposResourceClass(
                    CxConstant.internalResourceClasses[i][0],
                    CxConstant.internalResourceClasses[i][1]);
                current.update(session);    // will write
            }
        }
        catch (InterchangeExceptions e) {
            throw new RepositoryException(
                msg.generateMsg(2006, 7, e.getMessage()));
        }
    }


    //
    // Upgrade method for the repository version
    //

    public void upgrade()
        throws RepositoryException
    {
        // The session stays null unless an upgrade is needed, which lets the finally block release
        // it only when it was actually obtained.
        PersistentSession session = null;
        ReposVersion version = null;

        try {
            // Retrieve the repository's version number
            version = new ReposVersion().retrieve(MY_TABLE_NAME);
            // Versions are compared as strings with compareTo. For example "4.0.0" against "4.1.0"
            // is negative, so the upgrade runs, while an equal version skips everything and no
            // connection is opened.
            if (version.getVersion().compareTo(REPOSITORY_VERSION_NUMBER) < 0) {

                session = getConnection();

                // Drop the indices before changing the column lengths

                if ( (getConfiguredDbms() == 3)
                        || (getConfiguredDbms() == 5)) {
                    // For DBMS codes 3 and 5 each index name is qualified by the repository user
                    // name, whereas codes 1, 2 and 4 qualify it by the table name.
                    String userName;
                    try
                    {
                        userName = CxContext.config.getAttrValue("REPOSITORY", "USER_NAME");
                    } // try
                    catch (CxConfigException e)
                    {
                        // A missing REPOSITORY.USER_NAME setting is logged and replaced with a
                        // fixed default name instead of stopping the upgrade.
                        CxContext.log.logMsg(CxContext.msgs.generateMsg(71, 5,
                                                  "REPOSITORY.USER_NAME not defined"));

                        userName = "nimbus";
                     } // catch

                    // Both drops share one try, so if the first drop fails the second is not
                    // attempted. The failure is only logged, and the column changes still go
                    // ahead, for example when an index never existed.
                    try {

                        session.executeImmediate("drop index "
                            + userName + "." + MY_PRIMARY_IDX_NAME );

                        session.executeImmediate("drop index "
                        + userName + "." + MY_SECONDARY_IDX_NAME);
                    }

                    catch (PersistentSessionException pe) {
                        CxContext.log.logMsg(
                            CxContext.msgs.generateMsg(2109, 5, "REPOSITORY",
                            "index on", MY_TABLE_NAME));
                    }

                }
                else if (getConfiguredDbms() == 1 || getConfiguredDbms() == 2
                        || getConfiguredDbms() == 4) {
                    try {
                        session.executeImmediate("drop index "
                        + MY_TABLE_NAME + "." + MY_PRIMARY_IDX_NAME);

                        session.executeImmediate("drop index "
                        + MY_TABLE_NAME  + "." + MY_SECONDARY_IDX_NAME);
                    }
                    catch (PersistentSessionException pe) {
                        CxContext.log.logMsg(
                            CxContext.msgs.generateMsg(2109, 5, "REPOSITORY",
                            "index on", MY_TABLE_NAME));
                    }

                }

                // Alter the variable length columns of this table.
                // This is truly DBMS-dependent SQL!
                if (getConfiguredDbms() == 3) {
                    // The column changes need different SQL syntax for code 3, for codes 1, 2 and
                    // 4, and for code 5; any other code throws, and the finally block still
                    // releases the session.
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " modify (resourceClassName varchar(500))");
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " modify (resourceTag varchar(500))");
                }
                else if (getConfiguredDbms() == 1 || getConfiguredDbms() == 2
                        || getConfiguredDbms() == 4) {
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " alter column resourceClassName varchar(500)");
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " alter column resourceTag varchar(500)");
                }

                else if (getConfiguredDbms() == 5) {
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " alter resourceClassName set data type varchar(500)");
                    session.executeImmediate("alter table " + MY_TABLE_NAME
                            + " alter resourceTag set data type varchar(500)");
                }

                else {
                    //  we do not support this DBMS type ...
                    throw new RepositoryException(msg.generateMsg(2139, 6));

                }

                // Recreate the unique index dropped above, as createSchema makes it
                if (getConfiguredDbms() == 1 || getConfiguredDbms() == 2) {
                    // Only the primary index is recreated, with the same per-code statement used
                    // by createSchema, and code 5 again gets none.
                    session.executeImmediate("create unique clustered index "
                        + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                        + "(resourceClassName)");
                } else if (getConfiguredDbms() == 3) {
                    session.executeImmediate("create unique index "
                        + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                        + "(resourceClassName)");
                } else if (getConfiguredDbms() == 4) {
                    session.executeImmediate("create unique cluster index "
                        + MY_PRIMARY_IDX_NAME + " on " + MY_TABLE_NAME
                        + "(resourceClassName)");
                }

                // Finally, update the version in the CxReposVersion table
                version.setEntityVersion(
                    new CxVersion(REPOSITORY_VERSION_NUMBER));
                // The version row is written last, so if an earlier step throws, the stored
                // version stays old and the next upgrade() call runs the steps again.
                version.update(session);

            }
        }
        catch (InterchangeExceptions e) {
            // Any InterchangeExceptions is rethrown with its wrapped exception object instead of a
            // new message.
            throw new RepositoryException(e.getExceptionObject());
        }
        finally {
             if (session != null) {
                session.release();
                session = null;
            }
        }
    }


    //
    // *************************** Custom Accessors ****************************
    //

    //
    // Retrieve information from the database.
    // This is now in the form of an Enumeration over all resource types.
    // Access to this enumeration gets the individual ReposResourceClass
    // objects, even though the enumeration is one-shot.
    //
    public final Enumeration retrieve() throws RepositoryException
    {
        ReposResourceClass current      = null;
        // The method takes its own connection through getConnection and ignores any session the
        // caller may hold.
        PersistentSession   session     = null;
        Vector              collection  = new Vector();
        Enumeration         resultSet;

        if (isTraceEnabled())
            printTrace("Retrieving all resource classes... ");

        // The connection is taken before the try, so each catch below can release it before
        // rethrowing.
        session = getConnection();

        try { //db exec
            // The rows come back through the session's own enumeration (hasMoreElements and
            // nextElement), and each row is a CxVector in table column order.
            session.doService(RETRIEVE);

            while (session.hasMoreElements()) {
                // Each row becomes a full object through the CxVector constructor, so it is not
                // marked as new and later calls to update() change rows in place.
                current = new ReposResourceClass(
                              (CxVector) session.nextElement());
                if (isTraceEnabled()) printTrace(current.getEntityName());
                collection.addElement(current);
            }

            // The session is released once all rows are copied into the local Vector, so the
            // returned enumeration does not depend on the connection. An empty table yields an
            // empty enumeration, not null.
            session.release();
            resultSet = collection.elements();
        }

        catch (PersistentSessionException e) {
            session.release();
            // The message gets three parameters: an empty first one, a description of what was
            // being read, and the cause's text.
            Vector msgParms = new Vector(3);
            msgParms.addElement("");
            msgParms.addElement("all resource classes");
            msgParms.addElement(e.getMessage());

            throw new RepositoryException(
            msg.generateMsg(2113, 6, msgParms));
        }
        catch (RepositoryException e) {
            session.release();
            throw e;
        }
        catch (Exception e) {
            session.release();
            Vector msgParms = new Vector(3);
            msgParms.addElement("");
            msgParms.addElement("all resource classes");
            // For InterchangeExceptions the message text is used, and for any other exception
            // toString(), which includes the class name.
            if (e instanceof InterchangeExceptions)
                msgParms.addElement(e.getMessage());
            else
                msgParms.addElement(e.toString());

            throw new RepositoryException(
            msg.generateMsg(2113, 6, msgParms));
        }

        // Return an enumeration over the set of resource classes.
        return resultSet;

    }

    //
    // Retrieve a single resource class by name; null if not found.
    //
    public final ReposResourceClass retrieve(String resourceClassName)
        throws RepositoryException
    {
        ReposResourceClass  entity = null;
        PersistentSession   session     = null;
        CxVector           input       = null;

        if (isTraceEnabled())
            printTrace("Retrieving resource class " + resourceClassName
                + "... ");

        // The connection is again private to this call, which is why write() can use this method
        // to check for a duplicate without touching the session passed to it.
        session = getConnection();

        try { //db exec
            // The name is the only predicate parameter and matches the single placeholder in
            // RETRIEVE_ACCESSOR_WITH_PREDICATE.
            input = new CxVector(1);
            input.addElement(resourceClassName);
            session.doService(PREDICATE_RETRIEVE, input);

            // Only the first returned row is read; with no match, entity stays null and null is
            // returned.
            if (session.hasMoreElements()) {
                entity = new ReposResourceClass(
                                  (CxVector) session.nextElement());
                if (isTraceEnabled()) printTrace(entity.getEntityName());
            }
            session.release();
        }

        catch (PersistentSessionException e) {
            session.release();
            Vector msgParms = new Vector(3);
            msgParms.addElement("");
            msgParms.addElement(
                "resource class " + resourceClassName);
            msgParms.addElement(e.getMessage());

            throw new RepositoryException(
            msg.generateMsg(2113, 6, msgParms));
        }
        catch (RepositoryException e) {
            session.release();
            throw e;
        }
        catch (Exception e) {
            session.release();
            Vector msgParms = new Vector(3);
            msgParms.addElement("");
            msgParms.addElement(
                "resource class " + resourceClassName);
            if (e instanceof InterchangeExceptions)
                msgParms.addElement(e.getMessage());
            else
                msgParms.addElement(e.toString());

            throw new RepositoryException(
            msg.generateMsg(2113, 6, msgParms));
        }

        // A null result means no row matched; database and mapping failures are thrown as
        // RepositoryException rather than returned as null.
        return entity;

    }



    //
    // *************************** Database Services ***************************
    //


    //
    // This method writes the object to the database with an existing PersistentSession.
    //
    protected final void write(PersistentSession session)
                    throws RepositoryException {
        // The duplicate check and the insert use different connections, so the check does not see
        // uncommitted rows on the caller's session.
        try {
            if (isTraceEnabled(2))
                printTrace("Writing " + getEntityName());

            // See if this entity is already in the database.
            if (retrieve(resourceClassName) != null) {
                // An existing row with the same name is an error, not an update; the message
                // carries the prefix, the kind, the name and a fixed explanation.
                Vector msgParms = new Vector(4);
                msgParms.addElement(msgPrefix + ": ");
                msgParms.addElement("resource class");
                msgParms.addElement(getEntityName());
                msgParms.addElement(" already exists in repository. "
                                    + "No update performed");
                throw new RepositoryException(
                    msg.generateMsg(2118, 6, msgParms));
            } else {
                // Otherwise create it.
                session.executeImmediate(writeQuery, mapToVector());
                // The flag is cleared only after the insert succeeds, so a failed insert leaves
                // the object new and the next update() tries the insert again.
                isNewObject = false;
            }
        } catch (InterchangeExceptions e) {
            Vector msgParms = new Vector(4);
            msgParms.addElement(msgPrefix + ": ");
            msgParms.addElement("resource class");
            msgParms.addElement(getEntityName());
            msgParms.addElement(e.getMessage());
            throw new RepositoryException(
                msg.generateMsg(2118, 6, msgParms));
        }
    }// write

    //
    // Update an existing entity in the database.
    //
    public final void update(PersistentSession session)
        throws RepositoryException
    {
        Vector  values;

        // A new object is always inserted, whatever the dirty flag says; an existing object that
        // is not dirty causes no database access at all.
        if (isNewObject) {
            write(session);
            return;
        } else if (!dirty) {
            return;
        }

        if (isTraceEnabled(3))
            printTrace("Updating " + getEntityName() + ","  +
                       resourceTag);

        // Construct the values vector for the query.
        values = new Vector(2);
        // The tag is added first and the name second, matching the placeholders in updateQuery.
        values.addElement(resourceTag);
        values.addElement(resourceClassName);

        try {
            session.executeImmediate(updateQuery, values);
            // A count of zero means no row has this name, for example because it was deleted, and
            // this is reported as an error instead of being ignored.
            if (session.getUpdateCount() <= 0) {
                Vector msgParms = new Vector(4);
                msgParms.addElement(msgPrefix + ": ");
                msgParms.addElement("resource class");
                msgParms.addElement(getEntityName());
                throw new RepositoryException(
                    msg.generateMsg(2114, 6, msgParms));
            }
        }
        catch (RepositoryException e) {
            // This keeps the zero-count error above from being caught by the handler below and
            // reported again under a different message.
            throw e;
        }
        catch (InterchangeExceptions e) {
            Vector msgParms = new Vector(4);
            msgParms.addElement(msgPrefix + ": ");
            msgParms.addElement("resource class");
            msgParms.addElement(getEntityName());
            msgParms.addElement(e.getMessage());
            throw new RepositoryException(
                msg.generateMsg(2116, 6, msgParms));
        }
    }

    //
    // Delete an existing entity from the database.
    //
    public final void delete(PersistentSession session)
                throws RepositoryException {
        // Deletion is keyed only by name, and unlike update() the isNewObject flag is not checked,
        // so deleting an object that was never written fails on the update count below.
        Vector values = new Vector(1);

        values.addElement(resourceClassName);
        try {
            if (isTraceEnabled(4)) {
                printTrace("Deleting " + getEntityName() + "," +
                           resourceTag);
            }

            session.executeImmediate(deleteQuery, values);
            // A count of zero means no row had this name, which is reported with its own message,
            // separate from an SQL failure.
            if (session.getUpdateCount() <= 0) {
                Vector msgParms = new Vector(4);
                msgParms.addElement(msgPrefix + ": ");
                msgParms.addElement("resource class");
                msgParms.addElement(getEntityName());
                throw new RepositoryException(
                    msg.generateMsg(2136, 6, msgParms));
            }
        } catch (InterchangeExceptions e) {
            Vector msgParms = new Vector(5);
            msgParms.addElement(msgPrefix + ": ");
            msgParms.addElement("resource class");
            msgParms.addElement(getEntityName());
            msgParms.addElement(e.getMessage());
            throw new RepositoryException(
                msg.generateMsg(2117, 6, msgParms));
        }
    }

    //
    // Deleting all resource classes is not supported; does nothing.
    //
    public final void deleteAll(PersistentSession session)
        throws RepositoryException
    {
    }

    //
    // *************************** Helper Functions ****************************
    //

    //
    // Fill the instance variables from the returned vector.
    //

    public final void mapFromVector(CxVector values)
        throws RepositoryException
    {
        // The fields are read in table column order: name at index 0, then tag at index 1. Any
        // elements after these are ignored.
        int index=0;

        try {

            resourceClassName = (String) values.elementAt(index++);
            // The entity name is set right after the name is read, so if the tag read fails, the
            // error message below can already name the class.
            super.setEntityName(resourceClassName);

            resourceTag = (String) values.elementAt(index++);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Vector msgParms = new Vector(1);
            msgParms.addElement(msgPrefix + ": ");
            if (getEntityName() != null)
                    msgParms.addElement(getEntityName());
            else
                    msgParms.addElement("ReposResourceClass");
                throw new RepositoryException(
                    msg.generateMsg(2002, 7, msgParms));
        }
    }

    //
    // Transfer the instance variable information into a vector
    // that can be sent to the data access subsystem.
    //

    public final CxVector mapToVector()
        throws RepositoryException
    {
        // The name comes before the tag, matching both the column order and the placeholders in
        // writeQuery.
        CxVector vec = new CxVector(2);

        vec.addElement(resourceClassName);
        vec.addElement(resourceTag);

        return vec;
    }

    //
    // **************************** Accessors **********************************
    //

    //
    // Retrieve the resource class name
    //
    public final String getResourceClassName()
    {
        return resourceClassName;
    }

    //
    // Retrieve the resource class's tag
    //
    public final String getResourceTag()
    {
        return resourceTag;
    }

    //
    // Set the resource class tag. Does not perform update.
    //
    public void setResourceTag(String newTag)
    {
        // Only the field changes here; setting dirty is what makes a later update() on an existing
        // object issue the UPDATE.
        resourceTag = newTag;
        this.dirty = true;
    }

    //
    // Return a flag indicating if this object was just created.
    //
    public final boolean getIsNewObject()
    {
        return isNewObject;
    }

    //
    // Set the new object instance variable.
    //
    public final void setIsNewObject(boolean isNew)
    {
        // Setting this to true makes the next update() insert the row; setting it to false makes
        // it update a row that must already exist.
        isNewObject = isNew;
    }

}
