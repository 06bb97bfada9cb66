/*
 * Stand-in for the mPaaS scan SDK: the mean brightness (0-255) of the preview, reported from the
 * decoding thread at most once a second.
 */
package com.alipay.android.phone.scancode.export.listener;

public interface MPImageGrayListener {

    void onGetImageGray(int gray);
}
