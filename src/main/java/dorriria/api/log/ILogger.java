package dorriria.api.log;

/**
 * The host's logger, handed to a plug-in by the program that loads it.
 */
public interface ILogger {
    /**
     * Logs one whole line.
     */
    void log(String msg);

    /**
     * Logs text without ending the line.
     */
    void logPartial(String msg);
}
