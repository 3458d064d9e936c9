package com.cyveren.lib.net;

/**
 * One file part of a multipart upload: form field name, file name, content type and raw bytes.
 */
public class FormFile {
	private String formname;
	private String filname;
	private String contentType;
	private byte[] data;

	/**
	 * The argument order differs from the field order: file name, data, form field name, content
	 * type.
	 */
	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFormname() {
		return formname;
	}

	public String getFilname() {
		return filname;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the stored array itself, so a caller's changes reach the upload.
	 */
	public byte[] getData() {
		return data;
	}
}
