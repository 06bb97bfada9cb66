package com.cyvonia.blld.android.customer.transfer.utils;

import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 多文件上传队列中的一个上传任务
 *
 * Run by MultiFileUpControl; the transfer itself is one FileUpload (a PUT of the whole file with
 * the ETag check). stop() cancels it.
 */
public class UploadFile implements Runnable {

	private FileUpload fileUpload;

	public UploadFile(String url, File file, ArrayList<Heads> heads, FileListener fileListener) {
		fileUpload = new FileUpload(url, file, heads, fileListener);
	}

	@Override
	public void run() {
		fileUpload.run();
	}

	/**
	 * 取消上传
	 */
	public void stop() {
		fileUpload.setCancel();
	}
}
