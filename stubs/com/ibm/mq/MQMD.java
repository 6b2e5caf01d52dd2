// Stand-in for the MQ client library: the message descriptor.
package com.ibm.mq;

public class MQMD
{
    public byte[] messageId = MQC.MQMI_NONE;
}
