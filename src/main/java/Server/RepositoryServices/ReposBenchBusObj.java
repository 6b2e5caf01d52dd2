package Server.RepositoryServices;

/**
 * A business object of a benchmark definition and the verbs it is sent with (comma-separated).
 */
public class ReposBenchBusObj
{
    private String busObjName;
    private String verb;

    public ReposBenchBusObj(String busObjName, String verb)
    {
        this.busObjName = busObjName;
        // Kept as one string, such as "Create,Retrieve"; it is not split into verbs here.
        this.verb = verb;
    }

    public String getBusObjName()
    {
        return busObjName;
    }

    public String getVerb()
    {
        return verb;
    }
}
