/*
 * Reads an INI-style file once, in the constructor, into a table of sections, each a table of
 * attributes. Section and attribute names are stored in upper case, and getAttrValue upper-cases
 * its arguments, so lookups ignore case. A missing file, section or attribute is reported as a
 * CxConfigException carrying the generated message.
 */
package PrineVel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The configuration file: [SECTION] lines, each followed by NAME=value lines.
 */
public class CxConfig
{
    private String fileName;
    private Hashtable sections = new Hashtable();

    public CxConfig(String fileName) throws CxConfigException
    {
        this.fileName = fileName;
        Hashtable current = null;
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // A repeated section header starts a fresh table that replaces the earlier section
                // entirely.
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new Hashtable();
                    sections.put(line.substring(1, line.length() - 1).trim().toUpperCase(), current);
                }
                else if (current != null && eq > 0 && !line.startsWith("#"))
                    current.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
            }
        }
        catch (IOException e) {
            throw new CxConfigException(CxContext.msgs.generateMsg(1000, 7, fileName, e.getMessage()));
        }
    }

    public String getAttrValue(String section, String attribute) throws CxConfigException
    {
        // getAttrValue("db_connectivity", "driver") finds DRIVER in [DB_Connectivity].
        Hashtable attrs = (Hashtable) sections.get(section.toUpperCase());
        if (attrs == null)
            throw new CxConfigException(CxContext.msgs.generateMsg(1001, 6, section, fileName));
        String value = (String) attrs.get(attribute.toUpperCase());
        if (value == null)
            throw new CxConfigException(CxContext.msgs.generateMsg(1002, 6, attribute, section, fileName));
        return value;
    }
}
