/*
 * Uploads one file as the raw body of an HTTP PUT through the Apache HttpClient. The file stream
 * passes through an MD5 DigestInputStream and then UpInputStream, so the digest fills as the
 * entity is sent. Toolkit.checkETagMd5Invalid then checks that digest against the response before
 * success is reported. setCancel raises a flag and cancels the stream, and run checks the flag
 * before sending and after the response. Results go to the FileListener.
 */
package com.cyvonia.blld.android.customer.transfer.utils;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.bean.UpInputStream;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.utils.CAMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUpload implements Runnable {
	private String url;
	private File file;
	private ArrayList<Heads> heads;
	private HttpPut put;
	private HttpClient client;
	private boolean isCancel = false;
	private FileListener fileListener;
	private HttpResponse response = null;
	/**
	 * Digest of the bytes read through in; it is complete only after the entity has been fully
	 * read.
	 */
	private MessageDigest digester;
	/**
	 * Ends up as the DigestInputStream; closed in finally.
	 */
	private InputStream in = null;
	private UpInputStream ms = null;
	private String threadId = null;
	public void setThreadId(String threadId){
		this.threadId = threadId;
	}
	public FileUpload(String url, File file,
			ArrayList<Heads> heads, FileListener fileListener) {
		this.url = url;
		this.file = file;
		this.heads = heads;
		this.fileListener = fileListener;
	}

	public void run() {
		put = new HttpPut(url);
		client = new DefaultHttpClient();
		try {
			// A failure to open the file or set up MD5 is reported and run returns; the outer
			// finally still closes the stream and shuts down the client.
			try {
				in = new FileInputStream(file);
				digester = MessageDigest.getInstance("MD5");
				in = new DigestInputStream(in, digester);
			} catch (Exception e) {
				fileListener.onFailure(e,null);
				return;
			}

			if (isCancel) {
				throw new InterruptedIOException();
			}
			// Cancel reaches a running upload through this wrapper, because setCancel calls
			// ms.setCancel.
			ms = new UpInputStream(in,
					fileListener, (int)file.length());
			put.setEntity(new InputStreamEntity(ms, (int) file.length()));
			setHeads(put,heads);
			response = client.execute(put);//上传文件。
			// A cancel that arrived while the request ran turns a received response into the
			// cancel failure.
			detectCancelFlag();
			int nSize = (int)file.length();
			// 200, 204 and 206 count as accepted, and then the MD5 check decides. On success the
			// listener gets a full progress (size, size) before onSuccess with the file name and
			// null data.
			if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204
					|| response.getStatusLine().getStatusCode() == 206) {
				if (!Toolkit.checkETagMd5Invalid(digester, response)) {
					fileListener.onProgress(nSize, nSize);
					fileListener.onSuccess(file.getName(), null);
				} else {
					fileListener.onFailure(null, "上传失败，MD5验证不匹配");
				}
			} else {
				fileListener.onFailure(null, response.toString());
			}

		} catch (InterruptedIOException ie) {
			fileListener.onFailure(ie, "取消上传");
		} catch (Exception e) {
			fileListener.onFailure(e, null);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					CAMLog.e("respone fileupload", e.toString());
				}
			}
			client.getConnectionManager().shutdown();
		}
	}

	public void detectCancelFlag() throws IOException {
		// The flag is cleared before throwing, so the cancel is reported once and a later check
		// passes.
		if (isCancel) {
			isCancel = false;
			throw new InterruptedIOException("Canceled");
		}
	}

	public void setCancel() {
		// Before run builds ms, only the flag is set, which run's check before sending sees, and
		// the task stays mapped in SimpleFileRunnableControl. Afterwards the stream is also
		// cancelled and the id unmapped.
		isCancel = true;
		if (ms != null) {
			ms.setCancel(true);
			try {			
				if(threadId!=null){
					BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(threadId);
				}
			} catch (Throwable e) {
				CAMLog.e("respone fileupload", e.toString());
			}
		}
	}

	private void setHeads(HttpPut put, ArrayList<Heads> head) {
		// addHeader appends, so a caller header named Content-Type is sent alongside this fixed
		// one rather than replacing it.
		put.addHeader("Content-Type", "application/octet-stream");
		if ((head != null) && (head.size() > 0)) {
			for (int i = 0; i < head.size(); i++) {
				put.addHeader(head.get(i).k, head.get(i).v);
			}
		}
	}

}
