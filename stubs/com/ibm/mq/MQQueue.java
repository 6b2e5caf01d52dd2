// Stand-in for the MQ client library: an open queue handle of a queue manager connection.
package com.ibm.mq;

/**
 * Each call is one request on the connection; get ignores maxMsgSize, returning long messages
 * whole where the library reports truncation.
 */
public class MQQueue
{
    private MQQueueManager qMgr;
    private int handle;

    MQQueue(MQQueueManager qMgr, int handle)
    {
        this.qMgr = qMgr;
        this.handle = handle;
    }

    public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException
    {
        byte[] data = msg.getData();
        byte[] bytes = java.util.Arrays.copyOf(msg.ids(), 48 + data.length);
        System.arraycopy(data, 0, bytes, 48, data.length);
        msg.setIds(qMgr.request("PUT", handle, bytes, 0, 0).id);
    }

    public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException
    {
        MQQueueManager.Reply reply = qMgr.request("GET", handle, msg.ids(), gmo.options, gmo.waitInterval);
        msg.setIds(reply.id);
        msg.setData(reply.data);
    }

    public void get(MQMessage msg, MQGetMessageOptions gmo, int maxMsgSize) throws MQException
    {
        get(msg, gmo);
    }

    public int getCurrentDepth() throws MQException
    {
        return qMgr.request("DEPTH", handle, new byte[0], 0, 0).values[0];
    }

    public int getMaximumDepth() throws MQException
    {
        return qMgr.request("DEPTH", handle, new byte[0], 0, 0).values[1];
    }

    public void close() throws MQException
    {
        qMgr.request("CLOSE", handle, new byte[0], 0, 0);
    }
}
