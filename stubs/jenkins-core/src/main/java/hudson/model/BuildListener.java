package hudson.model;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the
 * console of a build.
 */
public interface BuildListener extends TaskListener {
}
