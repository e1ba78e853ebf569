package dorriria.repo.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorriria.api.log.ILogger;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MavenProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesFromMavenCentralAndRefusesOtherUris() throws Exception {
        MavenProvider provider = new MavenProvider();
        // An empty logger keeps fetch output out of the test run while still meeting the
        // initLogger-before-getRepository order.
        provider.initLogger(new ILogger() {
            public void log(String msg) {
            }

            public void logPartial(String msg) {
            }
        });
        File lib = tmp.newFolder("lib");
        IRepository repository = provider.getRepository("named://maven-public");
        Collection<File> files = repository.fetchLibrary(lib, "junit", "junit", "4.13.2", Arrays.asList("default"));
        File junit = new File(lib, "junit-4.13.2.jar");
        File hamcrest = new File(lib, "hamcrest-core-1.3.jar");
        // Sets compare without order, since the order of the returned files is not asserted. The
        // default conf brings junit plus hamcrest-core 1.3.
        assertEquals(new HashSet<File>(Arrays.asList(junit, hamcrest)), new HashSet<File>(files));
        assertTrue(junit.isFile() && hamcrest.isFile());

        // A separate folder keeps files left by the first fetch from satisfying the sources check.
        File both = tmp.newFolder("both");
        files = repository.fetchLibrary(both, "junit", "junit", "4.13.2", Arrays.asList("default", "sources"));
        File main = new File(both, "junit-4.13.2.jar");
        File sources = new File(both, "junit-4.13.2-sources.jar");
        // contains is used rather than equality, so other returned files, such as hamcrest, do not
        // fail the check.
        assertTrue(files.contains(main) && files.contains(sources));
        assertTrue(main.isFile() && sources.isFile());

        try {
            provider.getRepository("named://other");
            fail("an unknown uri must be refused");
        } catch (RepositoryPluginException e) {
            // The refusal message must name the uri that was asked for.
            assertTrue(e.getMessage().contains("named://other"));
        }
    }
}
