package dorriria.api.repo;

import dorriria.api.log.ILogger;

/**
 * A repository plug-in. The host loads it through its public no-arg constructor, hands it a
 * logger, then asks it for repositories by uri.
 */
public abstract class AbstractRepositoryProvider {
    /**
     * Receives the host's logger.
     */
    public abstract void initLogger(ILogger logger);

    /**
     * Returns the repository behind repositoryUri, or throws if this plug-in does not know it.
     */
    public abstract IRepository getRepository(String repositoryUri) throws RepositoryPluginException;
}
