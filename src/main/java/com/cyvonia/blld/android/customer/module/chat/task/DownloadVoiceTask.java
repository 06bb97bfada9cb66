package com.cyvonia.blld.android.customer.module.chat.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.task.GetDownloadUrlTask;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.DownFile;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DownloadVoiceTask extends AsyncTask<String, Integer, Integer> implements ConstantField {

	public DownloadVoiceTask() {
		
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}

	@Override
	protected Integer doInBackground(String... params) {
		String fileid = params[0];
		if(StringUtil.isNotEmpty(fileid)){
			String fileName = FileUtils.getImagePath() + File.separator + fileid + ".amr";
			File file = new File(fileName);
			if(!file.exists()){
				new Thread(new DownloadVoice(fileid)).start();
			}
		}
		return 0;
	}
	
	private class DownloadVoice implements Runnable {
		private String fileId;
		
		public DownloadVoice(String  fileId) {
			this.fileId = fileId;
		}

		@Override
		public void run() {
			try {
				GetDownloadUrlTask downloadUrlTask;
				synchronized (BLApp.getInstance().getAsyncTaskMap()) {
					if (BLApp.getInstance().getAsyncTaskMap().containsKey(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId)) {
						return;
					}
					downloadUrlTask = new GetDownloadUrlTask(BLApp.getInstance(), new GetUrlHandler(fileId), null, null);
					BLApp.getInstance().getAsyncTaskMap().put(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId, downloadUrlTask);
				}
				
				HttpPost postDownloadUrl = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
				JSONObject obj = new JSONObject();
				obj.put("fileid", fileId);
				postDownloadUrl.setEntity(new StringEntity(obj.toString(), "utf-8"));
				downloadUrlTask.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(postDownloadUrl));

			} catch (Exception e) {
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId);
			}
		}

	}
	
	
	@SuppressLint("HandlerLeak")
	private class GetUrlHandler extends Handler {
		private String fileId;

		public GetUrlHandler(String fileId) {
			super(BLApp.getInstance().getMainLooper());
			this.fileId = fileId;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if ((msg.obj != null) && (msg.obj instanceof Bundle)) {
					Bundle b = (Bundle) msg.obj;
					String filePathURL = b.getString("extra_url");
					ArrayList heads = (ArrayList) b.getSerializable("extra_heads");
					if (!StringUtil.isEmpty(filePathURL)) {
						final String threadid = fileId;
						String filename = fileId + ".amr";
						DownFile downfile = new DownFile(filePathURL, filename, heads, new FileListener() {

							@Override
							public void onSuccess(String msg, byte[] bytes) {
								BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId);
								BLApp.getInstance().getDownFileRunnableControlInst().removeTask(threadid);
							}

							@Override
							public void onProgress(long total, long current) {
							}

							@Override
							public void onFailure(Exception ex, String msg) {
								BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId);
								BLApp.getInstance().getDownFileRunnableControlInst().removeTask(threadid);
							}

						});
						downfile.setThreadID(threadid);
						BLApp.getInstance().getDownFileRunnableControlInst().addTask(downfile);
						BLApp.getInstance().getDownFileRunnableControlInst().start(threadid);
					}
				}
			} else {
				BLApp.getInstance().getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + fileId);
			}
			super.handleMessage(msg);
		}

	}
}
