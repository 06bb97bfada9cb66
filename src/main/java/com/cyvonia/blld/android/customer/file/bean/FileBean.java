/*
 * Serializable data holder for one file or folder entry: identity and metadata (id, parent, name,
 * size, date, path, url), sharing and permission flags, upload task state (runnableId, progress,
 * status, fileMD5), and public fields for media, device and form data that callers set directly. A
 * folder can carry its children in fileList. Apart from plain accessors, only equals, hashCode and
 * getMD5String hold logic, and equality by content depends on the shared flag of both beans.
 */
package com.cyvonia.blld.android.customer.file.bean;

import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FileBean implements Serializable {
	/**
	 * Fixed so that serialized beans stay readable while the field layout stays compatible;
	 * changing it makes earlier serialized beans fail to deserialize.
	 */
	private static final long serialVersionUID = -3862022194385881153L;

	/**
	 * Media type is Photo
	 */
	public static final int MEDIA_TYPE_PHOTO = 0;
	/**
	 * Mark media type is Video
	 */
	public static final int MEDIA_TYPE_VIDEO = 1;
    /**
     * Starts at 1, so a bean built by either constructor reports getType() == 1 until setType is
     * called.
     */
    private int type = 1;
    private String phonetic;
    private String path;
    private String tarFolderId;
    private String staffId;
	
	private String name;// 文件名
	private long size=0;// 文件大小
	private String description; // 文件描述
	private boolean isDirectory;// 是否为文件夹
	private long date;// 时间
	private String parent;// 父文件夹ID
	private String id;// 文件ID
	/**
	 * Stays null until setFileList is called; getFileList hands out this same list object, so a
	 * caller's changes to it show up in this bean.
	 */
	private ArrayList<FileBean> fileList = null;
    private boolean isShared; // 可分享文件
    private boolean isYun; // 可转云盘
    private boolean isRecent; // 可添加到最近打开
    public int function = -1; // 功能
    private boolean isAdd; //是否添加权限
    private String deadLine; //权限截止
    private String url;//文件下载地址
    private boolean isAddToMyShare; //分享中添加
    private String oriName;//原始名称
    private int aclType;
    private String chatMessage;

    private String recordId;
    /* 上传任务的ID */
    private String runnableId;
    private String fileMD5;
    /**
     * 拓展字段
     */
    private String extend;
    /**
     * 文件上传进度
     */
    private int progress = 0;
    /**
     * 当前用户在OSS的id
     */
    private String ossid;
    /**
     * 当前状态
     */
    private int status = 0;

    /**
     * Leaves every field at its declared default: type 1, size 0, progress 0, status 0, function
     * -1, booleans false, references null.
     */
    public FileBean(){};
    /**
     * Sets only name and size; every other field keeps its declared default.
     */
    public FileBean(String name, long size) {
        this.name = name;
        this.size = size;
    }

	public int getAclType() {
		return aclType;
	}
	public void setAclType(int aclType) {
		this.aclType = aclType;
	}

	public String getGroupsStr() {
		return groupsStr;
	}
	
	public void setGroupsStr(String groupsStr) {
		this.groupsStr = groupsStr;
	}
	private String groupsStr;

	public boolean isAdd() {
		return isAdd;
	}
	
	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
	
	public boolean isAddToMyShare() {
		return isAddToMyShare;
	}

	public void setAddToMyShare(boolean isAddToMyShare) {
		this.isAddToMyShare = isAddToMyShare;
	}

	public String getOriName() {
		return oriName;
	}

	public void setOriName(String tagString) {
		this.oriName = tagString;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getChatMessage() {
		return chatMessage;
	}

	public void setChatMessage(String chatMessage) {
		this.chatMessage = chatMessage;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public String getRunnableId() {
		return runnableId;
	}

	public void setRunnableId(String runnableId) {
		this.runnableId = runnableId;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getOssid() {
		return ossid;
	}

	public void setOssid(String ossid) {
		this.ossid = ossid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDeadLine() {
		return deadLine;
	}

	public void setDeadLine(String deadLine) {
		this.deadLine = deadLine;
	}

	public String getPhonetic() {
		return phonetic;
	}

	public void setPhonetic(String phonetic) {
		this.phonetic = phonetic;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}	
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<FileBean> getFileList() {
		return fileList;
	}

	public void setFileList(ArrayList<FileBean> fileList) {
		this.fileList = fileList;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTarFolderId() {
		return tarFolderId;
	}

	public void setTarFolderId(String tarFolderId) {
		this.tarFolderId = tarFolderId;
	}

	public boolean isYun() {
		return isYun;
	}

	public void setYun(boolean isYun) {
		this.isYun = isYun;
	}

	public boolean isRecent() {
		return isRecent;
	}

	public void setRecent(boolean isRecent) {
		this.isRecent = isRecent;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Beans match by content only when both are shared and have the same non-empty id, the same
	 * non-empty name and the same size; two shared beans with id "7", name "a.pdf" and size 10
	 * match even if every other field differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null) {
			FileBean other = (FileBean)obj;
			if(other != null && !StringUtil.isEmpty(other.getId()) && other.getId().equals(this.id) && !StringUtil.isEmpty(other.getName()) && other.getName().equals(this.name) &&  other.getSize() == this.size && other.isShared && this.isShared) {
				return true;
			}
		}
		// Every other case falls back to Object identity, so an unshared bean equals only itself.
		return super.equals(obj);
	}

	/**
	 * Combines id, name and size, the fields equals compares, so beans that equals matches by
	 * content also share a hash code.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		// Folds the 64-bit size into an int by XOR with its upper half; for size 5 the upper half
		// is 0 and the term is 5.
		result = 31 * result + (int) (size ^ (size >>> 32));
		return result;
	}
	
	/**
	 * Returns the MD5 digest of url's bytes, taken in the platform default charset, as the hex
	 * string produced by MD5.byteArrayToHex.
	 */
	public String getMD5String() {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// When StringUtil.isEmpty reports url as empty nothing is hashed and null is returned;
			// an exception from getInstance is swallowed with the same result.
			if(!StringUtil.isEmpty(url)) {
				md5.update(url.getBytes());
				return MD5.byteArrayToHex(md5.digest());
			}
		} catch (Exception e) {
		}
		return null;
	}

    /**
     * The fields from here on are public with no accessors, and none of them take part in equals
     * or hashCode.
     */
    public String customFormItemId;

    public int applyType;

    public String originalPath;

    public String thumbPath;

    public int mediaType; // Video or Picture

    public ArrayList<DeviceInfo> devices;

    public String customer;

    public String billNum;

    public String title;

    public long length;

    public boolean isMadeByCam;
}
