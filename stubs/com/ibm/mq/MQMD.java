// Stand-in for the MQ client library: the message descriptor. A get matches the message id and
// the correlation id that are set (not none), and fills in both.
package com.ibm.mq;

public class MQMD
{
    public byte[] messageId = MQC.MQMI_NONE;
    public byte[] correlationId = MQC.MQCI_NONE;

    /** Both ids, as the queue-manager stand-in takes and gives them. */
    byte[] ids()
    {
        byte[] ids = java.util.Arrays.copyOf(messageId, 48);
        System.arraycopy(correlationId, 0, ids, 24, 24);
        return ids;
    }

    void setIds(byte[] ids)
    {
        messageId = java.util.Arrays.copyOf(ids, 24);
        correlationId = java.util.Arrays.copyOfRange(ids, 24, 48);
    }
}
