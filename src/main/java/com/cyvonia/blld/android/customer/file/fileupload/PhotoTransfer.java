/*
 * Loads images into views in three ways and records each in-flight load in the app's async task
 * map, so that a second request for the same key is skipped. For server files, downloadPhoto posts
 * a JSON body naming the file id, plus a mode and size for the "small" size, through
 * GetDownloadUrlTask. GetUrlHandler then receives the download URL and headers on the main looper,
 * runs a DownFile task through the app's download control, decodes the saved file at a reduced
 * size and hands it to the view. For plain URLs and static maps, a Runnable fetches the bitmap on
 * a new thread. A main-looper handler passes it to LiteCompressTask, and a second handler
 * deserializes the result, caches it through the DownloadFinishListener and sets it on the view.
 * The optional DownloadPicCallBack hears when loads start and finish.
 */
package com.cyvonia.blld.android.customer.file.fileupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.FunctionConstant;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.task.GetDownloadUrlTask;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.listener.DownloadFinishListener;
import com.cyvonia.blld.android.customer.picture.utils.BitmapSerialUtil;
import com.cyvonia.blld.android.customer.picture.utils.BitmapUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.LiteCompressTask;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.DownFile;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Per-request state lives in the handler and runnable objects built for each load; the only state
 * shared between loads is mBack and the app's async task map.
 */
public class PhotoTransfer implements JsonConst, FunctionConstant, ConstantField {
	private Context mContext;
	private BLApp app;
	private Bitmap bitmap = null;
	/**
	 * One callback shared by every load started on this instance; each handler reads the field
	 * when it fires, so replacing it mid-load redirects the remaining reports.
	 */
	private DownloadPicCallBack mBack = null;
	/**
	 * 发送http请求的客服端
	 */
	private HttpClient client;
	/**
	 * 下载监听
	 *
	 */
	public interface DownloadPicCallBack {
		public void onPreExecute();

		/**
		 * Receives DOWNLOAD_SUCCESS or DOWNLOAD_FAILED; for URL and static-map loads this is the
		 * fetch result, reported before compression runs.
		 */
		public void onPostExecute(int statusCode);
	}

	/**
	 * The context must stay non-null, because every handler created later binds to
	 * mContext.getMainLooper().
	 */
	public PhotoTransfer(Context context, BLApp app) {
		this.mContext = context;
		this.app = app;
		this.urlObj = app.getRequestUrl();
	}

	public void
			setDownloadPicCallBack(DownloadPicCallBack downloadPicCallBack) {
		mBack = downloadPicCallBack;
	}

	/**
	 * Returns without loading when picInfo is null, its file id is empty, or the key is already in
	 * flight; for size "small" and file id "42" the key is "DownloadFileUrl_small_42".
	 */
	public void downloadPhoto(ImageView imageView, PicInfo picInfo,
			String size, DownloadFinishListener listener) {
		// The null test comes first because the key is built from picInfo.getFileId().
		if (picInfo != null && app.getAsyncTaskMap().containsKey(
				RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
						+ picInfo.getFileId())) {
			return;
		}

		if (picInfo == null || !StringUtil.isNotEmpty(picInfo.getFileId())) {
			return;
		}
		downloadPic(imageView, picInfo, size, listener);
	}

	private RequestURL urlObj;

