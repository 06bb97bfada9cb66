package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择照片的共享状态。All members are static, so this state is shared by every caller in the
 * process.
 */
public class Bimp {
	/** 最多可选数量，0表示不限 */
	public static int maxNum = 9;
	/** 调用方已有的数量 */
	public static int num = 0;
	public static int range = 0;
	public static String function;
	public static String finishStr = "完成";
	/** 已选的照片和视频，按选择顺序 */
	public static ArrayList<PicInfo> tempSelectBitmap = new ArrayList<PicInfo>();
	/** 从图片库选中的附件，按附件id */
	public static HashMap<String, PicInfo> tempIdMap = new HashMap<String, PicInfo>();

	/**
	 * A null or empty argument keeps the current text.
	 */
	public static void setFinishStr(String finishStr1) {
		if (StringUtil.isNotEmpty(finishStr1)) {
			finishStr = finishStr1;
		}
	}
}
