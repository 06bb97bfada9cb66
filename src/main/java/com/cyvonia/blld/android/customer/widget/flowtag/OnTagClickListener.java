/*
 * Callback receiving the tag layout, clicked child view and its index.
 */
package com.cyvonia.blld.android.customer.widget.flowtag;

import android.view.View;

/**
 * 单击选项监听器
 */
public interface OnTagClickListener {

    void onItemClick(FlowTagLayout parent, View view, int position);

}
