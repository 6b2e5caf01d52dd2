package JalvoDor;

/**
 * An application connector written in Java; the native application part has none.
 */
public interface ConnectorInterface
{
}
