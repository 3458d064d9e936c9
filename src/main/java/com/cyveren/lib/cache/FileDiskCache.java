package com.cyveren.lib.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Disk cache with one file per key, named by the key and holding the raw bytes, so callers may
 * also open dir + key directly.
 */
public class FileDiskCache {
	private File dir;

	public FileDiskCache(String dirPath) {
		dir = new File(dirPath);
		// put creates the directory again, so removing it between calls does not stop writes.
		dir.mkdirs();
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public byte[] getByteArray(String key) {
		File file = new File(dir, key);
		// A directory under the key also counts as a miss.
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}
				return baos.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes to a temporary file first and then renames it, so a reader on another thread never
	 * sees a half-written file.
	 */
	public void put(String key, byte[] data) throws IOException {
		dir.mkdirs();
		// The key is the temp-file prefix. createTempFile rejects prefixes shorter than three
		// characters with IllegalArgumentException.
		File tmp = File.createTempFile(key, ".tmp", dir);
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// If the rename fails, any earlier file under the key stays and the caller gets an
			// IOException.
			if (!tmp.renameTo(new File(dir, key))) {
				throw new IOException("Cannot write cache file " + key);
			}
		} finally {
			// After a successful rename tmp no longer exists, so this removes only a leftover from
			// a failed write.
			tmp.delete();
		}
	}

	public boolean has(String key) {
		return new File(dir, key).isFile();
	}

	public void delete(String key) {
		new File(dir, key).delete();
	}

	public void removeAll() {
		// listFiles returns null when the directory is missing or unreadable. Temp files are
		// deleted too.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Deletes the files last written more than time milliseconds ago.
	 */
	public void deleteAppExpired(long time) {
		File[] files = dir.listFiles();
		if (files != null) {
			// For example, time = 86400000 deletes every file not modified in the last 24 hours.
			long oldest = System.currentTimeMillis() - time;
			for (File file : files) {
				if (file.lastModified() < oldest) {
					file.delete();
				}
			}
		}
	}
}
