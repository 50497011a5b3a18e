package hudson.util;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: is given
 * each file that a {@link DirScanner} finds.
 */
public abstract class FileVisitor {

    public abstract void visit(File f, String relativePath) throws IOException;
}
