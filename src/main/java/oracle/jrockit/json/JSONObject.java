/*
 * Parses a JSON object from a JSONTokener into members kept in source order, reading key,
 * separator and value until '}'. Names are not checked for repeats, member(String) returns the
 * first match by a linear scan, and the array-only values() throws.
 */
package oracle.jrockit.json;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class JSONObject extends JSONElement {
	private final ArrayList<JSONMember> values = new ArrayList<JSONMember>();
		
	JSONObject(JSONTokener x) throws ParseException, IOException {
		if(x.nextClean() != '{')
			throw x.syntaxError("JSON object must begin with '{'");
		for (;;) {
			char c = x.nextClean();
			switch (c) {
			// A 0 from nextClean means input ran out before the closing brace.
			case 0:
				throw x.syntaxError("JSON object must end with '}'");
			case '}':
				return;
			default:
				x.back();
				// The key is any value nextValue reads, turned to text, so {1:2} gives the name
				// "1"; a key that parses to an array or object fails in stringValue.
				String key = x.nextValue().stringValue();
				c = x.nextClean();
				// '=' is accepted as well as ':'.
				if(c != '=' && c != ':') 
					throw x.syntaxError("Expected ':' after a key");
				
				values.add(new JSONMember(key,x.nextValue()));
				switch (x.nextClean()) {
				case ';':
				// After a separator the loop returns to the top, where '}' ends the object, so
				// "{a:1,}" is accepted.
				case ',':
					break;
				case '}':
					return;
				default:
					throw x.syntaxError("Expected ',' or '}'");
				}
			}
		}
	}

	/**
	 * Appends at the end without checking the name, so a repeated name stays reachable only by
	 * index.
	 */
	void add(JSONMember m) {
		values.add(m);
	}
	
	@Override
	public boolean isArray() {
		return false;
	}

	@Override
	public boolean isObject() {
		return true;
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
		return values.get(index).getValue();
	}

	@Override
	public JSONMember member(int index) {
		return values.get(index);
	}

	@Override
	public JSONMember member(String name) {
		for(JSONMember m: values) {
			if(m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}
		
	@Override
	public Iterator<JSONMember> iterator() {
		return values.iterator();
	}

	@Override
	public Collection<JSONElement> values() {
		throw new RuntimeException("not an array");
	}

	@Override
	public Object value() {
		return this;
	}
	
	@Override
	String toString(int indent) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("{\n");
		indent++;
		for(JSONMember m: values) {
			indent(buf, indent);
			buf.append(m.toString(indent)).append(",\n");
		}
		indent(buf, indent-1);
		buf.append("}");
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return toString(0);
	}

}
