package PrineVel.Messaging;

/**
 * The header of a message on a queue: its type, 1 untyped, 2 business object, 3 transaction
 * business object.
 */
public class CxMsgHeader
{
    /**
     * Only 3 selects a transaction object in mapToTypedMsg.
     */
    public int type;

    public CxMsgHeader(int type)
    {
        this.type = type;
    }
}
