package hudson.tasks;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: what a
 * build step waits for; NONE waits for nothing.
 */
public enum BuildStepMonitor {
    NONE
}
