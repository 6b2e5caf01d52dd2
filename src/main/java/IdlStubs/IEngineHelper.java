/*
 * Turns generic CORBA references into IEngine. bind resolves a name through the ORB, extract and
 * read take the reference out of an Any or a stream, and all three pass it to narrow. narrow keeps
 * typed references as they are, checks the others with _is_a, and gives them an _IEngineStub that
 * shares their delegate. insert and write store the reference as a plain object.
 */
package IdlStubs;

/**
 * Helper of the IDL interface IEngine, written by hand because it also carries bind(orb, name),
 * which finds the object by its name as the server's ORB does.
 */
public abstract class IEngineHelper
{
    private static final String ID = "IDL:IdlStubs/IEngine:1.0";

    public static IEngine bind(org.omg.CORBA.ORB orb, String name)
    {
        // Only works when the ORB given is the VisiBroker ORB, because of this cast.
        return narrow(((com.inprise.vbroker.CORBA.ORB) orb).bind(ID, name));
    }

    public static org.omg.CORBA.TypeCode type()
    {
        return org.omg.CORBA.ORB.init().create_interface_tc(ID, "IEngine");
    }

    public static void insert(org.omg.CORBA.Any any, IEngine s)
    {
        any.insert_Object(s);
    }

    public static IEngine extract(org.omg.CORBA.Any any)
    {
        return narrow(any.extract_Object());
    }

    public static String id()
    {
        return ID;
    }

    public static IEngine read(org.omg.CORBA.portable.InputStream in)
    {
        return narrow(in.read_Object(_IEngineStub.class));
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, IEngine s)
    {
        out.write_Object(s);
    }

    public static IEngine narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null || obj instanceof IEngine)
            return (IEngine) obj;
        if (!obj._is_a(ID))
            throw new org.omg.CORBA.BAD_PARAM("Narrow failed");
        _IEngineStub stub = new _IEngineStub();
        // The new stub reuses the delegate of the untyped reference, so both talk to the same
        // remote object over the same connection.
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        return stub;
    }
}
