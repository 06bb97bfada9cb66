package com.cyvonia.blld.android.customer.module.main.utils;

import android.view.View;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;

import java.util.HashMap;

/**
 * 红点（未查看数量）
 * 
 * The map is keyed by REDDOT_REPAIR 0, REDDOT_PURCHASE 1, REDDOT_MESSAGE 2 and REDDOT_CHAT 3.
 */
public class RedDotUtil implements ConstantField {

	/**
	 * Every key starts at 0, so callers can unbox get(key) before the first count arrives.
	 */
	public static HashMap<Integer, Integer> initRedDotMap() {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(REDDOT_REPAIR, 0);
		map.put(REDDOT_PURCHASE, 0);
		map.put(REDDOT_MESSAGE, 0);
		map.put(REDDOT_CHAT, 0);
		return map;
	}

	/**
	 * 功能入口的角标：超过99显示"···"，0 不显示
	 * 
	 * @param fucTag the function code of the entry; entries without a red dot hide the badge
	 */
	public static void setBadgeParam(TextView badge, int fucTag) {
		int key;
		switch (fucTag) {
			case CREPAIR:
				key = REDDOT_REPAIR;
				break;
			case CPURCHASE:
				key = REDDOT_PURCHASE;
				break;
			case MESSAGE:
				key = REDDOT_MESSAGE;
				break;
			case CCHAT:
				key = REDDOT_CHAT;
				break;
			default:
				badge.setVisibility(View.GONE);
				return;
		}
		int count = BLApp.getInstance().getRedDotMap().get(key);
		if (count <= 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(count > 99 ? "\u00b7\u00b7\u00b7" : String.valueOf(count));
		}
	}
}
