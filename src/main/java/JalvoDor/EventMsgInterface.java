package JalvoDor;

import PrineVel.BusinessObject;
import PrineVel.CxContext;
import PrineVel.Exceptions.MonitorException;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Exceptions.TransportException;
import PrineVel.Messaging.BusObjMsgObject;
import PrineVel.Messaging.DataCommSession;
import PrineVel.Messaging.DeliveryProxy;
import PrineVel.Messaging.MQSeries.CxMQSession;
import PrineVel.Messaging.MQSeries.CxMQStatistics;
import PrineVel.Messaging.MsgDriver;
import PrineVel.Messaging.ReceiverCallback;
import PrineVel.Messaging.TransactionBusObjMsgObject;
import PrineVel.Messaging.UntypedMsgObject;
import PrineVel.ReturnStatusDescriptor;
import PrineVel.StringMessage;

public class EventMsgInterface implements ReceiverCallback, DeliveryProxy
{
  /**
   * Contains copyright/trademark information
   */
  public static final String copyrights = "Licensed Material - Property of Example Corp. Example(R) Servers(R) Version 4.1, 5724-C10. (C) Copyright Example Corp. 1997-2002 - All Rights Reserved. US Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  protected String ListenQ;
  protected String SendQ;
  protected DataCommSession dvrSession;
  protected AgentBusinessObjectManager agentBOM;
  private boolean initFailed = true;
  private boolean messageTransportFailed = false;
  private static final int SENDBUSOBJ = 1;
  private static final int SENDSTATUS = -1;
  private static int FAILURE_EXIT_STATUS = -1;
  private CxMQStatistics mqstats;
  private int currentDepth;
  private int maximumDepth;
  private boolean queueStatusRead = false;

  /**
   * Default Constuctor
   */
  protected EventMsgInterface()
  {
  }

  /**
   * Contructor for EventMsgInterface
   *
   * @param agentBOM AgentBusinessObjectManager
   */
  public EventMsgInterface(AgentBusinessObjectManager agentBOM)
  {
    this.agentBOM = agentBOM;
  }

  /**
   * Starts the publisher, then listens for the server's requests.
   */
  public void startQueues() throws MsgDrvException
  {
        /* start our publisher */

        startPublisher ();
        dvrSession.listen(ListenQ, this);
  }


  /**
   * Method that creates session, unless it was already created successfully.
   *
   * @throws TransportException if the messaging could not be initialized or started
   */

  public void createSession()
    throws TransportException
  {
    if (!initFailed)
    {
      return;
    }

    try
    {
      // initialize and start our message queues
      initMessaging();
      startQueues();
    }
    catch (MsgDrvException e)
    {
      initFailed = true;

      throw new TransportException(e.getExceptionObject());
    }
  }


  /**
   * Initialize the queue names and the MsgDrv object
   *
   * @throws MsgDrvException if the session cannot be created
   */
  protected void initMessaging()
    throws MsgDrvException
  {
	
    ListenQ = AppEndConfig.getConfig().getConfigProp("ListenQueue");
    SendQ = AppEndConfig.getConfig().getConfigProp("SendQueue");
    dvrSession = new MsgDriver().createSession(AppEnd.getTheEnd().getConnectorName());
  }

  /**
   * Start the publisher.
   *
   * @throws MsgDrvException if publishing to the send queue fails
   */
  private void startPublisher() throws MsgDrvException
  {
    agentBOM.logMsg(CxContext.msgs.generateMsg(17053, 5, SendQ).getFormattedMsg(), 5);
    try
    {
      dvrSession.publish(SendQ);
      initFailed = false;
    }
    catch (MsgDrvException mqe)
    {
      initFailed = true;
      throw mqe;
    }
  }

  /**
   * Callback method to handle publisher messages
   *
   * @param msgObj the message object
   */
  public void receiverCallback(BusObjMsgObject msgObj)
  {
    String receivedBOString = (String)msgObj.getMsg();
    String receivedCookie = msgObj.getTag();
    boolean trnxLevel = false;

    if (msgObj instanceof TransactionBusObjMsgObject)
    {
      trnxLevel = true;
    }

    if (agentBOM.getConnState() != 6)
    {
      gotBusObj(receivedBOString, msgObj.getMagicId(), trnxLevel, receivedCookie);
    }
    else
    {
      if (AppEndConfig.traceLevel >= 2)
      {
        agentBOM.trace("Business Object ignored - currently inactive.");
      }
    }
  }


  /**
   * Callback method to handle publisher messages
   *
   * @param msgObj the message object
   */
  public void receiverCallback(UntypedMsgObject msgObj)
  {
    String msgName = msgObj.getName();

    if (AppEndConfig.traceLevel >= 2)
    {
      agentBOM.trace("Untyped Message ignored - " + msgName);
    }

  }


