/*
 * Drops the repository's schema objects from the database named in a configuration file. It drops
 * tables and stored procedures whose names match CxRepos%, and also sequences matching SeqCxRepos%
 * when the DBMS setting is ORACLE or DB2. main reads the options and asks for a yes or y unless -f
 * was given. initConnection then loads the configuration and fills the static dbmsName and
 * reposConn, which all three drop methods read, so it must run before them. Every error these
 * methods catch is logged to standard output and ends the process with exit code -1.
 */
import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.CxLogging;
import PrineVel.CxVector;
import PrineVel.Exceptions.PersistentSessionException;
import PrineVel.PersistentServices.PersistentSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public class DropRepos {
  public static final String copyrights = 
  "Licensed Material - Property of IBM " +
  "IBM(R) CrossWorlds(R) Servers(R) Version 4.1, 5724-C10. " +
  "(C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or" +
  "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Holds the data source, user and password read from one configuration section;
   * getConnectionHandle builds a new instance on each call.
   */
  private static class DBConnInfo {
    String jdbcUrl;
    String userName;
    String password;
  }



  // Program Parameters
  private static boolean forceDelete = false;

  // Repository Information
  private static String dbmsName = null;
  private static String dbmsDriverName = null;
  private static DBConnInfo reposDBConnInfo = null; 
  /**
   * Opened by initConnection and passed to dropTables, dropProcedures and dropSequences in turn.
   */
  private static Connection reposConn = null;


  // Constants
  private static final String SEC_DB_CNCTVTY  = "DB_CONNECTIVITY";
  private static final String SEC_REPOSITORY = "REPOSITORY";
  private static final String PARM_DBMS      = "DBMS";
  private static final String PARM_DRIVER    = "DRIVER";
  private static final String PARM_DATA_SRC  = "DATA_SOURCE_NAME";
  private static final String PARM_USER      = "USER_NAME";
  private static final String PARM_PASSWORD  = "PASSWORD";
  private static final String PARM_HOST_NAME = "HOST_NAME";
  private static final String ORACLE_DBMS    = "ORACLE";
  private static final String SQLSERVER_DBMS = "SQLSERVER";
  private static final String DB2_DBMS       = "DB2";

  /**
   * Passed to getSequenceInfo for both the ORACLE and the DB2 settings.
   */
  private static final int    DB2_DRIVER_TYPE = 2;

  private static final String db2Name = "COM.ibm.db2.jdbc.app.DB2Driver";


  /**
   * Name pattern for both lookups: dropTables upper-cases it first, while dropProcedures passes it
   * unchanged.
   */
  private static final String REPOS_TABLE_PREFIX_PATTERN = "CxRepos%";

  /**
   * Ends with the platform separator so that file names can be appended directly.
   */
  private static final String USER_HOME_DIR = (System.getProperty("user.home") + 
                                              System.getProperty("file.separator"));

  /**
   * Default configuration path; the text after -c replaces it.
   */
  private static String configFileName = USER_HOME_DIR + "InterchangeSystem.cfg";
  private static String errorMsgFileName = USER_HOME_DIR + "InterchangeSystem.txt";

  //
  //-----------------------------------------------------------------------
  //    usage               class method
  //
  //   Print usage information
  //-----------------------------------------------------------------------
  //

  private static void usage() {
    System.out.println ("\nUsage: DropRepos [-cCONFIG_FILE_NAME]");
  }


  //
  //-----------------------------------------------------------------------
  //    main                 class method  
  //-----------------------------------------------------------------------
  //


  public static void main(String[] args) {

    // Each argument starting with '-' is switched on its second character. -cFILE takes the name
    // glued to the flag, so -c/tmp/x.cfg yields /tmp/x.cfg, and -f skips the prompt. Any other
    // letter prints usage and exits with 1, and arguments without a leading '-' are ignored.
    for (int i = 0; i < args.length; i++) {
      if (args[i].charAt(0) == '-') {
        switch (args[i].charAt(1)) {
          case 'c':
            configFileName = args[i].substring(2);
            break;
          case 'f':
            forceDelete = true;
            break;
          default:
            usage();
            System.exit(1);
        }
      } 
    }


    if (!forceDelete) {
      // Ask user for confirmation
      System.out.println("WARNING: This utility will drop all schema objects " +
                         "in the CrossWorlds repository database.\n");
      System.out.print("Are you sure that you want to continue ? [no] ");
      System.out.flush();

  
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      try {
        // Only yes or y, in any case, lets the run continue; an empty reply counts as the default
        // no. At end of input readLine returns null, so equalsIgnoreCase throws and the general
        // catch exits with -1.
        String reply = br.readLine();
        if (reply.equalsIgnoreCase("yes") || reply.equalsIgnoreCase("y"))
          ;
        else
          System.exit(-1);
      }
      catch(IOException e) {
        CxLogging.logStdOut("Unable to read from standard input. " + e.getMessage());
        System.exit(-1);
      }
      catch(Exception e) {
        // Abnormal exit
        System.exit(-1);
      }
    }


    // The drop methods read dbmsName and reposConn, which initConnection sets, so this call has to
    // come first.
    initConnection();
    dropTables(reposConn, REPOS_TABLE_PREFIX_PATTERN);
    dropProcedures(reposConn, REPOS_TABLE_PREFIX_PATTERN);
    dropSequences(reposConn);
  }

  private static void initConnection() {
    //
    //-----------------------------------------------------------------------
    //   set up the configuration information
    //-----------------------------------------------------------------------
    //

    try
    {
      // The configuration must be loaded before the CxContext.config lookups that follow.
      CxContext.setGlobalConfig(configFileName, CxContext.getInfrastructureVersion());
      CxContext.setGlobalMessaging(errorMsgFileName, "");
      try {
        // Later checks compare dbmsName case-insensitively against ORACLE and DB2. The SqlServer
        // default matches neither, so no owner is looked up and no sequences are dropped.
        dbmsName = CxContext.config.getAttrValue(SEC_DB_CNCTVTY, PARM_DBMS);
      }
      catch (CxConfigException e) {
        // If no DBMS specified, use "SqlServer" by default
        dbmsName = "SqlServer";
      }
          
  
      // DRIVER is required: if it is missing, CxConfigException goes to the outer catch, which
      // exits with -1.
      dbmsDriverName = CxContext.config.getAttrValue(SEC_DB_CNCTVTY, PARM_DRIVER);


      //
      //-----------------------------------------------------------------------
      //   initialize connections 
      //-----------------------------------------------------------------------
      //
  
      try
      {
        // Any exception while setting logging or loading the JDBC drivers ends the run with -1.
        CxContext.setGlobalLogging("STDOUT", false);
        CxContext.initAllJDBCDrivers();

      }
      catch(Exception e)
      {
        CxLogging.logStdOut("Error occurred during JDBC driver loading.");
        CxLogging.logStdOut(e.getMessage());
        System.exit(-1);
      }


      try {
        // Connection settings come from the REPOSITORY section.
        reposConn   = getConnectionHandle(reposDBConnInfo, SEC_REPOSITORY);
      }

      catch (SQLException e1) {
        CxLogging.logStdOut ("Error occurred while obtaining a SQL connection.");
        CxLogging.logStdOut (e1.getMessage());
        System.exit (-1);
      }
    }
    catch (CxConfigException ex1)
    {
      CxLogging.logStdOut ("Error occurred while trying read configuration information "
                            + " from file " + configFileName + "'");
      CxLogging.logStdOut (ex1.getMessage());
      System.exit (-1);
    }
  }  



  //
  //-----------------------------------------------------------------------
  //   getConnectionHandle   class method
  //-----------------------------------------------------------------------
  //
  private static Connection getConnectionHandle (DBConnInfo connInfo, String section)
    throws CxConfigException, SQLException 
  {
    // DATA_SOURCE_NAME and USER_NAME are required, and a missing one passes CxConfigException up
    // to initConnection.
    connInfo = new DBConnInfo();

    connInfo.jdbcUrl  = CxContext.config.getAttrValue(section, PARM_DATA_SRC);
    connInfo.userName = CxContext.config.getAttrValue(section, PARM_USER);
    try {
      // A missing PASSWORD becomes an empty string rather than an error.
      connInfo.password = CxContext.config.getAttrValue(section, PARM_PASSWORD);
    }
    catch (CxConfigException ex2) {
      // The password is optional
      connInfo.password = "";
    }

    return (PersistentSession.getJdbcConnection (connInfo.jdbcUrl, 
                                                 connInfo.userName,
                                                 connInfo.password));
  }

  //
  //-----------------------------------------------------------------------
  //    dropTables                    class method
  //-----------------------------------------------------------------------
  //
  private static void dropTables (Connection conn, String tableNamePattern) {

    String dropStatement = "";

    CxVector tables = new CxVector();

    String tableName = "";
    String userName = null;

    Statement dropStmt = null;

    // Under ORACLE the current user of the connection names the schema to search. For any other
    // DBMS userName stays null and is passed to the lookup as null.
    if (dbmsName.equalsIgnoreCase(ORACLE_DBMS)) {
      // obtain schema name for oracle from connection object.
      try {
        userName = PersistentSession.getCurrentUser(conn);
      }
      catch (PersistentSessionException exh) {
        CxLogging.logStdOut ("Error occurred while getting user information.");
        CxLogging.logStdOut (exh.getMessage());
        System.exit (-1);
      }
    }

    try {
      dropStmt = conn.createStatement();

      // Both pattern and owner are upper-cased before the lookup, so CxRepos% becomes CXREPOS%.
      String searchpatternName = tableNamePattern.toUpperCase();
      String searchUser = (userName == null) ? null : userName.toUpperCase();

      // obtain table information from schema objects.
      try {
        tables = PersistentSession.getSchemaInfo (conn, searchUser, searchpatternName);
      }
      catch (PersistentSessionException exh) {
        CxLogging.logStdOut ("Error occurred while getting info for tables.");
        CxLogging.logStdOut (exh.getMessage());
        System.exit (-1);
      }

      // Every name is dropped through one reused Statement. The first drop that fails jumps to the
      // catch, which exits, so the remaining names are never tried.
      for (Enumeration e = tables.elements(); e.hasMoreElements();) {
        tableName = (String) e.nextElement();
        // The repository sequence table is not dropped
        if (tableName.equals("CxReposSequence"))
          continue;
        dropStatement = "drop table " + tableName;
        dropStmt.execute(dropStatement);
      }

      dropStmt.close();
    }
    catch (Exception e1) {
      // tableName holds the last name read from the list, or "" if the failure came before the
      // loop, for example from createStatement.
      CxLogging.logStdOut ("Error occurred while trying to drop table '" + tableName + "'");
      if (e1 instanceof SQLException)
        CxLogging.logStdOut (e1.getMessage());
      else
        CxLogging.logStdOut (e1.toString());
      System.exit (-1);
    }
  }



  //
  //-----------------------------------------------------------------------
  //    dropProcedures                    class method
  //-----------------------------------------------------------------------
  //
  private static void dropProcedures (Connection conn, String procNamePattern) {

    String dropStatement = "";

    CxVector proc_names = new CxVector();

    String procedureName = null;
    String userName = null;

    Statement dropStmt = null;



    // Same owner rule as in dropTables: it is set only for ORACLE and stays null otherwise.
    if (dbmsName.equalsIgnoreCase(ORACLE_DBMS)) {
      // obtain schema name for oracle from connection object.
      try {
        userName = PersistentSession.getCurrentUser(conn);
      }
      catch (PersistentSessionException exh) {
        CxLogging.logStdOut ("Error occurred while getting user information.");
        CxLogging.logStdOut (exh.getMessage());
        System.exit (-1);
      }
    }


    try {
      dropStmt = conn.createStatement();

     // obtain procedure information from schema objects.
      try {
        // Unlike the table lookup, the pattern and owner are passed without upper-casing.
        proc_names = PersistentSession.getSPInfo (conn, userName, procNamePattern);
      }
      catch (PersistentSessionException exh) {
        CxLogging.logStdOut ("Error occurred while getting info for procedures.");
        CxLogging.logStdOut (exh.getMessage());
        System.exit (-1);
      } 

      for (Enumeration e = proc_names.elements(); e.hasMoreElements();) {
        procedureName = (String)e.nextElement();
        // The procedure named CxReposSequence_SP is kept, just as the table CxReposSequence is
        // kept.
        if (procedureName.equals("CxReposSequence_SP"))
          continue;

        dropStatement = "drop procedure " + procedureName;
        dropStmt.execute(dropStatement);
      }

      dropStmt.close(); 
    } 

    catch (Exception e1) {
      // procedureName is still null when the failure comes before the first name is read, so the
      // message then shows 'null'.
      CxLogging.logStdOut ("Error occurred while trying to drop procedure '" + procedureName + "'");
      if (e1 instanceof SQLException)
        CxLogging.logStdOut (e1.getMessage());
      else
        CxLogging.logStdOut (e1.toString());
      System.exit (-1);
    }
  }

  //
  //-----------------------------------------------------------------------
  //    dropSequences                    class method
  //-----------------------------------------------------------------------
  //

  private static void dropSequences (Connection conn) {

    // Any other dbmsName, including the SqlServer default, returns at once without touching the
    // database.
    if (!dbmsName.equalsIgnoreCase(ORACLE_DBMS) && !dbmsName.equalsIgnoreCase(DB2_DBMS))
      return;


    final String REPOS_SEQUENCE_PREFIX_PATTERN = "SeqCxRepos%"; 

    String dropStatement = "";

    CxVector seq_names = new CxVector();

    String sequenceName = null;

    Statement dropStmt = null;


    try {
      dropStmt = conn.createStatement();

     // obtain sequence information from schema objects.
      try {
        // No owner is passed here, unlike the table and procedure lookups.
        seq_names = PersistentSession.getSequenceInfo (conn, REPOS_SEQUENCE_PREFIX_PATTERN
                                                              ,  DB2_DRIVER_TYPE);
      }
      catch (PersistentSessionException exh) {
        CxLogging.logStdOut ("Error occurred while getting info for sequences.");
        CxLogging.logStdOut (exh.getMessage());
        System.exit (-1);
      } 

      for (Enumeration e = seq_names.elements(); e.hasMoreElements();) {
        sequenceName = (String)e.nextElement();
        // A sequence named exactly CxReposSequence is left in place.
        if (sequenceName.equals("CxReposSequence"))
          continue;

        // Under DB2 a name such as SeqCxReposA gives "drop sequence SeqCxReposA restrict "; under
        // ORACLE the clause is left off.
        if (dbmsName.equalsIgnoreCase(DB2_DBMS))
          dropStatement = "drop sequence " + sequenceName + " restrict ";
        else
          dropStatement = "drop sequence " + sequenceName;

        dropStmt.execute(dropStatement);

      }

      dropStmt.close(); 
    } 

    catch (Exception e1) {
      // sequenceName is null if the failure happens before the loop starts.
      CxLogging.logStdOut ("Error occurred while trying to drop sequence '" + sequenceName + "'");
      if (e1 instanceof SQLException)
        CxLogging.logStdOut (e1.getMessage());
      else
        CxLogging.logStdOut (e1.toString());
      System.exit (-1);
    }

 }



}
