package com.cyveren.lib.net;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Ordered key/value pairs used for request params and headers; duplicate keys are kept.
 */
public class Param {
	private ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

	/**
	 * A null value is left out, so the pair is not sent at all.
	 */
	public Param append(String key, String value) {
		if (value != null) {
			pairs.add(new BasicNameValuePair(key, value));
		}
		return this;
	}

	public boolean isEmpty() {
		return pairs.isEmpty();
	}

	/**
	 * The raw values, not URL-encoded.
	 */
	public ArrayList<NameValuePair> toList() {
		// A copy, so a caller may change the returned list without touching these pairs.
		return new ArrayList<NameValuePair>(pairs);
	}

	/**
	 * Headers; for a repeated key the last value wins.
	 */
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (NameValuePair pair : pairs) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	/**
	 * The pairs sorted by key (equal keys keep their order), encoded as in toString.
	 */
	public String toAscString() {
		ArrayList<NameValuePair> sorted = toList();
		// Collections.sort is stable, which is what keeps equal keys in insertion order.
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return encode(sorted);
	}

	/**
	 * Form body, application/x-www-form-urlencoded in UTF-8, in insertion order.
	 */
	@Override
	public String toString() {
		return encode(pairs);
	}

	/**
	 * An empty list gives "".
	 */
	private static String encode(List<NameValuePair> list) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : list) {
				// The separator goes before every pair but the first, e.g. "a=1&b=2".
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns a space into "+", e.g. "a b" becomes "a+b".
				sb.append(URLEncoder.encode(pair.getName(), "utf-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// utf-8 is always supported
		}
		return sb.toString();
	}
}
