package hudson;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: marks a type that extensions implement.
 */
public interface ExtensionPoint {
}
