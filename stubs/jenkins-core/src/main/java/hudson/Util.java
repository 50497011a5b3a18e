package hudson;

import hudson.util.VariableResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload.
 */
public class Util {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}|\\$(\\w+)");

    /**
     * Replaces $NAME and ${NAME} that the resolver knows; the others are kept as written.
     */
    public static String replaceMacro(String s, VariableResolver<String> resolver) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE.matcher(s);
        while (matcher.find()) {
            String value = resolver.resolve(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
