/*
 * Callback that receives a downloaded bitmap together with its url for caching.
 */
package com.cyvonia.blld.android.customer.picture.listener;

import android.graphics.Bitmap;

public interface DownloadFinishListener {
    void addCache(String url, Bitmap bitmap);
}
