package com.cyveren.lib.oauth20;

import android.content.Context;
import android.os.Bundle;

import com.cyveren.lib.net.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Reading the OAuth 2 redirect URL, and the plain HTTP calls made with its token.
 */
public class Utils {

	/**
	 * Puts the pairs of the query and of the #fragment of a URL into a Bundle (decoded). Empty for
	 * null.
	 */
	public static Bundle parseUrl(String url) {
		Bundle bundle = new Bundle();
		if (url == null) {
			return bundle;
		}
		int hash = url.indexOf('#');
		// The fragment is split off first so that a '?' inside it is not taken for the start of
		// the query.
		String fragment = hash < 0 ? "" : url.substring(hash + 1);
		String rest = hash < 0 ? url : url.substring(0, hash);
		int question = rest.indexOf('?');
		decodeInto(bundle, question < 0 ? "" : rest.substring(question + 1));
		// Fragment pairs go in after query pairs, so a key in both takes the fragment's value:
		// "r?a=1#a=2" gives a=2.
		decodeInto(bundle, fragment);
		return bundle;
	}

	private static void decodeInto(Bundle bundle, String pairs) {
		for (String pair : pairs.split("&")) {
			int eq = pair.indexOf('=');
			// "=x" and "flag" are skipped; "k=" stores k as "".
			if (eq <= 0) {
				continue;
			}
			try {
				bundle.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				// a badly escaped pair is left out
			}
		}
	}

	/**
	 * Calls url with the params as a form (POST) or as the query (GET) and returns the body of the
	 * answer.
	 */
	public static String openUrl(String url, String method, Param params) throws OAuth20Exception {
		// No context, no extra header and no token.
		return openUrl(null, url, method, params, "", "", null);
	}

	/**
	 * As {@link #openUrl(String, String, Param)}, with one more request header when headerName is
	 * not empty, and the token in the Authorization header when one is given.
	 */
	public static String openUrl(Context context, String url, String method, Param params, String headerName,
			String headerValue, AccessToken token) throws OAuth20Exception {
		// Any method other than POST, in any case, is sent as GET.
		boolean post = "POST".equalsIgnoreCase(method);
		String query = params == null ? "" : params.toString();
		HttpURLConnection conn = null;
		try {
			if (!post && query.length() > 0) {
				// Params join an existing query with '&': "u?a=1" with b=2 becomes "u?a=1&b=2".
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 20 s each for connecting and for reading.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (headerName != null && headerName.length() > 0) {
				conn.setRequestProperty(headerName, headerValue);
			}
			if (token != null && token.getToken() != null) {
				conn.setRequestProperty("Authorization", "OAuth " + token.getToken());
			}
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("utf-8"));
				out.close();
			}
			// For status 400 and up the error body is returned like a normal body; no exception is
			// thrown for it.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// getErrorStream can be null when the error has no body; the result is then "".
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
			}
			return body.toString("utf-8");
		} catch (IOException e) {
			// Only I/O failures become OAuth20Exception.
			throw new OAuth20Exception(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
