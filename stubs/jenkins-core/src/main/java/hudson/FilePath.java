package hudson;

import hudson.remoting.VirtualChannel;
import hudson.util.DirScanner;
import hudson.util.FileVisitor;
import hudson.util.io.Archiver;
import hudson.util.io.ArchiverFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a path on
 * this machine. The channel is not used, since every build runs here.
 */
public final class FilePath {

    private final String remote;

    public FilePath(VirtualChannel channel, String remote) {
        this.remote = remote;
    }

    public FilePath(File localPath) {
        this(null, localPath.getPath());
    }

    public String getRemote() {
        return remote;
    }

    public String getName() {
        return new File(remote).getName();
    }

    public URI toURI() {
        return new File(remote).getAbsoluteFile().toURI();
    }

    public boolean exists() {
        return new File(remote).exists();
    }

    public boolean isDirectory() {
        return new File(remote).isDirectory();
    }

    /**
     * The files under this directory that match the comma-separated Ant patterns.
     */
    public FilePath[] list(String includes) throws IOException {
        final List<FilePath> found = new ArrayList<FilePath>();
        new DirScanner.Glob(includes, null, true).scan(new File(remote), new FileVisitor() {
            @Override
            public void visit(File f, String relativePath) {
                found.add(new FilePath(f));
            }
        });
        return found.toArray(new FilePath[found.size()]);
    }

    public void copyTo(OutputStream os) throws IOException {
        Files.copy(new File(remote).toPath(), os);
    }

    /**
     * Feeds each file that the scanner finds under this directory to the factory's archiver, closes
     * it and returns the number of entries it wrote.
     */
    public int archive(ArchiverFactory factory, OutputStream os, DirScanner scanner) throws IOException {
        Archiver archiver = factory.create(os);
        try {
            scanner.scan(new File(remote), archiver);
        } finally {
            archiver.close();
        }
        return archiver.countEntries();
    }

    @Override
    public String toString() {
        return remote;
    }
}
