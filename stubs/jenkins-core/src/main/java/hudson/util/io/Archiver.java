package hudson.util.io;

import hudson.util.FileVisitor;

import java.io.Closeable;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: writes
 * each file it visits into an archive, which close finishes.
 */
public abstract class Archiver extends FileVisitor implements Closeable {

    protected int entriesWritten;

    public int countEntries() {
        return entriesWritten;
    }
}
