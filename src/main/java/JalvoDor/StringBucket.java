package JalvoDor;

/**
 * A string that the native application part reads and replaces in place.
 */
public class StringBucket
{
    /**
     * The field is public and mutable so the native part can put a new string in place of the old
     * one.
     */
    public String content;

    public StringBucket(String content)
    {
        this.content = content;
    }
}
