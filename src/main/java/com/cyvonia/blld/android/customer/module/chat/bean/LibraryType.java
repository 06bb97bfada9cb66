/*
 * Two library kinds, each carrying its int code in type.
 */
package com.cyvonia.blld.android.customer.module.chat.bean;

/**
 * 资料库类型：设备图片库或设备文件库
 */
public enum LibraryType {
	PICTURE(0), FILE(1);

	public int type;

	LibraryType(int type) {
		this.type = type;
	}
}
