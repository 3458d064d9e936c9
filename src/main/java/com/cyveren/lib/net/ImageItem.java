package com.cyveren.lib.net;

import java.io.File;

/**
 * JPEG image part; the file name is the last part of the image's path.
 */
public class ImageItem extends FormFile {

	public ImageItem(String filePath, byte[] data, String formName) {
		// For example "/sdcard/dish/1.jpg" is sent as "1.jpg"; the type is always image/jpeg.
		super(new File(filePath).getName(), data, formName, "image/jpeg");
	}
}
