/*
 * Resolves one Ivy module and copies its jar artifacts into a local directory. IvyFetcher
 * configures an Ivy instance once. fetchIvyLibrary then builds a placeholder module descriptor
 * with a single "main" configuration that depends on the requested module, maps "main" onto the
 * requested configurations with the XML parser's mapping logic, and passes it to
 * fetchDependencies. fetchDependencies resolves, logs each artifact's download status, retrieves
 * jars and returns their paths. newIvyLogger adapts Ivy's message logging to an ILogger, with a
 * quiet variant that filters by level.
 */
package dorriria.ivy;

import dorriria.api.log.ILogger;
import dorriria.util.StringUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.IvyPatternHelper;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.DownloadStatus;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.retrieve.RetrieveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;
import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.filter.Filter;

public class IvyStuff {
    
    // Makes the XML parser's dependency-configuration parsing usable on a given module descriptor
    public static class ParserForConf extends XmlModuleDescriptorParser.Parser {
        /**
         * Only the module descriptor is supplied, so this parser serves only to apply conf
         * mappings against md, never to read a descriptor file.
         */
        public ParserForConf(DefaultModuleDescriptor md) throws Exception {
            super(null, null);
            setMd(md);
        }

        /**
         * Declared public and delegating unchanged, so the code in this file can call the parser's
         * conf-mapping logic directly.
         */
        @Override
        public void parseDepsConfs(String confs, DefaultDependencyDescriptor dd) {
            super.parseDepsConfs(confs, dd);
        }
    }

    /**
     * Applies a mapping such as "main->default,sources" to dd, with md supplying the master
     * configuration names.
     */
    public static void parseDepConfs(DefaultModuleDescriptor md, String confExpression, DefaultDependencyDescriptor dd) throws Exception {
        new ParserForConf(md).parseDepsConfs(confExpression, dd);
    }

    public static AbstractMessageLogger newIvyLogger(final ILogger logger, boolean verbose) {
        
        // The verbose logger forwards every message whatever its level.
        if (verbose) {
            return new AbstractMessageLogger() {
                
                @Override
                public void rawlog(String msg, int level) {
                    logger.log(msg);
                }

                @Override
                public void log(String msg, int level) {
                    logger.log(msg);
                }

                @Override
                protected void doProgress() {
                    // Progress is drawn as dots on one line, and the end of progress only closes
                    // that line; the text passed to doEndProgress is dropped.
                    logger.logPartial(".");
                }

                @Override
                protected void doEndProgress(String s) {
                    logger.logPartial("\n");
                }
            };
        } else {
            return new AbstractMessageLogger() {
                
                @Override
                public void rawlog(String msg, int level) {
                    // Only level 0 and below passes, which in Ivy's Message constants is the error
                    // level.
                    if (level <= 0) {
                        logger.log(msg);
                    }
                }

                @Override
                public void log(String msg, int level) {
                    if (level <= 0) {
                        logger.log(msg);
                    } else if (msg.startsWith("downloading")) {
                        logger.log(msg);
                    }
                }

                @Override
                protected void doProgress() {
                    logger.logPartial(".");
                }

                @Override
                protected void doEndProgress(String s) {
                    logger.logPartial("\n");
                }
            };
        }
    }
    
    /**
     * Holds one configured Ivy, which each fetch binds to the current IvyContext before doing any
     * work.
     */
    public static class IvyFetcher {
        final Ivy ivy;
        final ILogger logger;
        
        public IvyFetcher(URL settingsFile, ILogger logger, AbstractMessageLogger ivyLogger) throws Exception {
            IvySettings settings = new IvySettings();
            this.logger = logger;
            ivy = Ivy.newInstance(settings);
            // The logger is pushed before configuring, so messages emitted while the settings load
            // already reach it.
            ivy.getLoggerEngine().pushLogger(ivyLogger);
            if (settingsFile != null) {
                ivy.configure(settingsFile);
            } else {
                ivy.configureDefault();
            }
            // Ivy variables in the default cache path are substituted. A missing cache directory
            // is created, but a plain file at that path aborts construction with an Error.
            File cache = new File(settings.substitute(settings.getDefaultCache().getAbsolutePath()));
            if (!cache.exists()){
                cache.mkdirs();
            } else if (!cache.isDirectory()) {
                throw new Error(cache + " is not a directory");
            }
        }

