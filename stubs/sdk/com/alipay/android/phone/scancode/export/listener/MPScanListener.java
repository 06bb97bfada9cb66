/*
 * Stand-in for the mPaaS scan SDK: MPScanner's callbacks. onConfiguration comes first, on the
 * caller's thread, for setting the display view; onStart when the preview shows; onSuccess from
 * the decoding thread; onError when the camera cannot be opened.
 */
package com.alipay.android.phone.scancode.export.listener;

import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;

public interface MPScanListener {

    void onConfiguration();

    void onStart();

    void onSuccess(MPScanResult result);

    void onError(MPScanError error);
}
