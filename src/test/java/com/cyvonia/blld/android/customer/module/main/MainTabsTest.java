/*
 * Drives the main tabbed screen through a host that launches a user, clicks views and waits for
 * conditions. It checks which tabs a user's feature bits produce, the exit that needs two back
 * presses, and the red dot on the function tab. Each test prepares rows in the shared backend db,
 * changing them under its lock, then launches a user and reads the tabs through inherited helpers.
 */
package com.cyvonia.blld.android.customer.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.main.activity.HomeActivity;
import com.cyvonia.blld.android.customer.module.main.activity.MyActivity;
import com.cyvonia.blld.android.customer.module.main.activity.ProdLineActivity;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.host.Host;

public class MainTabsTest extends MainScreenBase {

	@Test
	public void tabsSwitchAndBackTwiceLeaves() {
		Host host = launchAs("u1");
		CBLActivity main = host.top(CBLActivity.class);
		// The three tabs appear in the order home, function, my, and the tab indexes below follow
		// that order, so tab(main, 1) is the function tab.
		assertEquals(Arrays.asList("首页", "功能", "我的"), tabNames(main));
		assertTrue(current(main) instanceof HomeActivity);
		host.click(tab(main, 1));
		assertTrue(current(main) instanceof ProdLineActivity);
		host.click(tab(main, 2));
		assertTrue(current(main) instanceof MyActivity);
		host.click(tab(main, 0));
		assertTrue(current(main) instanceof HomeActivity);

		// The first back press only raises the press-again-to-exit toast; the wait polls for it
		// for up to 3000 ms, and the screen must still be open afterwards. A second back press
		// then finishes the screen.
		host.back();
		host.until(() -> "再按一次退出程序".equals(lastToast()), 3000);
		assertFalse(main.isFinishing());
		host.back();
		assertTrue(main.isFinishing());
	}

	/** Bits 0/1 give the home tab, 2..8 the function tab; my tab is always there. */
	@Test
	public void featureBitsDecideTheTabs() {
		// 1 << 2 is 4, a bit in the function range with neither home bit set. So only the function
		// and my tabs appear, and the screen opens on the function tab.
		addUser(1 << 2);
		CBLActivity main = launchAs(USER).top(CBLActivity.class);
		assertEquals(Arrays.asList("功能", "我的"), tabNames(main));
		// without a home tab the newest-message card sits on the function tab
		assertEquals(View.VISIBLE, current(main).findViewById(R.id.prodline_msg_lay).getVisibility());

		// The db is shared with the backend, so the row is changed under its lock. The user is
		// then launched again to pick up config 2, which is bit 1, home only.
		synchronized (backend.db) {
			backend.db.find("users", "userid", USER).put("config", 1 << 1);
		}
		main = launchAs(USER).top(CBLActivity.class);
		assertEquals(Arrays.asList("首页", "我的"), tabNames(main));
		// The home tab under this config hides the scan entry.
		assertEquals(View.GONE, current(main).findViewById(R.id.home_scan_lay).getVisibility());
	}

	@Test
	public void functionTabShowsRedDotForBillsToAppraiseAndUnreadChat() {
		// 4095 sets bits 0 to 11, so every tab shows. Of the two repair bills added here, only one
		// is counted in red-dot slot 0 after launch, and that count shows as a dot on tab 1 but
		// not on tab 0.
		addUser(4095);
		addBill("repairs", "rt1", 2, false);
		addBill("repairs", "rt2", 1, false);
		Host host = launchAs(USER);
		CBLActivity main = host.top(CBLActivity.class);
		assertEquals(Integer.valueOf(1), BLApp.getInstance().getRedDotMap().get(0));
		assertTrue(redDot(main, 1));
		assertFalse(redDot(main, 0));

		// the user appraised it elsewhere: nothing waits for him now
		synchronized (backend.db) {
			backend.db.find("repairs", "id", "rt1").put("appraise", true);
		}
		// After switching to the my tab, slot 0 reads 0 and the function-tab dot is cleared, so
		// the appraisal made elsewhere is picked up.
		host.click(tab(main, 2));
		assertEquals(Integer.valueOf(0), BLApp.getInstance().getRedDotMap().get(0));
		assertFalse(redDot(main, 1));

		// an unread chat message of the project arrived
		ProjectBean project = new ProjectBean();
		project.id = "pt";
		BLApp.getInstance().getProjectDbHelper().saveProjects(new ArrayList<>(Arrays.asList(project)));
		ChatBean message = new ChatBean();
		message.id = "mt1";
		message.projectId = "pt";
		message.content = "设备已到货";
		message.read = false;
		BLApp.getInstance().getMsgRecordDbHelper().saveMsg(message);
		// After leaving the my tab and coming back, slot 3 holds the one unread message and the
		// function-tab dot returns.
		host.click(tab(main, 0)).click(tab(main, 2));
		assertEquals(Integer.valueOf(1), BLApp.getInstance().getRedDotMap().get(3));
		assertTrue(redDot(main, 1));
	}

	/** The next user's functions ask for none of the counts that the one who logged out had. */
	@Test
	public void redDotOfTheUserWhoLoggedOutIsGone() {
		// The first user has every bit and one purchase bill. The second user, uv, has config 2,
		// which is bit 1 only, so uv gets the home and my tabs but no function tab.
		addUser(4095);
		addBill("purchases", "st1", 2, false);
		addRow("users", "{userid:'uv', username:'钱伟', phone:'13800000008', password:'abc123', usertype:'1',"
				+ " config:" + (1 << 1) + ", agreed:true, forcepwd:false, projects:['pt']}");
		Host host = launchAs(USER);
		CBLActivity main = host.top(CBLActivity.class);
		assertTrue(redDot(main, 1));
		host.click(tab(main, 2));
		// Logout asks for confirmation in a dialog, and its positive button leads back to the
		// login screen.
		host.click(view(host, R.id.logout));
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		host.top(LoginActivity.class);

		type(host, R.id.edt_phone, "13800000008");
		type(host, R.id.edt_pwd, "abc123");
		host.click(view(host, R.id.btn_submit));
		// uv has only the home and my tabs, so index 0 is the home tab, and it must carry no dot
		// left over from the first user.
		assertFalse(redDot(host.top(CBLActivity.class), 0));
	}
}
