/*
 * Shows images in ImageViews from PicInfo. With a file id it tries a downloaded .cam file, then a
 * small_ thumbnail, and otherwise requests a download URL. GetUrlHandler then starts DownloadPic,
 * which queues a DownFile with the app's download controller and calls onRefresh so the caller can
 * reload once the file exists. With only a local path it decodes a bitmap downsampled to the
 * view's size, rotates it and caches it with that size in an LruCache. Pending URL requests are
 * kept in the app's async task map under the DownloadFileUrl name plus the file id, so repeat
 * calls skip them.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.IntentFilterUtil;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.task.GetDownloadUrlTask;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.listener.LoadPicListenser;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.DownFile;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CustfImageLoader  implements JsonConst,IntentFilterUtil,ConstantField{

	public static final int MSG_DOWNLOAD_SUCC = 1;
	public static final int MSG_DOWNLOAD_FAIL = 2;
	private HashMap<String, ImageView> fidImgMap = new HashMap<String, ImageView>();
	/**
	 * Keyed by local file path; each unit also records the view size it was decoded for.
	 */
	private LruCache<String, LruCacheUnit> mLruCache;
	private ExecutorService mThreadPool;
	private DownloadCallback downloadCb;
	private Context context;
	private LayoutProportion lp;
	private Handler mHandler;
	/**
	 * Keyed by file path; loadImage removes a path's entry once its bitmap is shown.
	 */
	private HashMap<String,Handler> callbackMap = new HashMap<String,Handler>(); //key:filepath
	private HashMap<String, ArrayList<ImageView>> extraImgMap = new HashMap<String, ArrayList<ImageView>>();
	/**
	 * width and height hold the requested view size passed to decoding, not the bitmap's own size,
	 * so isMatchedViewSize can tell whether the view has changed since.
	 */
	public class LruCacheUnit{
		public Bitmap bitmap;
		public int width;//期望显示的宽度
		public int height;
		
		public LruCacheUnit(Bitmap bitmap, int width, int height) {
			this.bitmap = bitmap;
			this.width = width;
			this.height = height;
		}
		
	}
	public CustfImageLoader(Context context) {
		this.context = context;
		lp = BLApp.getInstance().getProportion();
		// Building an instance also registers a broadcast receiver on the given context.
		init(20);
	}
	private void init(int poolCnt){
		// The cache budget is an eighth of the heap limit, in bytes. A 256 MB limit gives about
		// 33.5 million bytes, room for eight 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes each.
		int maxSize = (int)Runtime.getRuntime().maxMemory() / 8;
		mLruCache = new LruCache<String, LruCacheUnit>(maxSize){
			// Weighs each entry by its bitmap's bytes, row bytes times rows, to match the byte
			// budget.
			@Override
			protected int sizeOf(String key, LruCacheUnit value) {
				return value.bitmap.getRowBytes() *value.bitmap.getHeight();
			}
			
		};
		mThreadPool = Executors.newFixedThreadPool(poolCnt);
		downloadCb = new DownloadCallback();
		registerDownloadSucReciver();
	}
	
	public void loadImage(PicInfo picInfo, ImageView imageView, LoadPicListenser listenser){
		loadImage(picInfo, imageView, R.drawable.empty_photo, listenser);
	}

	public void loadImage(PicInfo picInfo, ImageView imageView, int defaultBitmap, LoadPicListenser listenser){
		if(picInfo == null) return;
		// The file id branch wins even when a path is also set.
		if(!TextUtils.isEmpty(picInfo.getFileId())){//有可能没有转存成功，需要实时获取url下载
			//先尝试使用filepath，再使用附件id
			String filePath = picInfo.getPath();
			// Without a path, the expected file is the image directory plus <fileId>.cam, the name
			// DownloadPic gives the download.
			if(StringUtil.isEmpty(filePath)){
				filePath = FileUtils.getImagePath() + File.separator + picInfo.getFileId()+ ".cam";
			}
			try {
				Bitmap bm = ImageUtils.tryGetBitmap(filePath);
				// A readable full image ends the call with no network request.
				if(bm!=null){
					bm = ImageUtils.rotateBitmap(bm, filePath);
					imageView.setImageBitmap(bm);
				}else{
					//如果没有绘制过图片，尝试使用缩略图
					try {
						// Thumbnail failures are ignored, and the pending check below still runs.
						String smallFilePath = FileUtils.getImagePath() + File.separator + "small_" + picInfo.getFileId()+ ".cam";
						bm = ImageUtils.tryGetBitmap(smallFilePath);
						if(bm!=null){
							bm = ImageUtils.rotateBitmap(bm, smallFilePath);
							imageView.setImageBitmap(bm);
						}
					} catch (Exception e) {
						//ignore
					}				
					//没有缓存文件才展示默认背景图
					//如果异步没有处理完，就不再算了 避免多次进入重复计算  也避免添加相同的任务进线程池里面
					if(BLApp.getInstance().getAsyncTaskMap().containsKey(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId())){//loading	
	                    // A pending request for this file id means an earlier call already started
	                    // one, so none is added.
	                    return;
	                }
					// A thumbnail already shown stays in place; only an empty view gets the
					// placeholder before the URL request.
					if(bm==null)imageView.setImageResource(defaultBitmap);
					downloadUrl(picInfo, imageView, listenser);
				}
									
			} catch (Exception e) {		
				// Any exception while reading or rotating the file also falls back to the
				// placeholder and, unless a request is pending, to a fresh URL request.
				imageView.setImageResource(defaultBitmap);
				//如果异步没有处理完，就不再算了 避免多次进入重复计算  也避免添加相同的任务进线程池里面
				if(BLApp.getInstance().getAsyncTaskMap().containsKey(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId())){//loading	
	                return;
	            }
				downloadUrl(picInfo, imageView, listenser);
			}
		}else if(!TextUtils.isEmpty(picInfo.getPath())){
			LruCacheUnit unit = getBitmapFromLruCache(picInfo.getPath());
			// A cached unit is reused only while the view measures the same as when it was
			// decoded. For example, a unit cached at 300x300 for a view now 600x600 is decoded
			// again.
			if(unit!=null&&(unit.bitmap != null)&&isMatchedViewSize(imageView, unit)){
				imageView.setImageBitmap(unit.bitmap);
				callbackMap.remove(picInfo.getPath());
			}else{
				try {
					ImageSize imageSize = getImageViewWidth(imageView);
					int wdt = imageSize.width;
					int hgt = imageSize.height;
					Bitmap c = decodeSampledBitmapFromResource(picInfo.getPath(), wdt, hgt);
					if(c!=null){
						int degree = ImageUtils.getBitmapDegree(picInfo.getPath());
						c = ImageUtils.rotateBitmapByDegree(c, degree);
						LruCacheUnit bit = new LruCacheUnit(c, wdt, hgt);
						addBitmapToLruCache(picInfo.getPath(),bit);
						imageView.setImageBitmap(c);		
						callbackMap.remove(picInfo.getPath());
					}else{//压缩失败执行失败占位图
						imageView.setImageResource(defaultBitmap);
					}
				} catch (OutOfMemoryError e) {
					// Decoding or rotating can exhaust memory; the view then shows the placeholder
					// and nothing is cached.
					e.printStackTrace();
					imageView.setImageResource(defaultBitmap);
				}			
			} 	
		}else{
			// With neither a file id nor a path there is nothing to load.
			imageView.setImageResource(defaultBitmap);
		}
	}
	/**
	 * 请求附件的下载地址，成功后由GetUrlHandler启动下载
	 */
	private void downloadUrl(PicInfo picInfo, ImageView imageView, LoadPicListenser listenser){
		// Marks the PicInfo as loading and posts a JSON body with key fileid, encoded as UTF-8, to
		// the DownloadFileUrl endpoint on the shared unlimited pool.
		try {
			picInfo.isLoading = true;
			GetUrlHandler handler = new GetUrlHandler(picInfo, imageView, listenser);
			GetDownloadUrlTask task = new GetDownloadUrlTask(BLApp.getInstance(), handler, null, null);
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
			JSONObject jo = new JSONObject();
			jo.put("fileid", picInfo.getFileId());
			post.setEntity(new StringEntity(jo.toString(), "utf-8"));
			task.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson[]{new HttpJson(post)});
			// The task is recorded only after it starts; if building the request throws, nothing
			// is recorded, so a later loadImage may try again.
			BLApp.getInstance().getAsyncTaskMap().put(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId(), task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private class GetUrlHandler extends Handler{	
		private PicInfo picInfo;
		private ImageView imageView;
		private LoadPicListenser listenser;
		/**
		 * Bound to the main looper, so handleMessage and the DownloadPic it starts run on the UI
		 * thread, where the view and PicInfo are touched.
		 */
		public GetUrlHandler(PicInfo picInfo, ImageView imageView, LoadPicListenser listenser) {  
	        // 将主线程的Looper传入Handler  
	        super(context.getMainLooper());  
	        this.picInfo = picInfo;
	        this.imageView = imageView;
	        this.listenser = listenser;
	    }
	
	    @Override  
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
			// Code 0 carries a Bundle whose extra_url, when present, becomes the PicInfo URL and
			// starts the download. isLoading stays set here; DownloadPic's callbacks clear it.
			case 0:
				String extra_url;
				if((msg.obj != null)&&(msg.obj instanceof Bundle)){
					extra_url = ((Bundle)msg.obj).getString("extra_url");
					if(!StringUtil.isEmpty(extra_url)){
						picInfo.setUrl(extra_url);
						//下载url指向的文件
						new DownloadPic(picInfo, imageView, listenser).executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new String[]{""});
					}
				}				
				// The pending key is cleared whether or not a URL arrived.
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId());
				break;
			// Codes 101 and 9702 end the attempt the same way as any other non-zero code.
			case 101:
				picInfo.isLoading = false;
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId());
				break;
			case 9702:
				picInfo.isLoading = false;
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId());
				break;
			// Other codes clear the flag and the pending key, so a later loadImage can retry.
			default:
				picInfo.isLoading = false;
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+picInfo.getFileId());
				break;
			}
	        super.handleMessage(msg);
	    }
	}
	/**
	 * 下载url指向的图片任务
	 */
	class DownloadPic extends AsyncTask<String, Integer, String> {	
		/**
		 * Passes the request to the download controller; the AsyncTask only serves to reach
		 * onPostExecute on the main thread.
		 */
		PicInfo info; 
		ImageView imageView;
		LoadPicListenser listenser;
		public DownloadPic(PicInfo info, ImageView imageView, LoadPicListenser listenser){
			this.info = info;
			this.imageView = imageView;
			this.listenser = listenser;
			
			// The listener hears onRefresh as soon as the task is built, before any download
			// starts.
			if(listenser!=null)
				listenser.onRefresh(imageView);
		}
		/**
		 * No background work; the result is always null.
		 */
		@Override
		protected String doInBackground(String... params) {
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Without a URL nothing is queued.
			if(StringUtil.isEmpty(info.getUrl())) return;
			// The file id doubles as the controller's thread id, used to add, start and later
			// remove the task.
			final String threadId = info.getFileId();
			
			// Saved as <fileId>.cam, the name loadImage derives when PicInfo has no path.
			DownFile downFile = new DownFile(info.getUrl(), info.getFileId()+ ".cam", new ArrayList<Heads>(), new FileListener(){

				@Override
				public void onProgress(long current, long max) {
				}

				@Override
				public void onSuccess(String urlString, byte[] dataBytes) {
					// Success and failure both clear the pending key, the controller task and
					// isLoading, then call onRefresh so the caller can call loadImage again; after
					// success that call finds the file.
					BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+info.getFileId());
					BLApp.getInstance().getDownFileRunnableControlInst().removeTask(threadId);
					info.isLoading = false;
					if(listenser!=null)
						listenser.onRefresh(imageView);
				}

				@Override
				public void onFailure(Exception e, String message) {
					info.isLoading = false;
					if(listenser!=null)
						listenser.onRefresh(imageView);
					
					BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name()+"_"+info.getFileId());
					BLApp.getInstance().getDownFileRunnableControlInst().removeTask(threadId);
				}
				
			});
			downFile.setThreadID(threadId);
			BLApp.getInstance().getDownFileRunnableControlInst().addTask(downFile);
			BLApp.getInstance().getDownFileRunnableControlInst().start(threadId);
		}
	}
	public class DownloadCallback extends BroadcastReceiver{
		/**
		 * For a FileBean with mediaType 0, status 4 is sent as MSG_DOWNLOAD_SUCC and status 9 as
		 * MSG_DOWNLOAD_FAIL, each carrying the file's full path in the image directory. Other
		 * statuses, or a null mHandler, send nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			FileBean file = (FileBean) intent.getSerializableExtra("extra_file_bean");
			if(file!=null&&file.mediaType==0){
				if(file.getStatus()==4){
					Message msg = new Message();
					msg.obj = FileUtils.getImagePath() + File.separator + file.getName();
					msg.what = MSG_DOWNLOAD_SUCC;
					if(mHandler!=null)
						mHandler.sendMessage(msg);
				}else if(file.getStatus()==9){
					Message msg = new Message();
					msg.obj = FileUtils.getImagePath() + File.separator + file.getName();
					msg.what = MSG_DOWNLOAD_FAIL;
					if(mHandler!=null)
						mHandler.sendMessage(msg);
				}
			}
		}
		
	}
	
	public class ImageSize{
		public int width;
		public int height;
	}
	
	/**
	 * 判断 - 大小是否匹配，若匹配则复用，否则不使用复用的
	 */
	public boolean isMatchedViewSize(ImageView imageView, LruCacheUnit bit){
		// Compares the view's current measured size with the size stored at decode time.
		if(imageView==null||bit==null) return false;
		ImageSize size = getImageViewWidth(imageView);
		if(size.width == bit.width&&size.height==bit.height)
			return true;
		return false;
	}
	
	/**
	 * Path-only loader with the same cache and decode steps as the path branch above, but a failed
	 * decode leaves the view untouched and OutOfMemoryError is not caught.
	 */
	public void loadImage(String filePath, ImageView imageView){
		if(TextUtils.isEmpty(filePath)) return;
		LruCacheUnit unit = getBitmapFromLruCache(filePath);
		if(unit!=null&&(unit.bitmap != null)&&isMatchedViewSize(imageView, unit)){
			imageView.setImageBitmap(unit.bitmap);
			return;
		}
	
		ImageSize imageSize = getImageViewWidth(imageView);
		int wdt = imageSize.width;
		int hgt = imageSize.height;
		
		Bitmap c = decodeSampledBitmapFromResource(filePath, wdt, hgt);
		if(c!=null){
			int degree = ImageUtils.getBitmapDegree(filePath);
			c = ImageUtils.rotateBitmapByDegree(c, degree);
			LruCacheUnit bit = new LruCacheUnit(c, wdt, hgt);
			addBitmapToLruCache(filePath,bit);
			imageView.setImageBitmap(c);
		}
		return;
	}
	

	/**
	 * @return  宽高-分别有大于零的值返回，都不不大零则返回默认的宽高
	 */
	public ImageSize getImageViewWidth(ImageView imageView) {
		// Each dimension falls through four sources until one is positive: the measured size
		// (skipped for WRAP_CONTENT), the layout parameter, the ImageView max field, then the
		// screen size. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through; a
		// WRAP_CONTENT width with no max on a 1080-pixel-wide screen gives 1080.
		ImageSize size = new ImageSize();
        DisplayMetrics displayMetrics =  imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        int wdt = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth(); // Get actual image width  
        if (wdt <= 0) wdt = params.width; // Get layout width parameter  
        if (wdt <= 0) wdt = getImageViewFieldValue(imageView, "mMaxWidth"); // Check maxWidth parameter  
        if (wdt <= 0) wdt = displayMetrics.widthPixels;
        
        int hgt = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight(); // Get actual image height  
        if (hgt <= 0) hgt = params.height; // Get layout height parameter  
        if (hgt <= 0) hgt = getImageViewFieldValue(imageView, "mMaxHeight"); // Check maxHeight parameter  
        if (hgt<=0) hgt = displayMetrics.heightPixels;
        
        size.width = wdt;
        size.height = hgt;
        
		return size;
	}
	
	private LruCacheUnit getBitmapFromLruCache(String key){
		return mLruCache.get(key);
	}
	
	private void addBitmapToLruCache(String key,LruCacheUnit bitmap){
		// An existing entry for the key is kept, so a unit decoded again for the same path is
		// shown but not cached.
		if(getBitmapFromLruCache(key)==null){
			if(bitmap != null){
				mLruCache.put(key, bitmap);
			}
		}
	}
	
	/**
	 * Returns the rounded width ratio, and only when both sides exceed the request. Example:
	 * 4000x3000 into 1000x750 gives 4, and 1500x1200 into 1000x1000 gives round(1.5) = 2. 2000x500
	 * into 1000x1000 keeps 1 because the height fits.
	 */
	private int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Only downsample when both dimensions exceed the requested size
		if (width > reqWidth && height > reqHeight) {
			float widthRatio = (float) width / (float) reqWidth;
			inSampleSize = Math.max(Math.round(widthRatio), Math.round(widthRatio));
		}

		return inSampleSize;
	}
	public Bitmap decodeSampledBitmapFromResource(String filePath,
			int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// A file that can't be decoded yields null here, which callers treat as a failed load.
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	private static int getImageViewFieldValue(Object object, String fieldName) {  
        int value = 0; 
        try {  
            // Reads a private ImageView field by reflection; any failure returns 0, so the caller
            // moves on to the screen size.
            Field field = ImageView.class.getDeclaredField(fieldName);  
            field.setAccessible(true);  
            int fieldValue = (Integer) field.get(object);  
            // Integer.MAX_VALUE is excluded, so an unbounded max counts as unset.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {  
                value = fieldValue;
                Log.e("TAG", value+"");
            }  
        } catch (Exception e) {
        }  
        return value;
    }  
	
	private void registerDownloadSucReciver(){
		if(context!=null&&downloadCb!=null){
			// Only broadcasts with this action reach DownloadCallback.
			IntentFilter filter = new IntentFilter("file_download_progress_intent_filter");
			context.registerReceiver(downloadCb,filter);
		}
	}
}
