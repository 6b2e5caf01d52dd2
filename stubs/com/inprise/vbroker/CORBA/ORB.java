// Stand-in for the vendor ORB class that the tools cast to. JacORB's ORB class is final, so this
// ORB hands every call to a JacORB ORB that it creates, and adds the bind of the vendor's ORB,
// which here looks the name up in the CORBA naming service (ORBInitRef.NameService).
// Chosen with -Dorg.omg.CORBA.ORBClass=com.inprise.vbroker.CORBA.ORB (bin/run sets it).
package com.inprise.vbroker.CORBA;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * Only the methods overridden below reach the inner JacORB ORB; others, such as connect and
 * work_pending, fall to the base class, and set_parameters replaces any ORBClass setting with
 * JacORB's.
 */
public class ORB extends org.omg.CORBA_2_3.ORB
{
    private org.omg.CORBA_2_3.ORB orb;

    protected void set_parameters(String[] args, Properties props)
    {
        Properties jacorb = new Properties();
        if (props != null)
            jacorb.putAll(props);
        jacorb.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        orb = (org.omg.CORBA_2_3.ORB) org.omg.CORBA.ORB.init(args, jacorb);
    }

    protected void set_parameters(Applet app, Properties props)
    {
        // The applet is dropped and no arguments are passed, so its parameters never reach the
        // inner ORB.
        set_parameters((String[]) null, props);
    }

    /**
     * The object registered under this name, checked to be alive; a system exception when there
     * is none or it does not answer.
     */
    public org.omg.CORBA.Object bind(String repositoryId, String objectName)
    {
        // repositoryId plays no part here: any object registered under objectName is returned,
        // whatever its type.
        try {
            org.omg.CORBA.Object obj = NamingContextExtHelper.narrow(
                resolve_initial_references("NameService")).resolve_str(objectName);
            if (obj._non_existent())
                throw new OBJECT_NOT_EXIST(objectName);
            return obj;
        }
        catch (UserException e) {
            throw new OBJECT_NOT_EXIST(objectName + ": " + e);
        }
    }

    public void run() { orb.run(); }
    public void shutdown(boolean wait) { orb.shutdown(wait); }
    public void destroy() { orb.destroy(); }
    public void set_delegate(java.lang.Object wrapper) { orb.set_delegate(wrapper); }
    public org.omg.CORBA.Object string_to_object(String s) { return orb.string_to_object(s); }
    public String object_to_string(org.omg.CORBA.Object o) { return orb.object_to_string(o); }
    public NVList create_list(int n) { return orb.create_list(n); }
    public NamedValue create_named_value(String s, Any a, int f) { return orb.create_named_value(s, a, f); }
    public ExceptionList create_exception_list() { return orb.create_exception_list(); }
    public ContextList create_context_list() { return orb.create_context_list(); }
    public Context get_default_context() { return orb.get_default_context(); }
    public Environment create_environment() { return orb.create_environment(); }
    public void send_multiple_requests_oneway(Request[] r) { orb.send_multiple_requests_oneway(r); }
    public void send_multiple_requests_deferred(Request[] r) { orb.send_multiple_requests_deferred(r); }
    public boolean poll_next_response() { return orb.poll_next_response(); }
    public Request get_next_response() throws WrongTransaction { return orb.get_next_response(); }
    public String[] list_initial_services() { return orb.list_initial_services(); }
    public org.omg.CORBA.Object resolve_initial_references(String s) throws InvalidName { return orb.resolve_initial_references(s); }
    public TypeCode create_struct_tc(String i, String n, StructMember[] m) { return orb.create_struct_tc(i, n, m); }
    public TypeCode create_union_tc(String i, String n, TypeCode d, UnionMember[] m) { return orb.create_union_tc(i, n, d, m); }
    public TypeCode create_enum_tc(String i, String n, String[] m) { return orb.create_enum_tc(i, n, m); }
    public TypeCode create_alias_tc(String i, String n, TypeCode t) { return orb.create_alias_tc(i, n, t); }
    public TypeCode create_exception_tc(String i, String n, StructMember[] m) { return orb.create_exception_tc(i, n, m); }
    public TypeCode create_interface_tc(String i, String n) { return orb.create_interface_tc(i, n); }
    public TypeCode create_string_tc(int b) { return orb.create_string_tc(b); }
    public TypeCode create_wstring_tc(int b) { return orb.create_wstring_tc(b); }
    public TypeCode create_sequence_tc(int b, TypeCode t) { return orb.create_sequence_tc(b, t); }
    public TypeCode create_recursive_sequence_tc(int b, int o) { return orb.create_recursive_sequence_tc(b, o); }
    public TypeCode create_array_tc(int l, TypeCode t) { return orb.create_array_tc(l, t); }
    public TypeCode get_primitive_tc(TCKind k) { return orb.get_primitive_tc(k); }
    public Any create_any() { return orb.create_any(); }
    public OutputStream create_output_stream() { return orb.create_output_stream(); }
}
