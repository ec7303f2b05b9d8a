/*
 * Checks the JSON parser on three kinds of input: well-formed text, malformed text that must raise
 * ParseException, and a looser syntax that it accepts. Text can come in as a string or as an input
 * stream. The first test parses one object, then compares it with the same members in another
 * order, so equality of parsed objects does not depend on member order.
 */
package oracle.jrockit.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void parsesObjectWithNestedValues() throws Exception {
        String text = "{ \"name\": \"a \\\"q\\\" \\\\ \\/ \\n\\t\\u00e9\", \"count\": 42, \"ratio\": -1.5e2,"
                + " \"on\": true, \"off\": false, \"none\": null,"
                + " \"list\": [1, \"two\", {\"three\": 3}, [] ] }";
        JSONElement e = JSONElement.parse(text);
        assertTrue(e.isObject());
        assertEquals(7, e.size());
        assertEquals("name", e.member(0).getName());
        assertEquals("a \"q\" \\ / \n\t\u00e9", e.member("name").getValue().stringValue());
        // Integer text comes back as a Long, so the expected object is 42L; longValue gives the
        // same number as a primitive.
        assertEquals(42L, e.member("count").getValue().value());
        assertEquals(42, e.member("count").getValue().longValue());
        // -1.5e2 is -1.5 times 100, which gives -150.0.
        assertEquals(-150.0, e.member("ratio").getValue().doubleValue());
        assertTrue(e.member("on").getValue().booleanValue());
        assertFalse(e.member("off").getValue().booleanValue());
        assertNull(e.member("none").getValue().value());
        JSONElement list = e.member("list").getValue();
        assertTrue(list.isArray());
        assertEquals(4, list.size());
        assertEquals(1, list.value(0).longValue());
        assertEquals("two", list.value(1).stringValue());
        assertEquals(3, list.value(2).member("three").getValue().longValue());
        assertEquals(0, list.value(3).size());
        // A name that is not present gives null, not an exception.
        assertNull(e.member("absent"));

        // Reverses the members, writes the ratio as -150.0, writes é directly and drops the slash
        // escape, so equality must compare numbers and strings by value and match members by name.
        String reordered = "{\"list\": [1, \"two\", {\"three\": 3}, []], \"none\": null, \"off\": false,"
                + " \"on\": true, \"ratio\": -150.0, \"count\": 42,"
                + " \"name\": \"a \\\"q\\\" \\\\ / \\n\\t\u00e9\"}";
        assertEquals(e, JSONElement.parse(new ByteArrayInputStream(reordered.getBytes(StandardCharsets.UTF_8))));
        // Changing only the count from 42 to 43 is enough to break equality.
        assertNotEquals(e, JSONElement.parse(reordered.replace("42", "43")));
    }

    @Test
    void syntaxErrors() {
        ParseException unclosed = assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\": 1, "));
        // The offset is 9, the full length of the text: the input ends where another member was
        // expected.
        assertEquals(9, unclosed.getErrorOffset());
        assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\" 1}"));
        assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\": 1 \"b\": 2}"));
        assertThrows(ParseException.class, () -> JSONElement.parse("[1 2]"));
        assertThrows(ParseException.class, () -> JSONElement.parse("[1, 2"));
        // A bare string at the top level is rejected, while objects and arrays parse.
        assertThrows(ParseException.class, () -> JSONElement.parse("\"text\""));
        assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\": \"open}"));
        // \x is not an escape the parser knows.
        assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\": \"\\x\"}"));
        assertThrows(ParseException.class, () -> JSONElement.parse("{\"a\": }"));
    }

    @Test
    void tolerances() throws Exception {
        // Accepted here: unquoted names and values, = in place of a colon, ; as a separator, and a
        // separator just before a closing bracket.
        JSONElement e = JSONElement.parse("{key = value; n = 7; list = [1,,2;3,];}");
        assertEquals(3, e.size());
        // An unquoted word comes back as the string itself, while the unquoted 7 becomes a Long.
        assertEquals("value", e.member("key").getValue().value());
        assertEquals(7L, e.member("n").getValue().value());
        JSONElement list = e.member("list").getValue();
        // In [1,,2;3,] the empty slot between the two commas is kept as a null element, and the
        // trailing comma adds nothing, giving 1, null, 2, 3.
        assertEquals(4, list.size());
        assertNull(list.value(1));
        assertEquals(3, list.value(3).longValue());
        // The comma after {} adds no element, which leaves two.
        assertEquals(2, JSONElement.parse("[[],{},]").size());
    }
}
