/*
 * Wraps one scalar, whatever Object the constructor receives, as a leaf element of size 0 whose
 * container accessors all throw. Boolean and Number values are read directly by the typed getters,
 * while any other value falls back to JSONElement parsing its text form.
 */
package oracle.jrockit.json;

import java.util.Collection;
import java.util.Iterator;

class JSONPrimitive extends JSONElement {
	final Object value;

	JSONPrimitive(Object t) {
		this.value = t;
	}
	
	public Object getValue() {
		return value;
	}
	
	@Override
	public String stringValue() {
		return String.valueOf(value);
	}
	
	@Override
	public boolean isArray() {
		return false;
	}

	@Override
	public boolean isObject() {
		return false;
	}

	@Override
	public boolean isValue() {
		return true;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public JSONElement value(int index) {
		throw new RuntimeException("not an object or array");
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
		throw new RuntimeException("not an array");
	}

	@Override
	public Object value() {
		return value;
	}
	
	@Override
	String toString(int indent) {
		// Only String values get quotes; numbers, booleans and null print through String.valueOf,
		// so null prints as null.
		if(value instanceof String) {
			return "\"" + value + "\"";
		}
		return stringValue();
	}

	@Override
	public boolean booleanValue() {
		if(value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return super.booleanValue();
	}

	@Override
	public double doubleValue() {
		if(value instanceof Number)
			return ((Number)value).doubleValue();		
		return super.doubleValue();
	}

	@Override
	public long longValue() {
		// A Number is cut toward zero, so 2.9 gives 2, while the string "2.9" reaches
		// Long.parseLong and fails.
		if(value instanceof Number)
			return ((Number)value).longValue();		
		return super.longValue();
	}
	


}
