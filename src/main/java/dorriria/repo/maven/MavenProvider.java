package dorriria.repo.maven;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

public class MavenProvider extends AbstractRepositoryProvider {
    private ILogger logger;

    public MavenProvider() {
    }

    @Override
    public void initLogger(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public IRepository getRepository(String repositoryUri) throws RepositoryPluginException {
        // Only this exact uri is recognised; every other value is rejected with an exception.
        if ("named://maven-public".equals(repositoryUri)) {
            // The logger is null until initLogger has been called.
            return new MavenRepository(logger, repositoryUri, "maven", null);
        }
        throw new RepositoryPluginException("Invalid maven repository uri: " + repositoryUri);
    }
}
