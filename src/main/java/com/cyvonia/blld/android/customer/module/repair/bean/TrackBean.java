/*
 * Serializable record of one progress step; RepairDetailTask fills one from each entry of flows.
 */
package com.cyvonia.blld.android.customer.module.repair.bean;

import java.io.Serializable;

public class TrackBean implements Serializable{
    /**时间*/
	public String time;
	/**进度内容*/
	public String content;
	/**标题*/
	public String title;
}
