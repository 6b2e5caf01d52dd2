/*
 * Maps rows of the CxReposResourcePoolAllocation table to objects. Four strings (resource name,
 * owner name, owner type, resource class name) identify a row, and two integers hold the minimum
 * and maximum allocation. Constructors fill the fields directly or from a six-element CxVector,
 * and mapFromVector and mapToVector keep the table's column order. initAccessors sets the SQL text
 * and service names that the retrieval, write, update and delete methods use, and every
 * constructor calls it. update uses the isNewObject and dirty flags to choose between inserting
 * and updating, and upgrade widens an older table and records the new version.
 */
package Server.RepositoryServices;

import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.CxVector;
import PrineVel.CxVersion;
import PrineVel.Exceptions.InterchangeExceptions;
import PrineVel.Exceptions.PersistentSessionException;
import PrineVel.Exceptions.RepositoryException;
import PrineVel.PersistentServices.PersistentSession;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The entity name is the four key strings joined with no separator. For example, resource "R",
 * owner "O", type "T" and class "C" give "ROTC".
 */
public class ReposResourcePoolAllocation extends RepositoryEntity {
	
	public final static String copyrights = "Licensed Material - Property of IBM IBM(R) CrossWorlds(R) Servers(R) Version 4.1, 5724-C10. (C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. US Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * These four strings together form the key that updateQuery and deleteQuery match on. The
	 * predicate retrieval matches only the first three.
	 */
	private String resourceName;
	private String ownerName;
	private String ownerType;
	private String resourceClassName;
	/**
	 * The integer allocation bounds. Their setters mark the object dirty so that update writes
	 * them.
	 */
	private int minAllocValue;
	private int maxAllocValue;
	/**
	 * True until write has inserted the row. While it is true, update inserts instead of updating.
	 */
	private boolean isNewObject;
	
	/**
	 * upgrade compares this with String.compareTo against the stored table version.
	 */
	private static final String REPOSITORY_VERSION_NUMBER = "4.1.0";
	private static final String MY_TABLE_NAME = "CxReposResourcePoolAllocation";
	/**
	 * The index that upgrade drops before it widens the columns.
	 */
	private static final String MY_IDX_NAME = "ResrcePoolAllocIdx";

	
    /**
     * Unlike the other constructors, this one does not call setReposObjType. All fields stay unset
     * and isNewObject is false.
     */
    public ReposResourcePoolAllocation() {
		initAccessors();
		initSpecialAccessors();
	}

    /**
     * Sets the message prefix that the write, update, delete and mapFromVector error parameters
     * use. The data fields stay unset and isNewObject stays false.
     */
    public ReposResourcePoolAllocation(String msgPrefix) {
        setReposObjType(26);
        this.msgPrefix = msgPrefix;
        initAccessors();
        initSpecialAccessors();
    }

	/**
	 * Goes through the six-value constructor, which sets isNewObject to true. It then takes the
	 * source's flag, so a copy of a stored row is updated rather than inserted again.
	 */
	public ReposResourcePoolAllocation (ReposResourcePoolAllocation r) {
		this(r.resourceName, r.ownerName, r.ownerType, r.resourceClassName,
			 r.minAllocValue, r.maxAllocValue);

        this.isNewObject = r.getIsNewObject();
	}

	/**
	 * Marks the entry as new, so the first update call inserts it through write.
	 */
	public ReposResourcePoolAllocation(String resName,
                                       String ownerName,
                                       String ownerType,
                                       String className,
                                       int minAA, int maxAA) {
        if (isTraceEnabled(5)) {
            printTrace("Resource Pool Allocation entry " + resName + "," + minAA + "," + maxAA + " for owner " + ownerName + ", " + ownerType + " created");
        }
        setReposObjType(26);
        isNewObject = true;
		// Uses the same concatenation as mapFromVector, so a built entry and a retrieved entry
		// with equal keys get the same entity name.
		setEntityName(resName + ownerName + ownerType + className);
		resourceName = resName;
		this.ownerName = ownerName;
		this.ownerType = ownerType;
		resourceClassName = className;
		minAllocValue = minAA;
		maxAllocValue = maxAA;
		initAccessors();
		initSpecialAccessors();
	}

