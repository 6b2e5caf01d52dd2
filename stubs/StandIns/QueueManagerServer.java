// Stand-in for a queue manager: a small server on this machine that the stand-in MQ client
// classes (stubs/com/ibm/mq) talk to. Queues live in memory.
// Usage: QueueManagerServer -mNAME [-pPORT] [-dMAXDEPTH] [-qQUEUE,QUEUE...]
package StandIns;

import com.ibm.mq.MQC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueManagerServer
{
    static class Message
    {
        long seq;
        byte[] id;      // the message id, then the correlation id: 24 bytes each
        byte[] data;
    }

    static class Queue
    {
        List<Message> messages = new ArrayList<>();
    }

    private final String name;
    private final int maxDepth;
    private final Map<String, Queue> queues = new HashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextSeq = new java.util.concurrent.atomic.AtomicLong(1);

    QueueManagerServer(String name, int maxDepth, String queueNames)
    {
        this.name = name;
        this.maxDepth = maxDepth;
        for (String q : queueNames.split(","))
            if (!q.isEmpty())
                queues.put(q, new Queue());
    }

    public static void main(String[] args) throws IOException
    {
        String name = "CX.QMGR", queueNames = "SYSTEM.DEFAULT.LOCAL.QUEUE";
        int port = 1414, maxDepth = 5000;
        for (String arg : args) {
            String value = arg.substring(2);
            switch (arg.charAt(1)) {
                case 'm': name = value; break;
                case 'p': port = Integer.parseInt(value); break;
                case 'd': maxDepth = Integer.parseInt(value); break;
                case 'q': queueNames += "," + value; break;
                default: System.out.println("Usage: QueueManagerServer -mNAME [-pPORT] [-dMAXDEPTH] [-qQUEUE,...]"); System.exit(1);
            }
        }
        QueueManagerServer server = new QueueManagerServer(name, maxDepth, queueNames);
        ServerSocket listener = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        System.out.println("Queue manager " + name + " listening on port " + port + ", queues " + server.queues.keySet());
        while (true) {
            Socket s = listener.accept();
            new Thread(() -> server.serve(s)).start();
        }
    }

    private void serve(Socket socket)
    {
        Map<Integer, Queue> handles = new HashMap<>();
        Map<Integer, Long> cursors = new HashMap<>();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                String command = in.readUTF();
                int handle = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                int a = in.readInt(), b = in.readInt();
                int reason = 0;
                Message found = null;
                int[] values = new int[2];
                Queue q = handles.get(handle);
                switch (command) {
                    case "CONNECT":
                        if (!name.equals(new String(bytes, StandardCharsets.UTF_8)))
                            reason = MQC.MQRC_Q_MGR_NAME_ERROR;
                        break;
                    // The open options sent with OPEN are never checked, so any handle may put,
                    // get, browse and inquire, where a real queue manager refuses what the options
                    // do not allow.
                    case "OPEN":
                        q = queues.get(new String(bytes, StandardCharsets.UTF_8));
                        if (q == null)
                            reason = MQC.MQRC_UNKNOWN_OBJECT_NAME;
                        else {
                            values[0] = handles.size() + 1;
                            handles.put(values[0], q);
                        }
                        break;
                    case "PUT":
                        synchronized (q) {
                            if (q.messages.size() >= maxDepth)
                                reason = MQC.MQRC_Q_FULL;
                            else {
                                found = new Message();
                                found.seq = nextSeq.getAndIncrement();
                                // A fresh message id is built from the clock and sequence number
                                // even when the caller set one, whereas a real queue manager keeps
                                // a caller's id unless MQPMO_NEW_MSG_ID is given.
                                found.id = ByteBuffer.allocate(48).putLong(System.currentTimeMillis()).putLong(found.seq)
                                    .position(24).put(bytes, 24, 24).array();
                                found.data = Arrays.copyOfRange(bytes, 48, bytes.length);
                                q.messages.add(found);
                                q.notifyAll();
                            }
                        }
                        break;
                    case "GET":
                        found = get(q, bytes, a, b, cursors, handle);
                        if (found == null)
                            reason = MQC.MQRC_NO_MSG_AVAILABLE;
                        break;
                    case "DEPTH":
                        synchronized (q) {
                            values[0] = q.messages.size();
                        }
                        values[1] = maxDepth;
                        break;
                    // CLOSE lands here and succeeds without effect, so the handle stays usable,
                    // where the library's close makes it unusable.
                    default:
                        break;
                }
                out.writeInt(reason);
                byte[] id = found == null ? new byte[0] : found.id;
                byte[] data = found == null || command.equals("PUT") ? new byte[0] : found.data;
                out.writeInt(id.length);
                out.write(id);
                out.writeInt(data.length);
                out.write(data);
                out.writeInt(values[0]);
                out.writeInt(values[1]);
                out.flush();
            }
        }
        catch (IOException e) {
            // the client went away
        }
    }

    /**
     * Browse first/next move this handle's cursor and leave the message; a plain get removes it.
     * A message id and a correlation id (ids: the two) other than none select the messages that
     * carry them. With MQGMO_WAIT it waits up to waitInterval ms for one to arrive.
     */
    private Message get(Queue q, byte[] ids, int options, int waitInterval, Map<Integer, Long> cursors, int handle)
    {
        boolean anyId = Arrays.equals(ids, 0, 24, MQC.MQMI_NONE, 0, 24);
        boolean anyCorrelId = Arrays.equals(ids, 24, 48, MQC.MQCI_NONE, 0, 24);
        long deadline = System.currentTimeMillis() + waitInterval;
        synchronized (q) {
            while (true) {
                long after = (options & MQC.MQGMO_BROWSE_NEXT) != 0 ? cursors.getOrDefault(handle, 0L) : 0;
                for (Message m : q.messages) {
                    if (m.seq <= after || !(anyId || Arrays.equals(ids, 0, 24, m.id, 0, 24))
                        || !(anyCorrelId || Arrays.equals(ids, 24, 48, m.id, 24, 48)))
                        continue;
                    if ((options & (MQC.MQGMO_BROWSE_FIRST | MQC.MQGMO_BROWSE_NEXT)) != 0)
                        cursors.put(handle, m.seq);
                    else
                        q.messages.remove(m);
                    return m;
                }
                long left = deadline - System.currentTimeMillis();
                if ((options & MQC.MQGMO_WAIT) == 0 || (waitInterval != MQC.MQWI_UNLIMITED && left <= 0))
                    return null;
                try {
                    q.wait(waitInterval == MQC.MQWI_UNLIMITED ? 0 : left);
                }
                catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }
}
