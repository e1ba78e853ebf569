/*
 * Repository served by the Maven plug-in. It keeps the logger, uri, display name and Ivy settings
 * location it was built with, builds a new Ivy fetcher from them on each fetch, and delegates the
 * download to it. Exceptions come back as RepositoryPluginException naming the repository.
 */
package dorriria.repo.maven;

import dorriria.api.log.ILogger;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.ivy.IvyStuff;

import java.io.File;
import java.net.URL;
import java.util.Collection;

public class MavenRepository implements IRepository {
    private final ILogger logger;
    private final String uri;
    private final String name;
    private final URL settings;

    /**
     * A null settings uses Ivy's default settings.
     */
    public MavenRepository(ILogger logger, String uri, String name, URL settings) {
        this.logger = logger;
        this.uri = uri;
        this.name = name;
        this.settings = settings;
    }

    @Override
    public Collection<File> fetchLibrary(File lib, String org, String module, String version, Collection<String> confs) throws RepositoryPluginException {
        try {
            // A fresh fetcher is built per call, so this object holds no Ivy state between
            // fetches. The false flag selects the quiet Ivy logger, which the tests show drops
            // plain info messages.
            IvyStuff.IvyFetcher fetcher = new IvyStuff.IvyFetcher(settings, logger, IvyStuff.newIvyLogger(logger, false));
            return fetcher.fetchIvyLibrary(lib, org, module, version, confs);
        } catch (Exception e) {
            throw new RepositoryPluginException("Repository " + name + " (" + uri + "): " + e.getMessage(), e);
        }
    }
}
