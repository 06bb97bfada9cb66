/*
 * Broadcast filter strings for file upload, voice upload and file download progress; sender and
 * receiver must use the identical string.
 */
package com.cyvonia.blld.android.customer.commom;

public interface IntentFilterUtil {
  String FILE_UPLOAD_PROGRESS_INTENT_FILTER = "file_upload_progress_intent_filter";//广播过滤标识
  String VOICE_UPLOAD_PROGRESS_INTENT_FILTER = "voice_upload_progress_intent_filter";//广播过滤标识

  String FILE_DOWNLOAD_PROGRESS_INTENT_FILTER = "file_download_progress_intent_filter";//广播过滤标识
}
