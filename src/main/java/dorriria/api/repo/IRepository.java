package dorriria.api.repo;

import java.io.File;
import java.util.Collection;

/**
 * A repository the host fetches libraries from.
 */
public interface IRepository {
    /**
     * Fetches module org:module:version in confs, with its dependencies, into lib and returns
     * the files.
     */
    Collection<File> fetchLibrary(File lib, String org, String module, String version, Collection<String> confs) throws RepositoryPluginException;
}
