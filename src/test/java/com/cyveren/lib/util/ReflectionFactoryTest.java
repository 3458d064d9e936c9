/*
 * Checks how ReflectionFactory.create fills a class's public fields, inherited ones included, from
 * a JSONObject by name.
 */
package com.cyveren.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

public class ReflectionFactoryTest {

	public static class Base {
		public String user_id;
	}

	public static class Item extends Base {
		public int count = 5;
		public int type = -1;
		public boolean download = true;
		public String name;
		public String author_id;
		public String nick;
		public ArrayList<String> tags = new ArrayList<String>();
	}

	@Test
	public void fillsByNameAndSkipsWhatItCannotFill() throws Exception {
		// Numbers 12 and 7 must end up as Strings, "many" cannot fill an int so count keeps 5,
		// null becomes the text "null", and the tags array is left out.
		JSONObject json = new JSONObject("{\"user_id\":12,\"count\":\"many\",\"name\":null,\"author_id\":7,"
				+ "\"nick\":\"ann\",\"tags\":[\"a\"]}");
		Item item = (Item) ReflectionFactory.create(json, Item.class);
		assertEquals("12", item.user_id);
		assertEquals(5, item.count);
		// type is not in the JSON, so its default stays.
		assertEquals(-1, item.type);
		assertTrue(item.download);
		assertEquals("null", item.name);
		assertEquals("7", item.author_id);
		assertEquals("ann", item.nick);
		assertTrue(item.tags.isEmpty());
	}
}
