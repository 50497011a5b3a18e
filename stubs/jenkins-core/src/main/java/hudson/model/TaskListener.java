package hudson.model;

import java.io.PrintStream;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: where a
 * build step writes its console.
 */
public interface TaskListener {

    PrintStream getLogger();
}
