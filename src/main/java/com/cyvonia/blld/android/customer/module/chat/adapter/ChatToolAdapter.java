/*
 * Backs one page of the chat tool grid. The entries of the shared ChatUtils.chatToolMap are copied
 * into parallel icon and label lists, and each cell is filled from those lists at an index offset
 * by the page number. getCount always reports ChatUtils.CHAT_TOOL_NUM cells, and a cell with no
 * matching entry is blanked. A tap on a cell's icon goes to the listener given to
 * setItemOnClickListener, which must be set before any tap because it is called without a null
 * check.
 */
package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatToolAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private Map<String, Integer> mChatToolMap;
	private int currentPage = 0;
	private List<Integer> faceList = new ArrayList<Integer>();
	private List<String> desList = new ArrayList<String>();
	private ChatToolItemOnClickListener itemOnClickListener;

	public void setItemOnClickListener(
			ChatToolItemOnClickListener itemOnClickListener) {
		this.itemOnClickListener = itemOnClickListener;
	}

	public ChatToolAdapter(Context context, int pos) {
		inflater = LayoutInflater.from(context);
		this.currentPage = pos;
		this.context = context;
		mChatToolMap = ChatUtils.chatToolMap;
		initData();
	}

	/**
	 * Both lists follow the map's iteration order, so index i in faceList and desList always
	 * belongs to the same entry. A null map leaves both lists empty, and every cell then renders
	 * blank.
	 */
	private void initData() {
		if (mChatToolMap != null) {
			for (Map.Entry<String, Integer> entry : mChatToolMap.entrySet()) {
				String des = entry.getKey();
				Integer head = entry.getValue();
				faceList.add(head);
				desList.add(des);
			}
		}
	}

	@Override
	public int getCount() {
		return ChatUtils.CHAT_TOOL_NUM;
	}

	@Override
	public Object getItem(int position) {
		// Indexes faceList by the raw cell position with no page offset, so any position at or
		// beyond the number of map entries throws IndexOutOfBoundsException.
		return faceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		ImageView chatToolIV;
		TextView chatToolTV;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chat_tool_grid_item, null);
			holder.chatToolIV = (ImageView) convertView
					.findViewById(R.id.chat_tool_iv);
			holder.chatToolTV = (TextView) convertView
					.findViewById(R.id.chat_tool_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Views are recycled, so the square 50 dp icon size, converted to pixels, is set again on
		// every bind.
		int width = getChatToolWidth();
		Helper.setHeightAndWidth(holder.chatToolIV, width, width);

		// Index across pages: if CHAT_TOOL_NUM were 8, page 1 at position 2 gives 10, which is not
		// below 8, so the cell is cleared. As a result, no page after 0 shows any entries.
		int chat_tool_nums = ChatUtils.CHAT_TOOL_NUM * currentPage + position;
		// 如果玩到最后一行不够一页数值
		if (chat_tool_nums < ChatUtils.CHAT_TOOL_NUM) {
			// 显示表情
			if (chat_tool_nums < faceList.size()) {
				holder.chatToolIV
						.setBackgroundResource(faceList.get(chat_tool_nums));
				holder.chatToolTV.setText(desList.get(chat_tool_nums));
			} else {
				// 清空数据
				holder.chatToolIV.setBackgroundDrawable(null);
				holder.chatToolTV.setText(null);
			}
		} else {
			// 清空数据
			holder.chatToolIV.setBackgroundDrawable(null);
			holder.chatToolTV.setText(null);
		}
		// The listener is replaced on every bind so a recycled view reports its current position.
		// That position is the cell's place within the page, not the page-offset index.
		holder.chatToolIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemOnClickListener.onClickItem(position);
			}
		});
		return convertView;
	}

	private int getChatToolWidth() {
		return DensityUtil.dip2px(context, 50);
	}

	public interface ChatToolItemOnClickListener {
		void onClickItem(int position);
	}

}
