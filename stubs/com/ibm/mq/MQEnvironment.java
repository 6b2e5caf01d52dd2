// Stand-in for the MQ client library: where MQQueueManager connects.
package com.ibm.mq;

public class MQEnvironment
{
    public static String hostname = "localhost";
    public static int port = 1414;
    /**
     * Never read in this stub; the real client library names its server connection channel with
     * it.
     */
    public static String channel;
}
