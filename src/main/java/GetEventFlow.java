/*
 * Command-line client that connects over CORBA to a named server, fetches every flow execution
 * context from its flow-tracing object and prints them. It can print all flows (-d, the default),
 * the flows whose objectEventId equals the -e value, or the flows whose stack contains the
 * component named by -c. main parses the options, connectToInterChange binds the engine and opens
 * a repository session, and run calls getAllFlows before the chosen printer. getAllFlows fills
 * flowExecContextArray and hasFlow, which each printer checks first, so it must run before any of
 * them.
 */
import IdlStubs.ICwServerException;
import IdlStubs.ICxFlowTracing;
import IdlStubs.ICxServerError;
import IdlStubs.IEngine;
import IdlStubs.IEngineHelper;
import IdlStubs.IReposSession;
import IdlStubs.IflowExecContextStruct;
import IdlStubs.IflowExecStatusStruct;

import java.util.Date;
import java.util.Properties;

import org.omg.CORBA.ORB;

public class GetEventFlow
{

	public static final String VISIBROKER_ORBNULLSTRING = "vbroker.orb.enableNullString";

	private String serverName;
  private String userName;
  private String passWord;

	private IReposSession aSession;
  private IEngine anEngine;
  private ORB myOrbHandle;
	private Properties myProps;
	private ICxFlowTracing theTrace  = null;

	private IflowExecContextStruct[] flowExecContextArray = null;
	private boolean hasFlow = true;

	private static final String LINE_SEPARATOR =
                                    System.getProperty("line.separator");
	private static final int DUMPALL = 0;
	private static final int EVENT = 1;
	private static final int COMPONENT = 2;

  private static int  option = DUMPALL;
	private static String eventID = null;
	private static String componentName = null;


  public boolean connectToInterChange(String userName, String passWord, String serverName) 
	{

		// The ORB takes no command-line arguments and uses the system properties as its
		// configuration.
		myOrbHandle = org.omg.CORBA.ORB.init((String[]) null,
                                                System.getProperties());


		try {
			// Any failure to bind returns false, and main then reports it and exits with -1.
			anEngine = IEngineHelper.bind(myOrbHandle, serverName);
		}
		catch(Exception e) {
			System.out.println("Encountered Corba Error : " + e.toString());
			return false;
		}


		try {
			// Login happens here; an ICxServerError or any other exception gives false.
			aSession = anEngine.IgetRepositorySession(userName, passWord);
			return true;
		}
		catch(ICxServerError e) {
			System.out.println("ICxServer Error " + e.toString());
		 	return false;
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println(" Unexpected error : " + e.toString());
			return false;
		}
	}


  public static void main(String[] args) 
	{
		// Used whenever -s, -u or -p is absent.
		String serverName= "Crossworlds"; 
    String userName = "admin";
    String passWord = "null";

		// At least three arguments are required, so "-e 42" (two arguments) prints usage and exits
		// with 1.
		if(args.length < 3) {
			usage();
			System.exit(1);
		}

		// -c and -e take their value from the next argument and skip past it with ++i. -s, -u and
		// -p take the text glued to the flag. Unknown letters and arguments without a dash are
		// ignored. The last mode flag wins, so "-e 7 -d" ends as DUMPALL.
		for(int i = 0; i < args.length; i++) {
			if(args[i].charAt(0) == '-') {
				switch(args[i].charAt(1)) {
				case 'c':
					try {
						// If the flag is the last argument, args[++i] is out of range, and the
						// catch below prints usage and exits with -1.
						componentName = args[++i];
						if(componentName == null) {
							throw new ArrayIndexOutOfBoundsException();
						}
					}
					catch(ArrayIndexOutOfBoundsException ae) {
						System.out.println("Wrong arguments. Please specify component Name with -c option ");
						usage();
						System.exit(-1);
					}
					option = COMPONENT;
					break;
				// Only the second character is checked, so -dump selects this case too.
				case 'd':
					option = DUMPALL;
					break;
				case 'e':
					try {
						eventID = args[++i];
						if(eventID == null) {
							throw new ArrayIndexOutOfBoundsException();
						}
					}
					catch(ArrayIndexOutOfBoundsException ae) {
						System.out.println("Wrong arguments. Please specify event ID with -e option ");
						usage();
						System.exit(-1);
					}
					option = EVENT;
					break;
				case 's':
					serverName = args[i].substring(2);
					break;
				case 'u':
					userName = args[i].substring(2);
					break;
				case 'p':
					passWord = args[i].substring(2);
					break;
				}
			}
		}
    
		GetEventFlow eventFlow = new GetEventFlow();
    // The instance's serverName is used only in the printed headings.
    eventFlow.serverName = serverName;


    if(!eventFlow.connectToInterChange(userName, passWord, serverName)) {
			System.out.println("Unable to Connect to Interchange Server: " + 
                          serverName);
			System.exit(-1);
		}
    else {
    eventFlow.run();
		}
	}


	private static void usage() {
    System.out.println(LINE_SEPARATOR + 
		"Usage: GetEventFlow [-sserverName] [-uuserName] [-ppassword] [-dump] [-e eventID] [-c entityName]");
	}


	/**
	 * getAllFlows must fill flowExecContextArray and hasFlow before any printer runs.
	 */
	public void run() 
	{
		try {
			getAllFlows();
			if(option == DUMPALL) {
				dumpAllFlows();
			}
			else if(option == EVENT) {
				outByEvent(eventID);
			}
			else if(option == COMPONENT) {
				outByComponent(componentName);
			}
			else {
				System.out.println("Wrong arguments ");
				usage();
				System.exit(0);
			}
		}
		catch(ICwServerException e) {
			System.out.println("Error getting Flow Details: " + e.IerrorMessage);
			return;
		}
	}



