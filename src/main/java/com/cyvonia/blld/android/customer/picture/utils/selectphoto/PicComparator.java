/*
 * Sorts pictures by modified time, newest first. It compares values instead of subtracting them,
 * so large long values cannot overflow.
 */
package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.util.Comparator;

/**
 * 按修改时间排序，最新的在前
 */
public class PicComparator implements Comparator<PicInfo> {

	@Override
	public int compare(PicInfo lhs, PicInfo rhs) {
		long left = lhs.getLastModified();
		long right = rhs.getLastModified();
		return left > right ? -1 : (left < right ? 1 : 0);
	}
}
