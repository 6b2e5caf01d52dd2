package PrineVel.Messaging;

import PrineVel.CxContext;

/**
 * Trace of the messages that listeners take from their queues.
 */
public class MsgUtil
{
    public void traceListen(UntypedMsgObject msgObj)
    {
        // write() checks no level, so this traces at any trace level, even 0.
        CxContext.trace.write("MESSAGING", "Received untyped message " + msgObj.getName() + ", tag " + msgObj.getTag());
    }

    public void traceListen(BusObjMsgObject msgObj)
    {
        CxContext.trace.write("MESSAGING", "Received business object, magic id " + msgObj.getMagicId() + ", tag " + msgObj.getTag());
    }
}
