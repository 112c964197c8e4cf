package com.quavovel.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * A Perl5 regular expression (Jakarta ORO) with the result of its last match.
 */
public class OroRegEx {
	static Logger logger = Logger.getLogger(OroRegEx.class.getName());

	private final Pattern pattern;
	private final Perl5Matcher matcher = new Perl5Matcher();
	private MatchResult lastMatch;

	public OroRegEx(String regex) throws MalformedPatternException {
		pattern = new Perl5Compiler().compile(regex);
	}

	/** True if the pattern occurs in input; the match is kept for getParen. */
	public boolean match(String input) {
		if (matcher.contains(input, pattern)) {
			lastMatch = matcher.getMatch();
			return true;
		}
		lastMatch = null;
		return false;
	}

	/** Group i of the last match (0: the whole match), or null. */
	public String getParen(int i) {
		return (lastMatch == null || i < 0 || i >= lastMatch.groups()) ? null : lastMatch.group(i);
	}

	/** input with every match replaced by replacement ($1... refer to groups). */
	public String subst(String input, String replacement) {
		return Util.substitute(matcher, pattern, new Perl5Substitution(replacement), input, Util.SUBSTITUTE_ALL);
	}

	/** input with group selector of every match (0: the whole match) replaced by replacement. */
	public String substAllWithSelector(String input, String replacement, int selector) {
		StringBuilder sb = new StringBuilder();
		PatternMatcherInput in = new PatternMatcherInput(input);
		int done = 0;
		while (matcher.contains(in, pattern)) {
			MatchResult m = matcher.getMatch();
			if (selector >= m.groups() || m.group(selector) == null) continue;
			int start = m.beginOffset(selector);
			sb.append(input, done, start).append(replacement);
			done = m.endOffset(selector);
		}
		return sb.append(input.substring(done)).toString();
	}

	/** Group selector of every match in input; empty if none. */
	public List<String> getAllGroups(String input, int selector) {
		List<String> rvalue = new ArrayList<String>();
		PatternMatcherInput in = new PatternMatcherInput(input);
		while (matcher.contains(in, pattern)) {
			MatchResult m = matcher.getMatch();
			if (selector < m.groups() && m.group(selector) != null) rvalue.add(m.group(selector));
		}
		return rvalue;
	}

	/** input with every match of regex replaced by replacement; input itself if regex is bad. */
	public static String oneSubst(String regex, String input, String replacement) {
		try {
			return new OroRegEx(regex).subst(input, replacement);
		} catch (MalformedPatternException e) {
			logger.error("Bad pattern " + regex, e);
			return input;
		}
	}

	/** The first match of regex in input, or null. */
	public static String oneMatch(String input, String regex) {
		try {
			OroRegEx re = new OroRegEx(regex);
			return re.match(input) ? re.getParen(0) : null;
		} catch (MalformedPatternException e) {
			logger.error("Bad pattern " + regex, e);
			return null;
		}
	}

	/** A regular expression matching the text literally, '*' standing for any run of characters. */
	public static String simplePatternToFullRegularExpression(String simple) {
		StringBuilder sb = new StringBuilder();
		for (char c : simple.toCharArray()) {
			if (c == '*') sb.append(".*");
			else if ("\\^$.|?+()[]{}/".indexOf(c) != -1) sb.append('\\').append(c);
			else sb.append(c);
		}
		return sb.toString();
	}
}
