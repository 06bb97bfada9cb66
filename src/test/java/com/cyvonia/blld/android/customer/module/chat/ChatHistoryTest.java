/*
 * Drives a project's chat history screen through its UI and reads back what its message list
 * shows. list, rows and text find the MsgListView in the top window, unwrap its header-wrapping
 * adapter and read one row's content, so each assertion sees the adapter's current data. pullDown
 * plays a drag down from the top of the list, and turn sets a date wheel and then calls its change
 * listener by hand. The single test checks paging, then keyword search, then the start-time
 * filter, and each step starts from the list the step before it left.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatHistoryActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.view.MsgListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;

public class ChatHistoryTest extends ChatAppTest {

	static MsgListView list(Host host) {
		// Takes the first MsgListView found under the top activity's decor view, so the history
		// screen is expected to hold exactly one such list.
		return all(host.top().getWindow().getDecorView(), MsgListView.class).get(0);
	}

	static ListAdapter rows(Host host) {
		// The list's adapter is a HeaderViewListAdapter, so asking the wrapped adapter means
		// counts and positions cover only message rows, not header or footer views.
		return ((HeaderViewListAdapter) list(host).getAdapter()).getWrappedAdapter();
	}

	static String text(Host host, int position) {
		return ((ChatBean) rows(host).getItem(position)).content;
	}

	/** The user scrolls to the top and pulls the list down. */
	static void pullDown(Host host) {
		MsgListView list = list(host);
		// Selecting row 0 and settling first puts the list at its top before the drag starts.
		list.setSelection(0);
		host.settle();
		long time = SystemClock.uptimeMillis();
		// All four events share the down time as the gesture's start. The finger moves from y 100
		// to 400 to 700, 50 ms apart, which is 600 pixels downward in all before it lifts.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, 700, 0));
		host.settle();
	}

	/** The date wheel turned to the value. */
	static void turn(NumberPicker picker, int value) {
		// The old value must be read before setValue, because the listener is told both old and
		// new values; read afterwards, it would get the new value twice.
		int old = picker.getValue();
		picker.setValue(value);
		// NumberPicker.setValue does not notify its OnValueChangeListener, so the test calls the
		// listener that the shadow recorded, as a user's turn would.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	@Test
	public void historyPagesSearchesAndFiltersByTime() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		host.click(view(host, R.id.title_right_icon));
		host.top(ChatHistoryActivity.class);
		// the newest 20 of the user's 25 messages of the project; another customer's are not there
		assertEquals(20, rows(host).getCount());
		assertEquals("可能是卸载电磁阀卡住了，先断电检查一下阀芯", text(host, 0));
		assertEquals("配件到了，下周一安排保养", text(host, 19));
		// Pulling loads the older page: the first 20 plus the remaining 5 gives 25, and row 0
		// becomes the oldest message.
		pullDown(host);
		assertEquals(25, rows(host).getCount());
		assertEquals("1号空压机今天早上启动后压力上不去，一直在0.5兆帕左右", text(host, 0));

		// The keyword search leaves two rows; the assertion on row 1 shows they stay in list
		// order.
		type(host, R.id.search_box, "空压机");
		host.click(view(host, R.id.search_tv));
		assertEquals(2, rows(host).getCount());
		assertEquals("2号空压机也有点异响", text(host, 1));

		// Deleting the search brings back the first page of 20, not the 25 loaded before the
		// search.
		host.click(view(host, R.id.search_delete));
		assertEquals(20, rows(host).getCount());
		host.click(view(host, R.id.title_right_icon));
		// The title icon now opens the time filter as a PopupWindow, which the application shadow
		// hands back as the latest one shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		host.click(popup.getContentView().findViewById(R.id.start_time_lay));
		Dialog picker = ShadowDialog.getLatestDialog();
		// Each wheel is turned on its own, as a user would, before tv_select confirms the date and
		// tv_submit applies the filter.
		turn(picker.findViewById(R.id.year_pv), 2024);
		turn(picker.findViewById(R.id.month_pv), 5);
		turn(picker.findViewById(R.id.day_pv), 7);
		host.click(picker.findViewById(R.id.tv_select));
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		// from that day on, oldest first: the messages of the 8th
		assertEquals(9, rows(host).getCount());
		assertEquals("2号空压机也有点异响", text(host, 0));
	}
}
