/*
 * Loads album thumbnails off the main thread and returns each result through ImageCallback on the
 * main thread. It tries the thumbnail file first, then the source decoded at thumbnail size, then
 * a video frame. The source path is always passed back for tag matching. Hits are kept in this
 * instance's soft-reference map, while the decode pool is static and shared by all instances.
 */
package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cyvonia.blld.android.customer.picture.utils.ImageCache;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册缩略图的异步加载，结果放在软引用缓存里
 */
public class BitmapCache {

	/**
	 * 在主线程回调；params[0]为原图路径，调用方用它与ImageView的tag比对
	 */
	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/** 缩略图边长（像素） */
	private static final int THUMB_SIZE = 256;
	/**
	 * Static, so every BitmapCache shares these two decode threads.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; getCache then drops
	 * the dead entries.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public BitmapCache() {
	}

	/**
	 * 有缩略图路径时解码缩略图，否则按缩略图大小解码原图（视频取一帧）
	 */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		// With neither path, the callback is never called.
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			return;
		}
		// The key is the thumbnail path when given, otherwise the source path.
		final String key = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		Bitmap cached = getCache(key);
		if (cached != null) {
			callback.imageLoad(iv, cached, sourcePath);
			return;
		}
		// Blanks the view so a reused item does not keep showing an old picture while decoding.
		iv.setImageBitmap(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(thumbPath)) {
					bitmap = ImageUtils.decodeFile(thumbPath, THUMB_SIZE, THUMB_SIZE, ImageCache.PIX_IMG_MED);
				}
				// Runs when there is no thumbnail or it failed. If the source also fails to decode
				// as an image, it is treated as a video.
				if (bitmap == null && !TextUtils.isEmpty(sourcePath)) {
					bitmap = ImageUtils.rotateBitmap(
							ImageUtils.decodeFile(sourcePath, THUMB_SIZE, THUMB_SIZE, ImageCache.PIX_IMG_MED), sourcePath);
					if (bitmap == null) {
						bitmap = ThumbnailUtils.createVideoThumbnail(sourcePath, MediaStore.Images.Thumbnails.MINI_KIND);
					}
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							imageCache.put(key, new SoftReference<Bitmap>(result));
						}
						// Called even with null, so the caller always learns that loading
						// finished.
						callback.imageLoad(iv, result, sourcePath);
					}
				});
			}
		});
	}

	private Bitmap getCache(String key) {
		SoftReference<Bitmap> reference = imageCache.get(key);
		if (reference == null) {
			return null;
		}
		Bitmap bitmap = reference.get();
		// Entries that were collected or recycled are removed, so the next call decodes again.
		if (bitmap == null || bitmap.isRecycled()) {
			imageCache.remove(key);
			return null;
		}
		return bitmap;
	}
}
