// Stand-in for the MQ client library: a connection to the queue-manager stand-in
// (StandIns.QueueManagerServer) at MQEnvironment.hostname and port.
package com.ibm.mq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Always connects by TCP to MQEnvironment.hostname and port and never reads channel; accessQueue
 * sends only queueName, ignoring the other names, and QueueManagerServer never enforces open
 * options, which the library does.
 */
public class MQQueueManager
{
    static class Reply
    {
        byte[] id;
        byte[] data;
        int[] values = new int[2];
    }

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public MQQueueManager(String qMgrName) throws MQException
    {
        try {
            socket = new Socket(MQEnvironment.hostname, MQEnvironment.port);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }
        catch (IOException e) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_Q_MGR_NOT_AVAILABLE, this);
        }
        request("CONNECT", 0, qMgrName.getBytes(StandardCharsets.UTF_8), 0, 0);
    }

    public MQQueue accessQueue(String queueName, int openOptions, String qMgrName,
                               String dynamicQueueName, String alternateUserId) throws MQException
    {
        return new MQQueue(this, request("OPEN", 0, queueName.getBytes(StandardCharsets.UTF_8), openOptions, 0).values[0]);
    }

    public void disconnect() throws MQException
    {
        try {
            socket.close();
        }
        catch (IOException e) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_CONNECTION_BROKEN, this);
        }
    }

    synchronized Reply request(String command, int handle, byte[] bytes, int a, int b) throws MQException
    {
        Reply reply = new Reply();
        int reason;
        try {
            out.writeUTF(command);
            out.writeInt(handle);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.writeInt(a);
            out.writeInt(b);
            out.flush();
            reason = in.readInt();
            reply.id = new byte[in.readInt()];
            in.readFully(reply.id);
            reply.data = new byte[in.readInt()];
            in.readFully(reply.data);
            reply.values[0] = in.readInt();
            reply.values[1] = in.readInt();
        }
        catch (IOException e) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_CONNECTION_BROKEN, this);
        }
        if (reason != 0)
            throw new MQException(MQC.MQCC_FAILED, reason, this);
        return reply;
    }
}
