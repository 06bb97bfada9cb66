/*
 * String keys for JSON request and response fields and for values passed between screens, gathered
 * in one interface so every reader and writer of a field uses the same spelling. Most values are
 * lowercase words, but several use camelCase or snake_case, and some constants with different
 * names hold the same string, so two names can read one field. A few entries are not field keys at
 * all, such as the dotted broadcast action string.
 */
package com.cyvonia.blld.android.customer.commom;

public interface JsonConst {
  /**
   * String keys are compared exactly, including case, so each value must match the spelling used
   * by whoever writes the field.
   */
  String URL = "url";
  String MSGID = "msgid";
  String MSG = "msg";
  String TITLE = "title";
  String CONTENT = "content";
  String TIME = "time";
  String READ = "read";
  String ID = "id";
  String NAME = "name";
  String NICKNAME = "nickname";
  String PASSWORD = "password";
  String PWD = "pwd";
  String IMMEDIATE = "immediate";

  String BODY = "body";
  String FLOWS = "flows";
  String USERS = "users";
  String TYPE = "type";
  /**
   * TYPE and TYPES differ by one letter and name separate keys, as do ID and IDS further down.
   */
  String TYPES = "types";
  String MEDIA = "media";
  String COMPANY = "company";
  String POST = "post";
  String KIND = "kind";
  String FILL = "fill";
  String OPINION = "opinion";
  String BILLNUM = "billnum";
  String ISPUSH = "ispush";
  String SELFID = "selfid";
  String REMARK = "remark";
  String JK_IMMOBILIZE = "immobilize";
  String IS_RECENT = "isrecent";
  String CODE = "code";
  String QRCODE = "qrcode";

  String MAINTAINDATE = "maintaindate";
  String MAINTAINCYCLE = "maintaincycle";
  String STATE = "state";
  String RECORDID = "recordid";
  String ORI_NAME = "orifilename";
  String ISVIDEOTHUMB = "isvideothumb";
  String THUMB_PATH = "thumbpath";
  /**
   * Unlike most keys here this one is camelCase, so a lowercase spelling would not match.
   */
  String UPLOAD_IMG_FLAG = "uploadImgFlag";
  String FUNCCODE = "funccode";
  String BILL = "bill";
  String PROJECTCODE = "projectcode";
  String PRODLINEID = "prodlineid";
  /**
   * The JK_ names overlap the plain ones: JK_RECORDID, JK_PICNAME, JK_TYPE and JK_UPLOADTIME carry
   * the same strings as RECORDID, PICNAME, TYPE and UPLOADTIME, so either name reads the same
   * field.
   */
  String JK_PICNAME = "picname";
  String JK_FACEIDENTIFY = "faceidentify";
  String JK_STAFFID = "staffid";
  String JK_TENANTID = "tenantid";
  String JK_RECORDID = "recordid";
  String JK_UPLOADTIME = "uploadtime";
  /**
   * JK_EXPLANATION maps to "msg", not "explanation"; it reads the same field as MSG, while
   * EXPLANATION and JSON_EXPLANATION both name "explanation".
   */
  String JK_EXPLANATION = "msg";
  String JK_FUNCTION = "function";
  String JK_DW = "dw";
  String JK_DH = "dh";
  String JK_TYPE = "type";
  String SHOW_DEL = "show_del_btn";
  String SHOW_RIGHT_BTN = "show_right_btn";
  String CLTSEND = "cltsend";
  String FROM = "from";
  String WIDTH = "width";
  String HEIGHT = "height";
  String LENGTH = "length";
  String THICKNESS = "thickness";
  String TEXT = "text";
  String PATH = "path";
  String TO = "to";
  String NEWID = "newid";

  String CHATMESSAGE = "chatmessage";
  String VOICE = "voice";
  String VIDEO = "video";
  String VIDEOID = "videoid";
  String PICTURES = "pictures";
  String TEXTURE = "texture";
  String CONTACT = "contact";
  String CUT = "cut";
  String BOOKNUMBER = "booknumber";
  String LOCNUMBER = "locnumber";
  String PRODLINES = "prodlines";
  String WORKDAY = "workday";
  String APPRAISE = "appraise";

  String SATISFACTION = "satisfaction";

  String QUALITY = "quality";

