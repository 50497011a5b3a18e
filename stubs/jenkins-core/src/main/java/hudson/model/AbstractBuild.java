package hudson.model;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.util.VariableResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: one build
 * of a job, made with its project name, number, start time, workspace and parameters. Its result
 * starts as SUCCESS.
 */
public class AbstractBuild<P, R> {

    private final AbstractProject project;
    private final int number;
    private final long startTimeInMillis;
    private final FilePath workspace;
    private final Map<String, String> buildVariables;
    /**
     * Starts as SUCCESS in this stub, whereas in Jenkins a build that is still running has a null
     * result until something sets it.
     */
    private Result result = Result.SUCCESS;

    public AbstractBuild(String projectName, int number, long startTimeInMillis, FilePath workspace,
                         Map<String, String> buildVariables) {
        this.project = new AbstractProject(projectName);
        this.number = number;
        this.startTimeInMillis = startTimeInMillis;
        this.workspace = workspace;
        this.buildVariables = buildVariables;
    }

    public AbstractProject getProject() {
        return project;
    }

    public int getNumber() {
        return number;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public FilePath getWorkspace() {
        return workspace;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Overwrites the result outright in this stub, while Jenkins, during a build, keeps a new
     * result only when it is worse than the current one.
     */
    public void setResult(Result result) {
        this.result = result;
    }

    public Map<String, String> getBuildVariables() {
        return buildVariables;
    }

    public VariableResolver<String> getBuildVariableResolver() {
        return new VariableResolver<String>() {
            @Override
            public String resolve(String name) {
                return buildVariables.get(name);
            }
        };
    }

    /**
     * This machine's environment with the build's own variables and parameters.
     */
    public EnvVars getEnvironment(TaskListener listener) {
        Map<String, String> variables = new HashMap<String, String>(System.getenv());
        variables.put("JOB_NAME", project.getName());
        variables.put("BUILD_NUMBER", Integer.toString(number));
        variables.put("WORKSPACE", workspace.getRemote());
        variables.putAll(buildVariables);
        return new EnvVars(variables);
    }
}
