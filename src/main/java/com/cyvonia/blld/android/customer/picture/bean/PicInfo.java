/*
 * Serializable record of one picture or video as it moves through selection and upload: local
 * paths, url, file id, name, upload progress and media details. For a video, getVideoThumbPicInfo
 * derives a separate record for its thumbnail, which the upload service starts before the video
 * itself. The static helpers size grid items from the screen width in pixels and fall back to 116
 * when no width is known. getMD5String hashes the url into a hex string.
 */
package com.cyvonia.blld.android.customer.picture.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.Serializable;
import java.security.MessageDigest;

public class PicInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String NO_THUMB = "nothumb";
	public static final String PIC_SIZE_SMALL = "small";
	public static final String PIC_SIZE_ORIGINAL = "original";

	/** 照片path**/
	private String path;
	/**照片的url**/
	private String url;
	/**照片的压缩文件路径**/
	public String compressPath;
	private String thumbnailPath;
	/**
	 * Public video thumbnail path read by getVideoThumbPicInfo; it is separate from the private
	 * thumbnailPath behind its getter and setter.
	 */
	public String thumbPath;
	 /**上传状态;
	  * 未上传状态:<0 上传中:>=0&<=100, 上传失败:>100
	  * **/
	private int upload_progress = -1;
	public long size;


	private long lastModified;

	public int mediaType;//0 图片, 1 视频
	public long duration;
	public int width = 0;
	public int height = 0;
	public String recordId;
	private String fileid;
	private String pic_name;
	private boolean isAdd;

	private boolean isAddImg = false;

	public boolean isLoading = false;

	public String thumbId;//视频缩略图id
	public int videoThumbProgress = -1;//视频缩略图上传状态
	public boolean isVideoThumb;//是否是缩略图

	/**
	 * The upload service passes this to RenameTask, and getVideoThumbPicInfo copies it onto a
	 * video's thumbnail record.
	 */
	public boolean isNeedRenameTaskDel = true;

	/**
	 * The upload service sends this with the upload-url request, and "avatar" adds an extra finish
	 * step before the rename.
	 */
	public String function;//当前功能，如 chat、avatar

	public PicInfo() {
	}

	/**
	 * Returns null unless this is a video (mediaType 1) with a thumbnail id or path. The copy
	 * keeps recordId, the rename-delete flag and a non-empty function. When both thumbId and
	 * thumbPath are set, the name derived from the path is set second and overwrites the one
	 * derived from the id, while fileId still comes from thumbId.
	 */
	public PicInfo getVideoThumbPicInfo() {
		PicInfo picInfo = null;
		if (this.mediaType == 1 &&
				(!TextUtils.isEmpty(this.thumbId) || !TextUtils.isEmpty(this.thumbPath))) {
			picInfo = new PicInfo();
			picInfo.isNeedRenameTaskDel = this.isNeedRenameTaskDel;
			picInfo.isVideoThumb = true;
			picInfo.recordId = this.recordId;
			if (StringUtil.isNotEmpty(function)) {
				picInfo.function = function;
			}
			if (!TextUtils.isEmpty(this.thumbId)) {
				picInfo.setFileId(this.thumbId);
				picInfo.setPicName(ImageUtils.getCamSuffixPicName(this.thumbId));
			}
			if (!TextUtils.isEmpty(this.thumbPath)) {
				picInfo.setPath(this.thumbPath);
				picInfo.setPicName(ImageUtils.getPicName(this.thumbPath));
			}
		}
		return picInfo;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileId() {
		return fileid;
	}

	public void setFileId(String fileId) {
		this.fileid = fileId;
	}

	public int getUpload_progress() {
		return upload_progress;
	}

	public void setUpload_progress(int upload_progress) {
		this.upload_progress = upload_progress;
	}

	public String getPicName() {
		return pic_name;
	}

	public void setPicName(String pic_name) {
		this.pic_name = pic_name;
	}

	public boolean isAddImg() {
		return isAddImg;
	}

	public void setAddImg(boolean isAddImg) {
		this.isAddImg = isAddImg;
	}

	/**
	 * Gives the item width for spanCount columns, with 15dp margins on both sides and 3dp gaps
	 * between columns. Example: if dip2px maps 15dp to 45px and 3dp to 9px, a 1080px screen with
	 * spanCount 4 gives (1080-90-27)/4 = 240 after integer division. spanCount must be at least 1.
	 */
	public static int getPhotoItemWitdh(Context context, int spanCount) {//照片列表
		int photowidth=116;
		if (getScreenWidth(context)!=0) {
			int space = DensityUtil.dip2px(context, 3);
			int end = DensityUtil.dip2px(context, 15);
			photowidth=(getScreenWidth(context)-end*2-space*(spanCount-1))/spanCount;
		}
		return photowidth ;
	}

	/**
	 * Works like getPhotoItemWitdh but uses 1dp gaps, a fixed 15dp margin on one side and a
	 * caller-chosen margin in dp on the other. Example at 3px per dp: screen 1080, end 15,
	 * spanCount 3 gives (1080-45-45-6)/3 = 328.
	 */
	public static int getPicItemWidth(Context context, int spanCount, int end) {//照片列表
		int picwidth=116;
		if (getScreenWidth(context)!=0) {
			int space = DensityUtil.dip2px(context, 1);
			int endSpace = DensityUtil.dip2px(context, 15);
			int endDp = DensityUtil.dip2px(context, end);
			picwidth=(getScreenWidth(context)-endSpace-endDp -space * (spanCount - 1)) / spanCount;
		}
		return picwidth;
	}

	/**
	 * A null context gives 0, which both width helpers treat as unknown and answer with 116.
	 */
	public static int getScreenWidth(Context context) {
		int width=0;
		if (context!=null) {
			DisplayMetrics metrics=context.getResources().getDisplayMetrics();
			width =metrics.widthPixels;
		}
		return width;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * 获得url的MD5值，用来存储下载后的文件
	 *
	 * @return
	 */

	public String getMD5String() {
		// Stays null when url is empty or when digesting throws. Otherwise it is the hex MD5 of
		// the url's bytes in the platform default charset.
		String md5=null;
		try {
			MessageDigest m=MessageDigest.getInstance("MD5");
			if (!StringUtil.isEmpty(url)) {
				m.update(url.getBytes());
				md5 = MD5.byteArrayToHex(m.digest());
			}
		} catch (Exception e) {

		}
		return md5;
	}
}
