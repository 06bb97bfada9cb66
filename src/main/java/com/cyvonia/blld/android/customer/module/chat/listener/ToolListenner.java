package com.cyvonia.blld.android.customer.module.chat.listener;

public interface ToolListenner {

	public void toolClick(int position);
}
