package PrineVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A business object definition, read from a spec file: NAME, VERBS and ATTRIBUTES, the last two
 * comma-separated.
 */
public class BusObjSpec
{
    private String name;
    private List<String> verbs;
    private List<String> attributes;

    public BusObjSpec(String specFileName) throws IOException
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(specFileName)) {
            p.load(in);
        }
        // NAME is null when the file has no NAME property.
        name = p.getProperty("NAME");
        // A missing VERBS or ATTRIBUTES property gives a list holding one empty string, not an
        // empty list. The lists are fixed-size, and their entries are not trimmed.
        verbs = Arrays.asList(p.getProperty("VERBS", "").split(","));
        attributes = Arrays.asList(p.getProperty("ATTRIBUTES", "").split(","));
    }

    public String getName()
    {
        return name;
    }

    public List<String> getVerbs()
    {
        return verbs;
    }

    public List<String> getAttributes()
    {
        return attributes;
    }

    /**
     * The spec as fields: name, the verbs joined by commas, then each attribute name.
     */
    public StringMessage toStringMessage()
    {
        StringMessage sm = new StringMessage();
        sm.appendField(name);
        // All verbs go into one field, while each attribute gets a field of its own.
        sm.appendField(String.join(",", verbs));
        for (String attribute : attributes)
            sm.appendField(attribute);
        return sm;
    }
}
