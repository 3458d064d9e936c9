/*
 * The Callback supplies every request setting and receives the events in order: onStart,
 * onConnect, onJumpUrl for a redirect status, onProgress while reading, and then onRecieve or
 * onException. Cancelling sets a volatile flag that is checked before starting, after the response
 * code and during each read, and it disconnects the live connection from the calling thread. Only
 * onRecieve and onException are held back once the flag is set. The connection is disconnected in
 * finally on every path through process.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 一次HTTP请求：按Callback给出的地址、头、方法和POST数据发送，读取完整的返回数据后交给onRecieve；
 * 无网络和网络错误都以IOException交给onException
 */
public class Http extends Connector {
	private Callback callback;
	/**
	 * Volatile because cancel reads it from another thread to disconnect it.
	 */
	private volatile HttpURLConnection conn;
	private volatile boolean canceled = false;

	public Http(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Drops the request if it is still queued and closes it if it is running; no callback is made
	 * after this.
	 */
	public void cancel() {
		canceled = true;
		HttpConnectorQueueManager.remove(this);
		// A local copy keeps the null check and the disconnect on the same reference.
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
	}

	@Override
	public void process() {
		if (canceled) {
			return;
		}
		try {
			callback.onStart();
			String typeName = Device.getInstance(callback.getContext()).getNetType(callback.getContext());
			// A null or empty network type means there is no network.
			if (typeName == null || typeName.equals("")) {
				onException(new IOException("No available net service!"));
				return;
			}
			String uri = callback.getUrl();
			Logger.w("url:  " + uri + " typeName: " + typeName);
			if (uri == null || uri.equals("")) {
				onException(new NullPointerException("Uri is null"));
				return;
			}
			conn = (HttpURLConnection) new URL(uri).openConnection();
			Param p = callback.getHeader();
			if (p != null) {
				for (Map.Entry<String, String> entry : p.toMap().entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			conn.setConnectTimeout(callback.getConnectTimeOut());
			conn.setReadTimeout(callback.getReadTimeOut());
			conn.setRequestMethod(callback.getRequestMethod());
			conn.setInstanceFollowRedirects(callback.getFollowRedirects());
			// An empty body (a GET) is not written, since writing turns the request into a POST.
			byte[] post = callback.getPostParam();
			if (post != null && post.length > 0) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(post.length);
				OutputStream out = conn.getOutputStream();
				out.write(post);
				out.close();
			}
			// Blocks until the headers arrive; a cancel during this wait disconnects the
			// connection, and the flag check that follows catches a cancel without an exception.
			int code = conn.getResponseCode();
			if (canceled) {
				return;
			}
			callback.onConnect();
			// A 3xx is reported and then still fails below. A 302 gives onJumpUrl and then "Http
			// response code 302".
			if (code >= 300 && code < 400) {
				callback.onJumpUrl(code, conn.getHeaderField("Location"));
			}
			if (code < 200 || code >= 300) {
				onException(new IOException("Http response code " + code));
				return;
			}
			// The body is read whole and then decompressed; reading the decompressed data passes
			// -1, so that pass reports no progress.
			byte[] data = read(conn.getInputStream(), conn.getContentLength());
			String encoding = conn.getContentEncoding();
			if ("gzip".equalsIgnoreCase(encoding)) {
				data = read(new GZIPInputStream(new ByteArrayInputStream(data)), -1);
			} else if ("deflate".equalsIgnoreCase(encoding)) {
				data = read(new InflaterInputStream(new ByteArrayInputStream(data)), -1);
			}
			if (!canceled) {
				callback.onRecieve(data);
			}
		} catch (Exception e) {
			onException(e);
		} catch (Error e) {
			e.printStackTrace();
			onException(new RuntimeException(e));
		} finally {
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Reads the whole stream; with a known length, progress is reported as a percentage whenever
	 * it changes.
	 */
	private byte[] read(InputStream in, int length) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int total = 0;
		int percent = -1;
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				// A cancel between chunks becomes an IOException, which onException then drops.
				if (canceled) {
					throw new IOException("Canceled");
				}
				baos.write(buffer, 0, count);
				total += count;
				// total * 100L keeps the product in long. With a length of 200000, the first 8192
				// bytes report 4.
				if (length > 0 && total * 100L / length != percent) {
					percent = (int) (total * 100L / length);
					callback.onProgress(percent);
				}
			}
		} finally {
			in.close();
		}
		return baos.toByteArray();
	}

	private void onException(Exception e) {
		if (!canceled) {
			callback.onException(e);
		}
	}
}
