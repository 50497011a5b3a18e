/*
 * Pins how DefinedValueStringParser expands ${...} keys and how VersionStringBannedWordFilter
 * cleans versions, using job "my job", build 12 and a fixed start time.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DefinedValueStringParserTest {

    private final Map<String, String> parameters = new HashMap<String, String>();

    private DefinedValueStringParser parser(String versionString) {
        long startTime = new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTimeInMillis();
        return new DefinedValueStringParser("my job", 12, startTime, versionString);
    }

    @Test
    public void versionTakesExpressionsInAnyCaseAndParametersByExactNameThenFiltersBannedWords() {
        parameters.put("FLAVOR", "free");
        parameters.put("BUILD_NUMBER", "99");
        // ${build_number} gives 12, not the parameter's 99, so expressions win over parameters.
        // The space in "my job" becomes an underscore, and ${flavor} matches no parameter by exact
        // name, leaving flavor.
        assertEquals("12.my_job.2026-01-02_03-04-05.free.flavor",
                parser("${build_number}.${Jenkins_Project_Name}.${BUILD_START_DATE}.${FLAVOR}.${flavor}").parse(parameters));
        // Here the banned '#' is dropped rather than replaced.
        assertEquals("rc-2", parser("").parse(parameters, "rc-#2"));
    }

    @Test
    public void unfilteredValueKeepsUnknownKeysAndParameterValuesAsWritten() {
        parameters.put("DIR", "$out\\x");
        // With filtering off, unknown ${WORKSPACE} stays as written, and the parameter's $ and
        // backslash are inserted literally.
        assertEquals("${WORKSPACE}/$out\\x/12 a", parser("").parse(parameters, "${WORKSPACE}/${DIR}/${BUILD_NUMBER} a", false));
        assertEquals("", parser("").parse(parameters, null));
    }

    @Test
    public void invalidExpressionsAreTheKeysThatAreNoExpression() {
        // Unknown keys come back upper-cased, and ${} yields an empty key.
        assertEquals(Arrays.asList("FOO", ""), DefinedValueStringParser.getInvalidExpression("${build_number}-${foo}-${}"));
    }

    @Test
    public void bannedWordsAreReplacedAndSpacesBecomeUnderscores() {
        // The space becomes '_', and '#', '/' and '"' each become the given "-".
        assertEquals("1.0_rc-2-x-", VersionStringBannedWordFilter.doFilter("1.0 rc#2/x\"", "-"));
        assertNull(VersionStringBannedWordFilter.doFilter(null, "-"));
    }
}
