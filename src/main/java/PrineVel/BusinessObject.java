/*
 * Holds one business object and turns it into and out of its field form. The parsing constructor
 * finds the spec by name in the shared spec directory, takes the verb, then reads name and value
 * pairs, accepting only attribute names the spec lists. toStringMessage writes the same order
 * back, so a round trip keeps it.
 */
package PrineVel;

import PrineVel.Exceptions.BusObjInvalidVerbException;
import PrineVel.Exceptions.BusObjSpecNameNotFoundException;
import PrineVel.Exceptions.CxObjectInvalidAttrException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A business object: its spec, verb and attribute values. Its string form is a StringMessage of
 * the spec name, the verb, then each attribute name followed by its value.
 */
public class BusinessObject
{
    private BusObjSpec spec;
    private String verb = "";
    /**
     * Insertion order is kept, so attributes come out in the order they were set or parsed.
     */
    private LinkedHashMap attributes = new LinkedHashMap();

    public BusinessObject(BusObjSpec spec)
    {
        this.spec = spec;
    }

    public BusinessObject(StringMessage busObj)
        throws BusObjSpecNameNotFoundException, CxObjectInvalidAttrException
    {
        String specName = busObj.nextField();
        spec = CxContext.getSpecDir().getSpec(specName);
        if (spec == null)
            throw new BusObjSpecNameNotFoundException(CxContext.msgs.generateMsg(1021, 6, specName));
        // The parsed verb is not checked against the spec, unlike setVerb; a message of only a
        // spec name gives an empty verb.
        verb = busObj.hasMoreFields() ? busObj.nextField() : "";
        while (busObj.hasMoreFields()) {
            String name = busObj.nextField();
            // Fields Customer, Create, Id, 42 give verb Create and Id=42; a name the spec lacks,
            // or a final name with no value, throws.
            if (!spec.getAttributes().contains(name) || !busObj.hasMoreFields())
                throw new CxObjectInvalidAttrException(CxContext.msgs.generateMsg(1022, 6, name, specName));
            attributes.put(name, busObj.nextField());
        }
    }

    public static String getSpecNameFromBusObjString(String busObj)
    {
        return new StringMessage(busObj, true).nextField();
    }

    public void setVerb(String verb) throws BusObjInvalidVerbException
    {
        if (!spec.getVerbs().contains(verb))
            throw new BusObjInvalidVerbException(CxContext.msgs.generateMsg(1023, 6, verb, spec.getName()));
        this.verb = verb;
    }

    /**
     * Unlike setVerb, the name is not checked against the spec.
     */
    public void setAttrValue(String name, String value)
    {
        attributes.put(name, value);
    }

    public StringMessage toStringMessage()
    {
        StringMessage sm = new StringMessage();
        sm.appendField(spec.getName());
        sm.appendField(verb);
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sm.appendField((String) e.getKey());
            sm.appendField((String) e.getValue());
        }
        return sm;
    }

    public String toString()
    {
        // Prints the spec name, a dot, the verb and the map, for example Customer.Create{Id=42}.
        return spec.getName() + "." + verb + attributes;
    }
}
