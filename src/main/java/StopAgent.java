/*
 * Stops a running agent over CORBA, with the route picked by the -c option. Main parses -a, -s and
 * -c into static fields and initializes the ORB. If the component is "controller" (any case), it
 * asks the server for the connector agent and calls Iterminate; otherwise it binds straight to the
 * agent and calls IshutdownImmediate. getServer and getAgent read the static orb and names, so
 * they must run after ORB setup, and they store the bound reference in a static field that main
 * then calls.
 */
import IdlStubs.IConnAgent;
import IdlStubs.IConnAgentHelper;
import IdlStubs.IConnectorAgent;
import IdlStubs.IConnectorOperations;
import IdlStubs.IEngineHelper;
import IdlStubs.IEngineOperations;
import IdlStubs.IReposSession;

import java.util.Date;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

public class StopAgent{
	public static final String copyrights = 
"Licensed Material - Property of IBM " +
"IBM(R) CrossWorlds(R) Servers(R) " +
"Version 4.1, 5724-C10. " +
"(C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. " +
"US Government Users Restricted Rights - Use, duplication ordisclosure " +
"restricted by GSA ADP Schedule Contract with IBM Corp.";

	static IConnAgent ieAgent = null;
	static IConnectorAgent connAgent = null;
	static IReposSession reposSession = null;
	static String serverName;
	static String agentName;
	static String componentName = null;
	static ORB orb = null;

	private static void usage()
	{
		System.out.println(System.getProperty("line.separator") +
		"Usage: StopAgent -aagentName -sserverName -cComponent");
	}

	public static void main(String[] args)
	{
		// Exits when no argument is given at all, or, after the options, when the agent or server
		// name is missing.
		if (args.length < 1) {
			usage();
			System.exit(1);
		}
		// get options
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Arguments not starting with '-' are ignored, and a lone "-" shows the usage.
			if (!arg.startsWith("-")) continue;
			switch (arg.length() > 1 ? arg.charAt(1) : '-') {
			case 'a':
				// The value is everything after the two-character flag, so "-aFoo" gives "Foo",
				// and a bare "-a" gives an empty name, which still passes the null check below.
				agentName = arg.substring(2);
				break;
			case 's':
				serverName = arg.substring(2);
				break;
			case 'c':
				componentName = arg.substring(2);
				break;
			default:
				usage();
				System.exit(1);
				break;
			}
		}
		if (agentName == null || serverName == null) {
			usage();
			System.exit(1);
		}

		// instantiate ORB
		try {
			String[] orbArgs = null;
			Properties props = System.getProperties();
			// Put into the system properties that are handed to ORB.init on the next line, so it
			// has to be set first.
			props.put("vbroker.orb.enableNullString", "true");

			orb = ORB.init(orbArgs, props);
		}
		catch (SystemException ex) {
			System.out.println(ex.toString());
			System.exit(1);
		}

		boolean bBound = false;

		int nRetryCount = 0;
		int nMaxTryCount = 3;

	    // Any other -c value, or no -c at all, takes the direct agent route below.
	    if ( ((componentName != null) && (componentName.equalsIgnoreCase("controller"))) )
		{
			if (connAgent == null)  {
				// Up to three bind attempts; any exception, including one from the terminate call,
				// is printed and counts as a try. The loop ends as soon as a bind succeeds, even
				// if terminate then fails.
				while (!bBound && (nRetryCount < nMaxTryCount)) {
					try {
						nRetryCount++;
						bBound = getServer();
						if ( bBound ) {
							System.out.println(
							"ICS is shutting down the running agent :" + agentName);
							connAgent.Iterminate();
						}
					}
					catch (Exception e) {
						System.out.println(e.toString());
					}
				}
			}
			else {
				// NO_IMPLEMENT and TRANSIENT from the terminate call are swallowed, so main still
				// reaches exit status 0.
				try {
					System.out.println(
					"ICS is shutting down the running agent :" + agentName);
					connAgent.Iterminate();
				}
				catch (org.omg.CORBA.NO_IMPLEMENT nie) {
				}
				catch (org.omg.CORBA.TRANSIENT nie) {
				}
			}
		}

		else	{
			if (ieAgent == null)  {
				// Same three-try loop as the controller route, but exceptions are dropped
				// silently; getAgent prints its own message when a bind fails.
				while (!bBound && (nRetryCount < nMaxTryCount)) {
					try {
						nRetryCount++;
						bBound = getAgent();
						if ( bBound ) {
							System.out.println(
							"Shutting down the running agent :" + agentName);
							ieAgent.IshutdownImmediate();
						}
					}
					catch (Exception e) {
						// do nothing
					}
				}
			}
			else {
				try {
					System.out.println(
					"Shutting down the running agent :" + agentName);
					ieAgent.IshutdownImmediate();
				}
				catch (org.omg.CORBA.NO_IMPLEMENT nie) {
				}
				catch (org.omg.CORBA.TRANSIENT nie) {
				}
			}
		}
		// Reached both after a successful shutdown and after all tries failed, so the status alone
		// does not tell the two apart.
		System.exit(0);
	}


	static boolean getAgent()
	{
		boolean bound = false;
		try {
			// The object name is a plain concatenation, e.g. server "S1" and agent "Foo" give
			// "S1FooAgent".
			String strObjRef = serverName + agentName + "Agent";
			ieAgent = IConnAgentHelper.bind(orb,strObjRef);
			bound = true;
			System.out.println("Connected to Agent " + agentName);
		}
		catch (org.omg.CORBA.SystemException ex)
		{
			System.out.println("No response from agent " + serverName +
				agentName + ". It is probably not running yet.");
		}
		return bound;
	}


	/**
	 * Walks from the engine bound by server name to the connector, then to its agent, and returns
	 * false with a message if either lookup gives null. NO_IMPLEMENT and ICxServerError return
	 * false quietly, while other CORBA exceptions reach the retry loop in main.
	 */
	public static boolean getServer()
	{
		boolean bound = false;
		try {
			IEngineOperations ics = IEngineHelper.bind(orb, serverName);
			IConnectorOperations iconnector = ics.IgetConnector(agentName);
			if (iconnector != null)
			{
				connAgent = iconnector.IgetConnectorAgent();
				if (connAgent != null) {
					bound = true;
					System.out.println(new Date().toString()  +
						" Connected to Interchange Server \"" + serverName);
				}
				else
					System.out.println(new Date().toString() +
						"Controller cannot get IConnectorAgent IDL interface handle for agent " +
						agentName );
			}
			else
				System.out.println(new Date().toString() +
					" ICS cannot get ConnectorAgent for agent " + agentName);
		}
		catch (org.omg.CORBA.NO_IMPLEMENT e)
		{
			return false;
		}
		catch (IdlStubs.ICxServerError ex) {
			return false;
		}
		return bound;
	}
}
