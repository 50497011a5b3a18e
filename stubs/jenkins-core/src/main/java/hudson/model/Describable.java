package hudson.model;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a thing
 * that a job configures, described by its {@link Descriptor}.
 */
public interface Describable<T extends Describable<T>> {

    Descriptor<T> getDescriptor();
}
