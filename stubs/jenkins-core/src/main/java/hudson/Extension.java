package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: marks a class that
 * {@link jenkins.model.Jenkins#getInstance()} finds through the sezpoz index and creates once.
 */
@Indexable
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Extension {
}
