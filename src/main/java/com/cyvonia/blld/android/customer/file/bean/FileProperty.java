/*
 * Serializable pair of a status code and a recent flag, set by the constructor but public and
 * mutable afterwards.
 */
package com.cyvonia.blld.android.customer.file.bean;

import java.io.Serializable;

public class FileProperty implements Serializable {

	private static final long serialVersionUID = 8770487233833440613L;
	public int status;
	public boolean isRecent;

	public FileProperty(int status, boolean isRecent) {
		this.status = status;
		this.isRecent = isRecent;
	}

}
