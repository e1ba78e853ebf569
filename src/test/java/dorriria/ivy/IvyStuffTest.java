/*
 * Tests the Ivy helpers against a filesystem repository built in a temporary folder. settings()
 * writes an ivysettings.xml pointing Ivy at that folder and a chosen cache, and publish() lays out
 * descriptors and jars there. Each test then drives IvyFetcher, the Ivy logger bridge or the
 * configuration helpers, and checks the results, with RecordingLogger capturing what reaches the
 * host logger. The rule gives every test its own empty tree.
 */
package dorriria.ivy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorriria.api.log.ILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.util.AbstractMessageLogger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IvyStuffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records what reaches the logger, a partial message as "partial:" followed by its text.
     */
    static class RecordingLogger implements ILogger {
        /**
         * Messages are kept in arrival order so tests can compare the exact forwarded sequence.
         */
        final List<String> lines = new ArrayList<String>();

        public void log(String msg) {
            lines.add(msg);
        }

        public void logPartial(String msg) {
            lines.add("partial:" + msg);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Missing parent directories are created first, so callers can write deep repository paths
        // in one call.
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /**
     * Writes Ivy settings with the given cache dir and a filesystem resolver over repo in tmp.
     */
    private URL settings(File cache) throws IOException {
        // Ivy fills the tokens. For org:present:1.0 the descriptor resolves to
        // repo/org/present/1.0/ivy.xml and the jar to repo/org/present/1.0/present-1.0.jar,
        // exactly where publish writes them.
        String repo = new File(tmp.getRoot(), "repo").getAbsolutePath() + "/[organisation]/[module]/[revision]/";
        File file = new File(tmp.getRoot(), "ivysettings.xml");
        write(file, "<ivysettings><settings defaultResolver=\"local\"/>"
                + "<caches defaultCacheDir=\"" + cache.getAbsolutePath() + "\"/>"
                + "<resolvers><filesystem name=\"local\">"
                + "<ivy pattern=\"" + repo + "ivy.xml\"/>"
                + "<artifact pattern=\"" + repo + "[artifact]-[revision].[ext]\"/>"
                + "</filesystem></resolvers></ivysettings>");
        // The settings location is handed over as a file URL, the type IvyFetcher takes.
        return file.toURI().toURL();
    }

    /**
     * Publishes module org:name:1.0 with one jar in the filesystem repository, the jar itself only
     * when withJar.
     */
    private void publish(String name, boolean withJar) throws IOException {
        File dir = new File(tmp.getRoot(), "repo/org/" + name + "/1.0");
        // The descriptor always declares one jar named after the module, so a fetch looks for
        // name-1.0.jar even when withJar is false.
        write(new File(dir, "ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"org\" module=\"" + name
                + "\" revision=\"1.0\"/><publications><artifact name=\"" + name + "\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>");
        if (withJar) {
            write(new File(dir, name + "-1.0.jar"), "jar");
        }
    }

    @Test
    public void fetchesFromSettingsFileAndFailsOnMissingJar() throws Exception {
        publish("present", true);
        publish("absent", false);
        File lib = tmp.newFolder("lib");
        RecordingLogger logger = new RecordingLogger();
        IvyStuff.IvyFetcher fetcher = new IvyStuff.IvyFetcher(settings(new File(tmp.getRoot(), "cache")), logger, IvyStuff.newIvyLogger(logger, false));

        Collection<File> files = fetcher.fetchIvyLibrary(lib, "org", "present", "1.0", Arrays.asList("default"));
        File jar = new File(lib, "present-1.0.jar");
        // The default conf of present yields one file, placed in lib under its artifact-revision
        // name.
        assertEquals(Arrays.asList(jar), new ArrayList<File>(files));
        assertTrue(jar.isFile());

        try {
            // absent has a descriptor but no jar, so the module resolves while the artifact
            // download fails. The test expects an exception, with the failure line reaching the
            // recording logger.
            fetcher.fetchIvyLibrary(lib, "org", "absent", "1.0", Arrays.asList("default"));
            fail("a published jar that is missing must fail the fetch");
        } catch (Exception expected) {
            assertTrue(logger.lines.contains("artifact failed to download   : absent-1.0.jar"));
        }
    }

    /**
     * A cache path that is an existing regular file is expected to throw an Error from the
     * constructor itself, before any fetch.
     */
    @Test(expected = Error.class)
    public void cachePathThatIsAFileStopsTheFetcher() throws Exception {
        RecordingLogger logger = new RecordingLogger();
        new IvyStuff.IvyFetcher(settings(tmp.newFile("cache")), logger, IvyStuff.newIvyLogger(logger, false));
    }

    @Test
    public void quietLoggerDropsInfoButVerboseForwardsEverything() {
        RecordingLogger quiet = new RecordingLogger();
        RecordingLogger verbose = new RecordingLogger();
        // Both loggers receive the same calls. Levels 0 and 2 are error and info in Ivy's Message
        // levels.
        for (AbstractMessageLogger ivyLogger : Arrays.asList(IvyStuff.newIvyLogger(quiet, false), IvyStuff.newIvyLogger(verbose, true))) {
            ivyLogger.log("error", 0);
            ivyLogger.log("downloading x", 2);
            ivyLogger.log("info", 2);
            ivyLogger.rawlog("raw info", 2);
            ivyLogger.progress();
            ivyLogger.endProgress("done");
        }
        // The quiet logger still forwards the info message beginning with "downloading", but drops
        // plain info and raw info. In both lists progress becomes a partial dot and endProgress a
        // partial newline, without its "done" text.
        assertEquals(Arrays.asList("error", "downloading x", "partial:.", "partial:\n"), quiet.lines);
        assertEquals(Arrays.asList("error", "downloading x", "info", "raw info", "partial:.", "partial:\n"), verbose.lines);
    }

    @Test
    public void confListStartsWithConfThenAncestorsOnce() throws Exception {
        DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("o", "m", "1"));
        // a extends b and c, and both of those extend d, forming a diamond.
        md.addConfiguration(new Configuration("a", Configuration.Visibility.PUBLIC, null, new String[] {"b", "c"}, true, null));
        md.addConfiguration(new Configuration("b", Configuration.Visibility.PUBLIC, null, new String[] {"d"}, true, null));
        md.addConfiguration(new Configuration("c", Configuration.Visibility.PUBLIC, null, new String[] {"d"}, true, null));
        md.addConfiguration(new Configuration("d"));
        // The expected order is depth-first from a: a, then b, then d through b, then c. d is not
        // repeated when reached again through c.
        assertArrayEquals(new String[] {"a", "b", "d", "c"}, IvyStuff.getIvyConfList(md, "a"));
    }

    @Test
    public void parseDepConfsMapsMasterOntoEachConf() throws Exception {
        DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("o", "m", "1"));
        md.addConfiguration(new Configuration("main"));
        DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, ModuleRevisionId.newInstance("o", "dep", "1"), false, false, true);
        // "main->default,sources" maps master conf main onto two dependency confs.
        IvyStuff.parseDepConfs(md, "main->default,sources", dd);
        assertArrayEquals(new String[] {"main"}, dd.getModuleConfigurations());
        // The dependency confs keep the order in which they were written.
        assertArrayEquals(new String[] {"default", "sources"}, dd.getDependencyConfigurations("main"));
    }
}
