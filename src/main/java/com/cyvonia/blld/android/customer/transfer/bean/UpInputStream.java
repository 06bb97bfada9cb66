/*
 * Wraps an upload source so every chunk read through it is counted and reported to a FileListener,
 * with no file copy. A cancel flag, set from another thread with setCancel, makes the next read
 * close the wrapped stream and throw InterruptedIOException.
 */
package com.cyvonia.blld.android.customer.transfer.bean;

import com.cyvonia.blld.android.customer.transfer.inf.FileListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class UpInputStream extends FilterInputStream {

	private FileListener ossCallback;
	/**
	 * Starts at the offset passed in, so reports include bytes sent before. For example, starting
	 * at 200 of 800 and reading 100 gives onProgress(300, 800).
	 */
	private int byteRead = 0;
	private volatile boolean cancel = false;
	private int totalSize = 0;
	private boolean start = true;

	public UpInputStream(InputStream in, FileListener ossCallback, int totalSize) {
		super(in);
		this.ossCallback = ossCallback;
		this.totalSize = totalSize;
	}

	public UpInputStream(InputStream in, FileListener ossCallback, int byteRead, int totalSize) {
		super(in);
		this.ossCallback = ossCallback;
		this.totalSize = totalSize;
		this.byteRead = byteRead;
	}

	public int read() throws IOException {
		byte[] _read = new byte[1];
		int cnt = read(_read, 0, 1);
		// Routed through the three-argument read below, so it is counted and sees the cancel check.
		return cnt != -1 ? (_read[0] & 0xff) : cnt;
	}

	public int read(byte[] paramArray) throws IOException {
		// FilterInputStream.read(byte[]) delegates to read(b, 0, b.length), so these reads are
		// counted as well.
		return super.read(paramArray);
	}

	public int read(byte[] paramArray, int paramInt1, int paramInt2) throws IOException {
		if (cancel) {
			super.close();
			throw new InterruptedIOException();
		}
		int cnt = super.read(paramArray, paramInt1, paramInt2);
		if (cnt != -1) {
			byteRead += cnt;
			ossCallback.onProgress(byteRead, totalSize);
		}
		return cnt;
	}

	public long skip(long paramLong) throws IOException {
		return super.skip(paramLong);
	}

	public void stop() {
		this.start = false;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
