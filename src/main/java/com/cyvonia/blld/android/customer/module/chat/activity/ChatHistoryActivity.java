/*
 * Shows a project's chat message history in a pull-to-refresh list that can be filtered by search
 * text and by an optional start and end time, both picked in a drop-down popup. Each user action
 * sets the paging direction, the anchor message id and the refresh flag, and then calls query().
 * query() starts a GetChatHistoryTask, and its result comes back through queryHandler, which
 * merges the batch into chatList, the same list the adapter reads. A fresh filter replaces the
 * list and sends the time range; pull-down prepends a page before the first item and load-more
 * appends one after the last. A broadcast receiver updates sender names and avatars in place.
 */
package com.cyvonia.blld.android.customer.module.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.chat.adapter.ChatAdapter;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.task.GetChatHistoryTask;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.view.MsgListView;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormSearchView;
import com.cyvonia.blld.android.customer.widget.datepicker.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChatHistoryActivity extends NavigationBaseActivity implements MsgListView.IXListViewListener, View.OnTouchListener, JsonConst, ConstantField {

	private MsgListView listView;
	private ChatAdapter adapter;
	private BLApp blApp;
	private FormSearchView searchView;

	private PopupWindow popupWindow;

	private RelativeLayout popupWindowBlank;

	private View popupWindowLay;

	private String projectId;

	private TextView startTimeTv;
	private TextView endTimeTv;
	private RelativeLayout startTimeLay;
	private RelativeLayout endTimeLay;

	/**
	 * Direction passed to the task: FORWARD (0) results are inserted above the current list and
	 * BACK (1) results are appended below it. queryHandler compares against the literal 0.
	 */
	private final int DIRECTION_FORWARD = 0;
	private final int DIRECTION_BACK = 1;

	/**
	 * The adapter was given this same reference, so every change made here shows once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<ChatBean> chatList = new ArrayList<ChatBean>();

	/**
	 * Selected time range in epoch milliseconds, where -1 (any value <= 0) means unset. A positive
	 * starttime switches filter() to the BACK direction.
	 */
	private long starttime = -1;
	private long endtime = -1;
	private int direction = DIRECTION_FORWARD;
	/**
	 * While true, the next successful batch replaces chatList instead of merging with it. query()
	 * sends the time range only while this is true.
	 */
	private boolean refresh = true;
	/**
	 * Id of the message the next page is read relative to; null for a fresh query.
	 */
	private String msgId;

	private StaffReceiver staffReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		blApp = BLApp.getInstance();
		projectId = getIntent().getStringExtra("projectid");
		initView();
		initEvent();
		initListView();
		initpPopupWindow();
		registerStaffReceiver();
		// Covers the screen until queryHandler handles the first result or error.
		baffleLayer.setVisibility(View.VISIBLE);
		query();
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterStaffReceiver();
	}

	private void registerStaffReceiver() {
		IntentFilter filter = new IntentFilter("intent_filter_userinfos");
		staffReceiver = new StaffReceiver();
		registerReceiver(staffReceiver, filter);
	}

	private void unRegisterStaffReceiver() {
		if (staffReceiver != null) {
			unregisterReceiver(staffReceiver);
		}
	}

	/**
	 * Runs on the main thread. what 0 carries the ArrayList<ChatBean> batch and what 101 carries
	 * an error text shown as a toast. Both cases stop the active pull indicator and hide
	 * baffleLayer.
	 */
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// This local batch shadows the field, so the field is always reached through
					// ChatHistoryActivity.this.
					ArrayList<ChatBean> chatList = (ArrayList<ChatBean>) msg.obj;
					if (refresh) {
						ChatHistoryActivity.this.chatList.clear();
						refresh = false;
					}
					if (direction == 0) {
						listView.stopRefresh();
						ChatHistoryActivity.this.chatList.addAll(0, chatList);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {

						}
						adapter.notifyDataSetChanged();
						if (adapter != null && listView != null) {
							// Selecting the index equal to the batch size keeps the previous top
							// message in view. For example, after 20 messages are prepended, index
							// 20 is the old first item.
							listView.setSelection(chatList.size());
						}

					} else {
						listView.stopLoadMore();
						// An empty batch turns load-more off until filter() enables it again.
						if (chatList.size() == 0) {
							listView.setPullLoadEnable(false);
						}
						if (ChatHistoryActivity.this.chatList.size() == 0) {
							ChatHistoryActivity.this.chatList.addAll(chatList);
							adapter.notifyDataSetChanged();
							// When the first page arrives in the BACK direction, the list is
							// scrolled to its top.
							moveIndex(0);
						} else {
							ChatHistoryActivity.this.chatList.addAll(chatList);
							adapter.notifyDataSetChanged();
						}
					}
					// The empty view shows only when the merged list has nothing, which includes a
					// refresh that returned no rows.
					if (ChatHistoryActivity.this.chatList.size() > 0) {
						nodataLay.setVisibility(View.GONE);
					} else {
						nodataLay.setVisibility(View.VISIBLE);
					}

					break;
				case 101:
					if (direction == 0) {
						listView.stopRefresh();
					} else {
						listView.stopLoadMore();
					}
					T.show(ChatHistoryActivity.this,(String) msg.obj);
					break;
			}
			baffleLayer.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	};

	/**
	 * Does nothing when no projectid extra was passed. The search text is sent with every page, so
	 * paging stays inside the current search.
	 */
	private void query() {
		if (StringUtil.isNotEmpty(projectId)) {
			GetChatHistoryTask task = new GetChatHistoryTask(ChatHistoryActivity.this, queryHandler, null);
			if (refresh) {
				task.startTime = starttime;
				task.endTime = endtime;
			}
			task.search = searchView.getText();
			task.projectId = projectId;
			// With msgId null and refresh set this asks for a fresh page; otherwise the page is
			// read relative to msgId in the given direction.
			task.query(direction, msgId);
		}
	}

	private void initListView() {
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		listView.setOnTouchListener(this);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until filter() runs with a start time set.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setDividerHeight(0);
		adapter = new ChatAdapter(ChatHistoryActivity.this, chatList, listView);
		listView.setAdapter(adapter);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchView.setDelClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				searchView.setText("");

				filter();
			}
		});
		searchView.setSearchClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filter();
			}
		});

		searchView.setClick(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						filter();
						return true;
				}
				return false;
			}
		});

		rightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The popup is created lazily on the first tap, and later taps toggle it.
				if (popupWindow == null)
					getPopupWindowInstance();
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int winwidth = dm.widthPixels;
					int winheight = dm.heightPixels;
					// Measures the content against the screen size before showing it under
					// popAnchor.
					popupWindowLay.measure(winwidth, winheight);
					popupWindow.setFocusable(true);
					popupWindow.showAsDropDown(popAnchor);
					popupWindow.update();
				}
			}
		});
		if (popupWindowBlank != null) {
			popupWindowBlank.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Starts a fresh query from the current search text and time range. With a start time the list
	 * is read in the BACK direction and load-more is enabled. Without one it is read in the
	 * FORWARD direction with load-more disabled, so only pull-down can load more.
	 */
	private void filter() {
		searchView.hideInputMethod();
		baffleLayer.setVisibility(View.VISIBLE);
		if (starttime > 0) {
			listView.setPullLoadEnable(true);
			setRefresh(DIRECTION_BACK);
		} else {
			listView.setPullLoadEnable(false);
			setRefresh(DIRECTION_FORWARD);
		}
		query();
	}

	/**
	 * Clears the anchor and sets refresh, so the next result replaces chatList and query() sends
	 * the time range.
	 */
	private void setRefresh(int direction) {
		this.direction = direction;
		msgId = null;
		refresh = true;
	}

	private void initView() {
		listView = new MsgListView(this);
		searchView = new FormSearchView(this, "搜索");
		body.addView(searchView);
		body.addView(listView);
		searchView.setBackgroundColor(Color.parseColor("#E5E5E5"));
		container.setBackgroundColor(Color.parseColor("#E5E5E5"));
		titleLayout.setBackgroundColor(Color.parseColor("#E5E5E5"));
		title.setText("消息记录");
		rightIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts the selection 100 ms later on the main looper so that it applies after the list has
	 * laid out the new data.
	 */
	private void moveIndex(final int index) {
		Handler handler = new Handler(this.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (adapter != null && listView != null) {
					listView.setSelection(index);
				}
			}
		}, 100);
	}

	/**
	 * Pull-down loads a page in the FORWARD direction anchored at the first message. refresh is
	 * not set here, so the time range is not sent and the result is merged. On an empty list msgId
	 * keeps its last value.
	 */
	@Override
	public void onRefresh() {
		direction = DIRECTION_FORWARD;
		if (chatList.size() > 0) {
			msgId = chatList.get(0).id;
		}
		query();
	}

	/**
	 * Load-more reads a page in the BACK direction anchored at the last message, and does nothing
	 * while the list is empty.
	 */
	@Override
	public void onLoadMore() {
		if (chatList.size() > 0) {
			direction = DIRECTION_BACK;
			msgId = chatList.get(chatList.size() - 1).id;
			query();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the touch to the list's own scrolling and pull handling.
		return false;
	}

	/**
	 * On the user-info broadcast, updates the name and avatar id of each message whose sender
	 * passes ChatUtils.isChatTo and is present in the app's user map. The name falls back from
	 * nickname to name, then to an empty string.
	 */
	private class StaffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			HashMap<String, UserBean> staffMap = app.getUserMap();
			for (ChatBean bean : chatList) {
				if (ChatUtils.isChatTo(bean.from)) {
					if (staffMap.containsKey(bean.from)) {
						UserBean u = staffMap.get(bean.from);
						bean.userName = StringUtil.isNotEmpty(u.nickname) ? u.nickname : StringUtil.isNotEmpty(u.name) ? u.name : "";
						bean.userHeadFileId = u.headerfileid;
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void updateBottom(boolean isBottom) {}

	/**
	 * 初始化菜单PopupWindow
	 */
	private void initpPopupWindow() {
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated once here; getPopupWindowInstance wraps this layout in the popup later.
		popupWindowLay = factory.inflate(R.layout.chat_history_popupwindow, null);
		popupWindowBlank = (RelativeLayout) popupWindowLay.findViewById(R.id.popupwindow_blank);
		startTimeTv = (TextView) popupWindowLay.findViewById(R.id.start_time_tv);
		endTimeTv = (TextView) popupWindowLay.findViewById(R.id.end_time_tv);
		startTimeLay = (RelativeLayout) popupWindowLay.findViewById(R.id.start_time_lay);
		endTimeLay = (RelativeLayout) popupWindowLay.findViewById(R.id.end_time_lay);

		TextView resetTv = (TextView) popupWindowLay.findViewById(R.id.tv_reset);
		TextView submitTv = (TextView) popupWindowLay.findViewById(R.id.tv_submit);

		startTimeLay.setOnClickListener(new DateTimeOnClick(startTimeTv, true));
		endTimeLay.setOnClickListener(new DateTimeOnClick(endTimeTv, false));
		// Reset clears both times and re-runs the query without closing the popup. Because
		// starttime is now -1, filter() reads in the FORWARD direction.
		resetTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
				setRefresh(DIRECTION_FORWARD);
				filter();
			}
		});
		// Submit closes the popup and applies the chosen range together with the current search
		// text.
		submitTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				filter();
			}
		});

		popupWindowBlank.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Opens a date-time picker for either the start or the end time. The picker is limited to the
	 * fixed range below, and its result is parsed back into epoch milliseconds.
	 */
	private class DateTimeOnClick implements View.OnClickListener {

		private String startTime = "2000-01-01 00:00";
		private String endTime = "2100-01-01 00:00";
		private String title = "到";
		private boolean isStart;

		SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

		private TextView tv;

		public DateTimeOnClick(TextView tv, boolean isStart) {
			this.tv = tv;
			this.isStart = isStart;
		}

		@Override
		public void onClick(View v) {
			CustomDatePicker timePicker = new CustomDatePicker(ChatHistoryActivity.this, new CustomDatePicker.ResultHandler() {
				@Override
				public void handle(String time) {
					try {
						if (isStart) {
							// A ParseException leaves both the stored time and the label
							// unchanged.
							starttime = fullDateFormat.parse(time).getTime();
						} else {
							endtime = fullDateFormat.parse(time).getTime();
						}
						// The label shows the stored time through StringUtil.SIMPLE_DATE, not the
						// picker's own text.
						tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart ? starttime : endtime)));
						tv.setTextColor(Color.parseColor("#4E4E4E"));
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}, startTime, endTime, title);
			timePicker.showSpecificTime(true,false); // 显示时和分
			timePicker.setIsLoop(true); // 允许循环滚动
			// Opens the picker at the stored time, or at the current time while the value is unset
			// (<= 0). For example, starttime -1 opens at now.
			timePicker.show(fullDateFormat.format(new Date(isStart ? (starttime <= 0 ? System.currentTimeMillis() : starttime) : (endtime <= 0 ? System.currentTimeMillis() : endtime)))); // 显示
		}
	}

	/**
	 * Restores the unset value -1 and the grey placeholder labels.
	 */
	private void reset() {
		starttime = -1;
		endtime = -1;
		startTimeTv.setText("开始时间");
		endTimeTv.setText("结束时间");
		startTimeTv.setTextColor(Color.parseColor("#A8A8A8"));
		endTimeTv.setTextColor(Color.parseColor("#A8A8A8"));
	}

	public void getPopupWindowInstance() {
		if (null == popupWindow) {
			// Full width and content height. The background drawable together with
			// outside-touchable lets a tap outside the popup dismiss it.
			popupWindow = new PopupWindow(popupWindowLay, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
		}
	}

}
