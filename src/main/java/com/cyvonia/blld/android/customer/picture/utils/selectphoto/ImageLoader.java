/*
 * Decodes local images for list items on a fixed-size pool and caches them in the shared
 * ImageCache under "dir_" + path. The view's tag holds the last path it requested, and a result is
 * only shown if the tag still matches. With LIFO, the newest queued request runs first.
 */
package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.customer.picture.utils.ImageCache;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 列表项的本地图片异步加载。解码交给CustfImageLoader（按ImageView大小采样），
 * 结果放入ImageCache；Type决定排队的任务先进先出还是后进先出（快速滑动时先加载最后看到的）。
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static final String KEY_PREFIX = "dir_";
	private static ImageLoader instance;
	private ThreadPoolExecutor mPool;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		BlockingQueue<Runnable> queue;
		if (type == Type.LIFO) {
			// ThreadPoolExecutor queues work through offer, so routing offer to offerFirst puts
			// each new task at the head, and workers take the most recent request first.
			queue = new LinkedBlockingDeque<Runnable>() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean offer(Runnable runnable) {
					return offerFirst(runnable);
				}
			};
		} else {
			queue = new LinkedBlockingQueue<Runnable>();
		}
		// Core and max are equal and the queue is unbounded, so the pool stays at threadCount
		// threads and does not turn tasks away.
		mPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
	}

	/**
	 * 第一次调用时的线程数和排队方式生效
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		// Arguments on later calls are ignored once the instance exists.
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	/**
	 * 以路径为tag，只有tag未变时才设置解码结果
	 */
	public void loadImage(final String path, final ImageView imageView) {
		// The tag is set before anything else, so a later call for the same view supersedes this
		// one.
		imageView.setTag(path);
		Bitmap cached = ImageCache.getInstance().loadBitmap(KEY_PREFIX + path);
		if (cached != null && !cached.isRecycled()) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(null);
		final CustfImageLoader loader = BLApp.getInstance().getImageLoader();
		// The target size is measured on the calling thread, before the work moves to the pool.
		final CustfImageLoader.ImageSize size = loader.getImageViewWidth(imageView);
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = loader.decodeSampledBitmapFromResource(path, size.width, size.height);
				final Bitmap result = ImageUtils.rotateBitmap(bitmap, path);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure nothing is cached, and the view stays blank.
						if (result == null) {
							return;
						}
						ImageCache.getInstance().putBitmap(KEY_PREFIX + path, result);
						// The bitmap is cached for others either way, but it is only shown if the
						// view still wants this path.
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
