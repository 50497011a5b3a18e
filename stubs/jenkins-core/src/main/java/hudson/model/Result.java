package hudson.model;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a build's
 * result, from best to worst.
 */
public enum Result {
    SUCCESS, UNSTABLE, FAILURE;

    public boolean isWorseThan(Result that) {
        return compareTo(that) > 0;
    }
}
