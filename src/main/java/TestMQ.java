import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.CxLogging;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

/**
 * Testing Class for checking MQ setup for InterChange Server
 */
public class TestMQ 
{
    public static final String copyrights = 
"Licensed Material - Property of IBM " +
"IBM(R) CrossWorlds(R) Servers(R) " +
"Version 4.1, 5724-C10. " +
"(C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. " +
"US Government Users Restricted Rights - Use, duplication ordisclosure " +
"restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static String hostname ;
    /**
     * 0 means no port is configured, and the MQEnvironment default is kept.
     */
    private static int port = 0 ;
    private static String channel ;
    private static String qManager ;
    /**
     * The test message is put to and got from this single local queue.
     */
    private static String qname = "SYSTEM.DEFAULT.LOCAL.QUEUE";
    private MQQueueManager qMgr ;

    public static void main(String args[])
      {
        // home directory
        String home = System.getProperty("user.home");
        String fileSeparator = System.getProperty("file.separator");

        String filename = null;
        String messagingFile = null;

        // config file
        filename = home + fileSeparator + "InterchangeSystem.cfg";

        // messaging file
        messagingFile = home + fileSeparator + "InterchangeSystem.txt";

        // load the configuration and read the messaging settings
        try {
            // Both files are read from the user's home directory, and the global config must be
            // loaded before any attribute lookup.
            CxContext.setGlobalConfig(filename, CxContext.getInfrastructureVersion());
            CxContext.setGlobalMessaging(messagingFile, "");   
            qManager = CxContext.config.getAttrValue("MESSAGING","QUEUE_MANAGER");
            hostname = CxContext.config.getAttrValue("MESSAGING","HOST_NAME");
            channel  = CxContext.config.getAttrValue("MESSAGING","CLIENT_CHANNEL");      
        }
        catch (CxConfigException e) {
            CxLogging.logStdOut(e.getMessage());
            System.exit(-1);
        }            
        try {
            // A missing PORT attribute falls back to the default port, but a present non-numeric
            // value ends the run with -1.
            port = Integer.parseInt(CxContext.config.getAttrValue("MESSAGING","PORT"));     
        }
        catch (CxConfigException e) {
            // fall back to the default port
            port = 0;
        }  
        catch (NumberFormatException ne) {
            CxLogging.logStdOut("MQ port number is not right, port = " + ne.getMessage());
            System.exit(-1);                        
        }     
                
        // construction 
        new TestMQ();
        System.exit(0);
      }
      
      public TestMQ() {
      
          try {

              // connect to the queue manager
              MQEnvironment.hostname = hostname ;
              // MQEnvironment fields are static, so these settings apply to every queue manager
              // connection later made in this JVM.
              if (port != 0 ) MQEnvironment.port = port ;
              MQEnvironment.channel = channel ;
              qMgr = new MQQueueManager(qManager);
    
              // set the open options (for open queue)
              int openOptions = MQC.MQOO_OUTPUT | MQC.MQOO_INPUT_AS_Q_DEF;
              MQQueue queue = qMgr.accessQueue( qname,
                  openOptions,
                  null,           // default q manager
                  null,           // no dynamic q name
                  null );         // no alternate user id
    
              // define a simple MQ message, and write some text in UTF format.
              MQMessage sendmsg = new MQMessage();
              sendmsg.writeUTF( "MQSeries ready for CrossWorlds' InterChange Server..." );
    
              // specify the put message options...
              MQPutMessageOptions pmo = new MQPutMessageOptions(); // accept the defaults
    
              // put the message
              queue.put( sendmsg, pmo );
    
              // get the message back again...
    
              // define the a new (empty) message, and set the message id to that of the
              // message previously sent. This is the identifier we need to retrieve.
              MQMessage recvmsg = new MQMessage();
              // Matching on the sent message's id makes the get return this test's message, not
              // some other message already on the queue.
              recvmsg.messageId = sendmsg.messageId;
    
              // specify the get message options, accepting the defaults
              MQGetMessageOptions gmo = new MQGetMessageOptions();
    
              // get the message
              queue.get( recvmsg, gmo, 100 );  // maximum message size of 100 bytes
    
              // and display the text of the message returned
              String msgText = recvmsg.readUTF();
              System.out.println(msgText);
    
              // close the queue and disconnect from the queue manager.
              queue.close();
              // On an exception the queue and connection are left open, and the process exits.
              qMgr.disconnect();
          }
    
          catch (MQException e) {
              System.out.println("An MQ error occurred : Completion code " + e.completionCode + " Reason code " + e.reasonCode);
              System.exit(-1);
          }
          catch (IOException e) {
              System.out.println("An error occurred while writing to the message buffer: " + e);
              System.exit(-1);
          }
      } 
}
