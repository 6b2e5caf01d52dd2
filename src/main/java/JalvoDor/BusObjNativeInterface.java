package JalvoDor;

import PrineVel.BusObjSpec;
import PrineVel.BusinessObject;
import PrineVel.ConnectorFrameworkVersion;
import PrineVel.CxContext;
import PrineVel.CxExceptionObject;
import PrineVel.CxMsgFormat;
import PrineVel.CxVector;
import PrineVel.CxVersion;
import PrineVel.Exceptions.BusObjSpecNameNotFoundException;
import PrineVel.Exceptions.CxObjectInvalidAttrException;
import PrineVel.Messaging.MQSeries.CxMQStatistics;
import PrineVel.ReturnStatusDescriptor;
import PrineVel.StringMessage;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *
 * This class is the Java/Native Code Wrapper Class to the
 * Native Application-Specific Part of the Connector.
 *
 */
public class BusObjNativeInterface implements AppSideOperations
{
    /**
    * Contains copyright/trademark information
    */
   public static final String copyrights =
         "Licensed Material - Property of Example Corp. Example(R) Servers(R) Version 4.1, 5724-C10. (C) Copyright Example Corp. 1997-2002 - All Rights Reserved. US Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private CxMsgFormat msgs;
    private int idNum = 0;
    private AgentBusinessObjectManager theAgentBOM;
	static private String javaJNIInterfaceVersion = "4.1.0.0"; //do not change
	private CxMQStatistics mqstats;

    /**
     * Contructor for BusObjNativeInterface
     *
     * @param theAgentBOM AgentBusinessObjectManager
     */
    public BusObjNativeInterface(AgentBusinessObjectManager theAgentBOM)
    {
        this.theAgentBOM = theAgentBOM;
        String DLLFileName;


        if (AppEnd.getTheEnd().isConnectorInVersionMode())
          DLLFileName = AppEnd.getTheEnd().getCmdLineArg("DLLFileName");
		  else
          DLLFileName = AppEnd.getTheEnd().getDLLFileName();
		
		try
		{

          System.loadLibrary("CwConnector");      
          System.loadLibrary(DLLFileName);
		}
        catch (UnsatisfiedLinkError e)
        {
			if (AppEnd.getTheEnd().isConnectorInVersionMode())
			{
				System.out.println("Unable to load "+ DLLFileName+". "+ e.getMessage());
			}
			else
			{
			  String logMsg = CxContext.msgs.generateMsg(17015, 7, DLLFileName, e.getMessage()).getFormattedMsg();
			  logMsg(logMsg, 7);

			}
			System.exit(-1);   
        }

        if (AppEndConfig.traceLevel >= 2)
        {
          theAgentBOM.trace("Loaded App Connector: " + DLLFileName);
        }

    if (AppEnd.getTheEnd().isConnectorInVersionMode())
    {
     System.out.println("The version of the application specific part of the connector is " + n_getVersion());
	 System.exit(0);
    }


        //	Here we don't want to generate messages in the common message file.
        //	Only generate messages specific to the connector.
        String messageFileName = AppEndConfig.getConfig().getConfigProp("MessageFileName");

        if (messageFileName != null)
        msgs = new CxMsgFormat(messageFileName, "", null);
	}

    /**
     * Reloads the connector-specific message file.
     */
    public void setMessagingFile()
    {
		String messageFileName = AppEndConfig.getConfig().getConfigProp("MessageFileName");
        msgs = new CxMsgFormat(messageFileName, "", null);
    }

    public String getPerfMonitors()
    {
		return n_getPerfMonitors();
	}

	protected native String n_getPerfMonitors();




    /**
     * Subscribe to a Business Object/Verb in the Application
     *
     * @param BO String
     * @param verb String
     * @return int
     */
    public int SubscribeTo(String BO, String verb, int release)
    {
        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Received Subscription Request.");
        }

