package hudson.util;

import java.util.ArrayList;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: the
 * options of a select box, in order.
 */
public class ListBoxModel extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
