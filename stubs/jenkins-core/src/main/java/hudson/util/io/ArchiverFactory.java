package hudson.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: makes an
 * {@link Archiver} that writes to the given stream.
 */
public abstract class ArchiverFactory {

    public abstract Archiver create(OutputStream out) throws IOException;
}
