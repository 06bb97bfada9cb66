/*
 * Uploads a batch of pictures and videos passed in by a start intent and reports each file's
 * progress by broadcast. Each file runs through a chain of handlers: compute the file's MD5,
 * request an upload url, upload the file, make an extra finish call for avatar uploads, then
 * rename the local file after the new server id. Failures go through handlerFail, which broadcasts
 * progress 101. Success broadcasts 100 along with the new id. All chains share the map of pending
 * file ids, the service stops itself once that map is empty, and every broadcast reuses one intent
 * whose per-file extras are reset each time.
 */
package com.cyvonia.blld.android.customer.picture.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.customer.picture.task.RenameTask;
import com.cyvonia.blld.android.customer.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.customer.picture.task.UploadFinishTask;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.FileUpload;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadPicService extends Service implements JsonConst,ConstantField{
	
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_RUNNING = 2;
	/**
	 * Action of every progress broadcast. aimAtReceiver also pins the intent to one component for
	 * chat files.
	 */
	public static final String PIC_UPDATE_PROGRESS_FILTER = "pic_update_progress_filter";//上传图片进度回调的过滤器
	
	private BLApp blApp=null;
	private static final String TAG = "respone uploadImgService";

	private int picCount;
	/**
	 * Holds the function of the latest start command only. Per-file values are copied into
	 * functions because a later command overwrites this field while earlier chains are still
	 * running.
	 */
	private String function;//用于判断当前线程的操作

	public static final String FILES = "files";
	public static final String TENANT = "tenant";
	
	public static final String OLDNAME = "oldname";
	public static final String NEWNAME = "newname";
	
	public static final String PROGRESS = "progress";
	public static final String RECORDID = "recordid";

	private Intent updateProgressIntent;//更新进度条用
	/**
	 * Ids of files still in flight, with each id as both key and value. isCanStopService removes
	 * entries and stops the service when none remain. Files with the same id share one entry, so
	 * the first of them to finish removes it.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Maps each file id to the function of the start command that queued it. aimAtReceiver and
	 * updatePicInfo read it later.
	 */
	private HashMap<String, String> functions = new HashMap<String, String>();
	private ExecutorService es = Executors.newSingleThreadExecutor();
	private ArrayList<String> ids;

	private int uploadSuccessCount = 0;
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no interface.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.blApp = BLApp.getInstance();
		function = intent.getStringExtra("function");
		ArrayList<PicInfo> list = (ArrayList<PicInfo>) intent.getSerializableExtra(FILES);
		// One intent is reused for every broadcast, so per-file extras are set or cleared on each
		// broadcast.
		updateProgressIntent = new Intent(PIC_UPDATE_PROGRESS_FILTER);
		// A null or empty list queues nothing, so this command reaches no stopSelf.
		if (list != null && list.size() > 0) {
			picCount = list.size();
			for (int i = 0; i < list.size(); i++) {
				PicInfo picInfo = list.get(i);
				//视频上传判断是否有缩略图--有的话先上传缩略图
				if (picInfo.mediaType == 1) {
					PicInfo videoThumbPic = picInfo.getVideoThumbPicInfo();
					// The thumbnail record may carry only thumbId. Only one with a local path is
					// registered under its own id and started before its video, so the service
					// also waits for it.
					if (videoThumbPic != null && StringUtil.isNotEmpty(videoThumbPic.getPath())) {
						map.put(videoThumbPic.getFileId(), videoThumbPic.getFileId());
						functions.put(videoThumbPic.getFileId(), function);
						uploadPicCloud(videoThumbPic);
					}
				}
				// Registering the id before starting the chain keeps the map non-empty until this
				// file reports success or failure.
				map.put(picInfo.getFileId(), picInfo.getFileId());
				functions.put(picInfo.getFileId(), function);
				uploadPicCloud(picInfo);
				CAMLog.v(TAG,"循环上传文件");
			}
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// resume lost uploads.
		return Service.START_NOT_STICKY;
	}


	/**
	 * Broadcasts plain progress for one file. newid and isvideothumb are removed so they do not
	 * carry over from an earlier success broadcast on the shared intent. Progress 1 marks the
	 * start and 101 marks failure, matching PicInfo's rule that values above 100 mean the upload
	 * failed.
	 */
	private void sendUploadProgress(PicInfo info, int progress){
		updateProgressIntent.putExtra(PROGRESS, progress);
		updateProgressIntent.putExtra("id", info.getFileId());
		updateProgressIntent.removeExtra("newid");
		updateProgressIntent.removeExtra("isvideothumb");
		aimAtReceiver(info);
		if (StringUtil.isNotEmpty(info.recordId)) {
			updateProgressIntent.putExtra(RECORDID, info.recordId);
		} else {
			updateProgressIntent.removeExtra(RECORDID);
		}
		sendBroadcast(updateProgressIntent);
	}


	/**
	 * For a file queued by a chat start command the broadcast is aimed at ChatReceiver only.
	 */
	private void aimAtReceiver(PicInfo info) {
		if ("chat".equals(functions.get(info.getFileId()))) {
			updateProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.customer",
					"com.cyvonia.blld.android.customer.module.chat.receiver.ChatReceiver"));
		} else {
			// The component must be cleared because the shared intent may still point at
			// ChatReceiver from an earlier chat file.
			updateProgressIntent.setComponent(null);
		}
	}

	/**
	 * Success broadcast that carries the server id as newid and the thumbnail flag along with the
	 * old id and recordId.
	 */
	private void uploadSucProgress(PicInfo info, int progress, String newid){
		updateProgressIntent.putExtra(PROGRESS, progress);
		updateProgressIntent.putExtra("id", info.getFileId());
		updateProgressIntent.putExtra("newid", newid);
		updateProgressIntent.putExtra("isvideothumb", info.isVideoThumb);
		aimAtReceiver(info);
		if (StringUtil.isNotEmpty(info.recordId)) {
			updateProgressIntent.putExtra(RECORDID, info.recordId);
		} else {
			updateProgressIntent.removeExtra(RECORDID);
		}
		sendBroadcast(updateProgressIntent);
	}

	/**
	 * Joins FileUtils.getImagePath() and the name with the platform separator. The leading empty
	 * string turns a null directory into the text "null".
	 */
	private String getSucPicPath(String name){
		String path = ""+FileUtils.getImagePath()+File.separator+name;
		return path;
	}

	/**
	 * Starts one file's chain by broadcasting progress 1 and running GetFileMD5Task on the file's
	 * path on the shared thread pool. GetMD5Handler receives the outcome.
	 */
	private void uploadPicCloud(PicInfo picinfo) {
			sendUploadProgress(picinfo,1);
			GetFileMD5Task task = new GetFileMD5Task(picinfo.getPath(), new GetMD5Handler(picinfo));
			task.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
	}



	private class GetMD5Handler extends Handler{

		private PicInfo picInfo;
	 	public GetMD5Handler(PicInfo info) {
			picInfo = info;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 carries the digest string in obj. what 1 and 2 are only logged before the
			// file fails.
			switch (msg.what) {
			case 0:

				long fileSize = FileUtils.getFileSizes(picInfo.getPath());
				// The size is read from disk here, and -1 means it could not be read, which shows
				// a toast and fails the file.
				if (fileSize != -1) {
					// Sends the name, digest, size and function to request an upload url.
					// GetUrlHandler takes the reply.
					RequestGetUploadUrl.post(UploadPicService.this, picInfo.getPicName(), (String)msg.obj, fileSize, picInfo.function, new GetUrlHandler(picInfo));
				} else {
					T.showShort(BLApp.getInstance(), "图片文件大小获取失败");
					handlerFail(picInfo);
				}
			break;
			case 1:
				CAMLog.v(TAG, "上传图片失败" + "FILE_BEAN_IS_NULL");
				handlerFail(picInfo);
			break;
			case 2:
				CAMLog.v(TAG, "上传图片失败" + "MD5_IS_NULL");
				handlerFail(picInfo);
			break;
			}
		}
	}

	//获取上传链接
	private class GetUrlHandler  extends Handler{
		private PicInfo picInfo;
		/**
		 * Time of the last progress broadcast for this file. onProgress sends at most about one
		 * per second and never sends 100, which is left to the success path after the rename.
		 */
		private long lastNotifyTime = 0;
		public GetUrlHandler(PicInfo info) {
			picInfo = info;
			ids = new ArrayList<String>();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (msg.obj != null && msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					// Fresh upload: the bundle supplies the server id, the target url and the
					// request headers.
					final String fileid = bundle.getString("extra_fileid");
					final String url = bundle.getString("extra_url");
					@SuppressWarnings("rawtypes")
					ArrayList heads = (ArrayList) bundle.getSerializable("extra_heads");
					final String threadId = picInfo.getFileId();
					FileUpload fileUp = new FileUpload(url, new File(picInfo.getPath()), heads, new FileListener() {
						@Override
						public void onSuccess(String response, byte[] rawData) {
							// Unregisters the task by the local file id. The server id is then
							// posted to the inner handler, so the next step runs on that handler's
							// looper.
							BLApp.getInstance().getSingleEsRunnableControlInst().removeTask(threadId);
							Message msg = new Message();
							msg.what = 0;
							msg.obj = fileid;
							handler.sendMessage(msg);
						}

						@Override
						public void onProgress(long current, long total) {
							// Example: 512 of 2048 bytes gives 25. A total of 0 throws
							// ArithmeticException.
							final int progress = (int) (current * 100 / total);
							CAMLog.v(TAG,progress+"");
							if (System.currentTimeMillis() - lastNotifyTime > 1000 && progress < 100) {
								lastNotifyTime = System.currentTimeMillis();
								sendUploadProgress(picInfo, progress);
							}
						}

						@Override
						public void onFailure(Exception e, String response) {
							handlerFail(picInfo);
						}
					});
					// The task is registered, started and later removed under the local file id,
					// which handlerFail also uses to remove it.
					fileUp.setThreadId(threadId);
					BLApp.getInstance().getSingleEsRunnableControlInst().addTask(fileUp);
					BLApp.getInstance().getSingleEsRunnableControlInst().start(threadId);
				} else {
					handlerFail(picInfo);
				}
				break;
			case 1:
				// 已有文件id，直接按上传成功处理
				if (msg.obj != null && msg.obj instanceof Bundle) {
					String fileid = ((Bundle) msg.obj).getString("extra_fileid");
					Message message = new Message();
					message.what = 0;
					message.obj = fileid;
					handler.sendMessage(message);
				} else {
					handlerFail(picInfo);
				}
				break;
			case 101:
				handlerFail(picInfo);
				// The file fails first; the server's error text is shown only when a bundle is
				// present.
				if (msg.obj != null && msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					String err = bundle.getString("extra_err_info");
					T.showShort(BLApp.getInstance(), "图片请求上传链接失败:"+err);
				}
				break;


				case 9702:
						// Besides failing this file, this code stops the whole service even if
						// other files are still registered.
						handlerFail(picInfo);
						stopSelf();
				break;
			}
		}
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					String fileid = (String)msg.obj;
					// Avatar files go through UploadFinishTask first and reach updatePicInfo from
					// UploadFinishHandler, while all other files are renamed at once.
					if ("avatar".equals(picInfo.function)) {
						UploadFinishTask task = new UploadFinishTask(blApp, new UploadFinishHandler(picInfo, fileid), null);
						task.exe(picInfo.function, fileid);
					} else {
						// An empty id counts as a failure.
						if (StringUtil.isNotEmpty(fileid)) {
							updatePicInfo(picInfo, fileid);
						} else {
							handlerFail(picInfo);
						}
					}
				break;
				}
			}
		};
	}



	private ArrayList<HashMap<String, String>> getNameMapList(String oleName, String newName){
		ArrayList<HashMap<String, String>> attidlist = new ArrayList<HashMap<String, String>>();
		// Returns an empty list when either name is empty, and RenameTask receives that list
		// unchanged. Otherwise it returns one entry that maps the local path to the new name
		// inside the image directory.
		if (StringUtil.isEmpty(oleName) || StringUtil.isEmpty(newName)) {
			return attidlist;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(OLDNAME, oleName);
		map.put(NEWNAME, getSucPicPath(newName));
		attidlist.add(map);
		return attidlist;
	}


	private void updatePicInfo(PicInfo picinfo, String fileid){
		String newpicname = null;
		// The new name comes from the server id: mediaType 0 takes the image suffix helper, and
		// any other value takes the MP4 one.
		if(picinfo.mediaType == 0){
			newpicname = ImageUtils.getCamSuffixPicName(fileid);
		}else{
			newpicname = ImageUtils.getMP4SuffixPicName(fileid);
		}
		// Passes the function of the start command that queued this file, not picinfo.function.
		RenameTask renameTask = new RenameTask(BLApp.getInstance(), new RenameFinishHandler(picinfo, fileid), picinfo.isNeedRenameTaskDel,functions.get(picinfo.getFileId()));
		renameTask.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), getNameMapList(picinfo.getPath(), newpicname));
	}
	private class RenameFinishHandler extends Handler{
		private PicInfo picInfo;
		private String newfileid;

		public RenameFinishHandler(PicInfo picInfo, String newfileid) {
			this.picInfo = picInfo;
			this.newfileid = newfileid;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The rename succeeded, so broadcast 100 with the server id and then release the
				// file's entry, which may stop the service.
				uploadSucProgress(picInfo, 100, newfileid);
				isCanStopService(picInfo.getFileId());
				break;
			case 1:
				CAMLog.v(TAG, "rename failed");
				handlerFail(picInfo);
				break;
			}
			super.handleMessage(msg);
		}
	}


	private class UploadFinishHandler extends Handler{
		private PicInfo picInfo;
		private String newfileid;
		public UploadFinishHandler(PicInfo picInfo, String newfileid) {
			this.picInfo = picInfo;
			this.newfileid = newfileid;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The avatar finish step succeeded, so continue to the rename with the server id.
				updatePicInfo(picInfo, newfileid);
				break;
			// Shows the message and fails the file.
			case 101:
				// obj must hold the message text to show.
				T.showShort(blApp, (String)msg.obj);
				handlerFail(picInfo);
				break;
			}
		}
	}

	private void handlerFail(PicInfo picinfo){
		// Failure exit shared by every step: it removes any queued upload for the id, broadcasts
		// 101 on the shared intent, and only then releases the id, since releasing may stop the
		// service.
		BLApp.getInstance().getSingleEsRunnableControlInst().removeTask(picinfo.getFileId());
		sendUploadProgress(picinfo,101);
		isCanStopService(picinfo.getFileId());
	}
	
	private void isCanStopService(String fileid){
		// Example: three ids registered; after two finish the size is 1 and the service keeps
		// running, and the third brings it to 0 and calls stopSelf. An id that is not in the map
		// leaves the size unchanged.
		if (map.size()>0) {
			map.remove(fileid);
		}
		if (map.size()==0) {
			stopSelf();
		}
	}


}
