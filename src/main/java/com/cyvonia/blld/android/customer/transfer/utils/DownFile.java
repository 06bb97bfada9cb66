/*
 * Downloads a URL into a file on external storage, resuming where an earlier run stopped. A small
 * serialized record in the download directory holds the expected total length. Its name is the MD5
 * of the file name. run reads the record first and asks only for the missing byte range when the
 * partial file exists. It writes the record before streaming and deletes it once the read reaches
 * Content-Length. stop sets the cancel flag, halts the Toolkit and reports the cancel itself, so
 * run reports only interruptions it did not cause.
 */
package com.cyvonia.blld.android.customer.transfer.utils;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.bean.MyInputStream;
import com.cyvonia.blld.android.customer.transfer.bean.Range;
import com.cyvonia.blld.android.customer.transfer.bean.Recorder;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * 断点下载
 */
public class DownFile implements Runnable{
    
	/**
	 * Same instance that run reads through; stop calls setStart(false) on it to end the transfer.
	 */
	private Toolkit tool;
	private MyInputStream ms;
    /**
     * Total length from the record file; 0 means no usable record, so the download starts at byte
     * 0.
     */
    private long maxLength;
    /**
     * Content-Length of the current response; for a 206 reply this is the length of the requested
     * range, not of the whole file.
     */
    private long contentLen;
    private FileListener fileListener;
    private String url;
    private String fileName;
    private ArrayList<Heads> heads;
    private String recordFilePath;
    /**
     * Serialized to recordFilePath; a fresh one is made when no record file exists.
     */
    private Recorder recorder;
    private Range range;
    /**
     * Set by stop; run checks it before connecting and again after a short read.
     */
    private boolean isCancel = false;
    /**
     * Key under which DownFileRunnableControl maps this task; stop uses it to unmap the task.
     */
    private String threadId;
    
    public void setThreadID(String threadId){
    	this.threadId = threadId;
    }
    
