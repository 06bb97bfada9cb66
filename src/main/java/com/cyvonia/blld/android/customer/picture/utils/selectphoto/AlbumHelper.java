/*
 * Reads the device media store into albums: images first, then videos, each newest first, grouped
 * by album name in first-seen order. init must be called before the first read, because the
 * content resolver is otherwise null. Results stay cached in bucketMap until clear() or a refresh.
 * Each item gets a freshly generated file id, so two reads give the same file different ids. Each
 * video also gets a thumbnail id and a saved frame file.
 */
package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.picture.bean.ImageBucket;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * 读取手机相册：图片和视频按所在相册（目录）分组。
 * 每一项都有新的附件id（压缩后的文件名和上传都以它为准）；视频另有缩略图id和一帧截图文件。
 */
public class AlbumHelper {

	/**
	 * Lazily created process-wide singleton; see getHelper.
	 */
	private static AlbumHelper instance;
	private ContentResolver contentResolver;
	/** 上次读取的结果，clear()后重新读取 */
	private LinkedHashMap<String, ImageBucket> bucketMap;

	private AlbumHelper() {
	}

	/**
	 * Synchronized so that two threads calling at once still get the same single instance.
	 */
	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first context's resolver is kept; later calls change nothing.
		if (contentResolver == null) {
			contentResolver = context.getContentResolver();
		}
	}

	/**
	 * 在后台线程调用。返回新的列表，调用方可以修改。
	 *
	 * @param refresh 为true时重新读取相册
	 * @throws SecurityException 没有存储权限
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || bucketMap == null) {
			buildBuckets();
		}
		// The list is new, but it holds the same ImageBucket objects that stay in bucketMap.
		return new ArrayList<ImageBucket>(bucketMap.values());
	}

	/**
	 * 清除上次读取的结果
	 */
	public void clear() {
		bucketMap = null;
	}

	private void buildBuckets() {
		// A new map is built before querying, so a refresh replaces the old result instead of
		// adding to it.
		bucketMap = new LinkedHashMap<String, ImageBucket>();
		// Images are queried first, so a bucket lists its images before its videos, and image-only
		// albums come first in the map.
		queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0);
		queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
	}

	/**
	 * 查询媒体库中的图片或视频；媒体库不可用时什么也不加
	 */
	@SuppressWarnings("deprecation")
	private void queryMedia(Uri uri, int mediaType) {
		// Column order matters: the code reads 0 path, 1 album name, 2 size, 3 modified time and,
		// for videos only, 4 duration.
		String[] projection = mediaType == 1
				? new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
						MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
						MediaStore.Video.VideoColumns.DURATION }
				: new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
						MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
		Cursor cursor = contentResolver.query(uri, projection, null, null,
				MediaStore.MediaColumns.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows whose file no longer exists on disk are dropped.
				if (StringUtil.isEmpty(path) || !new File(path).isFile()) {
					continue;
				}
				long duration = mediaType == 1 ? cursor.getLong(4) : 0;
				// DATE_MODIFIED是秒
				addItem(cursor.getString(1), path, cursor.getLong(2), cursor.getLong(3) * 1000, mediaType, duration);
			}
		} finally {
			cursor.close();
		}
	}

	private void addItem(String bucketName, String path, long size, long lastModified, int mediaType, long duration) {
		if (bucketName == null) {
			// With no album name, the parent folder is used; for example,
			// "/sdcard/DCIM/Camera/x.jpg" goes to "Camera".
			bucketName = new File(path).getParentFile().getName();
		}
		ImageBucket bucket = bucketMap.get(bucketName);
		if (bucket == null) {
			bucket = new ImageBucket();
			bucket.bucketName = bucketName;
			bucket.imageList = new ArrayList<PicInfo>();
			bucketMap.put(bucketName, bucket);
		}
		PicInfo info = new PicInfo();
		info.setPath(path);
		info.setPicName(ImageUtils.getPicName(path));
		info.size = size;
		info.setLastModified(lastModified);
		info.mediaType = mediaType;
		info.duration = duration;
		// The value of Bimp.function at read time is copied into each item.
		info.function = Bimp.function;
		// A fresh random id for every item on every read.
		info.setFileId(MD5.encode(UUID.randomUUID().toString()));
		if (mediaType == 1) {
			info.thumbId = MD5.encode(UUID.randomUUID().toString());
			String framePath = saveVideoFrame(path, lastModified);
			info.thumbPath = framePath;
			info.setThumbnailPath(framePath);
		} else {
			// 没有现成的缩略图，由ImageWorker.loadThumImage生成
			info.thumbPath = PicInfo.NO_THUMB;
		}
		bucket.imageList.add(info);
		// The count is kept equal to the list size after each add.
		bucket.count = bucket.imageList.size();
	}

	/**
	 * 视频的一帧存到未上传目录，作为上传的缩略图；已有则直接使用。失败返回null。
	 */
	@SuppressWarnings("deprecation")
	private String saveVideoFrame(String videoPath, long lastModified) {
		String dir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		if (StringUtil.isEmpty(dir)) {
			return null;
		}
		// The name hashes path plus modified time, so an unchanged video reuses its frame and an
		// edited one gets a new frame.
		String name = ImageUtils.getCamSuffixPicName(MD5.encode(videoPath + lastModified));
		File frame = new File(dir, name);
		if (frame.isFile()) {
			return frame.getPath();
		}
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap == null) {
			return null;
		}
		ImageUtils.saveBitmap(null, dir + File.separator, name, bitmap);
		bitmap.recycle();
		// The file is checked after saving instead of assuming the save worked; on failure the
		// video has no thumbnail path.
		return frame.isFile() ? frame.getPath() : null;
	}
}
