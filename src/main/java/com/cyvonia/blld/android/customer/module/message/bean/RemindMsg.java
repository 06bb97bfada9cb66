package com.cyvonia.blld.android.customer.module.message.bean;

import java.io.Serializable;

/**
 * Serializable so a page of messages can travel in a Bundle.
 */
public class RemindMsg implements Serializable {

	public String id;//提醒消息id
	public String device;//设备名称
	public String deviceid;//设备id
	public String location;//地点
	public String project;//项目名称
	public String content;//消息内容
	public boolean isdeal;//是否处理
	public long createtime;//生成时间
	
}