	/**
	 * Builds an entry from a row that the session returned. isNewObject keeps its default of false
	 * because the row already exists.
	 */
	public ReposResourcePoolAllocation(CxVector v) throws RepositoryException {
        setReposObjType(26);
		initAccessors();
		initSpecialAccessors();
		mapFromVector(v);
	}
    /**
     * Final, so subclasses keep these statements. RETRIEVE and PREDICATE_RETRIEVE are the service
     * names that the two retrieval methods pass to doService.
     */
    public final void initAccessors() {
		myTableName = MY_TABLE_NAME;
		RETRIEVE = "Resource Pool Allocation Retrieve";
		PREDICATE_RETRIEVE = "Resource Pool Alocation PredRetrieve";
		RETRIEVE_ACCESSOR = "select * from " + MY_TABLE_NAME;
		// Filters on three key columns and not on resourceClassName, so it can return several
		// entries for one resource and owner.
		RETRIEVE_ACCESSOR_WITH_PREDICATE = RETRIEVE_ACCESSOR + " where resourceName = ? and ownerName = ? and ownerType = ?";
		// The placeholders run min, max, then the four key fields. update builds its value vector
		// in exactly this order.
		updateQuery = "update " + MY_TABLE_NAME
                    + " set minAllocValue = ? , maxAllocValue = ? "
                    + " where resourceName = ? "
					+ " and ownerName = ? and ownerType = ?"
					+ " and resourceClassName = ? ";
		// A positional insert with no column list, so mapToVector must yield the six values in the
		// table's column order.
		writeQuery = "insert into " + MY_TABLE_NAME + " values (?, ?, ?, ?, ?, ?)";
		deleteQuery = "delete from " + MY_TABLE_NAME
						+ " where resourceName = ? "
						+ " and ownerName = ? and ownerType = ?"
						+ " and resourceClassName = ? ";
	}

    /**
     * Both special-accessor hooks are empty, because this table needs only the accessors set in
     * initAccessors.
     */
    public void initSpecialAccessors() {
    }

    public void registerSpecialAccessors(PersistentSession p) throws RepositoryException {
	}

    /**
     * Creates the table with the widths that upgrade widens older tables to, then stores version
     * 4.1.0 so that a later upgrade call does nothing. An InterchangeExceptions from either step
     * becomes message 2006 carrying the cause text.
     */
    public final void createSchema(PersistentSession session) throws RepositoryException {
		if (isTraceEnabled(6)) {
            printTrace("Creating schema for table " + MY_TABLE_NAME);
        }
        try {
            session.executeImmediate("create table " + MY_TABLE_NAME +
                                     " (resourceName varchar(160)" +
                                     "not null, ownerName varchar(160)" +
                                     " not null, ownerType" +
                                     " varchar(80) not null, " +
                                     "resourceClassName varchar(500)" +
                                     " not null, minAllocValue integer" +
                                     " not null, maxAllocValue integer not null)");
			insertVersion(session, MY_TABLE_NAME, REPOSITORY_VERSION_NUMBER);
        }
		catch (InterchangeExceptions ex) {
			throw new RepositoryException(msg.generateMsg(2006, 7, ex.getMessage()));
		}
	}
	
