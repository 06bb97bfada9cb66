/*
 * Downloads each FileBean passed in the start intent as a background task and broadcasts every
 * change of status or progress, stopping the service once the files counted in count have all
 * finished. onStartCommand adds the batch size to count, then either starts a download straight
 * from the bean's url or first posts its ossid through DocumentHttp and lets UrlHandler start it
 * from the returned url and heads. Each download is a DownFile registered by runnable id with the
 * app's download controller, and its listener writes status and progress onto the bean before
 * broadcasting it. Each path that ends a file calls isCanStopService, which decrements the shared
 * count.
 */
package com.cyvonia.blld.android.customer.file.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.IntentFilterUtil;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.task.DocumentHttp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.DownFile;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @Description: 文件下载service,采用startService启动，处理下载中文件队列。
 *               下载队列中的文件都会在此service中开启线程下载，然后将进度update到对应fragment，
 *               广播的接收放在对应的fragment中，结束时获取不到对应的fragment则不处理
 */
public class FileDownloadService extends Service implements JsonConst,
		ConstantField, IntentFilterUtil {

	/**
	 * Minimum milliseconds between progress broadcasts, so each file sends at most about one
	 * progress update per second.
	 */
	public static final int INTERVAL = 1000;// 下载进度发送时间间隔

	/**
	 * Recreated on each onStartCommand and reused for every broadcast, so each send overwrites the
	 * bean extra put by the previous one.
	 */
	private Intent downloadProgressIntent;// 下载进度跟新广播
	/**
	 * Counts files across all start commands; a new batch adds to it rather than resetting it,
	 * e.g. 2 running plus 3 new gives 5.
	 */
	private int count = 0;// 记录下载文件数，文件下载结束后count-1，为0时结束service

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 状态变化广播
		downloadProgressIntent = new Intent("file_download_progress_intent_filter");
		@SuppressWarnings("unchecked")
		// 接收下载文件队列
		ArrayList<FileBean> waitDownloadFile = (ArrayList<FileBean>) intent
				.getSerializableExtra("waitDownloadFile");
		if (waitDownloadFile != null) {
			// The whole batch is counted before any download starts, so a file that fails at once
			// cannot bring count to zero while its siblings are still queued.
			count = count + waitDownloadFile.size();
			for (int i = 0; i < waitDownloadFile.size(); i++) {
				FileBean downloadFile = waitDownloadFile.get(i);
				if (!StringUtil.isEmpty(downloadFile.getUrl())) {
					// A bean that already carries a url downloads with an empty header list.
					fileDownloadStart(downloadFile, downloadFile.getUrl(),
							new ArrayList<Heads>(), downloadFile.getName());
				} else if (!StringUtil.isEmpty(downloadFile.getId())) {
					// 先获取url
					DocumentHttp.post(this, new UrlHandler(downloadFile),
							downloadFile.getOssid());
				} else {
					// A bean with neither url nor id cannot be fetched, but it is still counted
					// off so count can reach zero.
					isCanStopService();
				}
			}
		}
		// With START_REDELIVER_INTENT the system redelivers the last intent after the process is
		// killed, so the batch is re-read and recounted.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Bound to the main looper, so the broadcasts, toasts and count changes made on a DocumentHttp
	 * reply happen on the main thread.
	 */
	private class UrlHandler extends Handler {
		private FileBean downloadFile = null;

		public UrlHandler(FileBean fileNameBean) {
			super(getMainLooper());
			downloadFile = fileNameBean;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject result = (JSONObject) msg.obj;
			if (msg != null && msg.obj != null) {
				if (result != null) {
					// Helper.check decides success; on failure the server's explanation is shown
					// when present, then status 9 is broadcast.
					if (Helper.check(result)) {
						// 获取URL和heads
						final String url = result.optString("url");
						JSONArray arr = result.optJSONArray("heads");
						if (!StringUtil.isEmpty(url)) {
							ArrayList<Heads> headArr = null;
							if (arr != null) {
								// Headers are passed only when the reply holds a heads array;
								// otherwise null goes to DownFile.
								headArr = JSONParseHelper.getHeads(arr);
							}
							if (downloadFile != null
									&& !StringUtil.isEmpty(downloadFile
											.getName())) {
								fileDownloadStart(downloadFile, url, headArr,
										downloadFile.getName());
							} else {
								isCanStopService();
							}
							// 文件下载
						} else {
							// 返回的url为空失败
							if (downloadFile != null) {
								sendFileDownloadProgressBroad(downloadFile);
								if (!StringUtil.isEmpty(downloadFile.getName())) {
									T.showLong(BLApp.getInstance(),
											"文件“" + downloadFile.getName() + "”下载失败");
									downloadFile.setStatus(9);
								}
							}
							isCanStopService();
						}
						// 获取URL异常
					} else {
						final String explanation = result
								.optString("explanation");
						if (!StringUtil.isEmpty(explanation)) {
							T.showShort(BLApp.getInstance(),
									explanation);
						}
						if (downloadFile != null
								&& !StringUtil.isEmpty(downloadFile.getName())) {
							T.showShort(BLApp.getInstance(), "文件“"
									+ downloadFile.getName() + "”下载失败");
							downloadFile.setStatus(9);
							sendFileDownloadProgressBroad(downloadFile);
						}
						isCanStopService();
					}
				}
				// 链接异常
			} else {
				if (downloadFile != null
						&& !StringUtil.isEmpty(downloadFile.getName())) {
					downloadFile.setStatus(9);
					sendFileDownloadProgressBroad(downloadFile);
				}
				// A failed connection counts this file as finished.
				isCanStopService();
			}
		}

	}

	/**
	 * 文件下载，url和heads的获取方式有所区别
	 * 
	 * @param url
	 * @param headArr
	 */
	private void fileDownloadStart(final FileBean downloadFile, String url,
			ArrayList<Heads> headArr, final String fileName2) {
		// With an ossid the local name comes from FileUtils.getFileNameByOssid and the display
		// name; without one the display name is used as is.
		String fileName = "";
		if (!StringUtil.isEmpty(downloadFile.getOssid())) {
			fileName = FileUtils.getFileNameByOssid(downloadFile.getOssid(),
					fileName2);
		} else {
			fileName = fileName2;
		}
		DownFile downloadTask = new DownFile(url, fileName, headArr,
				new FileListener() {
					// Each DownFile gets its own listener, so progress and the timer are per
					// download.
					int progress = 0;// 进度
					long startSec = System.currentTimeMillis();// 开始时间

					@Override
					public void onSuccess(String url, byte[] b) {
						BLApp.getInstance().getDownFileRunnableControlInst()
								.removeTask(downloadFile.getRunnableId());
						downloadFile.setStatus(4);
						downloadFile.setProgress(100);
						sendFileDownloadProgressBroad(downloadFile);
						isCanStopService();
					}

					/**
					 * 较耗时，定时发送广播
					 */
					@Override
					public void onProgress(long byteCount, long totalSize) {
						if (System.currentTimeMillis() - startSec > INTERVAL) {
							CAMLog.v("respone", "byteCount" + byteCount
									+ " totalSize=" + totalSize);
							// Example: 3,000,000 of 12,000,000 bytes gives 3,000,000 * 100 /
							// 12,000,000 = 25; multiplying first keeps integer precision and the
							// long product holds large sizes.
							progress = (int) (byteCount * 100 / totalSize);
							// 更新下载进度
							downloadFile.setStatus(12);
							downloadFile.setProgress(progress);
							sendFileDownloadProgressBroad(downloadFile);
							// The timer resets only after a send, so calls inside the interval are
							// dropped, not queued.
							startSec = System.currentTimeMillis();
						}
					}

					@Override
					public void onFailure(Exception e, String url) {
						// 下载失败需要有广播到fragment更改状态
						downloadFile.setStatus(9);
						// An InterruptedIOException is treated as a cancel: status 8 replaces 9
						// and the file at the bean's path is deleted.
						if (e != null && e instanceof InterruptedIOException) {
							CAMLog.v("respone", "主动取消");
							downloadFile.setStatus(8);
							delFile(downloadFile);
						}
						sendFileDownloadProgressBroad(downloadFile);
						BLApp.getInstance().getDownFileRunnableControlInst()
								.removeTask(downloadFile.getRunnableId());
						isCanStopService();
					}
				});
		// 用于停止某个下载任务
		downloadTask.setThreadID(downloadFile.getRunnableId());
		// Added and then started under the same runnable id setThreadID just gave the task, the id
		// both callbacks use to remove it.
		BLApp.getInstance().getDownFileRunnableControlInst()
				.addTask(downloadTask);
		BLApp.getInstance().getDownFileRunnableControlInst()
				.start(downloadFile.getRunnableId());
	}

	/**
	 * Deletes the file at the bean's path only when a path is set and the file exists; the result
	 * of delete is not checked.
	 */
	private void delFile(FileBean file) {
		if (!StringUtil.isEmpty(file.getPath())) {
			File newFile = new File(file.getPath());
			if (newFile.exists()) {
				newFile.delete();
			}
		}
	}

	/**
	 * 下载队列没有下载文件是service停止
	 */
	private void isCanStopService() {
		// The guard keeps count from going below zero; stopSelf runs whenever count is zero after
		// the step.
		if (count > 0) {
			count--;
		}
		if (count == 0) {
			stopSelf();
		}
	}

	/**
	 * 发送下载状态变化广播
	 * 
	 * @param file
	 */
	private void sendFileDownloadProgressBroad(FileBean file) {
		// Every download broadcast carries the bean as extra_file_bean and broadcast_direction 1.
		downloadProgressIntent.putExtra("extra_file_bean", file);
		downloadProgressIntent.putExtra("broadcast_direction",
				1);
		sendBroadcast(downloadProgressIntent);
	}

}
