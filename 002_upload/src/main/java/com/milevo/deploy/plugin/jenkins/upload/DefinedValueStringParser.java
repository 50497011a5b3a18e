/*
 * Expands ${...} placeholders in strings using three build values fixed at construction (build
 * number, project name and formatted start date) and, as a fallback, a caller-supplied parameter
 * map. The constructor fills expressionMap once, and every parse call reads it while walking regex
 * matches with appendReplacement and appendTail. Each placeholder is resolved in order: built-in
 * key first, then user key, otherwise left as written. Results then go through
 * VersionStringBannedWordFilter.doFilter, which the three-argument parse can skip.
 * getInvalidExpression is a static check that reports placeholder names that match no built-in
 * key.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import hudson.model.AbstractBuild;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This expression parser has role to change {@link Expression} to value.<br/>
 * <ul>
 *   <li>Any invalid expression will not be changed.</li>
 *   <li>It means that {@link Expression} has priority.</li>
 * </ul>
 */
public class DefinedValueStringParser {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

	public static final String DEFAULT_FILE_NAME_DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Non-greedy so that adjacent placeholders stay separate: in "${A}-${B}" it matches "${A}" and
	 * "${B}" rather than one span from the first ${ to the last }. Nesting is not understood, so
	 * "${a${b}}" matches "${a${b}".
	 */
	public static final Pattern EXPRESSION_PATTERN = Pattern.compile("\\$\\{.*?\\}");
	/**
	 * Passed to VersionStringBannedWordFilter.doFilter as its replacement text.
	 */
	public static final String BANNEDWORD_REPLACEMENT = "";

	/**
	 * Built-in placeholder names. A placeholder matches one when its inner text, upper-cased,
	 * equals the constant name, so ${build_number} and ${BUILD_NUMBER} both resolve.
	 */
	public enum Expression {
		JENKINS_PROJECT_NAME, BUILD_START_DATE, BUILD_NUMBER;

	}

	private final String versionString;
	private final SimpleDateFormat dateFormat;
	private final Date buildStartDate;
	private final String jenkinsProjectName;
	private final int buildNumber;

	/**
	 * Holds the replacement text for every Expression constant and is filled once in the
	 * constructor. parse relies on each constant being present.
	 */
	private final EnumMap<Expression, String> expressionMap = new EnumMap<Expression, String>(Expression.class);

	/**
	 * Takes the project name, build number and start time from the Jenkins build, and always uses
	 * DEFAULT_DATE_FORMAT.
	 */
	public DefinedValueStringParser(final AbstractBuild<?, ?> build, final String versionString) {
		this(build.getProject().getName(), build.getNumber(), versionString, new Date(build.getStartTimeInMillis()),
			DEFAULT_DATE_FORMAT);
	}

	/**
	 * Constructor of DefinedValueStringParser
	 */
	public DefinedValueStringParser(final String jenkinsProjectName, final int buildNumber, final long buildStartTimeInMillis, final String versionString) {
		this(jenkinsProjectName, buildNumber, versionString, new Date(buildStartTimeInMillis), DEFAULT_DATE_FORMAT);
	}

	public DefinedValueStringParser(final String jenkinsProjectName, final int buildNumber, final String versionString, final Date buildStartDate,
		final String dateFormat) {
		this.versionString = versionString;

		// buildNumber
		this.buildNumber = buildNumber;
		expressionMap.put(Expression.BUILD_NUMBER, Integer.toString(this.buildNumber));

		// jenkins project name
		this.jenkinsProjectName = jenkinsProjectName;
		expressionMap.put(Expression.JENKINS_PROJECT_NAME, this.jenkinsProjectName);

		// buildStartDate
		this.dateFormat = new SimpleDateFormat(dateFormat);
		this.buildStartDate = buildStartDate;
		// The date is formatted once here, so BUILD_START_DATE yields the same text on every parse
		// call. With the default pattern the output holds only digits, dashes and an underscore.
		expressionMap.put(Expression.BUILD_START_DATE, this.dateFormat.format(this.buildStartDate));
	}

	/**
	 * Collects the upper-cased inner names of placeholders that are not built-in keys, in order of
	 * appearance with duplicates kept: "${build_number}-${foo}-${foo}" gives [FOO, FOO].
	 * User-parameter names count as invalid here because no map is consulted.
	 */
	public static List<String> getInvalidExpression(final String versionString) {
		final List<String> invalidExpressions = new ArrayList<String>();
		final Matcher matcher = EXPRESSION_PATTERN.matcher(versionString);

		while (matcher.find()) {
			final String expression = StringUtils.defaultString(matcher.group());
			// Drops the two leading and one trailing characters. "${}" leaves "", which valueOf
			// rejects, so it is reported as an empty name.
			final String expressionKey = expression.toUpperCase().substring(2, expression.length() - 1); // remove ${ and }

			try {
				Expression.valueOf(expressionKey);
			} catch (final IllegalArgumentException e) {
				invalidExpressions.add(expressionKey);
			}
		}

		return invalidExpressions;
	}

