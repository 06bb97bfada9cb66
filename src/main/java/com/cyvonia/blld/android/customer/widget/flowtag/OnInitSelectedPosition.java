/*
 * Callback deciding, for each tag index, whether it starts selected.
 */
package com.cyvonia.blld.android.customer.widget.flowtag;

/**
 * 初始默认选项位置
 */
public interface OnInitSelectedPosition {

    boolean isSelectedPosition(int position);

}
