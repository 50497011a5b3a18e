package hudson;

import hudson.model.Describable;
import hudson.model.Descriptor;

import java.util.ArrayList;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the descriptors found for one
 * type, filled by {@link jenkins.model.Jenkins#getDescriptorList(Class)}.
 */
public class DescriptorExtensionList<T extends Describable<T>, D extends Descriptor<T>> extends ArrayList<D> {

    private static final long serialVersionUID = 1L;
}
