/*
 * Loads pictures into ImageViews in three stages. On the calling thread it checks ImageCache and
 * shows the loading image. On a three-thread pool it tries each candidate local file in order.
 * Back on the main thread it either starts a PhotoTransfer download or hands the result to
 * deliver. mViewKeys remembers the last key each view asked for, and deliver only sets a bitmap on
 * views still waiting for that key, so a reused list row never shows an older request's picture.
 * loadThumImage is a separate path that returns its result through a callback instead of setting
 * the view itself.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.fileupload.PhotoTransfer;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.listener.LoadBitmapListenser;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局图片加载器。先显示加载中的图片，再依次查内存缓存（ImageCache）和本地文件，
 * 本地没有时按附件id用PhotoTransfer下载（先取下载地址，再GET到图片目录），解码后设置到ImageView。
 * 列表项会被复用，所以每个ImageView只接收它最后一次请求的图片。
 */
public class ImageWorker {

	/**
	 * Each ImageWorker creates its own fixed pool of this many decode threads, shared by all of
	 * its requests.
	 */
	private static final int THREAD_COUNT = 3;
	private Context mContext;
	private int mLoadingImage = R.drawable.empty_photo;
	private boolean isThumb = false;
	/**
	 * The cache is shared, so keys carry a prefix ("path_", "thumb_", or the size such as
	 * "small_"), and the same file at different sizes gets separate entries.
	 */
	private ImageCache mImageCache = ImageCache.getInstance();
	private ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
	/**
	 * Results are posted here because mViewKeys and the views are only touched on the main thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * ImageView当前等待的图片key，只在主线程读写
	 */
	private Map<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();

	/**
	 * The context is used to size thumbnails and to create PhotoTransfer downloads.
	 */
	public ImageWorker(Context context) {
		this.mContext = context;
	}

	/**
	 * 加载过程中显示的图片
	 */
	public void setLoadingImage(int resId) {
		this.mLoadingImage = resId;
	}

	/**
	 * 为true时按缩略图的像素上限解码
	 */
	public void setIsThumb(boolean isThumb) {
		this.isThumb = isThumb;
	}

	/**
	 * 恢复默认设置：加载中图片为empty_photo，不按缩略图解码
	 */
	public void restore() {
		mLoadingImage = R.drawable.empty_photo;
		isThumb = false;
	}

	public void clearMemCache() {
		mImageCache.clearMemCache();
	}

	/**
	 * 加载本地图片，路径可带“#”前缀
	 */
	public void loadImage(String localPath, ImageView imageView) {
		// For example, "#/sdcard/a.jpg" becomes "/sdcard/a.jpg"; a path without the prefix is
		// passed on unchanged.
		if (localPath != null && localPath.startsWith("#")) {
			localPath = localPath.substring(1);
		}
		loadLocationImage(localPath, imageView);
	}

	/**
	 * 加载本地图片文件
	 */
	public void loadLocationImage(String localPath, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (StringUtil.isEmpty(localPath)) {
			// Dropping the view's key stops a load that is still in flight from later replacing
			// this placeholder.
			mViewKeys.remove(imageView);
			imageView.setImageResource(mLoadingImage);
			return;
		}
		final String path = localPath;
		// No PicInfo is passed, so a missing or undecodable file never triggers a download;
		// deliver just runs with null.
		load(imageView, "path_" + path, null, null, -1, null, null, new PathsBuilder() {
			@Override
			public ArrayList<String> build() {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(path);
				return paths;
			}
		});
	}

	public void loadImage(int position, PicInfo picInfo, ImageView imageView, String size) {
		loadImage(position, picInfo, imageView, null, size, null);
	}

