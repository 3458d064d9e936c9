package com.cyveren.lib.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Keeps Serializable values in a folder, one file per key, written at once. Every Repository on
 * the same folder shares one key list, so a change made through one is seen by the others.
 */
public class Repository {
	/**
	 * Keyed by absolute path, so "data" and its absolute form share one list; the map's lock
	 * guards only creating a list.
	 */
	private static final HashMap<String, ArrayList<String>> indexes = new HashMap<String, ArrayList<String>>();
	private File dir;
	private ArrayList<String> keys;

	/**
	 * The first Repository on a folder reads its keys from the files there, oldest first; a
	 * missing folder has no keys.
	 */
	public Repository(String dirPath) {
		dir = new File(dirPath);
		synchronized (indexes) {
			keys = indexes.get(dir.getAbsolutePath());
			if (keys == null) {
				keys = new ArrayList<String>();
				File[] files = dir.listFiles();
				if (files != null) {
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File a, File b) {
							return Long.compare(a.lastModified(), b.lastModified());
						}
					});
					for (File file : files) {
						// File names are URL-encoded keys (see getFile); a name that does not
						// decode is kept as it stands.
						keys.add(decode(file.getName()));
					}
				}
				indexes.put(dir.getAbsolutePath(), keys);
			}
		}
	}

	/**
	 * Returns null for a missing key; throws when the stored value cannot be read.
	 */
	public Object getEntry(String key) throws Exception {
		File file = getFile(key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Adds or replaces the value; a replaced key keeps its place. A value that cannot be written
	 * is logged and dropped.
	 */
	public void addEntry(String key, Serializable value) {
		// Locks the shared list, so writes through any Repository on this folder run one at a
		// time.
		synchronized (keys) {
			try {
				dir.mkdirs();
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(key)));
				try {
					out.writeObject(value);
				} finally {
					out.close();
				}
				if (!keys.contains(key)) {
					keys.add(key);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write may leave a partial file; it is deleted and the key dropped so no
				// key points at it.
				getFile(key).delete();
				keys.remove(key);
			}
		}
	}

	public void remove(String key) throws Exception {
		synchronized (keys) {
			getFile(key).delete();
			keys.remove(key);
		}
	}

	public void removeAll() {
		synchronized (keys) {
			// Deleting and clearing under the lock keeps other writers out until the list is
			// empty.
			for (String key : keys) {
				getFile(key).delete();
			}
			keys.clear();
		}
	}

	/**
	 * The live key list: remove() and addEntry() change this very list.
	 */
	public ArrayList<String> keys() {
		// Iterate getIndexMap instead when entries may be added or removed meanwhile.
		return keys;
	}

	/**
	 * A copy of the keys, so entries may be removed while it is iterated.
	 */
	public ArrayList<String> getIndexMap() throws Exception {
		synchronized (keys) {
			return new ArrayList<String>(keys);
		}
	}

	private File getFile(String key) {
		try {
			// URL-encoding turns any key into one file name, e.g. "a/b c" becomes "a%2Fb+c".
			return new File(dir, URLEncoder.encode(key, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String name) {
		try {
			return URLDecoder.decode(name, "utf-8");
		} catch (Exception e) {
			return name;
		}
	}
}
