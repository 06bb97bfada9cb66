/*
 * Stand-in for the mPaaS scan SDK: the TextureView that shows the camera preview
 * (MPScanner.setDisplayView).
 */
package com.alipay.mobile.scansdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class APTextureView extends TextureView {

    public APTextureView(Context context) {
        super(context);
    }

    public APTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