	/**
	 * 加载图片：本地文件优先，没有时按附件id下载
	 *
	 * @param loadingView 加载时显示、结束后隐藏的视图，可为null
	 * @param size        "small"缩略图或"original"原图
	 * @param listener    加载开始与结束的回调，可为null
	 */
	public void loadImage(final int position, final PicInfo picInfo, ImageView imageView, View loadingView,
			final String size, LoadBitmapListenser listener) {
		if (imageView == null) {
			return;
		}
		if (picInfo == null) {
			mViewKeys.remove(imageView);
			imageView.setImageResource(mLoadingImage);
			return;
		}
		// The file id is preferred, so one attachment maps to one key whatever its local path; for
		// example, size "small" and id "a1" give the key "small_a1".
		String id = StringUtil.isNotEmpty(picInfo.getFileId()) ? picInfo.getFileId() : picInfo.getPath();
		load(imageView, size + "_" + id, picInfo, size, position, loadingView, listener, new PathsBuilder() {
			@Override
			public ArrayList<String> build() {
				return getLocalPaths(picInfo, size);
			}
		});
	}

	/**
	 * 在后台线程生成相册项的缩略图（视频取一帧），在主线程回调callback，参数为图片路径
	 */
	public void loadThumImage(final PicInfo info, final ImageView imageView, final BitmapCache.ImageCallback callback) {
		final String path = info.getPath();
		final String key = "thumb_" + path;
		// The view is released from load()'s bookkeeping, so a pending deliver cannot overwrite
		// what the callback sets; the callback decides for itself whether the view still wants
		// this path.
		mViewKeys.remove(imageView);
		Bitmap cached = mImageCache.loadBitmap(key);
		if (cached != null && !cached.isRecycled()) {
			callback.imageLoad(imageView, cached, path);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		// Decode bounds come from PicInfo.getPhotoItemWitdh and are read on the main thread before
		// the task is queued.
		final int size = PicInfo.getPhotoItemWitdh(mContext, 4);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap;
				// mediaType 1 marks a video (AlbumHelper queries videos with 1), so a frame is
				// taken instead of decoding the file.
				if (info.mediaType == 1) {
					bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				} else {
					bitmap = ImageUtils.rotateBitmap(ImageUtils.decodeFile(path, size, size, ImageCache.PIX_IMG_MED), path);
				}
				final Bitmap result = bitmap;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mImageCache.putBitmap(key, result);
						// The callback runs even when result is null, so the caller can handle a
						// failed decode.
						callback.imageLoad(imageView, result, path);
					}
				});
			}
		});
	}

	/**
	 * Lets load() build the candidate list on the worker thread rather than on the caller's
	 * thread.
	 */
	private interface PathsBuilder {
		ArrayList<String> build();
	}

	/**
	 * 查缓存，否则在后台按顺序解码本地文件；都没有且有附件id时下载
	 */
	private void load(final ImageView imageView, final String key, final PicInfo downloadInfo, final String size,
			final int position, final View loadingView, final LoadBitmapListenser listener, final PathsBuilder builder) {
		// The key is recorded before the cache check, so the newest request for a view always wins
		// over earlier ones still in flight.
		mViewKeys.put(imageView, key);
		Bitmap cached = mImageCache.loadBitmap(key);
		if (cached != null && !cached.isRecycled()) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Also clears whatever a reused view was showing before.
		imageView.setImageResource(mLoadingImage);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (listener != null) {
			listener.onLoadingStarted();
		}
		// Fixed at request time, so a later setIsThumb call does not change decodes that are
		// already queued.
		final int maxPixels = isThumb ? ImageCache.PIX_IMG_MED : ImageCache.PIX_IMG_BIG;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// The first path that decodes wins; paths that are missing or fail to decode yield
				// null and the next one is tried.
				for (String path : builder.build()) {
					bitmap = decode(path, maxPixels);
					if (bitmap != null) {
						break;
					}
				}
				final Bitmap result = bitmap;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A download happens only when every local path failed and there is a
						// non-empty file id, so loadLocationImage requests never download.
						if (result == null && downloadInfo != null
								&& StringUtil.isNotEmpty(downloadInfo.getFileId())) {
							download(position, downloadInfo, size, key, maxPixels, loadingView, listener);
						} else {
							deliver(key, result, loadingView, listener);
						}
					}
				});
			}
		});
	}

	/**
	 * 本地查找顺序。缩略图：同目录small_文件、图片目录small_文件、未上传目录small_文件、原路径、图片目录文件；
	 * 原图：原路径、图片目录original_文件、图片目录文件
	 */
	private ArrayList<String> getLocalPaths(PicInfo picInfo, String size) {
		// Example for path "/a/b.jpg" and name "b.jpg" at small size: "/a/small_b.jpg", then image
		// dir "small_b.jpg", then the wait-upload dir "small_b.jpg", then "/a/b.jpg", then image
		// dir "b.jpg".
		ArrayList<String> paths = new ArrayList<String>();
		String path = picInfo.getPath();
		String picName = picInfo.getPicName();
		String imagePath = FileUtils.getImagePath();
		if (PicInfo.PIC_SIZE_SMALL.equals(size)) {
			if (StringUtil.isNotEmpty(path)) {
				File file = new File(path);
				paths.add(file.getParent() + File.separator + "small_" + file.getName());
			}
			if (StringUtil.isNotEmpty(picName)) {
				paths.add(imagePath + File.separator + "small_" + picName);
				paths.add(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + "small_" + picName);
			}
			paths.add(path);
			if (StringUtil.isNotEmpty(picName)) {
				paths.add(imagePath + File.separator + picName);
			}
		} else {
			paths.add(path);
			if (StringUtil.isNotEmpty(picName)) {
				paths.add(imagePath + File.separator + "original_" + picName);
				paths.add(imagePath + File.separator + picName);
			}
		}
		return paths;
	}

	/**
	 * 解码并按EXIF方向旋转，失败返回null
	 */
	private Bitmap decode(String path, int maxPixels) {
		// No target width or height is given here, unlike the thumbnail path; only maxPixels
		// bounds the decode.
		Bitmap bitmap = ImageUtils.decodeFile(path, 0, 0, maxPixels);
		return ImageUtils.rotateBitmap(bitmap, path);
	}

	/**
	 * 下载完成的图片保存为图片目录下的“size_图片名”，解码后交给所有等待它的ImageView
	 */
	private void download(int position, final PicInfo picInfo, final String size, final String key,
			final int maxPixels, final View loadingView, final LoadBitmapListenser listener) {
		// A new transfer is made for each download, and each one carries its own callback.
		PhotoTransfer transfer = new PhotoTransfer(mContext, BLApp.getInstance());
		transfer.setDownloadPicCallBack(new PhotoTransfer.DownloadPicCallBack() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(int statusCode) {
				if (statusCode != PhotoTransfer.DOWNLOAD_SUCCESS) {
					// Failure is posted so deliver runs on the main thread, whichever thread this
					// callback arrives on; the loading view and listener still get their end
					// signal.
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							deliver(key, null, loadingView, listener);
						}
					});
					return;
				}
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// The saved name "size_picName", for example "small_b.jpg", is one of
						// getLocalPaths' candidates, so later loads find it locally without
						// downloading again.
						final Bitmap bitmap = decode(FileUtils.getImagePath() + File.separator + size + "_"
								+ picInfo.getPicName(), maxPixels);
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								deliver(key, bitmap, loadingView, listener);
							}
						});
					}
				});
			}
		});
		// 不传ImageView：PhotoTransfer按位置比对tag，这里改由mViewKeys判断
		transfer.downloadPhoto(null, position, picInfo, size, null);
	}

	/**
	 * 主线程：缓存并设置到仍在等待该key的ImageView
	 */
	private void deliver(String key, Bitmap bitmap, View loadingView, LoadBitmapListenser listener) {
		// A null bitmap is not cached, and waiting views keep the loading image.
		if (bitmap != null) {
			mImageCache.putBitmap(key, bitmap);
			// Every view whose current key matches gets the bitmap, such as the same picture shown
			// in two rows; views that moved on to another key are skipped.
			for (Map.Entry<ImageView, String> entry : mViewKeys.entrySet()) {
				if (key.equals(entry.getValue()) && entry.getKey() != null) {
					entry.getKey().setImageBitmap(bitmap);
				}
			}
		}
		// This runs on success or failure so the indicator and listener always see the load end.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (listener != null) {
			listener.onLoadingCompleted();
		}
	}
}
