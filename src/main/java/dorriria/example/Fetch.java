package dorriria.example;

import dorriria.api.log.ILogger;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.repo.maven.MavenProvider;

import java.io.File;
import java.util.Arrays;

/**
 * Plays the host that loads repository plug-ins: fetches one module through MavenProvider.
 */
public class Fetch {
    public static void main(String[] args) {
        // Fewer than six arguments means no conf was given. Exit status 2 marks a usage error, and
        // status 1 below marks a plug-in failure.
        if (args.length < 6) {
            System.err.println("usage: Fetch <repositoryUri> <libDir> <org> <module> <version> <conf>...");
            System.exit(2);
        }
        MavenProvider provider = new MavenProvider();
        // The logger is installed before getRepository, the order the provider contract describes.
        provider.initLogger(new ILogger() {
            @Override
            public void log(String msg) {
                System.out.println(msg);
            }

            @Override
            public void logPartial(String msg) {
                System.out.print(msg);
            }
        });
        try {
            // subList(5, args.length) covers the remaining arguments, so with exactly six
            // arguments it holds one conf, e.g. "default".
            for (File f : provider.getRepository(args[0]).fetchLibrary(new File(args[1]), args[2], args[3], args[4], Arrays.asList(args).subList(5, args.length))) {
                System.out.println(f);
            }
        } catch (RepositoryPluginException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
