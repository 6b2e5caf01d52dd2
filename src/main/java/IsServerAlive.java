/*
 * Checks whether a named server answers over CORBA. main parses -s, -u, -p and -q, then initOrb
 * binds to the engine and, unless quick mode is on, logs in and asks IserverUp. The process exits
 * with 0 and a "Connected" message when initOrb returns true. Otherwise, including when initOrb
 * throws a RuntimeException, it exits with 1.
 */
import IdlStubs.ICxServerError;
import IdlStubs.IEngine;
import IdlStubs.IEngineHelper;
import IdlStubs.IReposSession;

import com.inprise.vbroker.CORBA.ORB;

import java.util.Properties;

import org.omg.CORBA.NO_IMPLEMENT;

public class IsServerAlive
{
  public static final String copyrights =
  "Licensed Material - Property of IBM " +
  "IBM(R) CrossWorlds(R) Servers(R) Version 4.1, 5724-C10. " +
  "(C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or" +
  "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	static IEngine ieServerEngine;
  static IReposSession reposSession;

	static String serverName;
	static String userName = "admin";
	static String password = "null";

	static boolean quickMode = false;

	private static void usage() {
    System.out.println(System.getProperty("line.separator") + "Usage: IsServerAlive -sserverName [-uUsername -pPassword]");
	}

	public static void main(String[] args)
	{
		// With no arguments it prints usage and exits with 1; without -s, serverName stays null.
		if (args.length < 1) {
			usage();
			System.exit(1);
		}

		// Every argument must start with '-' and use a known letter, or the program prints usage
		// and exits with 1.
		for(int i = 0; i < args.length; i++) {
			if(args[i].charAt(0) == '-') {
				switch(args[i].charAt(1)) {
				case 's':
					serverName = args[i].substring(2);
					break;
				case 'u':
					userName = args[i].substring(2);
					break;
				case 'p':
					password = args[i].substring(2);
					break;
				case 'q':
					quickMode = true;
					break;
				default:
					usage();
					System.exit(1);
				}
			}
			else {
				usage();
				System.exit(1);
			}
		}
		
		
		boolean connected = false;
		try {
			connected = initOrb(serverName, userName, password);
		}
		catch(RuntimeException e) {
			connected = false;
		}

		if (!connected) {
			System.out.println("Unable to connect to server " + serverName);
			System.exit(1);
	  }
		
		System.out.println("Connected to server " + serverName);
		System.exit(0);
	}


	public static boolean initOrb(String serverName, String userName, String password) {

		ORB lORBHandle;

		try {

			String[] orbArgs = null;
			Properties properties = System.getProperties();
    	// System.getProperties returns the process-wide object, so the flag stays set for the
    	// whole process.
    	properties.put("vbroker.orb.enableNullString", "true");
			// If init returns some other ORB class, the cast throws ClassCastException, which main
			// catches as a RuntimeException.
			lORBHandle = (ORB)org.omg.CORBA.ORB.init(orbArgs, properties);

			ieServerEngine = IEngineHelper.bind(lORBHandle, serverName);
			// Quick mode counts a successful bind as alive, skipping both login and the IserverUp
			// check.
			if(quickMode)
				return true;
			reposSession = ieServerEngine.IgetRepositorySession(userName,password);
		
			if( ieServerEngine.IserverUp() )
				return true;
		
			return false;
		}
		catch(ICxServerError e) {
			return false;
		}
		catch(NO_IMPLEMENT e) {
			return false;
		}
	}
}
