// Stand-in for the MQ client library: options of a get (MQC.MQGMO_*), wait interval in ms.
package com.ibm.mq;

public class MQGetMessageOptions
{
    public int options = MQC.MQGMO_NO_WAIT;
    public int waitInterval = 0;
}