	/**
	 * Acts only when the stored version sorts below REPOSITORY_VERSION_NUMBER. For example, a
	 * stored "4.0.0" compares less than "4.1.0", so the index is dropped, three string columns are
	 * widened and the version row is updated, all on one connection.
	 */
	public void upgrade() throws RepositoryException {
		ReposVersion version = new ReposVersion();
		ReposVersion updatedVersion = version.retrieve(MY_TABLE_NAME);
		if (updatedVersion.getVersion().compareTo(REPOSITORY_VERSION_NUMBER) < 0) {
            PersistentSession p = getConnection();
            try {
                // drop the old index; DBMS codes 1, 2 and 4 take a
                // table-qualified index name, codes 3 and 5 a user-qualified one

                if ((getConfiguredDbms() == 1) ||
                    (getConfiguredDbms() == 2) ||
                    (getConfiguredDbms() == 4)) {

                    try {
                        p.executeImmediate("drop index " + MY_TABLE_NAME +
                                           "." + MY_IDX_NAME);
                    } 
                    catch (PersistentSessionException ex) {
                        // a failed drop is only logged
                        CxContext.log.logMsg(CxContext.msgs.generateMsg(
                                2109,
                                5,
                                "REPOSITORY",
                                "index",
                                MY_TABLE_NAME+":"+MY_IDX_NAME));
                    }
                } 
                else if ((getConfiguredDbms() == 3) ||
                         (getConfiguredDbms() == 5)) {
                    // Holds the schema that qualifies the index name for DBMS codes 3 and 5.
                    String userName;
                    try {
                        userName = CxContext.config.getAttrValue("REPOSITORY",
                                                                 "USER_NAME");
                    } catch (CxConfigException ce) {
                        CxContext.log.logMsg(CxContext.msgs.generateMsg(
                                71,
                                5,
                                "REPOSITORY.USER_NAME not defined"));
                        // Used as the index owner after the missing configuration value has been
                        // logged.
                        userName = "crossworlds";
                    }
                    try {
                        p.executeImmediate("drop index " + userName + "." +
                                           MY_IDX_NAME);
                    } catch (PersistentSessionException ex) {
                        // a failed drop is only logged
                        CxContext.log.logMsg(CxContext.msgs.generateMsg(
                                2109,
                                5,
                                "REPOSITORY",
                                "index",
                                MY_TABLE_NAME + ":" + MY_IDX_NAME));
                    }
                }

                // widen the columns of this table
				
                if (getConfiguredDbms() == 3) {
                    // Code 3 logs message 97 with the table name, then uses modify syntax. The
                    // other known codes each get their own alter syntax below.
                    CxContext.log.logMsg(msg.generateMsg(
                            97,
                            5, MY_TABLE_NAME));
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " modify resourceName varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " modify ownerName varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " modify resourceClassName " +
                                       "varchar(500)");
                } 
                else if ((getConfiguredDbms() == 1) ||
                         (getConfiguredDbms() == 2) ||
                         (getConfiguredDbms() == 4)) {

                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter column resourceName " +
                                       "varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter column ownerName varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter column resourceClassName " +
                                       "varchar(500)");
                } 
                else if (getConfiguredDbms() == 5) {
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter resourceName set data type " +
                                       "varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter ownerName set data type " +
                                       "varchar(160)");
                    p.executeImmediate("alter table " + MY_TABLE_NAME +
                                       " alter resourceClassName set data " +
                                       "type varchar(500)");
                } 
                else {
                    // An unknown DBMS code ends the upgrade here. The version row is not updated,
                    // and the finally block still releases the connection.
                    throw new RepositoryException(
                            msg.generateMsg(2139,
                                            7,
                                            MY_TABLE_NAME));
                }

