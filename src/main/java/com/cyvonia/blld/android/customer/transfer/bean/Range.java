package com.cyvonia.blld.android.customer.transfer.bean;

/**
 * 断点下载的字节范围，两端都包含在内
 */
public class Range {

	private int start;

	private int end;

	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The value of the HTTP Range header, for example "bytes=400-999".
	 */
	@Override
	public String toString() {
		return "bytes=" + start + "-" + end;
	}
}
