package hudson.model;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the one
 * object that describes a {@link Describable} class, with its name, form checks and settings.
 */
public abstract class Descriptor<T extends Describable<T>> {

    public final Class<? extends T> clazz;

    protected Descriptor(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Describes the class that encloses the descriptor's own class.
     */
    @SuppressWarnings("unchecked")
    protected Descriptor() {
        this.clazz = (Class<? extends T>) getClass().getEnclosingClass();
    }

    public abstract String getDisplayName();

    public boolean configure(StaplerRequest req, JSONObject json) throws FormException {
        return true;
    }

    /**
     * No settings are saved here, so there is nothing to load.
     */
    public void load() {
    }

    public static class FormException extends Exception {

        private static final long serialVersionUID = 1L;
    }
}
