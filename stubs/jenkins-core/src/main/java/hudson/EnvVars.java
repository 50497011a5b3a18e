package hudson;

import hudson.util.VariableResolver;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: a build's environment.
 */
public class EnvVars extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    public EnvVars(Map<String, String> variables) {
        super(variables);
    }

    /**
     * Replaces $NAME and ${NAME} by the value of that variable; unknown ones are kept.
     */
    public String expand(String s) {
        return Util.replaceMacro(s, new VariableResolver<String>() {
            @Override
            public String resolve(String name) {
                return get(name);
            }
        });
    }
}
