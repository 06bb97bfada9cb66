/*
 * Single-method callback asked to start loading a local bitmap.
 */
package com.cyvonia.blld.android.customer.picture.listener;

public interface LoadLocalBitmap {
    void startLoadBitmap();
}