	/**
	 * Expands the versionString given at construction with the same resolution steps as the
	 * three-argument overload, always applying the filter.
	 */
	public String parse(final Map<String, String> userDefinedParams) {
		final StringBuffer sb = new StringBuffer();
		final Matcher matcher = EXPRESSION_PATTERN.matcher(versionString);

		while (matcher.find()) {
			final String foundExpression = StringUtils.defaultString(matcher.group());			
			final String expressionKeyString = foundExpression.toUpperCase().substring(2, foundExpression.length() - 1); // remove ${ and }

			try {
				final Expression expressionKey = Expression.valueOf(expressionKeyString);
				// quoteReplacement keeps $ and \ in values literal; appendReplacement would
				// otherwise read them as group references.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(expressionMap.get(expressionKey)));
			} catch (final IllegalArgumentException e) {
				// key를 valueof로 변환 실패시 (option이 아닌경우) userDefinedParams에서 선언한 경우를 replace
				final String key = foundExpression.substring(2, foundExpression.length() - 1); // remove ${ and }
				if (MapUtils.isNotEmpty(userDefinedParams) && userDefinedParams.containsKey(key)) {
					matcher.appendReplacement(sb, Matcher.quoteReplacement(userDefinedParams.get(key)));
				} else {
					// Unresolved placeholders are copied back unchanged, re-quoted so their $ is
					// not read as a group reference.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(foundExpression));
				}
			}
		}

		// Appends the text after the last match; without it the tail of the input would be lost.
		matcher.appendTail(sb);

		return VersionStringBannedWordFilter.doFilter(sb.toString(), BANNEDWORD_REPLACEMENT);
	}

	public String parse(final Map<String, String> userDefinedParams, final String value) {
		return parse(userDefinedParams, value, true);
	}

	/**
	 * Example: with build number 42 and {env=dev}, "app-${build_number}-${env}-${x}" becomes
	 * "app-42-dev-${x}" before the optional filter. A null or empty value returns "" without
	 * filtering.
	 */
	public String parse(final Map<String, String> userDefinedParams, final String value, boolean checkBannedWordFilter) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		final StringBuffer sb = new StringBuffer();
		final Matcher matcher = EXPRESSION_PATTERN.matcher(value);

		while (matcher.find()) {
			final String foundExpression = StringUtils.defaultString(matcher.group());
			final String expressionKeyString = foundExpression.toUpperCase().substring(2, foundExpression.length() - 1); // remove ${ and }

			try {
				final Expression expressionKey = Expression.valueOf(expressionKeyString);
				matcher.appendReplacement(sb, Matcher.quoteReplacement(expressionMap.get(expressionKey)));
			} catch (final IllegalArgumentException e) {
				// key를 valueof로 변환 실패시 (option이 아닌경우) userDefinedParams에서 선언한 경우를 replace
				final String key = foundExpression.substring(2, foundExpression.length() - 1); // remove ${ and }
				// User keys are matched with the placeholder's original case, unlike built-in
				// keys: with {foo=x}, ${foo} becomes x but ${Foo} stays as written. A user key
				// spelled like a built-in name in any case never wins, because the enum lookup
				// succeeds first.
				if (MapUtils.isNotEmpty(userDefinedParams) && userDefinedParams.containsKey(key)) {
					matcher.appendReplacement(sb, Matcher.quoteReplacement(userDefinedParams.get(key)));
				} else {
					matcher.appendReplacement(sb, Matcher.quoteReplacement(foundExpression));
				}
			}
		}

		matcher.appendTail(sb);

		// Callers pass false to get the expanded text exactly as produced, skipping the
		// banned-word filter.
		if(checkBannedWordFilter){
			return VersionStringBannedWordFilter.doFilter(sb.toString(), BANNEDWORD_REPLACEMENT);
		}else{
			return sb.toString();
		}
	}

	public String getVersionString() {
		return versionString;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public Date getBuildStartDate() {
		return buildStartDate;
	}

	public String getJenkinsProjectName() {
		return jenkinsProjectName;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public EnumMap<Expression, String> getExpressionMap() {
		return expressionMap;
	}

}