    public DownFile(String url,String fileName,ArrayList<Heads> heads,FileListener fileListener){
    	this.fileListener = fileListener;
    	this.url = url;
    	this.fileName = fileName;
    	this.heads = heads;
    	// cachePath starts empty, so the record name is the MD5 of the file name alone, and two
    	// downloads to the same file name share one record.
    	String cachePath = "";
        try {
			cachePath = Toolkit.calMd5sumString((cachePath+fileName).getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			cachePath = null;
		}
       // If the download directory is not there yet, Toolkit creates it through the app instance
       // and the lookup is repeated.
       File f = Toolkit.getDownDir();
       if(f==null){
       	  Toolkit.createDownRecorderFile(BLApp.getInstance());
       	  f = Toolkit.getDownDir();
       }
       recordFilePath = f.getAbsolutePath() + "/" + cachePath;
       tool = new Toolkit();
    }
    

    public void run() {

        maxLength = recoveryFromFile();//取出文件信息，判断是断点续传还是从头下载
        
        String rCardPath = FileUtils.getImagePath();
        if(StringUtil.isEmpty(rCardPath)){//存储卡不存在
			fileListener.onFailure(null, "存储卡不存在");
		}else{

		 HttpURLConnection http = null;
	     InputStream is = null;
	     try {
	         if (isCancel) {
	             throw new InterruptedIOException();
	         }
	         URL url = new URL(this.url);
	         http = (HttpURLConnection) url.openConnection();
	         http.setConnectTimeout(10 * 60 * 1000);
	         http.setRequestMethod("GET");
	         http.setRequestProperty("Accept-Language", "zh-CN");
	         http.setRequestProperty("Referer", url.toString());
	         http.setRequestProperty("Charset", "UTF-8");
	         int startPos = 0;
	         File file = new File(rCardPath, fileName);
	         // Example: the record says 1000 and the file holds 400 bytes, so the Range covers 400
	         // to 999. If the file already holds 1000 or more bytes, it covers 0 to 999 instead.
	         if (maxLength > 0 && file.exists()) {//断点续传
	        	 startPos = (int) file.length();
				 if (startPos >= maxLength)
	                 startPos = 0;
				 range = new Range(startPos, ((int) maxLength) - 1);
				 http.setRequestProperty("Range", range.toString());
	         }
	
	         http.setRequestProperty("User-Agent",
	                 "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
	         http.setRequestProperty("Connection", "Keep-Alive");
	         // Caller headers are set after the fixed ones, and setRequestProperty replaces a
	         // value, so a caller header with the same name wins.
	         setHeads(http, heads);//组webapi头
	         http.connect();
	         if (http.getResponseCode() == 200
	                 || http.getResponseCode() == 206) {
	             is = http.getInputStream();
	             contentLen = http.getContentLength();//获取服务端的文件总长度
	             // A 200 means the server ignored the Range and sends the whole body, so writing
	             // restarts at offset 0.
	             if (http.getResponseCode() == 200)
	                 startPos = 0;
	             int size = 0;
	
	             // There are three cases. A record plus a partial file resumes from startPos
	             // against the recorded total. A record without the file starts over in a new file
	             // with a rewritten record. No record writes one with this response's length
	             // before streaming from 0, so an interrupted run can resume later.
	             if (maxLength > 0) {
	                 if (file.exists()) {
	                     ms = new MyInputStream(is,
	                             fileListener, startPos, maxLength, file);
	                     size = tool.getBytesFromIS(ms);
	                 } else {
	                     File createFile = createFile(fileName);
	                     deleteRecordFile();
	                     recordToFile();
	                     ms = new MyInputStream(is,
	                             fileListener, 0, contentLen, createFile);
	                     size = tool.getBytesFromIS(ms);
	                 }
	             } else {
	                 recordToFile();
	                 ms = new MyInputStream(is, fileListener, 0,
	                         contentLen, file);
	                 size = tool.getBytesFromIS(ms);
	             }
	             // A shorter read (the connection broke off) is a failure, unless stop() ended it and
	             // reported already. The record is kept, so a later run can resume.
	             if (size >= contentLen) {//下载完成删除记录文件
	                 deleteRecordFile();
	                 fileListener.onSuccess(fileName, null);//下载完成后回调
	             } else if (!isCancel) {
	                 fileListener.onFailure(null, "下载中断");
	             }
	
	         } else {
	             // Any other status ends the task with the server's reason phrase.
	             fileListener.onFailure(null, http.getResponseMessage());//下载失败后回调
	         }
	
	    } catch (InterruptedIOException ie) {
	        // Also catches SocketTimeoutException, a subclass, so a connect or read timeout gets
	        // the same message as a cancel.
	        fileListener.onFailure(ie, "取消下载");
	    } catch (Exception e) {
	        fileListener.onFailure(e, null);
	    } finally {
		 	try {
			     if (http != null)
			         http.disconnect();
			     if (is != null)
			         is.close();
			     if (ms != null)
			         ms.close();
		 	} catch (IOException e) {
		 		e.printStackTrace();
		 	}
	    }
		}
    }

    
 /**
  * Returns the file under the storage path and creates it empty if absent. Returns null when
  * storage is missing, after reporting the failure, or when creation throws.
  */
 public File createFile(String filename) {
     String rCardPath = FileUtils.getImagePath();
     if(StringUtil.isEmpty(rCardPath)){//存储卡不存在
         fileListener.onFailure(null, "存储卡不存在");
         return null;
     }else{

     File file = new File(rCardPath, filename);
         if (!file.exists()) {
             try {
                 file.createNewFile();
             } catch (IOException e) {
                 e.printStackTrace();
                 return null;
             }
         }
     return file;
     }
 }
    
 /**
  * 读取记录的文件总长度，返回0表示之前没有记录，需要从头下载
  */
 private int recoveryFromFile() {
     // Any read or deserialization error is printed and leaves 0, so a damaged record leads to a
     // download from the start. A missing record file instead yields an empty Recorder for
     // recordToFile to fill.
     int end = 0;
     try {
         // 获取标记值
         File f = new File(recordFilePath);
         if (f.exists()) {
             FileInputStream in = new FileInputStream(f);
             try {
                 ObjectInputStream reader = new ObjectInputStream(in);
                 recorder = (Recorder) reader.readObject();
                 reader.close();
             } finally {
                 in.close();
             }
             if (recorder != null) {
                 end = (int) recorder.getMaxLength();
             }
         } else {
             recorder = new Recorder();
         }
     } catch (Exception e) {
         e.printStackTrace();
     }
     return end;
 }
    
 /**
  * May run on another thread while run is streaming. It flips isCancel, stops the Toolkit, reports
  * the cancel and then unmaps threadId from the app's DownFileRunnableControl. The record file
  * stays, so a later run can resume.
  */
 public void stop() {
     isCancel = true;
     tool.setStart(false);
     if (fileListener != null) {
         fileListener.onFailure(new InterruptedIOException(), "取消下载");
     }
     try {
    	 // Errors from unmapping are only logged, so stop always returns normally.
    	 if(threadId!=null){ 		 
    		 BLApp.getInstance().getDownFileRunnableControlInst().removeTask(threadId);
    	 }
     } catch (Throwable e) {
         CAMLog.e("respone fileupload", e.toString());
     }
 }
    
 /**
  * Overwrites the record with contentLen as the total. run calls this before streaming so the
  * length survives an interruption.
  */
 private void recordToFile(){
     try {
         File f = new File(recordFilePath);
         if(!f.exists()){
         	f.createNewFile();
         }
         recorder.setMaxLength(this.contentLen);
         ObjectOutputStream os = new ObjectOutputStream(
                 new FileOutputStream(f));
         os.writeObject(recorder);
         os.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
 }
	
 /**
  * Called on completion and before restarting into a new file, so the next run does not resume
  * against a stale length.
  */
 private void deleteRecordFile(){
     try {
         File f = new File(recordFilePath);
         if(f.exists()){
         	f.delete();
         }
	} catch (Exception e) {
		e.printStackTrace();
	}
 }
    
 private void setHeads(HttpURLConnection http, ArrayList<Heads> head) {
     // A null or empty list adds no headers.
     if ((head != null) && (head.size() > 0)) {
         for (int i = 0; i < head.size(); i++) {
             http.setRequestProperty(head.get(i).k, head.get(i).v);
         }
     }
 }
}
