/*
 * Checks the tiles of the main screen's function tab for a user made only for the test, so that no
 * seeded row counts toward his badges. Bills and reminders added before login set each tile's
 * badge count. For each tile in turn, the test reads its name and badge, taps it, checks the
 * screen that opens and the function extra it carries, then goes back. badge returns the red dot's
 * text, or an empty string when the dot is not visible.
 */
package com.cyvonia.blld.android.customer.module.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.main.activity.MyProjectActivity;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class FunctionGridTest extends MainScreenBase {

	/** Name, badge ("" when hidden) and the screen a tap opens, of each tile in order. */
	@Test
	public void eachTileOpensItsScreenAndShowsItsBadge() {
		// Adds one repair in state 2, two purchases in state 2, one purchase in state 0 and one
		// unhandled reminder. The expected badges are 1, 2 and 1, so the state-0 purchase must not
		// be counted.
		addUser(4095);
		addBill("repairs", "rt1", 2, false);
		addBill("purchases", "st1", 2, false);
		addBill("purchases", "st2", 2, false);
		addBill("purchases", "st3", 0, false);
		addRow("remindmsgs", "{id:'mt1', deviceid:'dt', content:'出口压力过低', createtime:1740787200000, isdeal:false}");
		// Camera and location are granted so that the scan tiles open their scanner without a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Host host = launchAs(USER);
		host.click(tab(host.top(CBLActivity.class), 1));

		// Each entry holds a name, a badge, the expected activity and the expected function extra.
		// The two scan tiles open the same scanner and differ only in that extra.
		List<Object[]> tiles = Arrays.asList(
				new Object[] {"消息提醒", "1", MessageFragmentActivity.class, null},
				new Object[] {"我的项目", "", MyProjectActivity.class, null},
				new Object[] {"扫码报修", "", ScanQrCodeActivity.class, "repair"},
				new Object[] {"报修记录", "1", RepairFragmentActivity.class, null},
				new Object[] {"扫码申购", "", ScanQrCodeActivity.class, "purchase"},
				new Object[] {"申购记录", "2", PurchaseFragmentActivity.class, null},
				new Object[] {"在线沟通", "", RecentActivity.class, null});
		ViewGroup grid = view(host, R.id.prodline_grid);
		// The grid must hold exactly these seven tiles, no more.
		assertEquals(tiles.size(), grid.getChildCount());
		for (int i = 0; i < tiles.size(); i++) {
			Object[] tile = tiles.get(i);
			View item = ((ViewGroup) view(host, R.id.prodline_grid)).getChildAt(i);
			assertEquals(tile[0], ((TextView) item.findViewById(R.id.fuc_name)).getText().toString());
			assertEquals(tile[0] + " badge", tile[1], badge(item));
			host.click(item.findViewById(R.id.fuc_lay));
			@SuppressWarnings("unchecked")
			Activity opened = host.top((Class<? extends Activity>) tile[2]);
			// Tiles with no function extra must carry none at all, while the scan tiles must carry
			// repair or purchase.
			assertEquals(tile[3], opened.getIntent().getStringExtra("function"));
			host.back();
			// Each tile is tapped from the main screen, so Back must land there before the next
			// one.
			host.top(CBLActivity.class);
		}
	}

	/** More than 99 shows "···". */
	@Test
	public void badgeOverNinetyNineShowsDots() {
		addUser(4095);
		// Adds 100 open repairs, one more than 99, so the badge has to switch to dots.
		for (int i = 0; i < 100; i++) {
			addBill("repairs", "rt" + i, 2, false);
		}
		Host host = launchAs(USER);
		host.click(tab(host.top(CBLActivity.class), 1));
		// Index 3 is the repair-records tile, following the order checked in the test above.
		View repairs = ((ViewGroup) view(host, R.id.prodline_grid)).getChildAt(3);
		// Three middle dots, written as Unicode escapes.
		assertEquals("\u00b7\u00b7\u00b7", badge(repairs));
	}

	/**
	 * Returns the badge text only when the dot is VISIBLE; when it is invisible or gone, the
	 * result is an empty string, matching the "" entries above.
	 */
	private static String badge(View item) {
		TextView badge = item.findViewById(R.id.red_dot_host);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}
}
