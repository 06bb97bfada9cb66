package com.cyvonia.blld.android.customer.module.chat.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.adapter.ChatToolAdapter;
import com.cyvonia.blld.android.customer.module.chat.listener.ToolListenner;

/**
 * 聊天工具面板：相册、拍照、文件
 *
 * One page of tools; a tap passes the tool's position (0 相册, 1 拍照, 2 文件) to the listener.
 */
public class ChatToolView extends LinearLayout {

	private ToolListenner listenner;

	public ChatToolView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.chat_tool_view, this);
		GridView grid = (GridView) findViewById(R.id.chat_tool_grid);
		ChatToolAdapter adapter = new ChatToolAdapter(context, 0);
		// The adapter calls this on every tap without a null check, so it is set at once.
		adapter.setItemOnClickListener(new ChatToolAdapter.ChatToolItemOnClickListener() {
			@Override
			public void onClickItem(int position) {
				if (listenner != null) {
					listenner.toolClick(position);
				}
			}
		});
		grid.setAdapter(adapter);
	}

	public void setListenner(ToolListenner listenner) {
		this.listenner = listenner;
	}
}
