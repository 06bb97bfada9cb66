/*
 * Process-wide static state: counters, size limits, an insertion-ordered map of FileBean by key,
 * and a finish label that setFinishStr replaces only with non-empty text.
 */
package com.cyvonia.blld.android.customer.file.bean;

import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.LinkedHashMap;

public class FileMap {
	public static int maxNum = 0;
	public static int num = 0;
	public static int limitNum = 100;
	public static long chooseLocalSize = 0;
	/**
	 * The int product is 0, so limitSize starts at 0.
	 */
	public static long limitSize = 0 * 1024 * 1024 * 1024;
	public static LinkedHashMap<String, FileBean> tempMap = new LinkedHashMap<String, FileBean>();
	public static String finishStr="完成";
	
	public static void setFinishStr(String finishStr1){
		if(StringUtil.isNotEmpty(finishStr1)){
			finishStr=finishStr1;
		}
	}
}
