package com.cyvonia.blld.android.customer.module.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;

import standin.host.Host;

public class ScratchP8Test extends AppTest {
	@Test
	public void explore() {
		Host host = launchAs("u1");
		CBLActivity main = host.top(CBLActivity.class);
		host.click(((ViewGroup) main.findViewById(R.id.cbl_bottom_lay)).getChildAt(1));
		System.out.println("SCREEN " + host.describe());
		GridView grid = view(host, R.id.prodline_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("ITEM " + i + " " + grid.getAdapter().getItem(i));
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if ("在线沟通".equals(((android.widget.TextView) item.findViewById(R.id.fuc_name)).getText().toString())) {
				host.click(item.findViewById(R.id.fuc_lay));
			}
		}
		System.out.println("SCREEN " + host.describe());
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
		android.widget.ListView list = view(host, R.id.recent_listview);
		list.performItemClick(null, 1, 1);
		host.settle();
		System.out.println("SCREEN " + host.describe());
		type(host, R.id.msg_et, "你好[微笑]");
		host.click(view(host, R.id.send_btn));
		android.widget.ListView chat = view(host, R.id.listview);
		android.widget.ListAdapter ad = ((android.widget.HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
		int last = ad.getCount() - 1;
		View row = ad.getView(last, null, chat);
		System.out.println("ROW progress " + row.findViewById(R.id.chat_right_msg_progressbar).getVisibility() + " warn " + row.findViewById(R.id.chat_right_net_warning).getVisibility());
		host.until(() -> ad.getView(last, null, chat).findViewById(R.id.chat_right_msg_progressbar).getVisibility() == View.GONE, 10000);
		synchronized (backend.db) { System.out.println("DB " + backend.db.table("chats").getJSONObject(backend.db.table("chats").size() - 1)); System.out.println("LOGINS " + backend.db.table("imlogins")); }
	}
}
