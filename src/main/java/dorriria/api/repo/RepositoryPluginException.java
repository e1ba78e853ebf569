package dorriria.api.repo;

/**
 * Thrown by a repository plug-in when it cannot serve a request.
 */
public class RepositoryPluginException extends Exception {
    public RepositoryPluginException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure stays in the stack trace.
     */
    public RepositoryPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
