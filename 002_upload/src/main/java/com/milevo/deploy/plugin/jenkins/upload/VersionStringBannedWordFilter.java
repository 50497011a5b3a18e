/*
 * Replaces characters that are not allowed in a version string. The static block wraps each banned
 * character with Pattern.quote and joins them into one alternation. Every alternative is a single
 * character, so the HashSet's order does not matter. doFilter turns a space into "_" and any other
 * banned character into the caller's replacement: "1.0 beta#2" with "-" gives "1.0_beta-2".
 */
package com.milevo.deploy.plugin.jenkins.upload;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class VersionStringBannedWordFilter {

    private static final Pattern pattern;
    private static final String patternString;

    private static final String BLANK_SPACE = " ";
    private static final String BLANK_SPACE_REPLACEMENT = "_";

    static {
        Set<String> directoriesAndFilenamesBannedword = new HashSet<String>();
        List<String> bannedWords = getBannedWord();
        for (String bannedWord : bannedWords) {
            directoriesAndFilenamesBannedword.add("(" + Pattern.quote(bannedWord) + ")");
        }
        patternString = StringUtils.join(directoriesAndFilenamesBannedword, "|");
        pattern = Pattern.compile(patternString);

    }

    private static List<String> getBannedWord() {
        return Arrays.asList("#", "<", "$", "+", "%", ">", "!", "`", "&", "*", "‘", "'", "|", "{", "?", "“", "\"", "=", "}",
                "/", ":", "\\", " ", "@", "^", ";", "[", "]");
    }

    public static String doFilter(String versionString, String replacement) {
        // Null input returns null instead of throwing.
        if (versionString == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(versionString);

        while (matcher.find()) {
            // quoteReplacement keeps '$' or '\' in the caller's replacement literal instead of
            // treating them as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(BLANK_SPACE.equals(matcher.group()) ? BLANK_SPACE_REPLACEMENT : replacement));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static Pattern getPattern() {
        return pattern;
    }

    public static String getPatternString() {
        return patternString;
    }

}
