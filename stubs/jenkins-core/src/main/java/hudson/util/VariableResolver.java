package hudson.util;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: gives the
 * value of a variable, or null for an unknown one.
 */
public interface VariableResolver<V> {

    V resolve(String name);
}
