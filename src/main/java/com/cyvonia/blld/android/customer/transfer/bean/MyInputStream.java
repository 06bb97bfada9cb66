/*
 * Wraps a download stream so each chunk read is counted and reported to a FileListener as
 * progress. When a File is given, each chunk is also written to that file at the current offset.
 * Reads go through the three-argument read, which checks a cancel flag that another thread can set
 * with setCancel. Once the flag is set, the next read closes the stream and throws
 * InterruptedIOException.
 */
package com.cyvonia.blld.android.customer.transfer.bean;

import com.cyvonia.blld.android.customer.transfer.inf.FileListener;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/**
 * inputstream for http connect
 */
 public class MyInputStream extends FilterInputStream {
	     private FileListener ossCallback;
	     /**
	      * Starts at the given offset on resume, so progress counts earlier bytes too. For
	      * example, resuming at 1000 of 5000 and reading 500 reports onProgress(1500, 5000).
	      */
	     private long byteRead = 0;
	     private volatile boolean cancel = false;
	     private long totalSize = 0;
	     private boolean start = true;
	     private RandomAccessFile raf;
	     private File file;

	     public MyInputStream(InputStream in, FileListener ossCallback, int totalSize) {
	         super(in);
	         this.ossCallback = ossCallback;
	         this.totalSize = totalSize;
	     }

	     public MyInputStream(InputStream in, FileListener ossCallback, long byteRead, long totalSize) {
	         super(in);
	         this.ossCallback = ossCallback;
	         this.totalSize = totalSize;
	         this.byteRead = byteRead;
	     }
	     public MyInputStream(InputStream in, FileListener ossCallback, long byteRead, long totalSize,File file) {
	       super(in);
	       this.ossCallback = ossCallback;
	       this.totalSize = totalSize;
	       this.byteRead = byteRead;
	       this.file = file;
	       try {
	         // "rwd" writes each update of the file content synchronously to storage, and seeking
	         // to byteRead makes new bytes follow those already saved. If opening fails, raf stays
	         // null and reading continues without a copy.
	         raf = new RandomAccessFile(file,"rwd");
	         raf.seek(byteRead);
	       } catch (Exception e) {
	         e.printStackTrace();
	       }
	     }

	     public int read() throws IOException {
	         byte[] _read = new byte[1];
	         int cnt = read(_read, 0, 1);
	         // Routed through the three-argument read below, so single-byte reads are counted,
	         // copied and see the cancel check. The mask keeps byte 0xFF apart from -1.
	         return cnt != -1 ? (_read[0] & 0xff) : cnt;
	     }

	     public int read(byte[] paramArray) throws IOException {
	         // FilterInputStream.read(byte[]) calls read(b, 0, b.length), so this form is counted
	         // too. skip below goes straight to the wrapped stream, so skipped bytes are neither
	         // counted nor copied.
	         return super.read(paramArray);
	     }

	     public int read(byte[] paramArray, int paramInt1, int paramInt2) throws IOException {
	         if (cancel) {
	             close();
	             throw new InterruptedIOException();
	         }
	         int cnt = super.read(paramArray, paramInt1, paramInt2);
	         if (cnt != -1) {
	             byteRead += cnt;
	             if(raf != null){
	               raf.write(paramArray,paramInt1,cnt);
	             }
	             ossCallback.onProgress(byteRead, totalSize);
	         }else{
	           // The file copy is closed when end of stream is reached and when the stream is closed.
	           if(raf != null){
	             raf.close();
	           }
	         }
	         return cnt;
	     }

	     public void close() throws IOException {
	         try {
	             if (raf != null) {
	                 raf.close();
	             }
	         } finally {
	             super.close();
	         }
	     }

	     public long skip(long paramLong) throws IOException {
	         return super.skip(paramLong);
	     }

	     public void stop() {
	         this.start = false;
	     }

	     public void setCancel(boolean cancel) {
	         this.cancel = cancel;
	     }
}
