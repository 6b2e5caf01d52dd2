/*
 * Reads messages from one MQ queue on its own thread and hands each one to a receiver callback as
 * an untyped, business object or transaction business object message object, chosen by the type in
 * the mapped header. The constructor reads the messaging settings, sets the MQ client environment,
 * connects to the queue manager and opens the queue for both browsing and input, so it must
 * succeed before run starts. run picks one of two browse-based loops, and listen is a separate
 * loop that removes each message as it reads it. The browse-based loops look at a message first
 * and remove it later, storing subscription events persistently at the point the loop chooses. The
 * listening thread and the control methods share the isSuspended and shutdownRequested flags and
 * the runSemaphore monitor, and reconnect replaces the manager and queue handles whenever a get
 * fails with anything other than an empty queue.
 */
package PrineVel.Messaging.MQSeries;

import Connector.BusObjManager;

import PrineVel.BusinessObject;
import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.CxVector;
import PrineVel.EngineGlobals;
import PrineVel.EngineInterface;
import PrineVel.Exceptions.CxEngineObjectNotFound;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Messaging.BusObjMsgObject;
import PrineVel.Messaging.CommonListener;
import PrineVel.Messaging.CxMsgHeader;
import PrineVel.Messaging.DataCommSession;
import PrineVel.Messaging.MsgDriver;
import PrineVel.Messaging.MsgUtil;
import PrineVel.Messaging.ReceiverCallback;
import PrineVel.Messaging.TransactionBusObjMsgObject;
import PrineVel.Messaging.UntypedMsgObject;
import PrineVel.WIPServices.MsgContext;
import PrineVel.WIPServices.WIPKey;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

/**
 * Runnable so that run can be the body of the listening thread, while suspendListener,
 * resumeListener and stopListener are called from other threads, or from the loop itself when a
 * reconnect fails.
 */
public class CxMQListener extends CommonListener implements Runnable {

  public static final String copyrights  = "Licensed Material - Property of Example Corp. Example(R) Sample(R) Servers(R)"+
                                           " Version 4.1, 5724-C10. (C) Copyright Example Corp. 1997-2002 - "+
                                           "All Rights Reserved. US Government Users Restricted Rights - Use,"+
                                           " duplication ordisclosure restricted by GSA ADP Schedule "+
                                           "Contract with Example Corp.";

  /**
   * Opened with both input and browse options so that one handle can browse a message and later
   * remove it. reconnect replaces it and finalize closes it.
   */
  private MQQueue getQueue;
  private String  queueName;
  /**
   * Replaced by every successful getQMgrConnection call.
   */
  private MQQueueManager qMgr;
  /**
   * Kept so that reconnect can connect to the same queue manager the constructor used.
   */
  private String qMgrName;
  /**
   * Looked up once in run. It stays null if the engine is absent or the connector is not found,
   * and wipQueueListen checks it for null before asking about delayed subscribers.
   */
  private BusObjManager bom;

  /**
   * Private and not assigned anywhere else in this class, so recoverEvents always passes false.
   */
  private boolean benchMarking = false; 
  /**
   * Monitor that a suspended loop waits on; resumeListener notifies it.
   */
  private Object  runSemaphore = new Object();
  /**
   * Volatile so that getSuspended can read the latest value without taking the object lock.
   */
  private volatile boolean isSuspended = false;
  /**
   * Set at the very start of run and reported by getInitStatus.
   */
  private boolean initStatus = false;
  /**
   * Read and written only through synchronized methods, so a stop set on one thread is seen by the
   * listening thread.
   */
  private boolean shutdownRequested = false;
  /**
   * Kept in milliseconds, because it is the wait time given to the MQ get options.
   */
  private int waitInterval;