  /**
   * Method that is called when an event is sent over the queue
   *
   * @param eventBuffer the string buffer of the event sent
   * @param cookie the cookie to identify the event
   * @param transFlag true for a transactional business object
   * @param cxID the tag of the received message
   */
  private void gotBusObj(String eventBuffer, String cookie, boolean transFlag, String cxID)
  {
    StringBucket BOBuf = new StringBucket(eventBuffer);
    int status = 0;
    ReturnStatusDescriptor returnStatus = new ReturnStatusDescriptor();

    if (AppEndConfig.traceLevel >= 3)
    {
      agentBOM.trace("Received BusObj from Message Queue.");
    }

    // the agent is not in an active state so return an ack immediately

    if (agentBOM.getConnState() == 6)
    {
      postAckWithCookie(Integer.toString(-1), cookie, null);
      agentBOM.logMsg(CxContext.msgs.generateMsg(17055, 7, eventBuffer).getFormattedMsg(), 7);
        return;
    }



/* And send the event through the agentBOM to the app */

    status = agentBOM.DoVerbFor(BOBuf, cookie, transFlag, cxID, returnStatus);

    if (checkStatus(status, 6, "DoVerbFor()") == -1) //status error.  post an ack back to collab.
    {
      if (returnStatus.getErrorString() != null && !returnStatus.getErrorString().equals(""))
      {
        postAckWithCookie(Integer.toString(status), cookie, returnStatus);
      }
      else
      {
        postAckWithCookie(Integer.toString(status), cookie, null);
      }
      if (AppEndConfig.traceLevel >= 3)
      {
        agentBOM.trace("Returning Ack to Interchange for BusObj, Status from Connector: " + status);
      }
    }
    else //pass back bus obj to subscriber.
    {
      if (AppEndConfig.traceLevel >= 3)
      {
        agentBOM.trace("Returning BusObj to Interchange for BusObj, Status from Connector: " + status);
      }
      returnStatus.setStatus(status);
      postBusObj(returnStatus, BOBuf.content, cookie);
    }
    if (status == -2)
    {
      System.exit(FAILURE_EXIT_STATUS);
    }
  }

  /**
   * Method that posts a business object with its return status to the shared queue
   *
   * @param returnStatus the return status sent with the business object
   * @param BusObj the business object string
   * @param cookie the cookie received and to be sent
   */
  private int postBusObj(ReturnStatusDescriptor returnStatus, String BusObj, String cookie)
  {
    if (AppEndConfig.traceLevel >= 3)
    {
      agentBOM.trace("Posting BusObj to Interchange.");
    }

    try
    {
      BusObjMsgObject msgObj = new BusObjMsgObject(BusObj, cookie);

      if (returnStatus.getErrorString() == null || returnStatus.getErrorString().equals(""))
      {
        returnStatus.setErrorString("null");
      }
      msgObj.setReturnObj(returnStatus);
      dvrSession.send(msgObj);
    }
    catch (MsgDrvException mqe)
    {
      agentBOM.logMsg(mqe.getMessage(), 6);
      agentBOM.terminate();
      System.exit(FAILURE_EXIT_STATUS);
    }
    return 0;
  }

  /**
   * Called from the agentBOM when an event is processed by the app.
   * The event is posted to the shared queue
   * @param busObj the business object of the event
   * @throws TransportException declared by DeliveryProxy
   */
  public int deliverBusObj(BusinessObject busObj) throws TransportException
  {
    return postBusObj(busObj.toStringMessage().toString(),
                      "SubscriptionDelivery");
  }

  /**
   * Called when a business object string is to be delivered.
   * The event is posted to the shared queue
   * @param busObj the business object string
   * @throws TransportException declared by DeliveryProxy
   */
  public int deliverBusObj(String busObj) throws TransportException
  {
    return postBusObj(busObj, "SubscriptionDelivery");
  }

  /**
   * Method that Posts a message to the shared queue
   *
   * @param eventToPost the string buffer of the event sent
   * @param subID the id sent with the message
   */

