/*
 * Stand-in for the mPaaS scan SDK: passed to MPScanListener.onError when the camera cannot be
 * opened. The app reads nothing from it.
 */
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanError {
}
