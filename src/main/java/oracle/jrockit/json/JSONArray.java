/*
 * Parses a JSON array from a JSONTokener into an ordered list, handing each element to nextValue,
 * and answers the array half of the JSONElement API. Object-only accessors throw, values() returns
 * the backing list itself, and toString prints one element per indented line.
 */
package oracle.jrockit.json;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class JSONArray extends JSONElement {	
	private final ArrayList<JSONElement> values = new ArrayList<JSONElement>();
		
	JSONArray(JSONTokener x) throws ParseException, IOException {
		char c = x.nextClean();
		if (c != '[') {
			throw x.syntaxError("JSON array must start with '['");
		}
		// "[]" leaves the list empty.
		if (x.nextClean() == ']') {
			return;
		}
		x.back();
		for (;;) {
			// A comma where an element should be marks an empty slot, stored as null; the comma is
			// pushed back so the separator switch below still sees it, so "[,1]" holds null then
			// 1.
			if (x.nextClean() == ',') {
				x.back();
				values.add(null);
			} else {
				x.back();
				values.add(x.nextValue());
			}
			c = x.nextClean();
			switch (c) {
			// ';' is taken like ','. A separator directly before ']' ends the array, so "[1,]"
			// holds one element and no trailing null.
			case ';':
			case ',':
				if (x.nextClean() == ']') {
					return;
				}
				x.back();
				break;
			case ']':
				return;
			default:
				throw x.syntaxError("Expected ',' or ']'");
			}
		}		
	}
	
	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public boolean isObject() {
		return false;
	}

	@Override
	public boolean isValue() {
		return false;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public JSONElement value(int index) {
		return values.get(index);
	}

	@Override
	public JSONMember member(int index) {
		throw new RuntimeException("not an object");
	}

	@Override
	public JSONMember member(String name) {
		throw new RuntimeException("not an object");
	}
		
	@Override
	public Iterator<JSONMember> iterator() {
		throw new RuntimeException("not an object");
	}

	@Override
	public Collection<JSONElement> values() {
		return values;
	}

	@Override
	public Object value() {
		return this;
	}
	
	@Override
	String toString(int indent) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("[\n");
		indent++;
		for(JSONElement m: values) {
			indent(buf, indent);
			// Every element, including the last, is followed by a comma; a null entry stored by
			// the parser prints as the empty slot it was read from.
			buf.append(m == null ? "" : m.toString(indent)).append(",\n");
		}
		// The closing bracket goes one level left of the elements.
		indent(buf, indent-1);
		buf.append("]");
		return buf.toString();
	}
	
	public String toString() {
		return toString(0);
	}
}