  private int postBusObj(String eventToPost, String subID)
  {
    String queueName = null;

    if (AppEndConfig.traceLevel >= 3)
    {
      agentBOM.trace("Posting BusObj to Interchange.");
    }

    try
    {
      BusObjMsgObject msgObj = new BusObjMsgObject(eventToPost, subID);
      ReturnStatusDescriptor returnStatus = new ReturnStatusDescriptor();
      returnStatus.setErrorString("null");
	msgObj.setReturnObj(returnStatus);
// The queue depths are read from the SendQ only on the first send and then tracked locally,
// so the queue status is not queried on every send.
    	 queueName = AppEndConfig.getConfig().getConfigProp("SendQueue");
  		 CxMQSession cxMQ = (CxMQSession)dvrSession;	
  		 	if (queueStatusRead == false)
  		 	{
  		 		currentDepth = cxMQ.getCurrDepth(queueName);
  		 		maximumDepth = cxMQ.getMaxDepth(queueName);
  		 		queueStatusRead = true;
  		 	}
 
  		 	currentDepth+=1;
  			while (currentDepth >= (maximumDepth*0.9))
		{
				// sleep while the queue is at least 90 percent full

  		 		CxContext.log.logMsg("Poll Thread is Sleeping for 1 minute as current MQ Depth exceeds 90 percentile of Maximum Depth ");

				Thread.sleep(60000);
  		 		currentDepth = cxMQ.getCurrDepth(queueName);
  		 		maximumDepth = cxMQ.getMaxDepth(queueName);

		}
        dvrSession.send(msgObj);
    }
	 catch (MonitorException me)
	{
	  agentBOM.logMsg(CxContext.msgs.generateMsg(17052, 7, queueName, me.getMessage()).getFormattedMsg(), 7);
	  return -1;
	}
	 catch (InterruptedException ie)
	{
	  agentBOM.logMsg(CxContext.msgs.generateMsg(17052, 7, Thread.currentThread().toString(), ie.getMessage()).getFormattedMsg(), 7);
	  return -1;
	}
    catch (MsgDrvException mqe)
    {
      agentBOM.logMsg(mqe.getMessage(), 6);
      agentBOM.terminate();
      System.exit(FAILURE_EXIT_STATUS);
    }

    return 0;
  }


  /**
   * Method that posts a message ack to the shared queue
   *
   * @param status the status for the ack
   * @param cookie the cookie received and to be sent
   * @param rsd the return status with the error message, or null if there is none
   */
  private void postAckWithCookie(String status, String cookie, ReturnStatusDescriptor rsd)
  {
    if (AppEndConfig.traceLevel >= 3)
    {
      agentBOM.trace("Posting Ack with cookie " + cookie + " to Interchange.");
    }

    StringMessage sm = new StringMessage();

    sm.appendField("ACK");
    sm.appendField(status);


    try
    {
      UntypedMsgObject msgObj;

      if (rsd == null)
      {
        msgObj = new UntypedMsgObject(sm.toString() + "\u0003" + "ErrorMsgNotPresent", cookie, "ACK");
      }
      else
      {
        msgObj = new UntypedMsgObject(sm.toString() + "\u0003" + "ErrorMsgPresent" + "\u0003" + rsd.toStringMessage(), cookie, "ACK");
      }
      dvrSession.send(msgObj);
    }
    catch (MsgDrvException mqe)
    {
      agentBOM.logMsg(mqe.getMessage(), 6);
      agentBOM.terminate();
      System.exit(FAILURE_EXIT_STATUS);
    }
  }

  /**
   * Method that interpret the return codes from the appsideconnector
   *
   * @param status the status to check
   * @return 1 if the status is 1 or -5, otherwise -1
   */
  protected int checkStatus(int status, int severity, String sourceLocation)
  {
    int stat = -1;
    int ssc = 1;

    if (status == ssc || status == -5)
    {
      stat = ssc;
    }

    if (status < 0)
    {
      switch (status)
      {
          case -5:
                  agentBOM.logMsg(CxContext.msgs.generateMsg(17057, 5).getFormattedMsg(), severity);
                  break;
          case -3:
              agentBOM.logMsg(CxContext.msgs.generateMsg(17059, severity, sourceLocation).getFormattedMsg(), severity);
              break;
          case -2:
              agentBOM.deactivate();
              break;
          case -1:
              break;
          default:
              agentBOM.logMsg(CxContext.msgs.generateMsg(17060, severity, sourceLocation, Integer.toString(status)).getFormattedMsg(), severity);
      }

      if (severity == 7)
      {
        System.exit(-1);
      }
    }

    return stat;
  }

  /**
   * No-operation.
   */
  public void benchSync(Object objServer)
  {
    return;
  }

  /**
   * No-operation.
   */
  public void benchSync(Object objServer, boolean executeHotStart)
  {
    //no-op
  }

  /**
   * Method that deactivates the connector
   */
  public void deactivate()
  {
		dvrSession.suspendMessaging();
  }

  public void activate()
  {
	  dvrSession.resumeMessaging();
  }


  /**
   * Stopping a session is not supported; always throws a TransportException.
   */
  public void stopSession()
    throws TransportException
  {
    throw new TransportException(null);
  }

  /**
   * Method that sets the message transport failure flag.
   *
   * @param flag True if the message transport failed, false otherwise
   */
  private void setMessageTransportFailed (boolean flag)
  {
    messageTransportFailed = flag;
  }


  /**
   * Method that gets the message transport failure flag.
   *
   * @return True if the message transport failed, false otherwise
   */
  public boolean getMessageTransportFailed()
  {
    return messageTransportFailed;
  }
}