                // store the new version, as ReposResourceClass does
                updatedVersion.setEntityVersion(new CxVersion(REPOSITORY_VERSION_NUMBER));
                // Runs only after all three alters succeed. If an alter fails, the stored version
                // stays old and the next upgrade call repeats the work.
                updatedVersion.update(p);
            } 
            catch (PersistentSessionException ex) {
                // A session failure in the alters or the version update is reported as 2006 with
                // the table name only. The cause text is not included.
                throw new RepositoryException(
                        msg.generateMsg(2006,
                                   7,
                                   MY_TABLE_NAME));
            } 
            finally {
                // Releases the connection on success and on every exception path.
                if (p != null) {
                    p.release();
                    p = null;
                }
            }
        }
	}

	/**
	 * Returns an enumeration over a vector that is already filled. All rows are read and the
	 * session is released before the caller iterates.
	 */
	public final Enumeration retrieve() throws RepositoryException {
		return retrieveAsAVector().elements(); 
	}

	public final Vector retrieveAsAVector() throws RepositoryException {
		if (isTraceEnabled())
		    printTrace("Retrieving all resource pool allocations... ");

		// Each retrieval takes its own connection, and every exit path below releases it once.
		PersistentSession session = getConnection();
		try {
			session.doService(RETRIEVE);
			Vector returnValue = new Vector( );
			while (session.hasMoreElements()) {
				// Each row goes through the CxVector constructor. A row with fewer than six values
				// makes mapFromVector throw message 2002, which passes through the
				// RepositoryException branch.
				ReposResourcePoolAllocation r =
                    new ReposResourcePoolAllocation((CxVector)session.nextElement());
				if (isTraceEnabled())
				    printTrace(r.getEntityName()); 
				returnValue.addElement(r);
			}
			session.release();
			return returnValue;
		} 
		catch (PersistentSessionException ex) {
            session.release(); 
			// The parameters are an empty prefix, a description of what was retrieved and the
			// cause text, and they fill message 2113.
			Vector params = new Vector(3);
			params.addElement("");
			params.addElement("all resource pool allocations");
			params.addElement(ex.getMessage());
			throw new RepositoryException(msg.generateMsg(
                    2113,
					6, params));
		} 
		catch (RepositoryException ex) {
			session.release(); 
			throw ex;
		} 
		catch (Exception ex) {
			session.release(); 
			Vector params = new Vector(3);
			params.addElement("");
			params.addElement("all resource pool allocations");
			// InterchangeExceptions supply their message. Any other exception, such as a
			// ClassCastException from a row value, uses toString so that its class name stays in
			// the text.
			if (ex instanceof InterchangeExceptions)
				params.addElement(ex.getMessage()); 
			else {
				params.addElement(ex.toString());
			}
			throw new RepositoryException(msg.generateMsg(
                    2113,
					6, params));
		}
	}

    public final Enumeration retrieve(String resName,
                                      String ownerName,
                                      String ownerType)
            throws RepositoryException {
		// Delegates to the vector form, so this enumeration is also built in full before it
		// returns.
		return retrieveAsAVector(resName, ownerName, ownerType).elements(); 
	}

    public final Vector retrieveAsAVector(String resName,
                                          String ownerName,
                                          String ownerType)
            throws RepositoryException {
		// Binds the values in the predicate's placeholder order: resource name, owner name, then
		// owner type.
		CxVector v = new CxVector(3);
		v.addElement(resName);
		v.addElement(ownerName);
		v.addElement(ownerType);
		if (isTraceEnabled())
			printTrace("Retrieving all resource pool allocations for " + resName + ", " + ownerName + ", " + ownerType + "... ");

		PersistentSession session = getConnection();
		try {
			session.doService(PREDICATE_RETRIEVE, v);
			Vector returnValue = new Vector( );
			while (session.hasMoreElements()) {
				// Builds each matching row the same way as the unfiltered retrieval, with the same
				// error path for short rows.
				ReposResourcePoolAllocation r = new ReposResourcePoolAllocation((CxVector)session.nextElement());
				if (isTraceEnabled())
				    printTrace(r.getEntityName()); 
				returnValue.addElement(r);
			}
			session.release();
			return returnValue;
		} 
		catch (PersistentSessionException ex) {
			session.release(); 
			Vector params = new Vector(3);
			params.addElement("");
			// The description repeats the three key values, so the message names the lookup that
			// failed.
			params.addElement("resource pool allocations for " + resName + ", " + ownerName + ", " + ownerType + "... ");
			params.addElement(ex.getMessage());
            throw new RepositoryException(
                    msg.generateMsg(
                            2113,
                            6, params));
		} 
		catch (RepositoryException ex) {
			session.release(); 
			throw ex;
		} 
		catch (Exception ex) {
			session.release(); 
			Vector params = new Vector(3);
			params.addElement("");
			params.addElement("resource pool allocations for " + resName + ", " + ownerName + ", " + ownerType + "... ");
			if (ex instanceof InterchangeExceptions)
				params.addElement(ex.getMessage()); 
			else {
				params.addElement(ex.toString());
			}
			throw new RepositoryException(msg.generateMsg(
                    2113,
					6, params));
		}
	}

    /**
     * isNewObject is cleared only after executeImmediate returns. A failed insert leaves the entry
     * new, so a later update tries the insert again. update calls this for new entries.
     */
    protected final void write(PersistentSession session)
            throws RepositoryException {
		try {
			if (isTraceEnabled(2))
				printTrace("Writing " + getEntityName() + "," + minAllocValue + "," + maxAllocValue); 
			// The values come from mapToVector, in the same order as the six placeholders of
			// writeQuery.
			session.executeImmediate(writeQuery, mapToVector());
            isNewObject = false;
		} 
		catch (InterchangeExceptions ex) {
			// Message 2118 gets the prefix, an entry label, the entity name and the cause text.
			Vector params = new Vector(4);
			params.addElement(msgPrefix + ": ");
			params.addElement("resource pool allocation entry:");
			params.addElement(getEntityName());
			params.addElement(ex.getMessage());
			throw new RepositoryException(msg.generateMsg(
                    2118,
					6, params));
		}
	}

    public final void update(PersistentSession session)
            throws RepositoryException {
        // A new entry is inserted whether or not it is dirty.
        if (isNewObject) {
            write(session);
            return;
        }
        
        // A stored entry is written only after setMinAllocValue or setMaxAllocValue has marked it
        // dirty.
        if (!dirty)
			return;
        
		if (isTraceEnabled(3))
		    printTrace("Updating " + getEntityName() + "," + maxAllocValue + ", " + minAllocValue); 
		// The values follow updateQuery's placeholder order: min and max first, then the four key
		// fields.
		Vector values = new Vector(4);
		values.addElement(Integer.valueOf(minAllocValue));   
		values.addElement(Integer.valueOf(maxAllocValue));
		values.addElement(resourceName);   
		values.addElement(ownerName);
		values.addElement(ownerType);
		values.addElement(resourceClassName);
		try {
			session.executeImmediate(updateQuery, values);
			// Zero updated rows means no row has this key, so the transaction is rolled back and
			// message 2114 is thrown. If the rollback itself fails, message 2003 with the rollback
			// error is thrown instead.
			if (session.getUpdateCount() <= 0) {
				try {
					Vector params = new Vector(4);
					session.rollback() ;
					params.addElement(msgPrefix + ": ");
                    params.addElement("resource pool allocation entry:");
					params.addElement(getEntityName());
					throw new RepositoryException(
                            msg.generateMsg(
                                    2114,
							6, params));
				} 
				catch (PersistentSessionException ex) {
					Vector params = new Vector(1);
					params.addElement(ex.getMessage());
					throw new RepositoryException(
                            msg.generateMsg(
                                    2003,
							7, params));
				}
			}
		} 
		catch (RepositoryException ex) {
			// Passes the 2114 or 2003 exception built above through unchanged.
			throw ex;
		} 
		catch (InterchangeExceptions ex) {
			// Any other session failure becomes message 2116, with the entity name and the cause
			// text.
			Vector params = new Vector(4);
			params.addElement(msgPrefix + ": ");
            params.addElement("resource pool allocation entry:");
			params.addElement(getEntityName());
			params.addElement(ex.getMessage());
			throw new RepositoryException(msg.generateMsg(
                    2116,
					6, params));
		}
	}

    public void delete(PersistentSession session)
            throws RepositoryException {
		// Binds the four key fields in deleteQuery's placeholder order: resource name, owner name,
		// owner type, class name.
		Vector values = new Vector(3);
		values.addElement(resourceName);
		values.addElement(ownerName);
		values.addElement(ownerType);
		values.addElement(resourceClassName);
		try {
			if (isTraceEnabled(4))
				printTrace("Deleting " + getEntityName() + "," + minAllocValue + "," + maxAllocValue); 
			session.executeImmediate(deleteQuery, values);
			// Zero deleted rows raises message 2136. Unlike update, this path does not roll back.
			if (session.getUpdateCount() <= 0) {
				Vector params = new Vector(4);
				params.addElement(msgPrefix + ": ");
				params.addElement("resource pool allocation entry:");
                params.addElement(getEntityName());
				throw new RepositoryException(msg.generateMsg(2136,
					6, params));
			}
		} 
		catch (InterchangeExceptions ex) {
			// A session failure during the delete becomes message 2117 with the cause text.
			Vector params = new Vector(5);
			params.addElement(msgPrefix + ": ");
			params.addElement("resource pool allocation entry:");
			params.addElement(getEntityName());
			params.addElement(ex.getMessage());
			throw new RepositoryException(msg.generateMsg(
                    2117,
					6, params));
		} 
	}

    public void deleteAll(PersistentSession session)
            throws RepositoryException {
		try {
			if (isTraceEnabled(4))
				printTrace("Deleting all resource pool allocations."); 
			// Removes every row with no predicate and does not check the update count, so an empty
			// table is not an error.
			session.executeImmediate("delete from " + MY_TABLE_NAME);
		}
		catch (InterchangeExceptions ex) {
			throw new RepositoryException(msg.generateMsg(2117,
				6, "resource pool allocation entry", ex.getMessage()));
        }
	}

    /**
     * Reads the values in mapToVector's order. The entity name is set before the integers are
     * read, so a row that is missing an integer still reports its name in message 2002. The
     * isNewObject and dirty flags are left as they are.
     */
    public final void mapFromVector(CxVector v) throws RepositoryException {
		int i=0;
		try {
			resourceName = (String) v.elementAt(i++);
			ownerName = (String) v.elementAt(i++);
			ownerType = (String) v.elementAt(i++);
			resourceClassName = (String) v.elementAt(i++);
			setEntityName(resourceName + ownerName + ownerType + resourceClassName);
			// Each bound arrives as an Integer and is unboxed to an int.
			minAllocValue = ((Integer) v.elementAt(i++)).intValue();
			maxAllocValue = ((Integer) v.elementAt(i++)).intValue();
		} 
		catch (ArrayIndexOutOfBoundsException ex) {
			Vector params = new Vector(1);
			params.addElement(msgPrefix + ": ");
			// Before any field has been read, the entity name may be null, and then the class name
			// labels the error instead.
			if (getEntityName() != null)
				params.addElement(getEntityName()); 
			else {
				params.addElement("ReposResourcePoolAllocation");
			}
			throw new RepositoryException(msg.generateMsg(2002,
				7, params));
		}
	}

    public final CxVector mapToVector() throws RepositoryException {
		// The column order matches the table definition and writeQuery: four strings, then min and
		// max.
		CxVector v = new CxVector(6);
		v.addElement(resourceName);
		v.addElement(ownerName);
		v.addElement(ownerType);
		v.addElement(resourceClassName);
		v.addElement(Integer.valueOf(minAllocValue));
		v.addElement(Integer.valueOf(maxAllocValue));
		return v;
	}

    public final String getResourceName() { return resourceName; }
    public final String getOwnerName() { return ownerName; }
    public final String getOwnerType() { return ownerType; }
    public final String getResourceClassName() { return resourceClassName; }
	public int getMinAllocValue() { return minAllocValue; }
	public int getMaxAllocValue() { return maxAllocValue; }

	/**
	 * Sets the bound and marks the entry dirty, so the next update call writes both bounds.
	 */
	public void setMinAllocValue(int m) {
		minAllocValue = m;
		dirty = true;
	}

	public void setMaxAllocValue(int m) {
		maxAllocValue = m;
		dirty = true;
	}
    
    public final boolean getIsNewObject() { return isNewObject; }
    /**
     * Lets a caller choose whether the next update inserts the row (true) or updates it by key
     * (false).
     */
    public final void setIsNewObject(boolean isNewObject) {
        this.isNewObject = isNewObject;
    }
}
