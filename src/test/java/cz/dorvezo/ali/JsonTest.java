/*
 * Checks the Json parser and writer: nested values read through typed accessors, absent keys and
 * indexes read as null, malformed text parses to null, and written text parses back to an equal
 * dict.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
	@Test
	public void readsNestedValuesOfEachType() {
		Json json = Json.parse(" {\"a\": [1, 2.5, \"x\\n\\u0041\", true, null], \"b\": {\"c\": -3}} ");
		Json.Array a = json.asDict().get("a").asArray();
		assertEquals(Json.INT, a.get(0).getType());
		assertEquals(Integer.valueOf(1), a.get(0).asInt());
		assertEquals(2.5, a.get(1).asDouble(), 0);
		assertEquals("x\nA", a.get(2).asString());
		assertEquals(Boolean.TRUE, a.get(3).asBool());
		assertEquals(Json.NULL, a.get(4).getType());
		assertEquals(Integer.valueOf(-3), json.asDict().get("b").asDict().get("c").asInt());
		// A typed accessor on a value of another type returns null rather than converting it.
		assertNull("a value of another kind", a.get(3).asString());
	}

	@Test
	public void missingKeysAndIndexesAreNull() {
		Json.Dict dict = Json.parse("{\"a\": [1]}").asDict();
		assertNull(dict.get("b"));
		assertNull(dict.get("a").asArray().get(1));
		assertTrue(dict.containsKey("a"));
	}

	@Test
	public void badInputIsNotJson() {
		// Cases: empty text, an unclosed object, a missing colon, a trailing comma, trailing text,
		// a cut-off literal, an unknown escape and a number with two points.
		for (String text : new String[] {"", "{", "{\"a\" 1}", "[1,]", "[1] x", "tru", "{\"a\":\"\\q\"}", "1.2.3"}) {
			assertNull(text, Json.parse(text));
		}
	}

	@Test
	public void writesWhatItReads() {
		Json.Dict dict = new Json.Dict().put("s", "a\"b").put("n", 7).put("l", new Json.Array().add(true).add(0.5));
		assertEquals("{\"s\":\"a\\\"b\",\"n\":7,\"l\":[true,0.5]}", dict.toString(false));
		// The compact form is checked against exact text; the toString(true) form only has to
		// parse back to an equal dict.
		assertEquals(dict, Json.parse(dict.toString(true)).asDict());
	}
}
