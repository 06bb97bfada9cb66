package com.cyvonia.blld.android.customer.module.repair.bean;

import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One repair record. The list task fills timeStr from "time" and time from "createtime". The
 * detail task fills time from "time" and leaves timeStr unset.
 */
public class RepairBean implements Serializable{
	/**二维码编码*/
	public String code;
	/**ID*/
	public String id;
	/**报修备注*/
	public String desc;
	/**报修单号*/
	public String booknumber;
	/**报修人*/
	public String name;
	/**报修时间*/
	public long time;
	/**所属项目*/
	public String project;
	/**所属单位*/
	public String company;
	/**报修标题*/
	public String title;
	/*设备数据*/
	public ArrayList<DeviceListBean> devices;
	/**
	 * devices and flows stay null when the detail reply has no such array or an empty one.
	 */
	public ArrayList<TrackBean> flows;
	/** 流程状态*/
	public int state;
	/** 报修时间（文本）*/
	public String timeStr;
	public ArrayList<PicInfo> media;
	//所属项目id
	public String projectid;
	/*提醒标题*/
	public String remindTitle;
	/*提醒内容*/
	public String remindContent;
	
	/*是否评价 true已评价 false未评价*/
	public boolean appraise;
	/*满意度*/
	public int satisfaction;
	/*评价意见*/
	public String opinion;
	
}
