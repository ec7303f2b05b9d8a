package oracle.jrockit.json;

/**
 * Member of a JSON object.
 * <p>A <em>member</em> is a name-value pair. A <em>value</em> can be an <em>array</em>
 *  {@link JSONArray}), an <em>object</em> ({@link JSONObject}), a <em>boolean</em>, a <em>number</em>
 *   or a <em>string</em> {@link JSONPrimitive}.</p>
 * 
 * <p>value may also be {@code null} and indicate that name is followed
 *  by nothing or {@code null}.</p>
 * 
 */
public class JSONMember {
	private final String name;
	private final JSONElement value;
	
	JSONMember(String name, JSONElement v) {
		this.name = name;
		this.value = v;
	}
	
	/**
	 * @return Member name
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * @return Member value ({@code null} indicates that name is followed by 
	 * 			nothing or {@code null}
	 */
	public JSONElement getValue() {
		return value;
	}
	
	String toString(int indent) {
		// Throws NullPointerException when the value is null.
		return name + " : " + value.toString(indent);
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	public boolean equals(JSONMember m) {
		if(m == null)
			return false;
		if(!name.equals(m.getName()))
			return false;
		JSONElement v = m.getValue();
		// Covers the case where both values are null.
		if(value == v)
			return true;
		if(value == null || v == null)
			return false;
		return value.equals(v);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof JSONMember)
			return equals((JSONMember)obj);
		return false;
	}
}
