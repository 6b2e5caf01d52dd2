// Stand-in for the MQ client library: a message whose data is held as bytes.
package com.ibm.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes append and restart reading at the first byte, whereas the library moves one cursor for
 * reads and writes alike.
 */
public class MQMessage extends MQMD
{
    private ByteArrayOutputStream written = new ByteArrayOutputStream();
    private DataInputStream reader;

    public void writeUTF(String s) throws IOException
    {
        new DataOutputStream(written).writeUTF(s);
        reader = null;
    }

    public void writeInt(int i) throws IOException
    {
        new DataOutputStream(written).writeInt(i);
        reader = null;
    }

    public String readUTF() throws IOException
    {
        return in().readUTF();
    }

    public int readInt() throws IOException
    {
        return in().readInt();
    }

    public void clearMessage() throws IOException
    {
        written.reset();
        reader = null;
    }

    private DataInputStream in()
    {
        if (reader == null)
            reader = new DataInputStream(new ByteArrayInputStream(written.toByteArray()));
        return reader;
    }

    byte[] getData()
    {
        return written.toByteArray();
    }

    void setData(byte[] data)
    {
        written.reset();
        written.write(data, 0, data.length);
        reader = null;
    }
}
