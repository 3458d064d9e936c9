/*
 * Checks that two Repository objects on one folder see each other's writes and removals, and that
 * a fresh one on the same folder reads the result.
 */
package com.cyveren.lib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;

public class RepositoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 10000)
	public void instancesOnOneFolderShareLiveKeysAndReplaceValues() throws Exception {
		String path = folder.getRoot().getAbsolutePath() + "/list/";
		Repository first = new Repository(path);
		Repository second = new Repository(path);
		first.addEntry("1", "a");
		first.addEntry("2", "b");
		// The same key written through the second object replaces the value, and the first object
		// reads the new one.
		second.addEntry("1", "c");
		assertEquals(Arrays.asList("1", "2"), first.keys());
		assertEquals("c", first.getEntry("1"));
		assertNull(first.getEntry("3"));

		ArrayList<String> keys = first.keys();
		// The loop ends only if the list from keys() shrinks as the second object removes entries;
		// the 10 s timeout fails the test otherwise.
		while (keys.size() > 0) {
			second.remove(keys.get(0));
		}
		assertNull(new Repository(path).getEntry("2"));
	}
}
