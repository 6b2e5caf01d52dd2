package PrineVel.WIPServices;

/**
 * Where a stored event lies: the id of its message on the queue.
 */
public class MsgContext
{
    private byte[] msgId;
    private WIPKey key;

    public MsgContext(byte[] msgId)
    {
        // Holds the caller's array itself, so later changes to that array show through getMsgId.
        this.msgId = msgId;
    }

    public MsgContext(byte[] msgId, WIPKey key)
    {
        this.msgId = msgId;
        this.key = key;
    }

    public byte[] getMsgId()
    {
        return msgId;
    }
}
