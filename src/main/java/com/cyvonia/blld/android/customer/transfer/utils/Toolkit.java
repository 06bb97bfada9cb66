package com.cyvonia.blld.android.customer.transfer.utils;

import android.content.Context;

import com.cyvonia.blld.android.customer.BLApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 传输工具：MD5、断点记录目录、读流
 */
public class Toolkit {

	/**
	 * Folder of the download record files, inside the app's own files folder.
	 */
	private static final String DOWN_RECORD_DIR = "down_record";

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Cleared by setStart(false) to end getBytesFromIS early.
	 */
	private volatile boolean start = true;

	public Toolkit() {
	}

	/**
	 * 计算MD5，返回32位小写十六进制字符串
	 */
	public static String calMd5sumString(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance("MD5");
		return toHex(digester.digest(data));
	}

	/**
	 * 断点记录目录，不存在时返回null
	 */
	public static File getDownDir() {
		File dir = new File(BLApp.getInstance().getFilesDir(), DOWN_RECORD_DIR);
		return dir.isDirectory() ? dir : null;
	}

	/**
	 * 创建断点记录目录
	 */
	public static void createDownRecorderFile(Context context) {
		File dir = new File(context.getFilesDir(), DOWN_RECORD_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Reads the stream to its end through read(byte[], int, int), so a counting stream sees every
	 * chunk. Returns the bytes read; fewer than the whole when setStart(false) came first.
	 */
	public int getBytesFromIS(InputStream is) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int total = 0;
		int n;
		while (start && (n = is.read(buffer, 0, buffer.length)) != -1) {
			total += n;
		}
		return total;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	/**
	 * True when the response's ETag (quotes removed, any case) is not the MD5 of what the digester
	 * saw, or when the response has no ETag to check against.
	 */
	public static boolean checkETagMd5Invalid(MessageDigest digester, HttpResponse resp) {
		Header etag = resp.getFirstHeader("ETag");
		if (etag == null || etag.getValue() == null) {
			return true;
		}
		String value = etag.getValue().replace("\"", "").trim();
		return !value.equalsIgnoreCase(toHex(digester.digest()));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
