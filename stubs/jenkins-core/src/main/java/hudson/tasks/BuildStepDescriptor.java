package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Describable;
import hudson.model.Descriptor;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the
 * descriptor of a build step, which says for which jobs it is offered.
 */
public abstract class BuildStepDescriptor<T extends Describable<T>> extends Descriptor<T> {

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
