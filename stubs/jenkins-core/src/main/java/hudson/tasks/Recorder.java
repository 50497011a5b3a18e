package hudson.tasks;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a
 * {@link Publisher} that records the build's results.
 */
public abstract class Recorder extends Publisher {
}
