package PrineVel;

import java.util.Vector;

/**
 * The vector that carries rows, parameters and message arguments through the library.
 */
public class CxVector extends Vector
{
    /**
     * Raw Vector, so elements come back as Object and need casts.
     */
    public CxVector()
    {
        super();
    }

    public CxVector(int initialCapacity)
    {
        super(initialCapacity);
    }
}