	public void getAllFlows() throws ICwServerException 
	{
		try {
			theTrace = anEngine.IgetFlowTracing();
			// A null or empty array sets hasFlow to false. A failure here is reported and also
			// leaves hasFlow false rather than reaching run's catch, so the printers then show the
			// no-flows banner.
			flowExecContextArray = theTrace.IgetAllFlowExecStatusesArray();
			if (flowExecContextArray == null || flowExecContextArray.length == 0) {
				hasFlow = false;
				return;
			}
			hasFlow = true;
		}
		catch(ICwServerException e) {
			hasFlow = false;
			System.out.println("Unable to get the Global Flow Tracing Object");
		}
	}


	private void printEventStack(IflowExecStatusStruct status)
	{
		// Date(long) reads the value as milliseconds since the epoch.
		Date date = new Date(status.componentStartExecDateTime);

		System.out.println ("\t Component Name:\t" + status.componentName + LINE_SEPARATOR +
																"\t Component Type:\t" + status.componentType + LINE_SEPARATOR +
																"\t Initiator:\t\t" + status.initiator + LINE_SEPARATOR +
																"\t RelationshipParticipant: " + status.relParticipantName + 
																				LINE_SEPARATOR +
																"\t Time of Entry:\t\t" + date.toString());
	}


	private void printNoFlows()
	{
		System.out.println("---------------------------------------------------- ");
		System.out.println("  No active Event Flows in ICS server " + serverName);
		System.out.println("---------------------------------------------------- ");
	}


	private void dumpAllFlows() throws ICwServerException
	{

		System.out.println ("  ");
		System.out.println ("  ");
		if (!hasFlow) {
			printNoFlows();
			return;
		}

		System.out.println (LINE_SEPARATOR + LINE_SEPARATOR +
      "=========================================================== ");
		System.out.println(LINE_SEPARATOR + "  Print the status of all " + 
			flowExecContextArray.length + " events in the ICS server: " + serverName );
		System.out.println (LINE_SEPARATOR +
      "=========================================================== ");

		// Flows and stack entries are numbered from 1 in the output.
		for(int i = 0; i < flowExecContextArray.length; i++) {

			IflowExecStatusStruct[] flowStatusTable = flowExecContextArray[i].flowStatusTable;

      System.out.println(LINE_SEPARATOR + LINE_SEPARATOR +
      "-------------------------------------------------------------- ");
      System.out.println("The Execution Stack for Flow (index=" + (i + 1) 
                          +"): " + flowExecContextArray[i].objectEventId );
      System.out.println("-------------------------------------------------------------- ");

      for(int j = 0; j < flowStatusTable.length; j++) {
					System.out.println(LINE_SEPARATOR + 
										"Stack # " + (j+1));
					printEventStack(flowStatusTable[j]);
			} 
		}
	}


	private void outByEvent(String eventId) throws ICwServerException
	{

		System.out.println ("  ");
		System.out.println ("  ");
		if (!hasFlow) {
			printNoFlows();
			return;
		}

    System.out.println (LINE_SEPARATOR + LINE_SEPARATOR +
      "=========================================================== ");
    System.out.println(LINE_SEPARATOR + "  Print out the status of the event (eventID = " +
           eventId + ") in the ICS server: " + serverName);
    System.out.println (LINE_SEPARATOR +
      "=========================================================== ");


		for(int i = 0; i < flowExecContextArray.length; i++) {

      IflowExecStatusStruct[] flowStatusTable = flowExecContextArray[i].flowStatusTable;

			// Every flow whose objectEventId matches is printed, with its 1-based index. If none
			// matches, only the heading appears.
			if(eventId.equals(flowExecContextArray[i].objectEventId)) {
				System.out.println(LINE_SEPARATOR + LINE_SEPARATOR +
      	"-------------------------------------------------------------- ");
      	System.out.println("The Execution Stack for this event (index=" + (i + 1) 
                          + ") ");
      	System.out.println("-------------------------------------------------------------- ");
      	for(int j = 0; j < flowStatusTable.length; j++) {
							System.out.println(LINE_SEPARATOR + "Stack # " + (j+1));
							printEventStack(flowStatusTable[j]);
				} 
			}
		}
	}


	private void outByComponent(String component) throws ICwServerException
	{
		System.out.println ("  ");
		System.out.println ("  ");
		if (!hasFlow) {
			printNoFlows();
			return;
		}

		System.out.println (LINE_SEPARATOR + LINE_SEPARATOR +
      "=========================================================== ");
		System.out.println(LINE_SEPARATOR + "  Print out all events related to '" +
					 component + "' in the ICS server: " + serverName);
		System.out.println (LINE_SEPARATOR +
      "=========================================================== ");

		for(int i = 0; i < flowExecContextArray.length; i++) {

			IflowExecStatusStruct[] flowStatusTable = flowExecContextArray[i].flowStatusTable;

			// Print the whole stack for every entry of the component in this flow
			for(int j = 0; j < flowStatusTable.length; j++) {
				// A flow with three stack entries that has the component at entries 1 and 3 prints
				// its whole three-entry stack twice.
				if(!component.equals(flowStatusTable[j].componentName)) {
					continue;
				}

      	System.out.println(LINE_SEPARATOR + LINE_SEPARATOR +
      	"-------------------------------------------------------------- ");
      	System.out.println("The Execution Stack for Flow (index=" + (i + 1) 
                          +"): " + flowExecContextArray[i].objectEventId );
      	System.out.println("-------------------------------------------------------------- ");

      	for(int k = 0; k < flowStatusTable.length; k++) {
							System.out.println(LINE_SEPARATOR + "Stack # " + (k+1));
							printEventStack(flowStatusTable[k]);
				} 
			}
		}
	}


}
