/*
 * Binds reminder messages to list rows and turns taps into navigation or a handle request. Each
 * row joins device, project, location and content, colors only the device name, and shows the
 * formatted creation time. Tapping the row requests location permissions and, once they are
 * granted, opens DeviceDetailActivity for the message's deviceid. Tapping the handle label sends 0
 * to the caller's Handler and runs HandleMsgTask; handleMsg later sends 1 back, then shows a toast
 * with the error or broadcasts a refresh. setList replaces the data and ends the list view's pull
 * states.
 */
package com.cyvonia.blld.android.customer.module.message.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.customer.module.message.task.HandleMsgTask;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

	/**
	 * Location permissions that must be granted before the device detail screen opens.
	 */
	private String[] locperms = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
	public boolean isOnTotalModel;
	private Context mContext;
	/**
	 * Caller's Handler: it receives what 0 when a handle request starts and what 1 when the
	 * request's result arrives, in that order.
	 */
	private Handler mHandler;
	private XListView mListView;
	private BasePageListFragment.OnEmptyList onEmptyList;
	private ArrayList<RemindMsg> messages = new ArrayList<>();

	public MessageListAdapter(Context mContext, Handler mHandle, ArrayList<RemindMsg> messages, XListView mListView, BasePageListFragment.OnEmptyList onEmptyList) {
		this.mContext = mContext;
		this.mHandler = mHandle;
		this.mListView = mListView;
		this.messages = messages;
		this.onEmptyList = onEmptyList;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setList(ArrayList<RemindMsg> list) {
		// A null list is ignored, leaving the old data and the pull indicators untouched.
		if (list != null) {
			messages = null;
			messages = list;
			notifyDataSetChanged();
			// Both pull indicators are stopped, since the new list may come from either a refresh
			// or a load-more.
			mListView.stopLoadMore();
			mListView.stopRefresh();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		Holder h = new Holder();
		// For a new row the views are looked up once and cached in the tag; a recycled row reuses
		// that Holder.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.list_message_item, null);
			h.bgLay = (RelativeLayout) convertView.findViewById(R.id.msg_content_lay);
			h.tvContent = (TextView) convertView.findViewById(R.id.msg_content);
			h.tvDate = (TextView) convertView.findViewById(R.id.msg_date);
			h.tvHandle = (TextView) convertView.findViewById(R.id.msg_handle);
			convertView.setTag(h);

		} else {
			h = (Holder) convertView.getTag();
		}

		final RemindMsg remindMsg = messages.get(position);
		// Fields are joined with the full-width space U+3000, and device comes first so the span
		// from 0 to device.length() covers only the device name; for example, device "Pump1" spans
		// 0 to 5. The device must be non-null, since its length is read.
		String descs = remindMsg.device + "　" + remindMsg.project + "　" + remindMsg.location + "　" + remindMsg.content;
		SpannableString itemSS = new SpannableString(descs);
		itemSS.setSpan(new ForegroundColorSpan(Color.parseColor("#D9000000")), 0, remindMsg.device.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		h.tvContent.setText(itemSS);
		h.tvDate.setText(StringUtil.SIMPLE_DATE.format(new Date(remindMsg.createtime)));

		h.bgLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On denial the context is cast to Activity to show the settings dialog, so the
				// adapter must be built with an Activity.
				Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						final Intent intent = new Intent(mContext, DeviceDetailActivity.class);
						intent.putExtra("deviceid", remindMsg.deviceid);
						mContext.startActivity(intent);
					}

					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
						super.onPermissionDenied(permissions);
						Helper.showGoSettingDlg((Activity) mContext, permissions);
					}

				});
			}
		});

		// Visibility is set in both branches because a recycled row carries the previous message's
		// state.
		if (remindMsg.isdeal) {
			h.tvHandle.setVisibility(View.GONE);
		} else {
			h.tvHandle.setVisibility(View.VISIBLE);
		}

		h.tvHandle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This 0 is sent before the task starts and is paired with the 1 that handleMsg
				// sends once a result arrives.
				mHandler.sendEmptyMessage(0);
				new HandleMsgTask(mContext, handleMsg, null).exe(remindMsg.deviceid);
			}
		});

		return convertView;
	}

	private Handler handleMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The 1 is sent for every result, before the switch, so the caller's 0/1 pair also
			// closes for codes not handled below.
			mHandler.sendEmptyMessage(1);
			switch (msg.what) {
			// 101 carries an error text in msg.obj, which is shown as a long toast.
			case 101:
				T.showLong(BLApp.getInstance(), (String) msg.obj);
				break;
			// 0 is success, announced by a broadcast with the action
			// refresh_fragment_intent_filter.
			case 0:
				Intent intent = new Intent("refresh_fragment_intent_filter");
				mContext.sendBroadcast(intent);
				break;
			}

		};
	};

	public class Holder {

		private RelativeLayout bgLay;
		private TextView tvContent;
		private TextView tvDate;
		private TextView tvHandle;

	}

}
