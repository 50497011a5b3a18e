package hudson.util;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: finds the
 * files under a directory.
 */
public abstract class DirScanner {

    public abstract void scan(File dir, FileVisitor visitor) throws IOException;

    /**
     * The files that match the comma-separated Ant include patterns (all files when empty) and no
     * exclude pattern, with Ant's default excludes when asked.
     */
    public static class Glob extends DirScanner {

        private final String includes;
        private final String excludes;
        private final boolean useDefaultExcludes;

        public Glob(String includes, String excludes, boolean useDefaultExcludes) {
            this.includes = includes;
            this.excludes = excludes;
            this.useDefaultExcludes = useDefaultExcludes;
        }

        @Override
        public void scan(File dir, FileVisitor visitor) throws IOException {
            DirectoryScanner scanner = new DirectoryScanner();
            scanner.setBasedir(dir);
            scanner.setIncludes(patterns(includes));
            scanner.setExcludes(patterns(excludes));
            if (useDefaultExcludes) {
                scanner.addDefaultExcludes();
            }
            scanner.scan();
            for (String relativePath : scanner.getIncludedFiles()) {
                visitor.visit(new File(dir, relativePath), relativePath.replace(File.separatorChar, '/'));
            }
        }

        private static String[] patterns(String patterns) {
            return patterns == null || patterns.trim().isEmpty() ? null : patterns.trim().split("\\s*,\\s*");
        }
    }
}
