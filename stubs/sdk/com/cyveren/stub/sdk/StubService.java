// Stand-in: the account side shared by the outside sign-in and sharing services (the tokens they issue, what they take).
package com.cyveren.stub.sdk;

import android.net.Uri;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * A token names the service, the signed-in account and the time it runs out, so each service call
 * answers for the account behind the token it is given. What a service takes (a message, a share, a
 * note) is kept in memory and can be read back with {@link #taken(String)}.
 */
public class StubService {

	/** Lifetime of an issued token, in seconds. */
	public static final long TOKEN_LIFETIME = 30L * 24 * 3600;

	private static final Random random = new Random();

	private static final Map<String, List<JSONObject>> taken = new HashMap<String, List<JSONObject>>();

	public static String issueToken(String service, String account) {
		long expires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;
		return service + ":" + Uri.encode(account) + ":" + expires + ":" + Long.toHexString(random.nextLong());
	}

	/**
	 * The account a token of this service was issued to, or null when the token is not one of its
	 * own or has run out.
	 */
	public static String account(String service, String token) {
		if (token == null) {
			return null;
		}
		String[] parts = token.split(":");
		if (parts.length != 4 || !parts[0].equals(service)) {
			return null;
		}
		try {
			if (Long.parseLong(parts[2]) <= System.currentTimeMillis()) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return Uri.decode(parts[1]);
	}

	/** The stable id of an account on a service. */
	public static String openId(String service, String account) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((service + ":" + account).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString((b & 0xf0) >>> 4)).append(Integer.toHexString(b & 0xf));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** Keeps what the service took, gives it an id and the time, and returns it. */
	public static JSONObject take(String service, JSONObject item) {
		synchronized (taken) {
			List<JSONObject> list = taken.get(service);
			if (list == null) {
				list = new ArrayList<JSONObject>();
				taken.put(service, list);
			}
			try {
				item.put("id", service + "-" + (list.size() + 1));
				item.put("created_at", System.currentTimeMillis());
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			list.add(item);
			return item;
		}
	}

	public static List<JSONObject> taken(String service) {
		synchronized (taken) {
			List<JSONObject> list = taken.get(service);
			return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
		}
	}
}
