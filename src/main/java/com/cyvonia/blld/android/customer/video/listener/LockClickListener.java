package com.cyvonia.blld.android.customer.video.listener;

import android.view.View;

/**
 * 锁屏按钮回调
 */
public interface LockClickListener {

    /**
     *
     * @param view 被点击的控件
     * @param lock 是否锁屏的
     */
    void onClick(View view, boolean lock);
}
