package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.utils.TimeUtil;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Recent conversation rows. A row with message content shows the message layout, and one without
 * shows only the project name.
 */
public class RecentAdapter extends BaseAdapter implements JsonConst {

	private Context mContext;
	private LayoutProportion proportion;
	private ArrayList<Conversation> list;
	public String selectId;

	public RecentAdapter(Context mContext, ArrayList<Conversation> list) {
		this.list = list;
		this.mContext = mContext;
		this.proportion = BLApp.getInstance().getProportion();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.recent_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setView(holder, position);
		return convertView;
	}

	private void setView(Holder holder, int position) {
		final Conversation bean = list.get(position);

		// Empty content means no message yet, so only the project layout is visible.
		if (StringUtil.isNotEmpty(bean.content)) {
			holder.msgLay.setVisibility(View.VISIBLE);
			holder.projectLay.setVisibility(View.GONE);
			holder.msgProjectTv.setText(bean.projectName);
			String content = bean.content;
			holder.msgTv.setText(convertNormalStringToSpannableString(content),
					TextView.BufferType.SPANNABLE);
			holder.timeTv.setText(TimeUtil.getFriendlyChatTime(bean.createTime,
					true));
			holder.countTv.setVisibility(View.VISIBLE);
			// Above 99 the badge shows "99+" at 25dp wide, and 1 to 99 get 20dp. The width is set
			// on every bind because recycled rows keep the last value.
			if (bean.unreadcount > 99) {
				holder.countTv.setText("99+");
				int width = DensityUtil.dip2px(mContext, 25);
				holder.countTv.getLayoutParams().width = width;
			} else {
				if (bean.unreadcount > 0) {
					holder.countTv.setText("" + bean.unreadcount);
					int width = DensityUtil.dip2px(mContext, 20);
					holder.countTv.getLayoutParams().width = width;
				} else {
					// No unread messages: the badge shrinks to 1 px and is hidden but still takes
					// its slot.
					holder.countTv.getLayoutParams().width = 1;
					holder.countTv.setVisibility(View.INVISIBLE);
				}
			}
			// Only sendState 2 shows the status marker. Every other value hides it, so recycled
			// rows are reset.
			if (bean.sendState == 2) {
				holder.statusTv.setVisibility(View.VISIBLE);
			} else {
				holder.statusTv.setVisibility(View.GONE);
			}
		} else {
			holder.msgLay.setVisibility(View.GONE);
			holder.projectLay.setVisibility(View.VISIBLE);
			holder.projectTv.setText(bean.projectName);
		}
	}

	class Holder {
		RelativeLayout projectLay;
		RelativeLayout msgLay;
		TextView projectTv;
		TextView msgProjectTv;
		TextView msgTv;
		TextView timeTv;
		TextView countTv;
		ImageView enter;
		TextView statusTv;

		Holder(View view) {
			projectLay = (RelativeLayout) view.findViewById(R.id.project_lay);
			msgLay = (RelativeLayout) view.findViewById(R.id.msg_lay);
			projectTv = (TextView) view.findViewById(R.id.project_tv);
			statusTv = (TextView) view.findViewById(R.id.send_status_tv);
			msgProjectTv = (TextView) view.findViewById(R.id.msg_project_tv);
			msgTv = (TextView) view.findViewById(R.id.recent_msg_tv);
			timeTv = (TextView) view.findViewById(R.id.time_tv);
			countTv = (TextView) view.findViewById(R.id.countTv);
			enter = (ImageView) view.findViewById(R.id.enter_icon);
		}
	}

	/**
	 * 解析聊天文本中的表情符号
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		String hackTxt;
		// A message that both starts with "[" and ends with "]" gets a trailing space, so a span
		// matched at the end never reaches the end of the text.
		if (message.startsWith("[") && message.endsWith("]")) {
			hackTxt = message + " ";
		} else {
			hackTxt = message;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);

		Matcher matcher = ChatUtils.EMOTION_URL.matcher(value);

		while (matcher.find()) {
			String faceText = matcher.group(0);
			int start = matcher.start();
			int end = matcher.end();
			// Only matches shorter than 7 characters that exist in faceMap and have a loaded
			// bitmap are replaced. All other text stays as typed.
			if (end - start < 7) {
				if (ChatUtils.faceMap.containsKey(faceText)) {
					int face = ChatUtils.faceMap.get(faceText);
					Bitmap bitmap = ChatUtils.faceDrawableMap.get(face);
					if (bitmap != null) {
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						// Scales by 99/224, so 224 px becomes 99. That is half the emoji grid's
						// 99/112 scale.
						int scaledW = w * 99 / 224;
						int scaledH = h * 99 / 224;
						Matrix matrix = new Matrix();
						float scaleWidth = ((float) scaledW / w);
						float scaleHeight = ((float) scaledH / h);
						matrix.postScale(scaleWidth, scaleHeight);
						Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, w,
								h, matrix, true);
						ImageSpan imageSpan = new ImageSpan(mContext,
								bitmap1, 0);
						// EXCLUSIVE_EXCLUSIVE: text inserted at either edge of the emoji is not
						// covered by the image.
						value.setSpan(imageSpan, start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}
}
