/*
 * Loads the business object specs once, at construction: every file ending in .spec in the folder
 * is read, kept in a list in file-name order and indexed by its NAME. Specs that share a name stay
 * in the list, but the map holds the last one read.
 */
package PrineVel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The business object specs: every *.spec file of the spec folder.
 */
public class BusObjSpecDir
{
    private Hashtable specs = new Hashtable();
    private Vector specList = new Vector();

    public BusObjSpecDir(String folder)
    {
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".spec"));
        // listFiles returns null when the folder is missing or unreadable; the directory is then
        // simply empty.
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            try {
                BusObjSpec spec = new BusObjSpec(f.getPath());
                specs.put(spec.getName(), spec);
                specList.addElement(spec);
            }
            catch (IOException e) {
                // An unreadable spec file is logged and skipped; the rest still load.
                CxContext.log.logMsg(CxContext.msgs.generateMsg(1020, 6, f.getPath(), e.getMessage()));
            }
        }
    }

    public Enumeration getSpecList()
    {
        return specList.elements();
    }

    public BusObjSpec getSpec(String name)
    {
        return (BusObjSpec) specs.get(name);
    }
}