  String EXPLANATION = "explanation";
  String TOSERVICE = "toservice";
  String PROJECTID = "projectid";
  String PRODLINE = "prodline";
  String BRAND = "brand";
  String MODEL = "model";
  String DEVICEID = "deviceid";
  String DEVICEINFO = "deviceinfo";
  String RECEPTIONTIME = "receptiontime";
  String DESCRIPTION = "description";
  String FILES = "files";
  String TENANT = "tenant";
  String AUTH = "auth";
  String APP = "app";
  String CUSTOMER = "customer";
  String STARTTIME = "starttime";
  String ENDTIME = "endtime";
  String MAINTENANCETITLE = "maintenancetitle";
  String MAINTENANCETIP = "maintenancetip";
  String MAINTENANCESTATE = "maintenancestate";
  String MAINTENANCEDAY = "maintenanceday";
  String WARRANTY = "warranty";
  String DEVICES = "devices";
  String LIST = "list";
  String DATA = "data";
  String DESC = "desc";
  String COUNT = "count";
  String OFFSET = "offset";
  String LIMIT = "limit";
  String METHOD = "method";
  String PROJECTS = "projects";
  String PHONE = "phone";
  String VERIFYCODE = "verifycode";
  String USERNAME = "username";
  /**
   * Also camelCase, like UPLOAD_IMG_FLAG.
   */
  String LAST_ACTIVITY = "lastActivity";
  String SELECT = "select";
  String USERID = "userid";
  String PICNAME = "picname";
  String SIZE = "size";
  String HASMORE = "hasmore";
  String CREATE_TIME = "createtime";
  String LOCATION = "location";
  /**
   * Same string as the INTNET_NOTIFICATION constant in RedirctConst, so both refer to one key.
   */
  String INTNET_NOTIFICATION = "notification";
  String DOCUMENTS = "documents";
  String COMPANYID = "companyid";
  String USERTYPE = "usertype";
  String REMIND = "remind";
  String MOBILEOS = "mobileos";
  String HARDWARE = "hardware";
  String ANDROIDVERSION = "androidversion";
  String MANUFACTURER = "manufacturer";
  String UPDATEURL = "updateurl";
  String PRIVACYURL = "privacyurl";
  String MESSAGES = "messages";
  /**
   * VERSION_2 and MD5_2 hold the plain strings "version" and "md5"; the suffix is not part of the
   * key.
   */
  String VERSION_2 = "version";
  String VERSIONNAME = "versionname";
  String VERSIONNO = "versionno";
  String COUNTS = "counts";
  String CAPACITY = "capacity";
  String DIRECTION = "direction";
  String UNREADCOUNT = "unreadcount";
  /**
   * ACTION is a dotted action name rather than a field key, unlike its neighbours.
   */
  String ACTION = "com.cyvonia.action.broadcast";
  String UPLOADTIME = "uploadtime";
  String IS_YUN = "isyun";
  String MD5_2 = "md5";

  String FILE = "file";
  String THUMB = "thumb";
  String BROADCAST_DIRECTION = "broadcast_direction";

  String FILE_ID = "fileid";
  /**
   * FILE_STATUS is the generic "status" key, not a file-specific string.
   */
  String FILE_STATUS = "status";
  String FILE_PROGRESS = "file_progress";
  String PROGRESS = "progress";
  String OSSID = "ossid";
  String RETCODE = "retcode";
  String NEEDCOMPANY = "needcompany";
  String PUSH_TYPE = "pushType";
  String DEVICENAME = "devicename";
  String DEVICEIMGS = "deviceimgs";
  String CSTAFFID = "cstaffid";
  String LISTEN = "listen";
  String MUTE = "mute";
  String WORKSTATE = "workstate";
  String PICINFO = "picinfo";
  String WORKTITLE = "worktitle";
  String PRODUCINGDATE = "producingdate";
  String SCRAPDATE = "scrapdate";
  String SEARCHSTR = "searchstr";

  String THREADID = "threadid";
  String COMPANYNAME = "companyname";
  String COMPANYADDRESS = "companyaddress";

  String HEADS = "heads";
  String HEADFILEID = "headfileid";
  String NEW = "new";
  String OLD = "old";
  String NEEDPRODLINE = "needprodline";
  String IDS = "ids";
  String NEEDDELETE = "needdelete";
  String SHARE = "share";

  String POS = "pos";
  String SEARCH = "search";
  String SUPERVISORS = "supervisors";

  String PURCHASES = "purchases";
  String PURCHASEBEAN = "purchasebean";
  String REPAIRBEAN = "repairbean";
  String HASCOUNT = "hascount";
  String OLDPASSWORD = "oldpassword";
  String ISFORCEALTERPWD = "isforcealterpwd";
  String FILE_NAME = "filename";
  /**
   * FILEBEAN and IS_FROM_MY_SHARE_ACTIVITY hold strings that differ from their constant names
   * ("extra_file_bean", "isFromMyShareFile"), so search by value when tracing where they are read.
   */
  String FILEBEAN = "extra_file_bean";
  String WAIT_DOWNLOAD_FILE = "waitDownloadFile";
  String IS_FROM_MY_SHARE_ACTIVITY = "isFromMyShareFile";
  String IS_SHARE = "isShare";

  /**
   * AVAILABLE_TIME and IS_CUSTOM_CAMERA_FAILED use snake_case while DELETE_IMG and PIC_INDEX use
   * camelCase; each must be used with its exact spelling.
   */
  String AVAILABLE_TIME = "available_time";
  String DELETE_IMG = "deleteImg";
  String PIC_INDEX = "picIndex";
  String IS_CUSTOM_CAMERA_FAILED = "is_custom_camera_failed";

  String ISDEAL = "isdeal";

  String RECORD = "record";

  //请求地址的标识
  String REQESTURL_IDENTITY = "s_identity";
  String REQESTURL_URL = "s_url";

  String TECPARAM = "tecparam";

  String SRVRECV = "srvrecv";
  String SRVSEND = "srvsend";
  String CONFIG = "config";
  String SPOTMEDIA = "spotmedia";

  String WORKSHOP = "workshop";
  String WORKSHOPID = "workshopid";


  String JSON_EXPLANATION = "explanation";
  String DEVICE = "device";

  String PROJECT = "project";


  String LFIT = "lfit";
  String W = "w";
  String H = "h";
  String M = "m";


  String POSITION = "position";
  String LAST_TENANT = "last_tenant";
  String PROJECTNAME = "projectname";

}
