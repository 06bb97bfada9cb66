package com.cyvonia.blld.android.customer.module.chat.listener;

public interface FaceListenner {

	public void faceClick(int position);
}
