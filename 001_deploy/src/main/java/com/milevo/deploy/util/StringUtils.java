/*
 * Static string checks: a regex test for a path's file extension, and a null-or-empty test.
 */
package com.milevo.deploy.util;

import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isAllowedExtension(String filePath, String expectedExtension) {
        // Extension match ignores case, but at least two characters must precede the dot: "ab.JAR"
        // passes for "jar", while "a.jar" fails.
        String patternString = "^[^\\s+].+(?i)(\\." + expectedExtension + ")$";

        return Pattern.matches(patternString, filePath);
    }

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