  /**
  * constructor
  */
  public CxMQListener(String connectorName, String queueName, ReceiverCallback rc, DataCommSession dcs) throws MsgDrvException { 
    super(connectorName, rc, dcs);
    this.queueName = queueName;

    // Filled in only on the failure paths, where it becomes the detail of the logged or thrown
    // message.
    String errorText = null;
    int port;
    qMgrName = null;
    String hostname = null;
    String channel = null;
 
    /* Get attribute values*/
    try {
      // If any of these three attributes cannot be read, the constructor logs the error and
      // returns without throwing, which leaves qMgr and getQueue unset.
      qMgrName = CxContext.config.getAttrValue("MESSAGING", "QUEUE_MANAGER");
      hostname = CxContext.config.getAttrValue("MESSAGING", "HOST_NAME");
      channel = CxContext.config.getAttrValue("MESSAGING", "CLIENT_CHANNEL");
    } catch( CxConfigException x ) {
      errorText = CxContext.msgs.generateMsg(9001, 7, "MQSERIES") + x.getMessage();
      CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, errorText));
      return;
    }
    try {
      // The setting is in seconds, so a value of 30 gives 30000 ms. A missing value or one that is
      // not a number falls back to 20000.
      waitInterval = Integer.parseInt(CxContext.config.getAttrValue("MESSAGING", "WAIT_INTERVAL")) * 1000;  // convert from seconds to milliseconds
    } catch (Exception px ) {
      waitInterval = 20000;  // default to 20 seconds
    }
 
    try {
      // A missing PORT leaves port at 0, so MQEnvironment.port is not changed. A PORT that is not
      // a number is logged, and the constructor returns just as it does for a missing connection
      // attribute.
      String portStr = CxContext.config.getAttrValue("MESSAGING", "PORT" );
      port = Integer.parseInt(portStr);
    } catch( CxConfigException x ) {
      port = 0; // Indicates to use the default
    } catch( NumberFormatException x ) {
      errorText = CxContext.msgs.generateMsg(9001, 7, "MQSERIES") + x.getMessage();
      CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, errorText));
      return;
    }
 
    // MQEnvironment fields are static, so they must be set before getQMgrConnection creates the
    // MQQueueManager that reads them. They also affect every later client connection in the
    // process.
    MQEnvironment.hostname = hostname;  
    if (port != 0) MQEnvironment.port = port;
    MQEnvironment.channel = channel;    
 
    // keep reason code MQRC_NO_MSG_AVAILABLE out of the MQ log
    try {
      // A failure to register the exclusion is ignored, because it only affects what the MQ log
      // records.
      MQException.logExclude(MQC.MQRC_NO_MSG_AVAILABLE);
    } catch (Exception e) {
      // ignore
    }

    // CONNECT TO QUEUE MANAGER
    if (getQMgrConnection(qMgrName)==false) {
      // getQMgrConnection has already logged the MQ reason, so this exception only signals that
      // the connection failed.
      throw new MsgDrvException(CxContext.msgs.generateMsg(9051, 6));
    }
 
    // ACCESS QUEUE
    try {
      // Browse access lets the WIP loops read a message without removing it, and input access lets
      // them remove it later. The quiescing option makes calls fail while the queue manager is
      // shutting down.
      getQueue = qMgr.accessQueue(this.queueName,
                                  MQC.MQOO_INPUT_AS_Q_DEF |
                                  MQC.MQOO_BROWSE |
                                  MQC.MQOO_FAIL_IF_QUIESCING,
                                  qMgrName,
                                  null,   
                                  null); 
      if (MsgDriver.myTrace.isEnabled(1))
        CxContext.trace.write("MESSAGING", "   ", CxContext.msgs.generateMsg(9026, 4, queueName).getMsg());
      
   } catch (MQException e) {
      CxVector params = new CxVector(1);
      params.addElement(queueName);
      errorText = CxContext.msgs.generateMsg(9004, 7, params, CxMQSession.getMQException(e)).getMsg();
      // Disconnects before throwing so that a failed construction does not keep a manager
      // connection open. Errors from the disconnect are ignored.
      try { qMgr.disconnect(); } catch (MQException x) {}
      throw new MsgDrvException(CxContext.msgs.generateMsg(9044, 7, connectorName, errorText));
   }
  }

  /**
  * MQSeries Listen Methods
  */
  public void run() {
    try {
      // Set before the shutdown check, so the status reads true even when the thread exits at
      // once.
      initStatus = true;
      // A stop that arrives before the thread starts disconnects and ends without reading
      // anything.
      if (shutdownRequested()) {
        qMgr.disconnect();
        return;
      }

      try {
        // bom remains null if the engine is missing or the lookup throws. In that case
        // wipQueueListen treats no event as having delayed subscribers.
        EngineInterface ei = EngineGlobals.getEngine();
        if (ei != null) 
          bom = ei.getConnector(connectorName);
      } catch (CxEngineObjectNotFound ex) {
          CxContext.log.logMsg(CxContext.msgs.generateMsg(1705, 1, connectorName));
      }
 
      // wipQueueListen is used only when WIP is enabled and getWIPType is true. Every other case,
      // including WIP being disabled, uses wipListen, so run never reaches listen.
      if (EngineGlobals.getWIPEnabled() == true) {
        if (EngineGlobals.getWIPType() == true)
          wipQueueListen ();  // resume browsing after the last message read
        else
          wipListen ();       // don't use the last read message id
        }
        else
          wipListen ();       // don't need to check for msg id if WIP is not enabled
      }
 
      catch (OutOfMemoryError e) {  
        // Makes a best-effort attempt to log, then exits the whole process with status -1, even if
        // the logging itself runs out of memory.
        try {
          CxContext.log.logMsg(e);
        } catch (OutOfMemoryError e1) {}
        System.exit(-1);
     } catch(Throwable t) {
        // Any other throwable is logged and ends the thread; nothing restarts the loop.
        CxContext.log.logMsg(t);
     }
  }

  /**
   * Closes the old queue handle and connection, then retries the queue manager connection up to
   * MAX_RETRIES times, sleeping SLEEP seconds between tries. The defaults are 3 and 60. The first attempt is
   * not counted, so the defaults give up to 4 connects and about 180 s of sleep. Returns false if
   * no connect succeeds or the queue cannot be reopened.
   */
  private boolean reconnect() {
    int i = 0;
    int n = 0;
    int s = 0;

    try {
      // Close and disconnect errors are ignored, since the old handles may already be dead.
      getQueue.close();
    }
    catch (MQException e) { //ignore exception
    }
    try {
      qMgr.disconnect();
    }
    catch (MQException e) { //ignore exception
    }

    try { 
      // A missing or non-numeric setting falls back to 3 retries.
      n = Integer.parseInt(CxContext.config.getAttrValue("MESSAGING", "MAX_RETRIES"));  
    } catch( Exception e ) {
      n = 3;
    }
    
    try {
      s = Integer.parseInt(CxContext.config.getAttrValue("MESSAGING", "SLEEP")); // seconds between retries
    } catch (Exception e) {
      s = 60;
    }

    // getQMgrConnection also retries on its own when the connection is broken, so each attempt
    // here can itself involve several connects.
    boolean success = getQMgrConnection(qMgrName);

    // The post-increment gives n loop passes. With n = 3, i takes the values 1, 2 and 3 and the
    // log shows "1 of 3" through "3 of 3", while n = 0 or a negative n means no retries.
    while ((i++ < n) && (!success)) {
      CxContext.log.logMsg(CxContext.msgs.generateMsg(9053, 5, Integer.toString(i), Integer.toString(n)));
      try {
        // An interrupt is swallowed, so that pause can be shorter than s seconds.
        Thread.sleep(s*1000);
      } catch(InterruptedException ie) {
        //ignore exception
      }
      success = getQMgrConnection(qMgrName);
    }
    		    
    if (success) {    
      try {
        // reopen the queue for browsing and input
        getQueue = qMgr.accessQueue(queueName, MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_BROWSE | MQC.MQOO_FAIL_IF_QUIESCING, qMgrName, null, null);
      	// An exception either from reopening the queue or from findLastEventInQueue makes
      	// reconnect report failure, even though the manager is connected.
      	findLastEventInQueue();
      } catch (Exception e) {
        success = false;
      }
    }   
    return success;
  } 

  public void recoverEvents() {
    // Does nothing unless WIP is enabled. On a delivery failure it logs both the exception text
    // and a generic message and then stops.
    if (EngineGlobals.getWIPEnabled() == true) {
	   try {
  	     deliverOutstandingEvents(benchMarking);
           } catch(MsgDrvException e) {
	      CxContext.log.logMsg(e.getMessage());
              String msg = CxContext.msgs.generateMsg(9034, 7, connectorName).getMsg();
              CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
	      return;
	   }
    }
  }
 
  private void wipListen () {

      int dataAvail = 0;
      MsgUtil msgCvt = new MsgUtil();
      CxMQMapping mapHandler = new CxMQMapping();
      // Default options give a get that does not wait and removes the message. After a browse,
      // getMsg holds the browsed message's id and correlation id, and the default match options
      // select on them, so this get removes that exact message.
      MQGetMessageOptions getOpts = new MQGetMessageOptions();
      MQGetMessageOptions getOptswait = new MQGetMessageOptions();
      // browse the first message, waiting up to the waitInterval value for one to arrive
      getOptswait.options = getOptswait.options + MQC.MQGMO_BROWSE_FIRST + MQC.MQGMO_WAIT;
      getOptswait.waitInterval = waitInterval;
  
      // MQMI_NONE as the message id lets the browse match any message.
      byte msgId[] = MQC.MQMI_NONE;
      MQMessage getMsg = new MQMessage();
      CxMsgHeader rxMsgHead = null;
      BusObjMsgObject boObj = null;
      UntypedMsgObject utmObj = null;
      while(true) {
        if (shutdownRequested()) return;
        dataAvail = 0;
        // Without this reset, the ids left over from the previous message would make the next
        // browse match only that message.
        getMsg.messageId = msgId; // still forcing to ignore msg ID
        getMsg.correlationId = MQC.MQCI_NONE; // and the correlation id of the last message
        try {
          // A get that returns without a message id keeps waiting. A timeout arrives as
          // MQRC_NO_MSG_AVAILABLE and leaves dataAvail at 0, so the outer loop checks for a
          // shutdown and waits again.
          while (dataAvail == 0) {
            getQueue.get(getMsg, getOptswait); 
            if (getMsg.messageId != MQC.MQMI_NONE) dataAvail = 1;
          }
        } catch (MQException mqe) {
          // A timeout leaves dataAvail at 0, so nothing is processed on this pass. Any other
          // reason code triggers reconnect, and only a failed reconnect stops the listener.
          dataAvail = 0;
	  if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
	  {  
            if (reconnect() == false) {
	      CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
              stopListener();
	      return;
	    }
	  }
        }
        try {
          if (dataAvail != 0) {
            // Header type 1 maps to an untyped message, type 2 to a business object and type 3 to
            // a transaction business object. Any other type is skipped by the default branch.
            rxMsgHead = mapHandler.getHeader(getMsg);
            switch (rxMsgHead.type) {
              case 1: // untyped message
                utmObj = mapHandler.mapToUntypedMsg(getMsg, rxMsgHead);
                if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(utmObj);

                // While suspended the thread parks here until resumeListener or stopListener
                // notifies runSemaphore. A stop leaves the message on the queue.
                synchronized(runSemaphore) {
                  if (getSuspended())
			try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                	}
                if (shutdownRequested()) return;
                
		// remove the browsed message from the queue
		try {
                    // If the removal fails for any reason other than an empty queue, the loop
                    // reconnects and tries once more. A message that is already gone is not an
                    // error, and the callback still runs.
                    getQueue.get(getMsg, getOpts);
		} catch (MQException mqe) {
	            if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
		    {
			if (reconnect() == false) {
			    CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
			    stopListener();
			    return;
                        }
		    }
   		    try {
			getQueue.get(getMsg, getOpts);
		    } catch (MQException mqe1) {
			if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                            String msg = "Unknown MQ error.";
                            CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
                        }
	    	} 
		}

                // Untyped messages are delivered only after they have been removed from the queue.
                callback.receiverCallback(utmObj);
                utmObj = null;
                break;
              case 2: // business object message
                boObj = (BusObjMsgObject) mapHandler.mapToTypedMsg(getMsg, rxMsgHead);
                if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(boObj);
                // Subscription events are stored persistently, then removed, then delivered. If
                // storing fails, the loop ends and the message stays on the queue.
                if (boObj.getMagicId().equals("SubscriptionDelivery")) {
                  try {
                    storeEventPersistently (boObj);
                  } catch (MsgDrvException x) {
                       CxContext.log.logMsg(x.getExceptionObject());
                       return;
                  } 

                  synchronized(runSemaphore) {
                    if (getSuspended()) try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                  }
                  if (shutdownRequested()) return;

		  // remove the browsed message from the queue
                  try {
                      getQueue.get(getMsg, getOpts);
		   } catch (MQException mqe) {
		      if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
		      {
                        if (reconnect() == false) {
				CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
                		stopListener();
				return;
			}
		      }
	   	      try {
		             getQueue.get(getMsg, getOpts);
		      } catch (MQException mqe1) {
                        if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                                String msg = "Unknown MQ error.";
                                CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
                        }
   		      } 
		   }

                  callback.receiverCallback(boObj);
                  boObj = null;
                  break;
                }
                synchronized(runSemaphore) {
                  if (getSuspended()) try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                }
                if (shutdownRequested()) return;
                // Any other business object is delivered before it is removed, which is the
                // reverse of the subscription path.
                callback.receiverCallback(boObj);
                boObj = null;

		// remove the browsed message from the queue
                try {
                    getQueue.get(getMsg, getOpts);
		} catch (MQException mqe) {
		    if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
		    {
			if (reconnect() == false) {
			     CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
			     stopListener();
 			     return;
			}
	   	    }
		    try {
                          getQueue.get(getMsg, getOpts);
		    } catch (MQException mqe1) {
		       if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                          String msg = "Unknown MQ error.";
                          CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
                        }
		    }
		}

                break;
              case 3: // transaction business object message
                TransactionBusObjMsgObject transObj = (TransactionBusObjMsgObject) mapHandler.mapToTypedMsg(getMsg, rxMsgHead);
                if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(transObj);
                // Follows the same split as the business object case: subscription events are
                // stored, removed and then delivered, while others are delivered and then removed.
                if (transObj.getMagicId().equals("SubscriptionDelivery")) {
                  try {
                    storeEventPersistently (transObj);
                  } catch (MsgDrvException x) {
                       CxContext.log.logMsg(x.getExceptionObject());
                       return;
                  } 

                  synchronized(runSemaphore) {
                    if (getSuspended()) try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                  }
                  if (shutdownRequested()) return;

                  // remove the browsed message from the queue
                  try {
                      getQueue.get(getMsg, getOpts);
		  } catch (MQException mqe) {
		     if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                        if (reconnect() == false) {
                                CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
				stopListener();
                                return;
                        }
		     }
                     try {
                          getQueue.get(getMsg, getOpts);
		     } catch (MQException mqe1) {
                           if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                                String msg = "Unknown MQ error.";
                                CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
                           }
		     }
		  }

                  callback.receiverCallback(transObj);
                  transObj = null;
                  break;
                }
                synchronized(runSemaphore) {
                  if (getSuspended()) try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                }
                if (shutdownRequested()) return;
                callback.receiverCallback(transObj);

                transObj = null;
 
		// remove the browsed message from the queue
                try {
                    getQueue.get(getMsg, getOpts);
		} catch (MQException mqe) {
		    if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
		    {
			if (reconnect() == false) {
			      CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
                	      stopListener();
			      return;
			}
		    }
                    try {
			getQueue.get(getMsg, getOpts);
		    } catch (MQException mqe1) {
			if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                            String msg = "Unknown MQ error";
                            CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
                        }
		    }
		}

                break;
              default:
                 break;
            }      
          }
        } catch (MsgDrvException mde) {
          // A mapping or storage failure reported as MsgDrvException ends the loop, and with it
          // the thread, after logging.
          CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, mde.getExceptionObject().getMsg()));
          return;
        }
      }	
  }

  private void wipQueueListen () {
    // In this method, dataAvail means that the browse cursor is already positioned, not that a
    // message is waiting.
    boolean dataAvail = false;
    MsgUtil msgCvt = new MsgUtil();
    CxMQMapping mapHandler = new CxMQMapping();
    // Default options make a destructive get that matches the browsed message's ids, used to
    // remove that message.
    MQGetMessageOptions getOptsWIP = new MQGetMessageOptions();
    MQGetMessageOptions getOptsWIPWait = new MQGetMessageOptions();
    // The first browse does not wait yet. It positions the cursor on the message whose id is
    // lastMsgRead.
    getOptsWIPWait.options += MQC.MQGMO_BROWSE_FIRST;     // browse from the start of the queue
    MQMessage getMsg = new MQMessage();

    if (lastMsgRead != null) {      // position the browse cursor on the last message read
      getMsg.messageId = lastMsgRead;
      try {
        // On an empty-queue result, or after a successful reconnect, the browse is tried once
        // more. Other errors on that second try are logged, not thrown.
        getQueue.get(getMsg, getOptsWIPWait);	// browse to the message with lastMsgRead's id
      } catch (MQException mqe) {
          if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
           	CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
		stopListener();
		return;
          }
          else {
                try {
                    getQueue.get(getMsg, getOptsWIPWait);
		} catch (MQException mqe1) {
		   if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
      			String msg = "Unknown MQ error.";
      			CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
		   }
		}
          }
      }
      // Set even if the positioning browse found nothing, so the loop goes straight to browsing
      // the next message.
      dataAvail = true;
    }  

    // set the required MQ get options for the listener thread loop  
    MQGetMessageOptions getOptsWIPNext = new MQGetMessageOptions();
    // Browse-next with a wait moves the cursor one message forward at a time, blocking for up to
    // waitInterval.
    getOptsWIPNext.options = getOptsWIPNext.options + MQC.MQGMO_BROWSE_NEXT + MQC.MQGMO_WAIT;
    getOptsWIPNext.waitInterval = waitInterval;
    // The wait is added only after the positioning browse. From here on, these options serve only
    // to wait for the first message when there was no lastMsgRead.
    getOptsWIPWait.options += MQC.MQGMO_WAIT;
    getOptsWIPWait.waitInterval = waitInterval;
    CxMsgHeader rxMsgHead = null;
    BusObjMsgObject boObj = null;
    UntypedMsgObject utmObj = null;
 
    do {
      if (shutdownRequested()) return;
      boolean nextMsgFound = false;

      try {
        // Clears the data left by the previous message before the buffer is reused. An IOException
        // is only printed.
        getMsg.clearMessage();
      }
      catch (IOException ioe) {
	System.out.println("**** IOException occurred on MQ clear message");
      }

      if (dataAvail == true) {	// browse cursor already set: move on to the next message
        // Both ids must be reset, or the next browse would match only messages with the previous
        // ids.
        getMsg.messageId = MQC.MQMI_NONE;
        getMsg.correlationId = MQC.MQCI_NONE;
        try {
          while(!nextMsgFound)
          {
            getQueue.get(getMsg, getOptsWIPNext);
            if (getMsg.messageId != MQC.MQMI_NONE) 
            {
               nextMsgFound = true;
            }
          }
        } catch (MQException mqe) {
            // A timeout leaves nextMsgFound false, so the pass handles nothing and the shutdown
            // check runs again.
            nextMsgFound = false;
            if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
	      CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
              stopListener();
	      return;
	    }
        }
      } else {
        getMsg.messageId = MQC.MQMI_NONE;
        getMsg.correlationId = MQC.MQCI_NONE;
        try {
          while(!nextMsgFound)
	  {
	    // wait for a message to become available in the MQ queue
            getQueue.get(getMsg, getOptsWIPWait);
	
            if (getMsg.messageId != MQC.MQMI_NONE) 
            {
               nextMsgFound = true;
               // From this point dataAvail stays true, so this branch and its options are never
               // used again.
               getOptsWIPWait = null;	// won't need to do it anymore
               dataAvail = true;
            }
          }
        } catch (MQException mqe) {
          nextMsgFound = false;
          if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
	    CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
            stopListener();
	    return;
	  }
        }
      }
   
      // handle the message found, if any
      try {
        if (nextMsgFound)       
        {
          // This switch has cases for types 1 and 2 only. Type 3 and any other type go to the
          // default branch, which neither delivers nor removes them, and the cursor simply moves
          // past them.
          rxMsgHead = mapHandler.getHeader(getMsg);
          switch (rxMsgHead.type) {
            case 1: // untyped message
              utmObj = mapHandler.mapToUntypedMsg(getMsg, rxMsgHead);
              if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(utmObj);

              synchronized(runSemaphore) {
                if (getSuspended())
                  try { runSemaphore.wait(); } catch(InterruptedException iex) {} 
                }
              if (shutdownRequested()) return;

              // remove the browsed message from the queue
              try {
                    // Untyped messages are removed before delivery, with one retry after a
                    // reconnect, as in wipListen.
                    getQueue.get(getMsg, getOptsWIP);
              } catch (MQException mqe) {
                  if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
			CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
          		stopListener();
			return;
		  }
		  else	{ 
			try {
			    	getQueue.get(getMsg, getOptsWIP);
			} catch (MQException mqe1) {
		   		if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
      				    String msg = "Unknown MQ error.";
      				    CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
		   		}
			}
		  }
              }

              callback.receiverCallback(utmObj);
              utmObj = null;
              break;
            case 2: // business object message
              boObj = (BusObjMsgObject) mapHandler.mapToTypedMsg(getMsg, rxMsgHead);
              if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(boObj);

              String magicId = boObj.getMagicId();
              
              try {
                if (magicId.equals("SubscriptionDelivery")) {

                  // The spec name taken from the business object string decides whether bom
                  // reports delayed subscribers for this event.
                  String specName = BusinessObject.getSpecNameFromBusObjString( (String) boObj.getWIPObject() );

                  // With delayed subscribers, the event is stored and then removed from the queue.
                  if ((bom != null) && (bom.hasDelayedSubscribersForEvent(specName))) {
                    storeEventPersistently(boObj);

                    // remove the browsed message from the queue
                    try {
			getQueue.get(getMsg, getOptsWIP);
                    } catch (MQException mqe) {
                        if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
                            CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
                            stopListener();
                            return;
			}
                        try {
                            getQueue.get(getMsg, getOptsWIP);
                        } catch (MQException mqe1) {
                            if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
                                String msg = "Unknown MQ error.";
                                CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
		            }
	    		}
		    }

                  }
                  // store the event with its MQ message id, leaving it on the queue
                  else {
                    // Without delayed subscribers, or when bom is null, the event is stored with a
                    // context holding the MQ message id, and the message stays on the queue.
                    storeEventPersistently(new MsgContext(getMsg.messageId), boObj);
                  }
                }
                else { // remove the browsed message from the queue
                        try {
	                      // Business objects that are not subscription deliveries are simply
	                      // removed before delivery.
	                      getQueue.get(getMsg, getOptsWIP);
		        } catch (MQException mqe) {
			      if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
				    CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
	                  	    stopListener();
			            return;
                              }
			      else { 
                                    try {
	      			          getQueue.get(getMsg, getOptsWIP);
				    } catch (MQException mqe1) {
				          if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
      				              String msg = "Unknown MQ error.";
	      			              CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
				           }
				     }
			      }
			}
                     }

                } catch (MsgDrvException x) {
                  // A store failure logs and ends the loop. The message stays on the queue unless
                  // its removal had already happened.
                  CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, x.getExceptionObject().getMsg()));
                  return;
                }

                synchronized(runSemaphore) {
                  if (getSuspended()) try { runSemaphore.wait(); } catch (InterruptedException iex) {} 
                } 
                // A positive listener time pauses before each delivery; for example, 2000 sleeps
                // about 2 s. The value is cast to int only for the log text.
                long waitTime = EngineGlobals.getListenerTime();
                if (waitTime > 0) {
                    CxContext.log.logMsg(CxContext.msgs.generateMsg(190, 5, "Mq Listener Thread",
									 Integer.toString((int)waitTime)));
                    try { 
                          Thread.sleep(waitTime);
                    } catch(InterruptedException ie) {}
                }
                // A stop seen after the pause returns without delivering the event, even though it
                // may already have been stored or removed above.
                if (shutdownRequested())
                   return;
                callback.receiverCallback(boObj);

                boObj = null;
	        break;
             default: 
                break;
          }
        }
      } catch (MsgDrvException mde) {
          CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, mde.getExceptionObject().getMsg()));
          
          return;
      }
    } while (true);
       
  }

  /**
   * Non-WIP loop that uses a destructive get. MQGMO_WAIT is added to the default options, so
   * each get blocks up to waitInterval. Messages are removed before the callback, and header types
   * other than 1 and 2 are dropped. A stop is seen before each get.
   */
  public void listen() {
    MsgUtil msgCvt = new MsgUtil();
    CxMQMapping mapHandler = new CxMQMapping();
    MQGetMessageOptions getOptions = new MQGetMessageOptions();
    // The default options remove the message on get; adding the wait makes each get block for up
    // to waitInterval.
    getOptions.options += MQC.MQGMO_WAIT;
    getOptions.waitInterval = waitInterval; 
 
    int dataAvail = 0;
    byte msgId[] = MQC.MQMI_NONE;
    MQMessage getMsg = new MQMessage();
    CxMsgHeader rxMsgHead = null;
    BusObjMsgObject boObj = null;
    UntypedMsgObject utmObj = null;
    while(true) {
      if (shutdownRequested()) return;
      dataAvail = 0;
      // Resets both ids each pass so the get takes whatever message is next, not one matching the
      // last message read.
      getMsg.messageId = msgId; // force to ignore msg ID
      getMsg.correlationId = MQC.MQCI_NONE; // and the correlation id of the last message
      try {
        while (dataAvail == 0) {
          getQueue.get(getMsg, getOptions);
          if (getMsg.messageId != MQC.MQMI_NONE) dataAvail = 1;
        }
      } catch (MQException mqe) {
          // A timeout simply loops again. Other reason codes trigger reconnect, and a failed
          // reconnect stops the listener.
          dataAvail = 0;
	  if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) 
	  {	  
	     if (reconnect() == false) {
                CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));
		stopListener();
		return;
	     }
	  }
      }

      try {

       if (dataAvail != 0) {
          rxMsgHead = mapHandler.getHeader(getMsg);
          switch (rxMsgHead.type) {
            case 1: // untyped message
              utmObj = mapHandler.mapToUntypedMsg(getMsg, rxMsgHead);
              if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(utmObj);
	      synchronized(runSemaphore) {
                if (getSuspended())
                  try { runSemaphore.wait(); } catch(InterruptedException iex) {} 
              }      
              // the get has removed it: a stop still delivers it, and the loop then ends
              callback.receiverCallback(utmObj);
              break; 
            case 2: // business object message
              boObj = (BusObjMsgObject) mapHandler.mapToTypedMsg(getMsg, rxMsgHead);
              if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(boObj);
	      // Like the untyped case, this does not check for a stop after waiting, so a stop still
	      // delivers a message that has already been removed.
	      synchronized(runSemaphore) {
                if (getSuspended())
                  try { runSemaphore.wait(); } catch(InterruptedException iex) {} 
              }
              callback.receiverCallback(boObj);
              break;
            default: 
              break;
          }      
        }
      } catch (MsgDrvException x) {
           // Any mapping failure ends the listen loop after logging.
           CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, x.getExceptionObject().getMsg()));
           return;
      }
    }	     
  }

  public void finalize() {
    try {
        // Closes only the queue handle; the manager connection is not disconnected here.
        getQueue.close();
    }
    catch (MQException e) {
        CxVector params = new CxVector(1);
        params.addElement(connectorName);
        CxContext.log.logMsg(CxContext.msgs.generateMsg(9008, 7, params, CxMQSession.getMQException(e)));
    }
  }

  public boolean getQMgrConnection (String qMgrName) {
    boolean connStat = false;
    int tries = 0;

    // Only MQRC_CONNECTION_BROKEN is retried. With a limit of k, that allows up to k+1 connects,
    // while any other reason code, or a break after the limit, is logged and returns false.
    while (connStat == false) {
       try {
          // On success this replaces qMgr without disconnecting the previous manager, which is why
          // reconnect disconnects first.
          qMgr = new MQQueueManager(qMgrName);
          connStat = true;
        } catch (MQException mqe) {
            if ((mqe.reasonCode == MQC.MQRC_CONNECTION_BROKEN) && 
		(tries < CxMQSession.MAX_CONNECT_TRIES)) {
                    tries++;
                	try {
		    	// Math.random() is below 1, so after the int cast the pause is between 0 and 499
		    	// ms.
		    	Thread.sleep((int)((Math.random()) * 500));
                	} catch(InterruptedException ie) {}
            } else{
                 String msg1 = CxMQSession.getMQException(mqe);
                 msg1 = connectorName + msg1;
                 String msg = CxContext.msgs.generateMsg(9045, 7, msg1).getMsg();
                 CxContext.log.logMsg(CxContext.msgs.generateMsg(9044, 7, connectorName, msg).getMsg());
		 return connStat;
            }
        }
    }
    return connStat;
  }

  /**
   * Browses, without removing, the message with the given id and maps it to a business object tied
   * to key. Returns null after logging if the header or mapping step fails. An MQ error that a
   * reconnect does not mend, such as a lost connection that cannot be restored, is thrown instead.
   */
  public BusObjMsgObject readThisEvent (byte[] msgId, WIPKey key) throws MsgDrvException {
    MsgUtil msgCvt = new MsgUtil();
    BusObjMsgObject boObj = null;
    CxMQMapping mapHandler = new CxMQMapping();
    MQGetMessageOptions getOptions = new MQGetMessageOptions();
    // Without a wait this browse returns at once. With messageId preset and the default match
    // options, it reads the first message carrying that id and leaves it on the queue.
    getOptions.options += MQC.MQGMO_BROWSE_FIRST;
  
    MQMessage getMsg = new MQMessage();
    CxMsgHeader rxMsgHead = null;
    getMsg.messageId = msgId;

      try {
        getQueue.get(getMsg, getOptions);
      } catch (MQException mqe) {
	  // After an empty result or a successful reconnect, the browse is tried once more. A second
	  // empty result passes silently, while other errors are thrown.
	  if ((mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) && (reconnect() == false)) {
      		stopListener();
      		throw new MsgDrvException(CxContext.msgs.generateMsg(9044, 7, connectorName, "Connection to MQ lost; attempts to reconnect failed."));	
	  }
	  else {
     	        try {
      		      getQueue.get(getMsg, getOptions);
                } catch (MQException mqe1) {
    		      if (mqe1.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE) {
      			  String msg = "Unknown error with MQ.";
      			  throw new MsgDrvException(CxContext.msgs.generateMsg(9044, 7, connectorName, msg));
	    		} 
		}
	 }
      }
    try {
          rxMsgHead = mapHandler.getHeader(getMsg);
          boObj = (BusObjMsgObject) mapHandler.mapToTypedMsg(getMsg, rxMsgHead);
          // Ties the event to key both ways: the object carries the key, and the key gets a
          // context holding the queue message id.
          boObj.setWIPKey(key);
          key.setMsgContext(new MsgContext(msgId, key));

          if (MsgDriver.myTrace.isEnabled()) msgCvt.traceListen(boObj);
          return boObj;
      } catch (Exception e) {
         CxContext.log.logMsg(CxContext.msgs.generateMsg(9042, 
							 1,
							 Integer.toString(key.getIndex()),
							 connectorName));
	
      return null;
    }

  }

  /**
   * Takes the message with the given id off the queue; one that is no longer there is ignored.
   */
  protected void removeThisEvent(byte[] msgId) throws MsgDrvException {
    MQMessage getMsg = new MQMessage();
    getMsg.messageId = msgId;
    try {
      // Default options make a get that does not wait, removes the message, and matches on the
      // preset id. No reconnect is attempted here, so other MQ errors go straight to the caller.
      getQueue.get(getMsg, new MQGetMessageOptions());
    } catch (MQException mqe) {
      if (mqe.reasonCode != MQC.MQRC_NO_MSG_AVAILABLE)
        throw new MsgDrvException(CxContext.msgs.generateMsg(9044, 7, connectorName, CxMQSession.getMQException(mqe)));
    }
  }

  protected synchronized void suspendListener() {
    // Only sets the flag. The loops check it after they have read a message, so a blocking get is
    // not interrupted.
    isSuspended = true;
  }

  protected synchronized void resumeListener() {
    // The flag is cleared before notifying. Because the loop checks the flag and waits while
    // holding runSemaphore, the notify cannot fall between that check and the wait.
    isSuspended = false;
    synchronized(runSemaphore) {
      runSemaphore.notify();
    }
  }

  /**
   * Takes no object lock: the loops call it while they hold runSemaphore, which resumeListener
   * takes while it holds the object lock.
   */
  protected boolean getSuspended() {
    return isSuspended;
  }

  protected boolean getInitStatus() { 
    return initStatus; 
  }

  /**
   * Synchronized with stopListener, so the listening thread sees a stop set from another thread.
   */
  private synchronized boolean shutdownRequested () {
    return shutdownRequested;
  }

  protected synchronized void stopListener() {
      // Wakes a suspended loop through resumeListener, which also clears the suspension. The
      // browse-based loops then see the flag when they recheck after waiting, while listen first
      // delivers the message it has already removed.
      shutdownRequested = true;
      if (getSuspended()) resumeListener();
  }

}
