/*
 * Opens a GET connection with Keep-Alive and keeps reading the response on a pool thread, logging
 * each piece, until disConnect is called. The callback supplies the context, URL, headers and
 * timeouts, and receives onStart and any failure. disConnect clears the flag that keeps the read
 * loop going and closes the connection, and process calls it on every way out.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 长连接HTTP GET请求，连接期间持续读取并打印返回数据
 */
public class LongConnectionHttp extends Connector {
	private HttpURLConnection conn;
	private Callback callback;
	/**
	 * Volatile because disConnect is called from another thread while process loops on this flag.
	 */
	private volatile boolean isConnecting  = true ;

	public LongConnectionHttp(Callback callback) {
		this.callback = callback;
	}
	@Override
	public void start(){
		// Resets the flag so an instance that was disconnected earlier can run again.
		isConnecting = true ;
		super.start();	
	}
	private void close(){
		if(conn!=null){
			conn.disconnect();
			conn = null ;
		}
	}
	public void disConnect(){
		isConnecting = false ;
		close();
	}

	@Override
	public void process() {
		try {
			callback.onStart();
			String typeName = Device.getInstance(callback.getContext()).getNetType(callback.getContext());
			// No network type means no connection is attempted; the callback gets an IOException
			// instead.
			if (typeName == null || typeName.equals("")) {
				callback.onException(new IOException(
						"No available net service!"));
				return;
			}
			String uri = callback.getUrl();
			Logger.w("url:  " + uri + " typeName: " + typeName);
			if (uri == null || uri.equals("")) {
				callback.onException(new NullPointerException(
						"Uri is null"));
				return;
			}
			HashMap<String, String> header = null;

			Param p = callback.getHeader();
			if (p != null)
				header = p.toMap();
			conn = null;
			callback.getRequestMethod();
			conn = (HttpURLConnection) new URL(uri).openConnection();
			if (header != null && !header.isEmpty()) {
				Iterator<Map.Entry<String, String>> iter = header.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String val = entry.getValue();
					conn.setRequestProperty(key, val);
				}

			}
			// The callback's headers are set first, so this Connection value replaces any given
			// for that header.
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setConnectTimeout(callback.getConnectTimeOut());
			conn.setReadTimeout(callback.getReadTimeOut());
			conn.setRequestMethod("GET");
			try {
				InputStream in = conn.getInputStream();
				while(isConnecting){
				    // Each read takes up to 5120 bytes (5 * 1024), and a count of -1 marks the end
				    // of the stream.
				    byte[] buffer = new byte[5 * 1024]; 
				    int count = in.read(buffer); 
				    Logger.e("count ： " + count);
				    // Reads until the end of the stream and logs each piece as it arrives.
				    while( count != -1 ){
				    	Logger.e("count ： " + count);
				        Logger.e(new String(buffer, 0, count));
				        count = in.read(buffer); 
				    }
				    // After the stream ends, the thread waits 100 ms and checks the flag again, so
				    // the loop ends once disConnect has cleared it.
				    Thread.sleep(100);
				}
				in.close();
			} catch (Exception e) {   
					e.printStackTrace();
					// A failure after disConnect is the closing itself, not reported.
					if (isConnecting)
						callback.onException(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are reported only while connected, so closing the connection through
			// disConnect produces no error callback.
			if (isConnecting)
				callback.onException(e);
		} catch (Error e) {
			// Errors are printed but never passed to the callback.
			e.printStackTrace();
		}finally{
			// Runs on every exit, clearing the flag and releasing the connection.
			disConnect();
		}
		
	}
}