        public Collection<File> fetchIvyLibrary(File lib, String org, String module, String version, Collection<String> confs) throws Exception {
            // The conf parser and resolve look up Ivy through IvyContext, so this instance must be
            // bound first.
            IvyContext.getContext().setIvy(ivy);
            DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("dummy", "dummy", "working"));
            md.addConfiguration(new Configuration("main", Configuration.Visibility.PUBLIC, null, null, true, null));
            // The flags are force=false, changing=false and transitive=true, so the requested
            // module's own dependencies are fetched too.
            DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, ModuleRevisionId.newInstance(org, module, version), false, false, true);
            // For example, confs ["default", "sources"] gives "main->default,sources".
            String ivyMapping = ivyMapping("main", confs);
            ParserForConf parser = new ParserForConf(md);
            parser.parseDepsConfs(ivyMapping, dd);
            md.addDependency(dd);
            return fetchDependencies(lib, md, "main");
        }
    
        private Collection<File> fetchDependencies(File lib, ModuleDescriptor md, String conf) throws Exception {
            // Expands "main" with any configurations it extends, and the same list is used for
            // both resolve and retrieve.
            String[] confs = getIvyConfList(md, conf);
            ResolveOptions resolveOptions = new ResolveOptions().setConfs(confs);
            ResolveReport report = ivy.resolve(md, resolveOptions);

            // Problem messages are only logged; the loop below throws only for an artifact whose
            // download FAILED.
            for (String msg : report.getAllProblemMessages()) {
                logger.log(msg);
            }

            for (ArtifactDownloadReport ar : report.getAllArtifactsReports()) {
                DownloadStatus status = ar.getDownloadStatus();
                Artifact artifact = ar.getArtifact();
                ModuleRevisionId artifactRev = artifact.getModuleRevisionId();
                String artifactName = artifactRev.getName() + "-" + artifactRev.getRevision() + "." + artifact.getExt();
                if (DownloadStatus.FAILED == status) {
                    logger.log("artifact failed to download   : " + artifactName);
                    throw new Exception(ar.getDownloadDetails());
                } else if (DownloadStatus.NO == status) {
                    logger.log("artifact found in cache       : " + artifactName);
                } else if (DownloadStatus.SUCCESSFUL == status) {
                    logger.log("artifact downloaded and cached: " + artifactName);
                } else {
                    // Any status other than the three handled above is treated as an impossible
                    // state.
                    throw new Error();
                }
            }
            RetrieveOptions options = new RetrieveOptions();
            // Only artifacts with extension "jar" are retrieved; objects that are not Artifacts
            // are let through.
            options.setArtifactFilter(new Filter() {
                @Override
                public boolean accept(Object o) {
                    if (o instanceof Artifact) {
                        Artifact a = (Artifact) o;
                        return "jar".equals(a.getExt());
                    } else {
                        return true;
                    }
                }
            }).setConfs(confs);

            // The pattern gives e.g. "foo-1.2.jar" or "foo-1.2-sources.jar". The returned paths
            // below are built from the same pattern.
            String pattern = "[artifact]-[revision](-[classifier]).[ext]";
            // Copies into lib using the same pattern that builds the returned paths below, e.g.
            // lib/foo-1.2.jar.
            ivy.retrieve(md.getModuleRevisionId(), lib.getCanonicalPath() + "/" + pattern, options);
            List<Artifact> artifacts = report.getArtifacts();
            List<File> artifactFiles = new ArrayList<File>(artifacts.size());
            // Each path is computed by substituting the artifact into the pattern rather than read
            // back from disk.
            for (Artifact a : artifacts) {
                artifactFiles.add(new File(lib, IvyPatternHelper.substitute(pattern, a)));
            }
            return artifactFiles;
        }
    }
    
    private static String ivyMapping(String master, Collection<String> confs) {
        // An empty confs collection yields "main->" with nothing after the arrow.
        return master + "->" + StringUtil.join(",", confs);
    }
    
    private static void addSuperConfs(ModuleDescriptor md, Set<String> confset, String conf) throws Exception {
        // Depth-first: the configuration comes first, then each parent. The insertion-ordered set
        // keeps the first position and drops repeats, so a configuration reached through two
        // parents is listed once.
        confset.add(conf);
        Configuration confObj = md.getConfiguration(conf);
        for (String s: confObj.getExtends()) {
            addSuperConfs(md, confset, s);
        }
    }

    /**
     * For example, "test" extending "runtime", which extends "compile", gives ["test", "runtime",
     * "compile"].
     */
    public static String[] getIvyConfList(ModuleDescriptor md, String ivyconf) throws Exception {
        Set<String> confs = new LinkedHashSet<String>(3);
        addSuperConfs(md, confs, ivyconf);
        return confs.toArray(new String[confs.size()]);
    }
}
