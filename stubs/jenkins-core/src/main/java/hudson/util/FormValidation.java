package hudson.util;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the answer
 * of a form field's check.
 */
public class FormValidation {

    public enum Kind {
        OK, ERROR
    }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    @Override
    public String toString() {
        return message == null ? kind.name() : kind + ": " + message;
    }
}