        return n_SubscribeTo(BO, verb, release);
    }


    protected synchronized native int n_SubscribeTo(String BO, String verb, int version);

  /**
	* Used to determine if connector is subscribed for the given business object and verb.
	*/
  public boolean isSubscribed(String boName, String verb)
  {
	  if (AppEndConfig.traceLevel >= 2)
		  theAgentBOM.trace("Checking if subscribed to BO=" + boName + ", Verb=" + verb);
	  return n_isSubscribed(boName, verb);
  }

  private synchronized native boolean n_isSubscribed(String boName, String verb);

  private String getCDKVersion()
  {
    return n_CDKVersion();
  } 
  
  private String getCJNIVersion()
  {
    return n_CJNIVersion();
  } 
    
  protected synchronized native String n_CDKVersion();
  protected synchronized native String n_CJNIVersion();


  public int updateSubscription(String BO, String Verb, int version, int LBFlag)
  {
    if (AppEndConfig.traceLevel >= 2)
    {
      theAgentBOM.trace("Received Update Subscription Request.");
    }

    return n_UpdateSubscription(BO, Verb, version, LBFlag);
  }

  protected synchronized native int n_UpdateSubscription(String BO, String verb, int version, int LBFlag);

    /**
     * Cancels a subscription; a missing verb means the latest version.
     *
     * @param BO String
     * @param verb String
     * @param subID String
     * @return int
     */
    public int CancelSub(String BO, String verb, String subID)
    {
        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Received Subscription Cancellation.");
        }

        if (verb == null)
        {
           verb = CxVersion.LATESTVERSION.toString();
        }


        return n_CancelSub(BO, verb, subID);
    }


    protected synchronized native int n_CancelSub(String BO, String verb, String subID);


    public int DoVerbFor(StringBucket BusObjBuffer,  String cookieOrkeyValue, boolean trnxFlag,
    ReturnStatusDescriptor returnStatus)
    {
        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Calling App Connector doVerbFor Operation.");
        }

		return  n_DoVerbFor(BusObjBuffer, trnxFlag, returnStatus);
	}

    protected synchronized native int n_DoVerbFor(StringBucket BOBufInOut, boolean trnxFlag, ReturnStatusDescriptor returnStatus);

    /**
     * Delivers a business object received from the app connector to the Interchange.
     *
     * @param BusObj String
     * @return int
     */
    public int GotEventFromApp(String BusObj)
    {

        int ret_status = -1;

        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Received BusObj from App Connector.");
        }

        if (theAgentBOM.getConnState() != 4)
        {
            logMsg("Failed to post event to Interchange since connector is not active");
            ret_status = -9;
        } else {

        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Posting to Interchange.");
        }

        ret_status = theAgentBOM.deliverBusObj(BusObj);
		}

        return ret_status;
    }

    /**
     * Checks the JNI interface version, initializes the native part and
     * hands it all known business object specs.
     *
     * @param cxVer CxVersion
     * @return int
     */

    public int init(CxVersion cxVer)
    {
        String CDKVersion = null;
		Enumeration busObjSpecs = CxContext.getSpecDir().getSpecList();


        if (AppEndConfig.traceLevel >= 2)
        {
          theAgentBOM.trace("Initializing App Connector.");
        }

		String cjniVersion = getCJNIVersion();
		
		if (!javaJNIInterfaceVersion.equalsIgnoreCase(cjniVersion))
		{
			String logMsg = CxContext.msgs.generateMsg(17200, 6, javaJNIInterfaceVersion, cjniVersion).getFormattedMsg();
			logMsg(logMsg, 6);
			return -1;
		}

		if (AppEndConfig.traceLevel >= 2)
		{
			String logMsg = CxContext.msgs.generateMsg(17201, 5, javaJNIInterfaceVersion, cjniVersion).getFormattedMsg();
			logMsg(logMsg, 5);

		}
        
        
		 //Initialize the native application part of the connector
        CDKVersion = getCDKVersion();        
		
		
        int nativeInitStatus = n_init(CDKVersion,AppEnd.getTheEnd().getDLLFileName());

        if (nativeInitStatus == 0)
        {
            String logMsg = CxContext.msgs.generateMsg(17016, 5,
            AppEnd.getTheEnd().getConnectorName(), n_getVersion(),
            ConnectorFrameworkVersion.getVersion().toString(), CDKVersion).getFormattedMsg();
            logMsg(logMsg, 5);

			while(busObjSpecs.hasMoreElements())
			{
				gotBusObjSpec(((BusObjSpec)busObjSpecs.nextElement()).toStringMessage().toString());
			}

        }

        return nativeInitStatus;
    }

    protected synchronized native int n_init(String CDKVersion,String appFileName);
    protected synchronized native String n_getVersion();

    public void gotBusObjSpec(String busObjSpec)
	{
		n_gotBusObjSpec(busObjSpec);
	}

    private synchronized native void n_gotBusObjSpec(String busObjSpec);

    public int terminate()
    {

        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Terminating App Connector.");
        }

        return n_terminate();
    }

    protected synchronized native int n_terminate();

    public int poll()
    {

        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Polling App Connector.");
        }

        return n_poll();
    }

    protected synchronized native int n_poll();

    /**
     * Returns a configuration property for the app connector.
     *
     * @param query_string String
     * @return String
     */
    public static String getConfigProp(String query_string)
    {
        AppEndConfig cfg_ptr = AppEndConfig.getConfig();
        String propVal = null;
        

        if (AppEndConfig.traceLevel >= 2)
        {
        	CxContext.trace.write(AppEnd.getTheEnd().getConnectorName(), "ConnectorAgent", "      ", "App Connector requests config property: " + query_string);
        }

        if (query_string.equals("ConnectorName"))
        {
            // Do not give the real connector name to the app specific side
            //    if running a cluster.
            if (cfg_ptr.isThisASlave())
            {
                query_string = "MasterName";
            }
        }

        propVal = cfg_ptr.getConfigProp(query_string);

        return propVal;
    }
	
	
	 public static String getDeltaSupport(String boName)
    {
        
        if (AppEndConfig.traceLevel >= 2)
        {
        	CxContext.trace.write(AppEnd.getTheEnd().getConnectorName(), "ConnectorAgent", "      ", "      ", "App Connector requests delta support property for: " + boName);
        }    
        
        return AppEndConfig.getConfig().getDeltaSupport(boName);
        
    }
    
    

    /**
     *
     *
     * @param errString String
     */
    public void logMsg(String errString)
    {
        theAgentBOM.logMsg(errString);
    }

    /**
     *
     *
     * @param errString String
     * @param severity int
     */
    public void logMsg(String errString, int severity)
    {
        theAgentBOM.logMsg(errString, severity);
    }

    /**
     * Builds a formatted message; bindVarList holds the comma-separated bind variables.
     */
    public String generateMsg(int lognum, int severity, String sourceLocation,  int msgFileCode,  int numBindVars, String bindVarList)
	{

		String messageKind = "connector-specific";

        if (AppEndConfig.traceLevel >= 2)
        {
        	if (msgFileCode == 1)
				messageKind = "generic";

			if (AppEndConfig.traceLevel >= 1)
				theAgentBOM.trace("App Connector requests message number: " + lognum + ". Message type: " + messageKind);
        }

		StringTokenizer tk = new StringTokenizer(bindVarList, ",");
		String bvar = null;
		CxVector msgArgs = null;
		CxExceptionObject eobj = null;

		msgArgs = new CxVector(numBindVars);

		try
		{
			while((bvar = tk.nextToken() ) != null)
				msgArgs.addElement(bvar);
		}
		catch(NoSuchElementException e)
		{
		}

		//If the message is a common message, or the connector specific message file
		//hasn't been initialized, just generate the message from the default
		//message file.
		if(msgs == null || msgFileCode == 1)
			eobj = CxContext.msgs.generateMsg(lognum, severity, msgArgs, sourceLocation);
		else
		{
			//else a connector specific message and the message file exists.  Generate the message
			//from the common message file if specified in the connector properties or if the message
			//is not found within the connector specific message file.
			if (AppEnd.COMMONMESSAGEFILENAME.equalsIgnoreCase(msgs.getMsgFileName()))
			{
				if(theAgentBOM.commonMsgFile != null)
					eobj = theAgentBOM.commonMsgFile.generateMsg(lognum, severity, msgArgs, sourceLocation);
				else // not loaded: the connector's file is the common file too
					eobj = msgs.generateMsg(lognum, severity, msgArgs, sourceLocation);
			}
			else //check if msg exists in connector specific...
			{
				if(msgs.msgExists(lognum) || theAgentBOM.commonMsgFile == null)
					eobj = msgs.generateMsg(lognum, severity, msgArgs, sourceLocation);
				else
					eobj = theAgentBOM.commonMsgFile.generateMsg(lognum, severity, msgArgs, sourceLocation);
			}
		}

		return eobj.getFormattedMsg();
    }

    /**
     *
     *
     * @return AgentBusinessObjectManager
     */
    public AgentBusinessObjectManager getTheMsgInterface()
    {
        return theAgentBOM;
    }

    /* (non-Javadoc)
     * @see JalvoDor.AppSideOperations#getAppConnector()
     */
    public ConnectorInterface getAppConnector()
    {
		return null;
    }

    /* (non-Javadoc)
     * @see JalvoDor.AppSideOperations#suspend()
     */
    public void suspend()
    {
        n_suspend();
    }


    protected synchronized native void n_suspend();


    /* (non-Javadoc)
     * @see JalvoDor.AppSideOperations#resume()
     */
    public void resume()
    {
        n_resume();
    }


    protected synchronized native void n_resume();


    /* (non-Javadoc)
     * @see JalvoDor.AppSideOperations#consumeSync(java.lang.String, JalvoDor.StringBucket, JalvoDor.StringBucket)
     */
    public void consumeSync (String verb, StringBucket busObj, StringBucket statusDescriptor)
    {
        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("Received Consume BusObj from App Connector.  Posting to Interchange.");
        }

		try{
		        BusinessObject prBusObj = new BusinessObject(new StringMessage(busObj.content, true));
		        ReturnStatusDescriptor returnObject = new ReturnStatusDescriptor(new StringMessage(statusDescriptor.content, ReturnStatusDescriptor.DELIMITER));

		        theAgentBOM.consumeSync(verb, prBusObj, returnObject);

		        busObj.content = prBusObj.toStringMessage().toString();
		        statusDescriptor.content = returnObject.toStringMessage().toString();
				 }catch(BusObjSpecNameNotFoundException bo){
    				if (AppEndConfig.traceLevel >= 2)
			        {
			            theAgentBOM.trace("BusObjNativeInterface.consumeSync error:" + bo.toString());
			        }
				statusDescriptor.content = "-1" + ReturnStatusDescriptor.DELIMITER + bo.getMessage();

		}
		catch(CxObjectInvalidAttrException ia)
		{
    				if (AppEndConfig.traceLevel >= 2)
			        {
			            theAgentBOM.trace("BusObjNativeInterface.consumeSync error:" + ia.toString());
			        }
				statusDescriptor.content = "-1" + ReturnStatusDescriptor.DELIMITER + ia.getMessage();
		}

    }

    /* (non-Javadoc)
     * @see JalvoDor.AppSideOperations#getCollabNames()
     */
    public String getCollabNames()
	{
        if (AppEndConfig.traceLevel >= 2)
        {
            theAgentBOM.trace("getCollabNames called");
        }
        StringMessage resultMsg = new StringMessage();
        String result[] = theAgentBOM.getCollabNames();
        if (result != null)
        {
            for (int count = 0; count < result.length; count++)
            {
                resultMsg.appendField(result[count]);
            }
        }
		return resultMsg.toString();
    }

    public void setTraceLevel(String traceLevelString)
    {
		if (AppEndConfig.traceLevel >= 2)
		{
			theAgentBOM.trace("Updating trace level.");
		}
		int traceLevelInt = Integer.parseInt(traceLevelString);
		n_setTraceLevel(traceLevelInt);
    }

    private synchronized native void n_setTraceLevel(int traceLevelInt);

    /**
     * Writes a trace entry when the configured trace level is at least currentTraceLevel.
     *
     * @param source String not used
     * @param currentTraceLevel int
     */
    public void TraceWrite(String source, int currentTraceLevel, String traceMessage, String collab, String led)
    {

        if (AppEndConfig.traceLevel >= currentTraceLevel)
        {
            theAgentBOM.trace(traceMessage, collab, led); 

        }
    }
    
    /**
     * Is agent capable of polling
     * 
     */
    public boolean isAgentCapableOfPolling()
    {
      AppEndConfig aeCfg = AppEndConfig.getConfig();
      if (aeCfg.isThisAMasterWithoutSlaves() ||
                  aeCfg.isThisAPollingSlave())
      {
          return true;
      }
      return false;
  }

}
