/*
 * Builds a label array from a list of SimpleData names, always placing the fixed entry "全部" first,
 * so result index i holds list item i-1; a null list yields only that entry.
 */
package com.cyvonia.blld.android.customer.module.message.utils;

import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ConvertStringArrayUtil {

	public static String[] convertStringArray(ArrayList<SimpleData> list) {
		String[] str = null;
		if (list != null) {
			str = new String[list.size() + 1];
			str[0] = "全部";
			for (int i = 1; i < list.size() + 1; i++) {
				str[i] = list.get(i - 1).name;
			}
		} else {
			str = new String[] { "全部" };
		}
		return str;
	}
}
