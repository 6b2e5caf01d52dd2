package PrineVel.WIPServices;

/**
 * The key of a stored event: its index in the store, and where it lies on its queue.
 */
public class WIPKey
{
    private int index;
    /**
     * Null until setMsgContext is called; the constructor sets only the index.
     */
    private MsgContext msgContext;

    public WIPKey(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public MsgContext getMsgContext()
    {
        return msgContext;
    }

    public void setMsgContext(MsgContext msgContext)
    {
        this.msgContext = msgContext;
    }
}
