/*
 * Builds request addresses and the identity query string used for server calls. The base address
 * is one static value shared by every instance, read once from the system property blld.server
 * with a default. Each instance builds its identity string in steps: setNumber before
 * initIdentity, then setTenant or setNewTenant, because initIdentity replaces the whole string and
 * the tenant methods edit it in place. req joins the base address with a Path constant.
 */
package com.cyvonia.blld.android.customer.utils;

import java.io.Serializable;

/**
 * 请求路径
 */
public class RequestURL implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Public and static, so a change here affects req on every instance.
	 */
	public static String url;
	private String tenant = null;
	private String identity;
	/**
	 * Read by initIdentity as the verify content.
	 */
	private String number;

	static {
		// The setting blld.server points the app at another server (the stand-in backend).
		url = System.getProperty("blld.server", "https://app-server.example");
	}

	public static String getUrl() {
		return url;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
		// Appends on every call, so calling it twice leaves two tenantid parameters; setNewTenant
		// replaces the last one instead.
		identity += "&tenantid=" + tenant;
	}

	public void setNewTenant(String tenantId) {
		this.tenant = tenantId;

		// Example: "?verifytype=1&verifycontent=138&tenantid=a" splits into three parts; the first
		// two are kept with '&' and "tenantid=b" is appended. If the string has no '&', only
		// "tenantid=b" remains, without the leading '?'.
		String[] splits = identity.split("&");

		identity = "";

		// keep every parameter except the last one, which is replaced by the new tenant id
		for (int i = 0; i < splits.length - 1; i++) {
			identity += splits[i] + "&";
		}
		identity += "tenantid=" + tenantId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return this.identity;
	}

	public void initIdentity(int type) {
		// Replaces any earlier identity, tenant included. Type 1 with number "138" gives
		// "?verifytype=1&verifycontent=138"; an unset number appears as the text "null".
		identity = "?verifytype=" + type + "&verifycontent=" + getNumber();
	}

	public String req(Path path) {
		CAMLog.v("url", url + path.path);
		// Every path starts with '/', so the joined address is correct only when url has no
		// trailing slash.
		return url + path.path;
	}

	public enum Path {
		Mobile("/mobile"), // 版本号

		Login("/web/login"), // 登录

		VerifyCodeSend("/web/sendverifycode"), // 发送验证码

		ValidataCode("/mobile/register/verifycode"), // 注册验证

		RegisterInfo("/mobile/register/sendinfo"), // 提交注册信息

		ModifyPwd("/mobile/pwd/modify"), // 修改密码

		ForgetPwd("/mobile/pwd/forget"), // 忘记密码

		AgreementConfirm("/mobile/agreement/confirm"), // 注册协议

		Logout("/mobile/logout"), // 退出登录

		ServicePhone("/mobile/customerservice/phone"), // 客服电话

		UploadPushid("/mobile/pushid/upload"), // 上传推送Id

		RedDot("/mobile/function/reddot"),

		RemindMsg("/mobile/remindmsg/list"),

		Setting("/mobile/setting"),

		RemindMsgDelwith("/mobile/remindmsg/deal"), // 消息处理

		ProjectList("/mobile/project/list"),
		
		Prodlines("/mobile/project/prodlines"),

		BasedataList("/web/basedataitem/list"), // 报障选类型

		RepairList("/mobile/repair/list"),

		RepairEdit("/mobile/repair/edit"),

		RepairDetail("/mobile/repair/detail"),

		Appraise("/mobile/repair/appraise"), // 维修评价

		ProgressFeedBack("/web/progressfeedback"), // 进度反馈

		PurchaseList("/mobile/purchase/list"),

		PurchaseSubmit("/mobile/purchase/submit"),

		PurchaseDetail("/mobile/purchase/detail"),

		ProjectDetail("/mobile/project/detail"),

		NewAppChatMsgList("/chat/msgs/list"),
		
		OfflineChatMsgList("/chat/offline/list"),
		
		OfflineChatMsgAck("/chat/offline/ack"),
		
		ChatProjectList("/mobile/chat/projects/list"),
		
		ChatUserInfo("/web/chat/userinfo"),
		
		ChatVoiceListen("/chat/listen"),
		
		ChatRead("/web/chat/read"),
		
		CHatHistory("/chat/history/list"),
		
		ChatCustomerServices("/mobile/chat/projects/getservice"),
		
		Time("/web/time"),
		
		// 分块上传文件的URL
		Parturl("/mobile/file/parturl"), 

		// 上传文件的URL
		Mulupload("/mobile/file/mulupload"),

		// 上传文件合并
		Merge("/mobile/file/merge"),

		// 获取上传文件的URL
		UploadFileUrl("/web/file/upload/geturl"),

		// 通知服务器文件上传完毕
		UploadFinish("/web/file/upload/finish"),

		// 下载文件的URL
		DownloadFileUrl("/web/file/download/geturl"),

		// 设备绑定信息
		DeviceBindInfo("/mobile/device/bindinfo"),

		// 设备列表
		DeviceList("/mobile/projectdevice/list"),

		// 设备类型
		DeviceTypes("/mobile/projectdevice/types"),

		// 车间列表
		WorkshopsList("/mobile/device/workshops"),

		// 绑定设备
		DeviceBind("/mobile/device/bind"),

		// 解绑设备
		DeviceUnBind("/mobile/device/unbind"),

		// 设备信息
		DeviceInfo("/mobile/device/info"),

		// 设备选择列表
		LibraryDeviceList("/mobile/chat/device/list"),

		// 设备图片列表
		LibraryPictureList("/mobile/chat/device/pictures"),
		
		// 设备文件列表
		LibraryFileList("/mobile/chat/device/files"),
		;

		/**
		 * Package-visible so req can read it directly.
		 */
		String path = null;

		Path(String path) {
			this.path = path;
		}
	}

}
