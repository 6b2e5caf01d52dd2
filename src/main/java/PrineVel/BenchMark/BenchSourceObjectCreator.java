package PrineVel.BenchMark;

import PrineVel.BusObjSpec;
import PrineVel.BusinessObject;
import PrineVel.CxContext;
import PrineVel.Exceptions.InvalidBenchBOException;

import java.util.Iterator;

/**
 * Generates the business objects that a benchmark sends: each attribute gets its name and a
 * running number, so that every object has a key of its own.
 */
public class BenchSourceObjectCreator
{
    private int objectNumber = 0;

    /**
     * The method is synchronized so that concurrent callers never share an object number.
     */
    public synchronized BusinessObject getBusinessObject(String boName) throws InvalidBenchBOException
    {
        BusObjSpec spec = CxContext.getSpecDir().getSpec(boName);
        if (spec == null)
            throw new InvalidBenchBOException(CxContext.msgs.generateMsg(1030, 6, boName));
        BusinessObject bo = new BusinessObject(spec);
        // One counter serves every business object name. For example, the third object created of
        // any spec sets attribute Id to "Id3".
        objectNumber++;
        for (Iterator i = spec.getAttributes().iterator(); i.hasNext();) {
            String attribute = (String) i.next();
            bo.setAttrValue(attribute, attribute + objectNumber);
        }
        return bo;
    }
}
