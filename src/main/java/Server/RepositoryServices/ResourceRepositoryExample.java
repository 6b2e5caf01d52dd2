/*
 * Sets up global config and messaging, then creates the version table and the two resource tables
 * through one shared session. It stores two resource classes and three allocations by calling
 * update on newly built entities. It then reads them all and by key, changes one class and one
 * allocation, deletes another allocation, and prints the tables again. After the shared session is
 * released, upgrade runs on both entities, and each table's stored version is read back through
 * new ReposVersion objects, each of which opens its own connection.
 */
package Server.RepositoryServices;

import PrineVel.CxContext;
import PrineVel.Exceptions.InterchangeExceptions;
import PrineVel.PersistentServices.PersistentSession;

import java.util.Enumeration;

/**
 * Example: creates a repository with the resource class and resource pool allocation entities as
 * the server uses them, then reads, changes, deletes and upgrades what it stored.
 * Usage: ResourceRepositoryExample [-cCONFIG_FILE_NAME]
 */
public class ResourceRepositoryExample
{
    public static void main(String[] args) throws InterchangeExceptions
    {
        // Both the config file and the message file default to the user's home directory.
        String home = System.getProperty("user.home") + System.getProperty("file.separator");
        String configFileName = home + "InterchangeSystem.cfg";
        // Only the first argument is examined: "-c/tmp/x.cfg" selects "/tmp/x.cfg", and any other
        // argument is ignored.
        if (args.length > 0 && args[0].startsWith("-c"))
            configFileName = args[0].substring(2);
        // Must come before any entity is built, because RepositoryEntity reads its config and
        // message formatter from CxContext.
        CxContext.setGlobalConfig(configFileName, CxContext.getInfrastructureVersion());
        CxContext.setGlobalMessaging(home + "InterchangeSystem.txt", "");

        ReposResourceClass classes = new ReposResourceClass();
        ReposResourcePoolAllocation allocations = new ReposResourcePoolAllocation("REPOSITORY");
        // The session comes from the class entity but serves all three createSchema calls and
        // every write below.
        PersistentSession session = classes.getConnection();
        try {
            // The version table is created first; the version check at the end reads from it.
            new ReposVersion().createSchema(session);
            classes.createSchema(session);
            allocations.createSchema(session);

            // Rows are stored by calling update on freshly built entities that were never
            // retrieved.
            new ReposResourceClass("_CP_ORDERS", "Orders connection pool").update(session);
            new ReposResourceClass("Threads", "Worker threads").update(session);
            // This allocation and the next share the key OrdersPool/OrderCollab/Collaboration, so
            // the keyed retrieve below lists both of them.
            new ReposResourcePoolAllocation("OrdersPool", "OrderCollab", "Collaboration", "_CP_ORDERS", 1, 5).update(session);
            new ReposResourcePoolAllocation("OrdersPool", "OrderCollab", "Collaboration", "Threads", 2, 8).update(session);
            new ReposResourcePoolAllocation("OrdersPool", "ClaimConnector", "Connector", "Threads", 0, 3).update(session);

            print("Stored", classes, allocations);
            // A key of one part gives a single resource class, not an enumeration.
            System.out.println("By key: resource class _CP_ORDERS = " + classes.retrieve("_CP_ORDERS").getResourceTag());
            for (Enumeration e = allocations.retrieve("OrdersPool", "OrderCollab", "Collaboration"); e.hasMoreElements();)
                System.out.println("By key: allocation " + describe((ReposResourcePoolAllocation) e.nextElement()));

            ReposResourceClass threads = classes.retrieve("Threads");
            threads.setResourceTag("Agent worker threads");
            threads.update(session);
            // Only the third allocation has the owner ClaimConnector, so the first element of this
            // enumeration is that allocation.
            ReposResourcePoolAllocation claim = (ReposResourcePoolAllocation)
                allocations.retrieve("OrdersPool", "ClaimConnector", "Connector").nextElement();
            claim.setMinAllocValue(1);
            claim.setMaxAllocValue(4);
            claim.update(session);
            ((ReposResourcePoolAllocation) allocations.retrieve("OrdersPool", "OrderCollab", "Collaboration")
                .nextElement()).delete(session);
            // The delete above removed only the first element of the two OrderCollab allocations,
            // so one of them is still listed here.
            print("After update and delete", classes, allocations);
        }
        finally {
            // Released in finally, so the connection is closed even when a create, write or read
            // fails.
            session.release();
        }
        // Called without a session, after the shared one has been released.
        classes.upgrade();
        allocations.upgrade();
        // retrieve throws if no version row is stored for a table name.
        System.out.println("Upgrade done: both tables at version "
            + new ReposVersion().retrieve("CxReposResourceClasses").getVersion() + " and "
            + new ReposVersion().retrieve("CxReposResourcePoolAllocation").getVersion());
    }

    private static void print(String title, ReposResourceClass classes, ReposResourcePoolAllocation allocations)
        throws InterchangeExceptions
    {
        System.out.println(title + ":");
        // With no key, retrieve enumerates every stored row.
        for (Enumeration e = classes.retrieve(); e.hasMoreElements();) {
            ReposResourceClass c = (ReposResourceClass) e.nextElement();
            System.out.println("  resource class " + c.getResourceClassName() + " = " + c.getResourceTag());
        }
        for (Enumeration e = allocations.retrieve(); e.hasMoreElements();)
            System.out.println("  allocation " + describe((ReposResourcePoolAllocation) e.nextElement()));
    }

    private static String describe(ReposResourcePoolAllocation a)
    {
        return a.getResourceName() + " " + a.getOwnerName() + " (" + a.getOwnerType() + ") "
            + a.getResourceClassName() + " min " + a.getMinAllocValue() + " max " + a.getMaxAllocValue();
    }
}
