/*
 * Shared integer codes and string keys for the customer app: screen and tab indices, bill and
 * red-dot kinds, send-button states, transfer directions, file states, list filters and request
 * results. Numbers repeat across groups, so a value only means something together with the group
 * it was read from.
 */
package com.cyvonia.blld.android.customer.commom;

public interface ConstantField {

	String ISDEVICEBIND = "isdevicebind";
	String ISSCANADD = "isscanadd";
	int DEVICELIST = 1;
	String ROLE = "role";
	String STAFF = "staff";
	String ISFROMSCAN = "isfromscan";
	/**
	 * SCAN and MAIN are both 0, so code that receives this number cannot tell the two apart by
	 * value alone.
	 */
	int SCAN = 0;
	int MAIN = 0;
	int MESSAGE = 2;
	int MY = 3;
	String PROJECTCONFIG = "projectconfig";
	String USERBEAN = "userbean";
	String TOKEN = "token";
	int MY_FAMILY = 2;

	int TYPE_PICTURE = 0;
	int TYPE_VIDEO = 1;
	int CHAT = 6;
	int CCHAT = 8;
	int FROM_CHAT = 1;
	int PRODUCTION_LINE =1;
	int MYPROJECT = 3;//"我的项目"
	String SYSTEMCONFIG = "systemconfig";
	String NEW_INSTALL_APP = "new_install_app";
	int REPAIR = 4;
	int PURCHASE = 5;
	int SCANREPAIR = 4;
	String FUNCTION = "function";
	int BILL_TYPE_REPAIR = 0;
	int BILL_TYPE_PURCHASE = 1;

  //未查看的消息类型
	int REDDOT_REPAIR = 0;
	int REDDOT_PURCHASE = 1;

	String IS_REQUEST_BADGE = "is_request_badge";

	String AUTODOWNLOAD = "autodownload";

	//发送按钮的状态
	int VOICE_BTN_STATUS = 0;
	int KEYBOARD_BTN_STATUS = 1;
	int SEND_BTN_STATUS = 2;

	int LIMIT_DEFAULT = 20;
	int REDDOT_MESSAGE = 2;
	int REDDOT_CHAT = 3;
	int STAFFMGR = 9;//管理员
	int RESETPWD = 8;//密码重置
	int CREPAIR = 5;
	int SERVICE = 7;
	int PROJSET = 11;
	int SCANPURCHASE = 6;
	int TEST = 12;
	int CPURCHASE = 7;

	//传输方向
	int DOWNLOAD_DIRECTION = 1;
	int UPLOAD_DIRECTION = 0;

	// 文件上传状态
	int FILE_UPLOAD_DEFAULT = 0;
	int FILE_UPLOAD_INPROGRESS=1;
	int FILE_UPLOAD_SUCCESS=2;
	int FILE_UPLOAD_FAIL =3;
	int FILE_UPLOAD_CANCEL = 7;
	int FILE_UPLOAD_WAITING = 6;

	// 文件下载状态
	int FILE_DOWNLOAD_SUCCESS = 4;
	int FILE_NOT_DOWNLOAD = 5;
	int FILE_DOWNLOAD_CANCEL = 8;
	int FILE_DOWNLOAD_FAIL = 9;
	int FILE_MD5_FAIL = 10;
	int FILE_DOWNLOAD_WAITING = 13;
	int FILE_DOWNLOAD_INPROGRESS = 12;

	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes, well inside int range.
	 */
	int FILE_LENGHT_10M = 1024 * 1024 * 10 ;

	int SHOW_PIC = 100;
	int HIDE_BAFFLE = 1;

	int SHOW_BAFFLE = 0;

	int MAINTEN_TIP_RANGE = 30;

	int TYPE_MESSAGE_ALL = 0;
	int TYPE_MESSAGE_TODO = 1;

	/**
	 * These reuse 100 and 101, the same numbers as SHOW_PIC and REQUEST_ERROR.
	 */
	int UPLOAD_SUCCESS = 100;
	int UPLOAD_FAIL = 101;

	String UPLOAD_CANCEL_STR = "取消上传";
	String UPLOAD_FAIL_STR = "上传失败";

  String WATERMARKTEXT = "watermarktext";//水印

  //获取维修工单列表
	int TYPE_REPAIR_ALL = 0;
	int TYPE_REPAIR_TODO = 1;
	int TYPE_REPAIR_HANDLING = 2;
	int TYPE_REPAIR_HANDLED = 3;
	int TYPE_REPAIR_NOT_APPRAISE = 4;
	String SIMPLE_DATA = "simple_data";

	String AGREEPRIVACY = "agreeprivacy";
	String BLLD_CHANNELID =  "blld_channelid";
	String BLLD_CHANNELNAME =  "blld_channelname";

	int ROLEPER = 10;

	/**
	 * REQUEST_SUCCES and SUCCESS below are both 0.
	 */
	int REQUEST_ERROR = 101;//遇到了错误
	int REQUEST_CANCEL = 102;//取消
	int REQUEST_SUCCES = 0;//成功
	int NO_SERVICER_CODE = 100;
	int REQUEST_NEED_BIND = 9702;
	int NOTIFICATION_NO = 0;
	int SUCCESS = 0;


}
