/*
 * Stand-in for the mPaaS scan SDK: the text MPScanner decoded from one preview frame.
 */
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanResult {

    private final String text;

    public MPScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
