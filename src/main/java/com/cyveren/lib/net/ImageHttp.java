/*
 * Adds no behaviour of its own; its type alone routes it to the two-thread image pool.
 */
package com.cyveren.lib.net;

public class ImageHttp extends Http {

	public ImageHttp(Callback callback) {
		super(callback);
	}

}
