/*
 * Callbacks through which transfer tasks report progress, success or failure.
 */
package com.cyvonia.blld.android.customer.transfer.inf;

public interface FileListener {
	
	public void onProgress(long curLength,long totalLength);
	
	public void onSuccess(String szCallBackHeads,byte[] data);
	
	public void onFailure(Exception error, String content);
}
