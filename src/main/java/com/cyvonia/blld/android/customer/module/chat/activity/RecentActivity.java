package com.cyvonia.blld.android.customer.module.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.adapter.RecentAdapter;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.task.ChatProjectListTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetLocalProjectListTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetNoReadCountTask;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatConst;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最近会话（在线客服）
 *
 * One row per project the customer can ask the service about, with its last message, the time and
 * the unread count, newest first. The projects come from the server (saved to the project table)
 * and the table; last messages and unread counts from the chat tables. The list is built again on
 * every resume and on every chat broadcast. A tap asks for the project's service user and opens
 * the chat.
 */
public class RecentActivity extends BaseWatcherActivity implements ChatConst, ConstantField {

	private BLApp app;
	private LayoutProportion lp;

	private RelativeLayout titleLayout;
	private RelativeLayout backLayout;
	private ImageView backIcon;
	private FrameLayout container;
	private ListView listView;
	private RelativeLayout nodataLay;
	private ImageView noDataImg;
	private RelativeLayout baffleLayer;

	private ArrayList<Conversation> list = new ArrayList<Conversation>();
	private RecentAdapter adapter;
	private RecentReceiver receiver;
	/** Counts the loads; a load that a later one overtook shows nothing. */
	private int loads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBarColor(this, R.color.color_chat_bg);
		CheckHitUtil.setLightStatusBar(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);
		app = BLApp.getInstance();
		lp = app.getProportion();
		initView();
		initEvent();
		registerRecentReceiver();
		new ChatProjectListTask(this, projectListHandler, null).exe();
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadRecent();
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.recent_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.recent_back_layout);
		backIcon = (ImageView) findViewById(R.id.recent_back_icon);
		container = (FrameLayout) findViewById(R.id.container);
		listView = (ListView) findViewById(R.id.recent_listview);
		nodataLay = (RelativeLayout) findViewById(R.id.list_none_layout);
		noDataImg = (ImageView) findViewById(R.id.list_none_img);
		baffleLayer = (RelativeLayout) findViewById(R.id.baffle_layer);

		titleLayout.getLayoutParams().height = lp.titleH;
		backIcon.getLayoutParams().height = lp.title_backH;
		backIcon.getLayoutParams().width = lp.title_backW;
		Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);

		adapter = new RecentAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation item = list.get(position);
				Conversation conversation = new Conversation();
				conversation.projectId = item.projectId;
				conversation.projectName = item.projectName;
				ServiceHandler serviceHandler = new ServiceHandler(conversation);
				// In test mode the service user is made up, as in the repair and purchase screens.
				if (BLApp.isTest) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "test";
					serviceHandler.sendMessage(msg);
				} else {
					baffleLayer.setVisibility(View.VISIBLE);
					new GetCustomerServiceTask(RecentActivity.this, serviceHandler, null).query(item.projectId);
				}
			}
		});
	}

	/**
	 * Reads the projects, then the last messages and unread counts, and shows them.
	 */
	private void loadRecent() {
		new GetLocalProjectListTask(new ProjectHandler(++loads)).exe();
	}

	/**
	 * Builds one conversation per project, the last message of the project where there is one.
	 * Last messages of projects not in the table are kept too. Then asks for the unread counts.
	 */
	private class ProjectHandler extends Handler {

		private int load;

		ProjectHandler(int load) {
			this.load = load;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0 && load == loads) {
				ArrayList<ProjectBean> projects = (ArrayList<ProjectBean>) msg.obj;
				HashMap<String, Conversation> recents = app.getMsgRecentDbHelper().getRecentList(false);
				ArrayList<Conversation> conversations = new ArrayList<Conversation>();
				ArrayList<String> projectIds = new ArrayList<String>();
				for (ProjectBean project : projects) {
					if (StringUtil.isEmpty(project.id)) {
						continue;
					}
					Conversation conversation = recents.remove(project.id);
					if (conversation == null) {
						conversation = new Conversation();
						conversation.projectId = project.id;
					}
					conversation.projectName = project.projectname;
					conversation.userId = project.userid;
					conversations.add(conversation);
					projectIds.add(project.id);
				}
				for (Conversation conversation : recents.values()) {
					conversation.userId = conversation.getUserId();
					conversations.add(conversation);
					projectIds.add(conversation.projectId);
				}
				for (Conversation conversation : conversations) {
					conversation.content = getShowContent(conversation);
				}
				new GetNoReadCountTask(new CountHandler(load, conversations)).getNoReadCount(projectIds);
			}
		}
	}

	/**
	 * Puts the unread counts on the conversations and shows them, newest message first.
	 */
	private class CountHandler extends Handler {

		private int load;
		private ArrayList<Conversation> conversations;

		CountHandler(int load, ArrayList<Conversation> conversations) {
			this.load = load;
			this.conversations = conversations;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0 && load == loads) {
				HashMap<String, Integer> counts = (HashMap<String, Integer>) msg.obj;
				for (Conversation conversation : conversations) {
					Integer count = counts.get(conversation.projectId);
					conversation.unreadcount = count == null ? 0 : count;
				}
				ChatUtils.sortConversationsDesc(conversations);
				list.clear();
				list.addAll(conversations);
				adapter.notifyDataSetChanged();
				nodataLay.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * The row text of a last message: text as written, other kinds as a bracketed label. Empty
	 * when the project has no message yet.
	 */
	private String getShowContent(Conversation conversation) {
		if (StringUtil.isEmpty(conversation.id)) {
			return null;
		}
		switch (conversation.type) {
			case 1:
				return "[图片]";
			case 2:
				return "[视频]";
			case 3:
				return "[语音]";
			case 4:
				return "[文件]";
			case 5:
				return "[单据]";
			default:
				return conversation.content;
		}
	}

	private Handler projectListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					loadRecent();
					break;
				case 101:
					T.show(RecentActivity.this, (String) msg.obj);
					break;
			}
		}
	};

	/**
	 * Opens the chat with the service user found, or says why it can't.
	 */
	private class ServiceHandler extends Handler {

		private Conversation conversation;

		ServiceHandler(Conversation conversation) {
			this.conversation = conversation;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					conversation.userId = (String) msg.obj;
					Intent intent = new Intent(RecentActivity.this, ChatActivity.class);
					intent.putExtra("data", conversation);
					startActivity(intent);
					break;
				case 100:
					T.show(RecentActivity.this, "该项目无客服可分配，请联系管理员");
					break;
				case 101:
					T.show(RecentActivity.this, (String) msg.obj);
					break;
			}
			baffleLayer.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	}

	private void registerRecentReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHAT_RECEIVE);
		filter.addAction(ACTION_OFFLINEMSG_RECEIVE);
		receiver = new RecentReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * New messages, read marks, send states, own messages and offline sync change the rows.
	 */
	private class RecentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_CHAT_RECEIVE.equals(intent.getAction())) {
				switch (intent.getIntExtra(CHAT_RECEIVE_KIND, KIND_NEW_MESSAGES)) {
					case KIND_NEW_MESSAGES:
					case KIND_PROJECT_READ:
					case KIND_SERVICE_CHANGED:
					case KIND_SEND_STATE:
					case KIND_RECENT:
						loadRecent();
						break;
					default:
						break;
				}
			} else {
				loadRecent();
			}
		}
	}
}
