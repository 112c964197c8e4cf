// Stand-in for com.gomez.gsr.scriptgen.JSMin, the maker's JavaScript minifier used by StepBootstrap
// (not published anywhere). Own small minifier: drops comments and needless whitespace, keeps string,
// template and regular-expression literals as they are, and keeps a line break wherever one may end
// a statement.
package com.gomez.gsr.scriptgen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JSMin {
	private static final String[] REGEX_KEYWORDS = { "return", "typeof", "case", "do", "else", "in", "instanceof",
			"new", "void", "delete", "throw" };

	private final InputStream in;
	private final OutputStream out;

	public JSMin(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void jsmin() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) != -1;) buf.write(b, 0, n);
		out.write(minify(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String minify(String s) throws IOException {
		StringBuilder o = new StringBuilder(s.length());
		boolean space = false, newline = false;
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			char next = i + 1 < n ? s.charAt(i + 1) : 0;
			if (Character.isWhitespace(c)) {
				if (c == '\n' || c == '\r') newline = true;
				else space = true;
				i++;
				continue;
			}
			if (c == '/' && next == '/') {
				while (i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r') i++;
				continue;
			}
			if (c == '/' && next == '*') {
				int end = s.indexOf("*/", i + 2);
				if (end == -1) throw new IOException("Unterminated comment");
				if (s.substring(i, end).indexOf('\n') != -1) newline = true;
				else space = true;
				i = end + 2;
				continue;
			}
			if ((space || newline) && o.length() > 0) {
				char last = o.charAt(o.length() - 1);
				if (newline && endsStatement(last) && beginsStatement(c)) o.append('\n');
				else if (needsSpace(last, c)) o.append(' ');
			}
			space = newline = false;
			if (c == '"' || c == '\'' || c == '`') {
				i = copyLiteral(s, i, c, o);
			} else if (c == '/' && regexAllowed(o)) {
				i = copyRegex(s, i, o);
			} else {
				o.append(c);
				i++;
			}
		}
		return o.toString();
	}

	private static int copyLiteral(String s, int i, char quote, StringBuilder o) throws IOException {
		o.append(quote);
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			o.append(c);
			if (c == '\\' && i + 1 < s.length()) o.append(s.charAt(++i));
			else if (c == quote) return i + 1;
			else if (c == '\n' && quote != '`') break;
		}
		throw new IOException("Unterminated string literal");
	}

	private static int copyRegex(String s, int i, StringBuilder o) throws IOException {
		o.append('/');
		boolean inClass = false;
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			o.append(c);
			if (c == '\\' && i + 1 < s.length()) o.append(s.charAt(++i));
			else if (c == '[') inClass = true;
			else if (c == ']') inClass = false;
			else if (c == '/' && !inClass) return i + 1;
			else if (c == '\n') break;
		}
		throw new IOException("Unterminated regular expression");
	}

	private static boolean regexAllowed(StringBuilder o) {
		int end = o.length();
		while (end > 0 && Character.isWhitespace(o.charAt(end - 1))) end--;
		if (end == 0) return true;
		char last = o.charAt(end - 1);
		if ("(,=:[!&|?{};+-*%<>~^".indexOf(last) != -1) return true;
		int start = end;
		while (start > 0 && isIdent(o.charAt(start - 1))) start--;
		String word = o.substring(start, end);
		for (String k : REGEX_KEYWORDS) if (k.equals(word)) return true;
		return false;
	}

	private static boolean isIdent(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '\\' || c > 126;
	}

	private static boolean needsSpace(char a, char b) {
		return (isIdent(a) && isIdent(b)) || ((a == '+' || a == '-') && a == b);
	}

	private static boolean endsStatement(char c) {
		return isIdent(c) || ")]}\"'`+-/".indexOf(c) != -1;
	}

	private static boolean beginsStatement(char c) {
		return isIdent(c) || "([{\"'`+-!~/".indexOf(c) != -1;
	}
}
