package oracle.jrockit.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Objects;

/**
 * JSON element.
 * <p>This is any complet element found in a JSON string 
 * (member, array or a single value)</p>
 */
public abstract class JSONElement implements Iterable<JSONMember> {
	/**
	 * Is this an array?
	 */
	public abstract boolean isArray();
	
	/**
	 * Is this an object?
	 */
	public abstract boolean isObject();
	
	/**
	 * Is this a value?
	 * <p><em>Value</em> means no <code>values</code> or <code>members</code>.</p>
	 */
	public abstract boolean isValue();
	
	/**
	 * This may be the number of items in an array, members in an object 
	 * or zero for values
	 */
	public abstract int size();
	
	/**
	 * Get a value by index
	 * 
	 * @param index Index
	 * @return Value
	 */
	public abstract JSONElement value(int index);
	
	/**
	 * Get member by index
	 * 
	 * @param index Index
	 * @return Member
	 */
	public abstract JSONMember member(int index);
	
	/**
	 * Get member by name
	 * 
	 * @param name Member name
	 * @return Member with name or {@code null} if this object does not have one
	 */
	public abstract JSONMember member(String name);
	
	/**
	 * {@code true}, {@code false}, {@code null}, number or string
	 */
	public abstract Object value();
	
	private void checkValue() {
		if(!isValue())
			throw new RuntimeException("not value");		
	}
	
	/**
	 * As boolean, this is either a boolean value or the string "true", 
	 * "false", "0" or "1", ignoring case for "true" and "false"
	 */
	public boolean booleanValue() {
		checkValue();
		// value() is turned to text first, so a Boolean, a number or a string all go through the
		// same parsing rules.
		String s = String.valueOf(value());
		if("true".equalsIgnoreCase(s) || "1".equals(s))
			return true;
		if("false".equalsIgnoreCase(s) || "0".equals(s))
			return false;
		throw new IllegalArgumentException(s);
	}
	
	/**
	 * As long, this is either a numeric value or the string representation of one.
	 */
	public long longValue() {
		checkValue();
		String s = String.valueOf(value());
		// Non-integral text such as "1.5" throws NumberFormatException.
		return Long.parseLong(s);
	}
	
	/**
	 * As double, this is either a numeric value or the string representation of one.
	 */
	public double doubleValue() {
		checkValue();
		String s = String.valueOf(value());
		return Double.parseDouble(s);
	}
	
	/**
	 * As string, this is either a string or the string representation of a value.
	 */
	public String stringValue() {
		checkValue();
		return String.valueOf(value());
	}
	
	public abstract Collection<JSONElement> values();
	
	/**
	 * Parse JSON from a string
	 */
	public static JSONElement parse(String contents) throws ParseException, IOException {
		return parse(new StringReader(contents));
	}

	/**
	 * Parse JSON from an input stream using the platform default charset
	 */
	public static JSONElement parse(InputStream in) throws ParseException, IOException {
		return parse(new InputStreamReader(in));
	}
	
	/**
	 * Parse JSON from a character reader
	 */
	public static JSONElement parse(Reader in) throws ParseException, IOException {
		JSONTokener t = new JSONTokener(in);
		// Only the first non-blank character is peeked and pushed back; anything that is not '['
		// is handed to JSONObject, which rejects input not starting with '{'.
		char c = t.nextClean();
		t.back();
		if(c == '[') {
			return new JSONArray(t);
		}
		return new JSONObject(t);
	}
	
	static void indent(StringBuilder buf, int indent) {
		while(indent-- > 0) {
			buf.append('\t');
		}
	}
	
	abstract String toString(int indent);
	
	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * @return	true if this is "deeply" equal to e (i.e. if all members
	 * 			of an object have an equal member in e and if all values 
	 * 			in an array are equal to the values at the corresponding 
	 * 			position in e, or if the value of an element is equal to 
	 * 			the value of the element in e.
	 */
	public boolean equals(JSONElement e) {
		// Sizes are compared first so the element-wise loops below never index past the end of e.
		int n = size();
		if(n != e.size())
			return false;
		if(isArray() && e.isArray()) {
			for(int i = 0; i < n; i++) {
				JSONElement e1 = value(i);
				JSONElement e2 = e.value(i);
				// Null entries, from empty slots, equal only each other.
				if(!Objects.equals(e1, e2))
					return false;
			}
			return true;
		}
		if(isObject() && e.isObject()) {
			for(int i = 0; i < n; i++) {
				JSONMember m1 = member(i);
				// Members are matched by name, not position, so objects with the same members in a
				// different order are equal; with duplicate names only the first match in e is
				// used.
				JSONMember m2 = e.member(m1.getName());
				if(!m1.equals(m2))
					return false;
			}
			return true;
		}
		if(isValue() && e.isValue()) {
			Object o1 = value();
			Object o2 = e.value();
			// Two null values are equal; a null on one side only is not.
			if(o1 == null)
				return o1 == o2;
			return o1.equals(o2);
		}
		// Elements of different kinds, such as an array and an object, are never equal.
		return false;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof JSONElement)
			return equals((JSONElement)obj);
		return false;
	}

	/**
	 * Equal elements hash alike: values by their value, arrays by their elements, objects (whose
	 * members may come in any order) by their size.
	 */
	@Override
	public int hashCode() {
		return isValue() ? Objects.hashCode(value()) : isArray() ? values().hashCode() : size();
	}
}
