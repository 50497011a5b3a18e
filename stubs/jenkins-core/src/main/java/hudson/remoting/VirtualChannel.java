package hudson.remoting;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the link
 * to the machine that holds a path; {@link hudson.FilePath} does not use it.
 */
public interface VirtualChannel {
}
