/*
 * Checks Param's three outputs: query text in insertion order, query text sorted by name, and the
 * list of pairs.
 */
package com.cyveren.lib.net;

import static org.junit.Assert.assertEquals;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.util.List;

public class ParamTest {

	@Test
	public void encodesInOrderSortsForCacheKeyAndKeepsRawValuesInList() {
		// The null value is dropped and the repeated key b is kept, giving three pairs.
		Param p = new Param().append("b", "x y&z").append("a", "面").append("skip", null).append("b", "2");
		assertEquals("b=x+y%26z&a=%E9%9D%A2&b=2", p.toString());
		// Sorted by name while the two b values keep their original order.
		assertEquals("a=%E9%9D%A2&b=x+y%26z&b=2", p.toAscString());
		List<NameValuePair> list = p.toList();
		assertEquals(3, list.size());
		assertEquals("x y&z", list.get(0).getValue());
		assertEquals("面", list.get(1).getValue());
	}
}
