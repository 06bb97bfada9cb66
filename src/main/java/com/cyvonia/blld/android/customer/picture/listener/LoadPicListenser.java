/*
 * Single-method callback that receives a view to refresh.
 */
package com.cyvonia.blld.android.customer.picture.listener;

import android.view.View;

public interface LoadPicListenser {
    void onRefresh(View view);
}
