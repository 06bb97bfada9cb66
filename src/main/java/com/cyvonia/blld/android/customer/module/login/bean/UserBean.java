package com.cyvonia.blld.android.customer.module.login.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
	public String tenant = null;// string 租户
	public String id = null;// string 用户 ID
	public String usertype = null;// string 用户类型
	public String phone = null;//string 手机号码
	/**
	 * name starts as an empty string while the other fields start as null, so only name is
	 * non-null before filling.
	 */
	public String name = "";// string 姓名
	public String post = null;// string 职务信息
	public String nickname = null;// string 昵称
	public String headerfileid = null;// 用户头像文件 ID 用于根据文件
										// ID 获取用户头像的图片流
}
