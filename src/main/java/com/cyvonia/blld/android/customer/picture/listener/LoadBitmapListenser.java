/*
 * Callback pair signalling when a bitmap load starts and when it completes.
 */
package com.cyvonia.blld.android.customer.picture.listener;

public interface LoadBitmapListenser {
    void onLoadingStarted();

    void onLoadingCompleted();
}
