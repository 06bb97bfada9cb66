/*
 * Serializable progress record for a multipart upload. It holds the upload id, a last-modified
 * time, the block size, the maximum length, the current offset and block number, and the list of
 * parts already sent with their part numbers and etags. It only stores values through getters and
 * setters; callers decide how they are filled and compared.
 */
package com.cyvonia.blld.android.customer.transfer.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Recorder implements Serializable{

	/**
	 * Fixed so that saved instances still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = 5596030688002716705L;
	/**
	 * 	上传id
	 */
	private String uploadId;
	
	/**
	 * 用户记录分段文件最后的修改时间
	 */
	private long lastModify;

	private int blockSize;

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public long getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(long maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * 文件最大的长度
	 */
	private long maxLength;

	/**
	 * 	当前分段的起始点
	 */
	private long offset;
	
	
	
	/**
	 * 	当前上传块号
	 */
	private int currentBlock;
	
	
	/**
	 * 	分段记录
	 */
	private ArrayList<UploadPart> uploadParts;


	public Recorder() {
		super();
		// The list starts empty, so getUploadParts returns a list rather than null unless
		// setUploadParts is later given null.
		setUploadParts(new ArrayList<UploadPart>());
	}


	public String getUploadId() {
		return uploadId;
	}


	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}


	public int getCurrentBlock() {
		return currentBlock;
	}


	public void setCurrentBlock(int currentBlock) {
		this.currentBlock = currentBlock;
	}


	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}


	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}
	/**
	 * One sent part: its part number and the etag recorded for it. It is serializable so it can be
	 * saved inside the Recorder.
	 */
	public static class UploadPart implements Serializable{

		private static final long serialVersionUID = -4327817354032990900L;
		private int partNum;//块号
		private String etag;//块的校验
		public UploadPart(int partNum, String etag) {
			super();
			this.setPartNum(partNum);
			this.setEtag(etag);
		}
		public int getPartNum() {
			return partNum;
		}
		public void setPartNum(int partNum) {
			this.partNum = partNum;
		}
		public String getEtag() {
			return etag;
		}
		public void setEtag(String etag) {
			this.etag = etag;
		}

	}

	public ArrayList<UploadPart> getUploadParts() {
		return uploadParts;
	}

	public void setUploadParts(ArrayList<UploadPart> uploadParts) {
		this.uploadParts = uploadParts;
	}

}
