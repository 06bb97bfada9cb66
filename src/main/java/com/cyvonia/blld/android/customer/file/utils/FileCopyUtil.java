/*
 * Copies one regular file to another path through a 1024-byte buffer and deletes single files,
 * reporting copy failures as false instead of throwing; the two static methods share no state.
 */
package com.cyvonia.blld.android.customer.file.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyUtil {


	public static boolean copyFile(String fromFile, String toFile, boolean rewrite) {

		File fromFileObj = new File(fromFile);
		if (!fromFileObj.exists()) {
			return false;
		}
		if (!fromFileObj.isFile()) {
			return false;
		}
		File toFileObj = new File(toFile);
		// An existing target is removed only when rewrite is true; otherwise the copy is refused
		// so nothing is overwritten unasked.
		if (toFileObj.exists()) {
			if (rewrite) {
				File delFile = new File(toFile);
				delFile.delete();
			} else {
				return false;
			}
		} else {
			if (!toFileObj.getParentFile().exists()) {
				if (!toFileObj.getParentFile().mkdirs()) {
					return false;
				}
			}
		}
		byte[] buffer = new byte[1024];
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromFileObj);
			out = new FileOutputStream(toFileObj);
			while (true) {
				// read returns -1 at end of input, and only size bytes are written because the
				// last chunk may fill the buffer partly.
				int size = in.read(buffer);
				if (size == -1)
					break;
				out.write(buffer, 0, size);
			}
			return true;
		} catch (FileNotFoundException fne) {
			return false;
		} catch (IOException ie) {
			Log.e("error", ie.toString());
			ie.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}
	
	public static void DelFile(String filePath){
		try {
			// Any Throwable, and a false result from delete, are dropped, so the caller gets no
			// sign of failure.
			File delFile = new File(filePath);
			if (delFile.exists()) {
				delFile.delete();
			}
		} catch (Throwable th) {
		}
	}
}
