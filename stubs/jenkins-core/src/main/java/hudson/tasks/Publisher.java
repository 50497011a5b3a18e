package hudson.tasks;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Describable;
import hudson.model.Descriptor;

import java.io.IOException;

import jenkins.model.Jenkins;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a step
 * that runs after the build. When perform returns false, the build fails.
 */
public abstract class Publisher implements Describable<Publisher> {

    public abstract boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException;

    public abstract BuildStepMonitor getRequiredMonitorService();

    @Override
    @SuppressWarnings("unchecked")
    public Descriptor<Publisher> getDescriptor() {
        return Jenkins.getInstance().getDescriptor(getClass());
    }
}