	/**
	 * 获取图片下载的url
	 *
	 */
	private void downloadPic(ImageView imageView, PicInfo picInfo, String size,
			DownloadFinishListener listener) {
		// Builds the POST that asks the server for a download URL; the reply goes to a
		// GetUrlHandler bound to this picture, size and view.
		try {
			if (mBack != null)
				mBack.onPreExecute();
			if (app.getAsyncTaskMap().containsKey(
					RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
							+ picInfo.getFileId())) {
				return;
			}
			GetUrlHandler handler = new GetUrlHandler(picInfo, imageView, size,
					listener);
			GetDownloadUrlTask task = new GetDownloadUrlTask(
					BLApp.getInstance(), handler, null, null);
			String urlString = BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.DownloadFileUrl);
			HttpPost post = new HttpPost(urlString);
			JSONObject object = new JSONObject();
			object.put("fileid", picInfo.getFileId());
			// Only the "small" size adds a mode and dimensions; any other size, including null,
			// sends just the file id.
			if (size != null && size.equals("small")) {
				if ("chat".equals(picInfo.function)) {
					object.put("m", "lfit");
					// Both sides come from the screen height: a height of 1920 gives w 256 and h
					// 384 with mode "lfit".
					int w = DensityUtil.getScreenHeight(BLApp.getInstance());
					object.put("w", w * 2 / 15);
					object.put("h", w / 5);
				} else if (picInfo.width > 0 && picInfo.height > 0) {
					object.put("m", "fill");
					object.put("w", picInfo.width);
					object.put("h", picInfo.height);
				} else {
					// Fallback is a square whose side comes from PicInfo.getPhotoItemWitdh with
					// argument 3.
					object.put("m", "fill");
					object.put("w",
							PicInfo.getPhotoItemWitdh(mContext, 3));
					object.put("h",
							PicInfo.getPhotoItemWitdh(mContext, 3));
				}
			}
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			post.setEntity(entity);
			// The task runs on the shared unlimited pool, and its outcome reaches the
			// GetUrlHandler on the main looper.
			task.executeOnExecutor(
					ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(post));
			// Putting the key after starting the task still works when called on the main thread,
			// since the handler that removes it cannot run before this method returns.
			app.getAsyncTaskMap().put(
					RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
							+ picInfo.getFileId(), task);
		} catch (Exception e) {
			// Any exception while building the body is only logged: no task is registered, and
			// mBack gets no finish report.
			CAMLog.e(TAG, "获取图片下载url" + e.toString());
		}

	}

	/**
	 * Same checks as the other overload; the position is kept so the result is only applied if the
	 * view still shows that position.
	 */
	public void downloadPhoto(ImageView imageView, int position,
			PicInfo picInfo, String size, DownloadFinishListener listener) {
		if (picInfo != null && app.getAsyncTaskMap().containsKey(
				RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
						+ picInfo.getFileId())) {
			return;
		}
		if (picInfo == null || StringUtil.isEmpty(picInfo.getFileId())) {
			return;
		}
		downloadPic(imageView, position, picInfo, size, listener);
	}

	private void downloadPic(ImageView imageView, int position,
			PicInfo picInfo, String size, DownloadFinishListener listener) {
		try {
			if (mBack != null)
				mBack.onPreExecute();
			if (app.getAsyncTaskMap().containsKey(
					RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
							+ picInfo.getFileId())) {
				return;
			}
			// With a position, the handler sets the bitmap only while the view's tag equals that
			// position.
			GetUrlHandler handler = new GetUrlHandler(picInfo, position,
					imageView, size, listener);
			GetDownloadUrlTask task = new GetDownloadUrlTask(
					BLApp.getInstance(), handler, null, null);
			String urlString = BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.DownloadFileUrl);
			HttpPost post = new HttpPost(urlString);

			JSONObject object = new JSONObject();
			object.put("fileid", picInfo.getFileId());
			// This variant uses the keys "width" and "height", adds quality 50, and sizes from
			// getPhotoItemWitdh with argument 4.
			if (size != null && size.equals("small")) {
				object.put("quality", 50);
				object.put("width", PicInfo.getPhotoItemWitdh(mContext, 4));
				object.put("height", PicInfo.getPhotoItemWitdh(mContext, 4));
			}

			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			post.setEntity(entity);
			task.executeOnExecutor(
					ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(post));
			app.getAsyncTaskMap().put(
					RequestURL.Path.DownloadFileUrl.name() + "_" + size + "_"
							+ picInfo.getFileId(), task);
		} catch (Exception e) {
			CAMLog.e(TAG, "获取图片下载url" + e.toString());
		}

	}

	/**
	 * 下载静态地图
	 */
	public void downloadStaticMap(ImageView imageView, TextView addr,
			String weburl, DownloadFinishListener listener) {
		// Static maps are deduplicated by URL, under the key "map_static_bitmap_" followed by the
		// URL.
		if (app.getAsyncTaskMap().containsKey(
				MAP_STATIC_BITMAP + "_" + weburl)) {
			return;
		}
		DownloadStaticMap downloadImg4Url = new DownloadStaticMap(imageView,
				addr, weburl, listener);
		Thread loadThread = new Thread(downloadImg4Url);
		loadThread.start();
		// The runnable is stored as the map value; compressFinishHandler removes it after
		// compression.
		app.getAsyncTaskMap().put(MAP_STATIC_BITMAP + "_" + weburl,
				downloadImg4Url);
	}

	public static final String MAP_STATIC_BITMAP = "map_static_bitmap";

	/**
	 * Fetches a map image on its own thread, then compresses, rounds its corners, resizes the
	 * address label to match, caches it and shows it.
	 */
	private class DownloadStaticMap implements Runnable {
		private ImageView mImageView;
		private String weburl;
		private DownloadFinishListener listener;
		private TextView addrTextView;
		private int function = 0;
		/**
		 * Field initializers run before the constructor body and read the outer mContext, so both
		 * handlers exist before the thread starts.
		 */
		private Handler loadFinishHandler = new Handler(
				mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mBack != null)
					mBack.onPostExecute(msg.what);
				switch (msg.what) {
				case DOWNLOAD_SUCCESS:
					Bitmap bitmap = (Bitmap) msg.obj;
					// A downloaded bitmap is passed to LiteCompressTask, whose result comes back
					// through compressFinishHandler.
					LiteCompressTask task = new LiteCompressTask(
							compressFinishHandler);
					task.execute(bitmap);
					break;
				case DOWNLOAD_FAILED:
					if (mContext != null) {
						// Failure only shows a toast; no image is set.
						T.showShort(mContext, "加载地图失败");
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		/**
		 * 压缩完成后的回调
		 */
		private Handler compressFinishHandler = new Handler(
				mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Removing the key first lets a later call for the same URL start a new load, even
				// if deserialization below fails.
				app.getAsyncTaskMap().remove(
						MAP_STATIC_BITMAP + "_" + weburl);
				if (msg.what == DOWNLOAD_SUCCESS && mImageView != null) {
					Bundle bundle = (Bundle) msg.obj;
					// The compressed image arrives as a serialized byte array in the Bundle under
					// "extra_bitmap", with its width under "extra_bitmap_width".
					byte[] byteArray = bundle.getByteArray("extra_bitmap");
					Bitmap bitmap = BitmapSerialUtil
							.deSerialBitmap(byteArray);
					if (bitmap != null) {
						// 静态地图需要圆角处理。
						bitmap = BitmapUtils.toRoundCorner(bitmap, 10);
						int width = bundle.getInt("extra_bitmap_width", 0);
						// The address label takes the compressed width, or 0 when the Bundle has
						// none.
						addrTextView.getLayoutParams().width = width;
					}
					if (listener != null && bitmap != null) {
						// The cache is keyed by the raw URL and holds the rounded bitmap.
						listener.addCache(weburl, bitmap);
					}
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					}
				}
				super.handleMessage(msg);
			}
		};

		public DownloadStaticMap(ImageView imageView, TextView addr,
				String weburl, DownloadFinishListener listener) {
			this.weburl = weburl;
			mImageView = imageView;
			this.addrTextView = addr;

			// The constructor runs on the caller's thread, so onPreExecute fires there before the
			// download thread starts.
			if (mBack != null)
				mBack.onPreExecute();

			this.listener = listener;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			// The result stays DOWNLOAD_SUCCESS unless an exception is thrown, so a stream that
			// decodes to null still reports success with a null bitmap.
			int msg = DOWNLOAD_SUCCESS;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(weburl);
				conn = (HttpURLConnection) url.openConnection();
				// Connecting and reading each get 20 seconds before an exception turns the result
				// into DOWNLOAD_FAILED.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setDoInput(true);
				// 获取图片
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());

			} catch (Exception e) {
				msg = DOWNLOAD_FAILED;
				e.printStackTrace();
			} finally {
				// Disconnecting happens only after decodeStream has read the stream, so the bitmap
				// is complete before the connection closes.
				if (conn != null) {
					conn.disconnect();
				}
			}
			// The result always goes through the handler chain of compression, corner rounding,
			// caching and removing the map key, which also reports it to mBack on the main thread.
			Message message = new Message();
			message.what = msg;
			message.obj = bitmap;
			loadFinishHandler.sendMessage(message);
		}
	}

	/**
	 * 从url下载图片。
	 */
	public void downloadImg4Url(ImageView imageView, String weburl,
			DownloadFinishListener listener) {
		if (app.getAsyncTaskMap().containsKey(
				URL_DOWNLOAD_BITMAP + "_" + weburl)) {
			return;
		}
		DownloadImg4Url downloadImg4Url = new DownloadImg4Url(imageView,
				weburl, listener);
		new Thread(downloadImg4Url).start();
		app.getAsyncTaskMap().put(URL_DOWNLOAD_BITMAP + "_" + weburl,
				downloadImg4Url);
	}
	public static final String URL_DOWNLOAD_BITMAP = "url_download_bitmap";

	/**
	 * Same flow as DownloadStaticMap, but with no corner rounding and no label resizing, under the
	 * key "url_download_bitmap_" followed by the URL.
	 */
	private class DownloadImg4Url implements Runnable {
		private ImageView mImageView;
		private String weburl;
		private DownloadFinishListener listener;
		private Handler loadFinishHandler = new Handler(
				mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mBack != null)
					mBack.onPostExecute(msg.what);
				switch (msg.what) {
				case DOWNLOAD_SUCCESS:
					Bitmap bitmap = (Bitmap) msg.obj;
					LiteCompressTask task = new LiteCompressTask(
							compressFinishHandler);
					task.execute(bitmap);
					break;
				case DOWNLOAD_FAILED:
					if (mContext != null) {
						T.showShort(mContext, "加载图片失败");
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		/**
		 * 压缩完成后的回调
		 */
		private Handler compressFinishHandler = new Handler(
				mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Removed before the result is checked, so a later call for this URL is no longer
				// blocked.
				app.getAsyncTaskMap().remove(
						URL_DOWNLOAD_BITMAP + "_" + weburl);
				if (msg.what == DOWNLOAD_SUCCESS && mImageView != null) {
					Bundle bundle = (Bundle) msg.obj;
					byte[] byteArray = bundle.getByteArray("extra_bitmap");
					Bitmap bitmap = BitmapSerialUtil
							.deSerialBitmap(byteArray);
					if (listener != null && bitmap != null) {
						listener.addCache(weburl, bitmap);
					}
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					}
				}
				super.handleMessage(msg);
			}
		};

		public DownloadImg4Url(ImageView imageView, String weburl,
				DownloadFinishListener listener) {
			this.weburl = weburl;
			mImageView = imageView;

			if (mBack != null) {
				mBack.onPreExecute();
			}
			this.listener = listener;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			int msg = DOWNLOAD_SUCCESS;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(weburl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setDoInput(true);
				// getInputStream would also connect; calling connect first surfaces connection
				// errors before decoding starts.
				conn.connect();
				// 获取图片
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());

			} catch (Exception e) {
				msg = DOWNLOAD_FAILED;
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// The result always goes through compression, caching and removing the map key,
			// and the handler also reports it to mBack on the main thread.
			Message message = new Message();
			message.what = msg;
			message.obj = bitmap;
			loadFinishHandler.sendMessage(message);
		}
	}
	/**
	 * These two codes are sent as Message.what and passed on to DownloadPicCallBack.onPostExecute.
	 */
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int DOWNLOAD_FAILED = 1;
	/**
	 * Receives the download-URL result on the main looper, downloads the file with DownFile,
	 * decodes it scaled down, and posts the bitmap to the view.
	 */
	private class GetUrlHandler extends Handler {

		private ImageView imageView;
		private PicInfo picInfo;
		private String picsize;

		private DownloadFinishListener listener;

		/**
		 * -1 means no position was given, so the bitmap is applied without checking the view's
		 * tag.
		 */
		private int position = -1;

		private Bitmap bitmap;
		private String filePath = null;

		/**
		 * Runs on the main looper, so the view is only touched on the main thread whatever thread
		 * DownFile reports on.
		 */
		private Handler downFinishHandler = new Handler(
				mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PhotoTransfer.DOWNLOAD_SUCCESS
						&& imageView != null) {
					bitmap = (Bitmap) msg.obj;
					if (bitmap != null)
						if (position == -1) {
							imageView.setImageBitmap(bitmap);
						} else {
							// The tag is compared to the boxed position: a recycled view now
							// tagged 7 ignores a result for position 3.
							if (imageView.getTag() != null
									&& imageView.getTag().equals(position)) {
								imageView.setImageBitmap(bitmap);
							}
						}
				}

				super.handleMessage(msg);
			}
		};

		public GetUrlHandler(PicInfo picInfo, ImageView imageView,
				String picsize, DownloadFinishListener listener) {
			super(mContext.getMainLooper());
			this.picInfo = picInfo;
			this.imageView = imageView;
			this.listener = listener;
			this.picsize = picsize;

		}
		public GetUrlHandler(PicInfo picInfo, int position, ImageView imageView,
							 String picsize, DownloadFinishListener listener) {
			super(mContext.getMainLooper());
			this.picInfo = picInfo;
			this.imageView = imageView;
			this.listener = listener;
			this.picsize = picsize;
			this.position = position;
		}
		@Override
		public void handleMessage(Message msg) {
			// On what 0 the message is expected to carry a Bundle with "extra_url" and
			// "extra_heads"; codes 101 and 9702 are reported as failures.
			switch (msg.what) {
			case 0:
				// A missing or non-Bundle payload only frees the key, so the same picture can be
				// requested again.
				if (msg.obj == null || !(msg.obj instanceof Bundle)) {
					app.getAsyncTaskMap().remove(
							RequestURL.Path.DownloadFileUrl.name() + "_"
									+ picsize + "_" + picInfo.getFileId());
					break;
				}
				Bundle bundle = (Bundle) msg.obj;
				String dl_url = bundle.getString("extra_url");
				ArrayList headers = (ArrayList) bundle
						.getSerializable("extra_heads");
				if (StringUtil.isEmpty(dl_url)) {
					app.getAsyncTaskMap().remove(
							RequestURL.Path.DownloadFileUrl.name() + "_"
									+ picsize + "_" + picInfo.getFileId());
					break;
				}

				// Size "small", file id "42" and name "a.jpg" give thread id "small_42" and file
				// name "small_a.jpg".
				final String threadid = picsize + "_" + picInfo.getFileId();
				final String picname = picsize + "_" + picInfo.getPicName();
				DownFile task = new DownFile(dl_url, picname, headers,
						new FileListener() {

							@Override
							public void onSuccess(String filename, byte[] data) {
								// The key and the control task are freed before decoding, so a
								// decode failure below still leaves the picture able to be
								// requested again.
								app.getAsyncTaskMap().remove(
										RequestURL.Path.DownloadFileUrl.name()
												+ "_" + picsize + "_"
												+ picInfo.getFileId());
								BLApp.getInstance()
										.getDownFileRunnableControlInst()
										.removeTask(threadid);
								try {

									String path = FileUtils.getImagePath();
									filePath = path + File.separator + picname;
									// The file is read back from the image directory under the
									// same name given to DownFile; the data argument is not used.
									FileInputStream fileInputStream = new FileInputStream(
											filePath);
									// 压缩下图片
									// 首先只读取图片的边框
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									// With inJustDecodeBounds set, only outWidth and outHeight are
									// filled and no pixels are allocated.
									BitmapFactory.decodeFile(filePath, options);
									int newHeight = options.outHeight;
									int newWidth = options.outWidth;
									// Pictures taller than wide must fit within 720 by 1080 after
									// scaling; anything already inside that box keeps its size.
									if (newHeight > newWidth) {
										// 竖向图片
										float rate = (float) newWidth / (float) newHeight;
										if (newHeight > 1080
												|| newWidth > 720) {
											if (rate < 2f / 3f) {
												// Narrower than 2:3, height limits: 1000 by 3000
												// becomes 360 by 1080.
												newWidth = (int) (1080 / (float) newHeight * newWidth);
												newHeight = 1080;
											} else if (rate > 2f / 3f) {
												// Wider than 2:3, width limits: 1500 by 2000 becomes
												// 720 by 960.
												newHeight = (int) (720 / (float) newWidth * newHeight);
												newWidth = 720;
											} else {
												newHeight = 1080;
												newWidth = 720;
											}
										}
									} else {
										// 横向图片
										float rate = (float) newWidth / (float) newHeight;
										// Square and wide pictures must fit within 1080 by 720; a
										// 2000 by 2000 picture has rate 1 and becomes 720 by 720.
										if (newHeight > 720
												|| newWidth > 1080) {
											if (rate < 1.5f) {
												newWidth = (int) (720 / (float) newHeight * newWidth);
												newHeight = 720;
											} else {
												if (rate > 1.5f) {
													// Wider than 3:2, width limits: 4000 by 2000 becomes
													// 1080 by 540; exactly 3:2 becomes 1080 by 720.
													newHeight = (int) (1080 / (float) newWidth * newHeight);
												} else {
													newHeight = 720;
												}
												newWidth = 1080;
											}
										}
									}
									// 计算压缩率
									options.inSampleSize = ImageUtils
											.calculateInSampleSize(options,
													newWidth, newHeight);
									// 真正读取图片
									options.inJustDecodeBounds = false;
									// The target size only chooses inSampleSize through
									// ImageUtils; these options then control the full decode.
									options.inDither = false;
									// RGB_565 uses two bytes per pixel instead of four for
									// ARGB_8888, at the cost of alpha.
									options.inPreferredConfig = Bitmap.Config.RGB_565;
									options.inPurgeable = true;
									options.inInputShareable = true;
									// A 16 KB scratch buffer for the decoder.
									options.inTempStorage = new byte[16 * 1024];

									// An OutOfMemoryError is logged and reported to mBack as a
									// failure, and nothing is cached or shown.
									try {
										bitmap = BitmapFactory.decodeStream(
												fileInputStream, null, options);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										CAMLog.e(TAG, "phototransfer out of memory0");
										if (mBack != null) {
											mBack.onPostExecute(DOWNLOAD_FAILED);
										}
										return;
									} finally {
										try {
											fileInputStream.close();
										} catch (IOException ioe) {
											ioe.printStackTrace();
										}
									}

									if (listener != null) {
										// The cache receives the bitmap as decoded, before
										// rotation; with size "small" and name "a.jpg" the key
										// ends in "small_small_a.jpg".
										listener.addCache(path + File.separator+picsize+"_"+picname, bitmap);
									}
									// Rotation is worked out from the file at filePath, and the
									// result is what the view receives.
									bitmap = ImageUtils.rotateBitmap(bitmap,
											filePath);

									Message message = new Message();
									message.what = DOWNLOAD_SUCCESS;
									message.obj = bitmap;
									downFinishHandler.sendMessage(message);
									// Success is reported right after posting, so mBack can hear
									// it before downFinishHandler has set the image.
									if (mBack != null) {

										mBack.onPostExecute(DOWNLOAD_SUCCESS);
									}
									CAMLog.v(TAG, "download success" + picname);
								} catch (FileNotFoundException e) {
									// Opening the saved file failed; this is reported as a
									// failure, and the key was already freed above.
									e.printStackTrace();
									if (mBack != null) {
										mBack.onPostExecute(DOWNLOAD_FAILED);
									}
									CAMLog.e(TAG, "download fail" + e.toString());
								}
							}

							@Override
							public void onProgress(long progress, long cur) {
								// Integer percentage: 50 and 200 give 25, used only for logging.
								int value = (int) (progress * 100 / cur);
								CAMLog.v(TAG, "download pro" + value);
							}

							@Override
							public void onFailure(Exception e,
									String errorMsg) {
								// Frees the same key and control task as onSuccess, so the picture
								// can be requested again.
								app.getAsyncTaskMap().remove(
										RequestURL.Path.DownloadFileUrl.name()
												+ "_" + picsize + "_"
												+ picInfo.getFileId());
								BLApp.getInstance()
										.getDownFileRunnableControlInst()
										.removeTask(threadid);
								if (e != null) {
									CAMLog.e(TAG, "download fail" + e.toString());
								}
								if (!StringUtil.isEmpty(errorMsg)) {
									CAMLog.e(TAG, "download fail" + errorMsg);
								}
								if (mBack != null) {

									mBack.onPostExecute(DOWNLOAD_FAILED);
								}
							}
						});

				// The thread id links this task to the control entries that both callbacks remove.
				task.setThreadID(threadid);

				BLApp.getInstance().getDownFileRunnableControlInst()
						.addTask(task);
				// Adding before starting matters because start looks the task up by the same
				// thread id.
				BLApp.getInstance().getDownFileRunnableControlInst()
						.start(threadid);

				break;
			// Codes 101 and 9702 are handled the same way: report failure and free the key.
			case 101:
				/**
				 * 取消请求
				 */
				if (mBack != null) {
					mBack.onPostExecute(DOWNLOAD_FAILED);
				}
				// Guards against a null app or picInfo before building the key.
				if (app != null && picInfo != null)
					app.getAsyncTaskMap().remove(
							RequestURL.Path.DownloadFileUrl.name() + "_"
									+ picsize + "_" + picInfo.getFileId());
				break;
			case 9702:
				/**
				 * 取消请求
				 */
				if (mBack != null) {
					mBack.onPostExecute(DOWNLOAD_FAILED);
				}
				if (app != null && picInfo != null)
					app.getAsyncTaskMap().remove(
							RequestURL.Path.DownloadFileUrl.name() + "_"
									+ picsize + "_" + picInfo.getFileId());
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Shared tag for every log line written by this class.
	 */
	private static final String TAG = "respone phototransfer";

}
