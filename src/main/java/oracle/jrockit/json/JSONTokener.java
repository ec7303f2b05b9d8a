package oracle.jrockit.json;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Reads characters and values from JSON text for {@link JSONObject} and {@link JSONArray}.
 * <p>One character can be pushed back with {@link #back()}.</p>
 */
class JSONTokener {
	/**
	 * INTEGER is tried before NUMBER, so "12" becomes Long 12 while "1.5" and "1e3" become Double
	 * 1.5 and 1000.0.
	 */
	private static final Pattern INTEGER = Pattern.compile("-?\\d+");
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

	private final Reader in;
	private int position;
	/**
	 * Holds 0 after the end of input, so back() followed by next() gives 0 again.
	 */
	private char last;
	private boolean useLast;

	JSONTokener(Reader in) {
		this.in = in;
	}

	/**
	 * The next character, or 0 at the end of input.
	 */
	private char next() throws IOException {
		if (useLast) {
			useLast = false;
		} else {
			int c = in.read();
			last = c < 0 ? 0 : (char) c;
		}
		// Only real characters move the position. Reading at the end of input leaves it as it is.
		if (last != 0)
			position++;
		return last;
	}

	/**
	 * Steps back one character, so that the next read returns it again.
	 */
	void back() {
		useLast = true;
		// Mirrors next(): stepping back over the end of input does not move the position either.
		if (last != 0)
			position--;
	}

	/**
	 * Skips white space and returns the next character, 0 at the end of input.
	 */
	char nextClean() throws IOException {
		char c;
		do {
			c = next();
		} while (c != 0 && Character.isWhitespace(c));
		return c;
	}

	/**
	 * The next value: an object, an array, or a primitive holding a String, Boolean, Long,
	 * Double or null. An unquoted word other than true, false, null or a number is a String.
	 */
	JSONElement nextValue() throws ParseException, IOException {
		char c = nextClean();
		switch (c) {
		case '"':
			return new JSONPrimitive(nextString());
		case '{':
			// The bracket is pushed back, so it is still unread when JSONObject or JSONArray gets
			// the tokener.
			back();
			return new JSONObject(this);
		case '[':
			back();
			return new JSONArray(this);
		default:
			break;
		}
		StringBuilder word = new StringBuilder();
		// A word ends at the end of input, at white space or at any of these delimiters. For
		// example, "abc}" gives the word "abc".
		while (c != 0 && !Character.isWhitespace(c) && ",:;=]}[{\"".indexOf(c) < 0) {
			word.append(c);
			c = next();
		}
		// The character that ended the word, such as the ',' after a number, is left for the
		// caller.
		back();
		String s = word.toString();
		// Empty when a delimiter or the end of input comes first, as in "[,".
		if (s.isEmpty())
			throw syntaxError("Missing value");
		if (s.equals("true"))
			return new JSONPrimitive(Boolean.TRUE);
		if (s.equals("false"))
			return new JSONPrimitive(Boolean.FALSE);
		if (s.equals("null"))
			return new JSONPrimitive(null);
		// "9223372036854775808" matches INTEGER but is too large for a long, so it becomes Double
		// 9.223372036854776E18.
		if (INTEGER.matcher(s).matches()) {
			try {
				return new JSONPrimitive(Long.valueOf(s));
			} catch (NumberFormatException e) {
				// too large for a long: read as a double below
			}
		}
		// "+1", ".5", "1." and "NaN" match neither pattern, so each stays a String.
		if (NUMBER.matcher(s).matches())
			return new JSONPrimitive(Double.valueOf(s));
		return new JSONPrimitive(s);
	}

	/**
	 * The rest of a quoted string, after its opening quote.
	 */
	private String nextString() throws ParseException, IOException {
		StringBuilder buf = new StringBuilder();
		for (;;) {
			char c = next();
			switch (c) {
			// A literal '\0' in the input also reads as 0, so it ends the string here as well.
			case 0:
				throw syntaxError("Unterminated string");
			case '"':
				return buf.toString();
			case '\\':
				c = next();
				switch (c) {
				case 'b': buf.append('\b'); break;
				case 'f': buf.append('\f'); break;
				case 'n': buf.append('\n'); break;
				case 'r': buf.append('\r'); break;
				case 't': buf.append('\t'); break;
				case '"':
				case '\\':
				case '/':
					buf.append(c);
					break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++)
						hex[i] = next();
					try {
						buf.append((char) Integer.parseInt(new String(hex), 16));
					} catch (NumberFormatException e) {
						// trim also strips the 0 characters read past the end of input from the
						// message.
						throw syntaxError("Illegal escape \\u" + new String(hex).trim());
					}
					break;
				default:
					throw syntaxError("Illegal escape \\" + c);
				}
				break;
			default:
				buf.append(c);
			}
		}
	}

	/**
	 * The exception for a syntax error at the current position.
	 */
	ParseException syntaxError(String message) {
		// The position counts the characters consumed so far, so it points at the last one read.
		return new ParseException(message + " at character " + position, position);
	}
}
