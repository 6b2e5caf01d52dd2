/*
 * Converts between generic CORBA object references and IConnAgent. bind looks the object up by
 * name through the ORB, and bind, extract and read all hand their reference to narrow. narrow
 * returns a reference that is already an IConnAgent unchanged, and asks any other object whether
 * it supports the ID before wrapping its delegate in a new _IConnAgentStub. insert and write pass
 * the reference on untyped.
 */
package IdlStubs;

/**
 * Helper of the IDL interface IConnAgent, written by hand because it also carries bind(orb, name),
 * which finds the object by its name as the server's ORB does.
 */
public abstract class IConnAgentHelper
{
    private static final String ID = "IDL:IdlStubs/IConnAgent:1.0";

    public static IConnAgent bind(org.omg.CORBA.ORB orb, String name)
    {
        // The cast requires the ORB passed in to be the VisiBroker ORB; any other ORB
        // implementation fails here with a ClassCastException.
        return narrow(((com.inprise.vbroker.CORBA.ORB) orb).bind(ID, name));
    }

    public static org.omg.CORBA.TypeCode type()
    {
        return org.omg.CORBA.ORB.init().create_interface_tc(ID, "IConnAgent");
    }

    public static void insert(org.omg.CORBA.Any any, IConnAgent s)
    {
        any.insert_Object(s);
    }

    public static IConnAgent extract(org.omg.CORBA.Any any)
    {
        return narrow(any.extract_Object());
    }

    public static String id()
    {
        return ID;
    }

    public static IConnAgent read(org.omg.CORBA.portable.InputStream in)
    {
        return narrow(in.read_Object(_IConnAgentStub.class));
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, IConnAgent s)
    {
        out.write_Object(s);
    }

    public static IConnAgent narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null || obj instanceof IConnAgent)
            return (IConnAgent) obj;
        // _is_a may go to the remote object; a reference of another interface ends in BAD_PARAM,
        // while a null reference was already returned as null above.
        if (!obj._is_a(ID))
            throw new org.omg.CORBA.BAD_PARAM("Narrow failed");
        _IConnAgentStub stub = new _IConnAgentStub();
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        return stub;
    }
}
