package com.bravitor.account.jsbridge;

/**
 * A string that prints as a JavaScript string literal, ready to put into a script.
 */
public class MarshallableString {

	private final String value;

	public MarshallableString(String value) {
		this.value = value;
	}

	/**
	 * The value double-quoted, with backslash, quotes, line breaks, U+2028/2029 and "</" escaped.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				case '/':
					sb.append(i > 0 && value.charAt(i - 1) == '<' ? "\\/" : "/");
					break;
				default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

}
