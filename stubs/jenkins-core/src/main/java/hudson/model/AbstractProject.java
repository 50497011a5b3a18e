package hudson.model;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a job, of
 * which only the name is used.
 */
public class AbstractProject {

    private final String name;

    public AbstractProject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
