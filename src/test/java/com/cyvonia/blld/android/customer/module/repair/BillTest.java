package com.cyvonia.blld.android.customer.module.repair;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.base.AbstractActivityGroup;
import com.cyvonia.blld.android.customer.module.device.Rows;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

/**
 * Base of the repair and purchase tests: the user has granted the app its permissions, and the
 * screens are reached as a user reaches them, by the texts they show.
 */
public abstract class BillTest extends AppTest {

	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The app started by the user, on the screen that the function grid's tile opens. */
	protected Host openFunction(String userId, String tile) {
		Host host = launchAs(userId);
		String functions = RuntimeEnvironment.getApplication().getString(R.string.myprodline);
		host.click(clickable(AbstractActivityGroup.bottomLay, functions));
		return tap(host, tile);
	}

	/** Taps the shown text on the top screen, or on its open dialog. */
	protected static Host tap(Host host, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), text)
				? dialog.getWindow().getDecorView() : host.top().getWindow().getDecorView();
		return host.click(clickable(root, text));
	}

	/** Types the text into the shown field with this hint. */
	protected static void fill(Host host, String hint, String text) {
		for (TextView field : all(host.top().getWindow().getDecorView(), TextView.class)) {
			if (field.isShown() && field.getHint() != null && hint.equals(field.getHint().toString())) {
				field.setText(text);
				return;
			}
		}
		throw new AssertionError("no field \"" + hint + "\" on " + host.describe());
	}

	/** The tab page the user sees on a screen of tabs (the list screens). */
	protected static View page(Host host) {
		for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
			if (fragment.getUserVisibleHint() && fragment.getView() != null) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no tab page shown: " + host.describe());
	}

	/** The list of the tab page the user sees. */
	protected static XListView list(Host host) {
		return (XListView) page(host).findViewById(R.id.listview);
	}

	/**
	 * Per row of the shown list (all its rows, as the user sees them when scrolling), the first
	 * visible text that starts with the prefix ("" when none).
	 */
	protected static List<String> column(Host host, String prefix) {
		XListView list = list(host);
		List<String> column = new ArrayList<>();
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
			return column;
		}
		for (View row : rows(list)) {
			column.add(textsWithRows(row).stream().filter(text -> text.startsWith(prefix)).findFirst().orElse(""));
		}
		return column;
	}

	/** 增加设备 on a bill's form → the device list as a picker → the device found by its name. */
	protected static void chooseDevice(Host host, String name) {
		tap(host, "增加设备");
		TextView search = host.top().findViewById(R.id.search_box);
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.settle();
		host.click(clickable(Rows.list(host), name));
	}

	/** The filter popup of a list screen, opened. */
	protected static PopupWindow openFilter(Host host) {
		host.click(view(host, R.id.msg_filter));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The date-range tags of the filter popup that show as selected. */
	protected static List<String> selectedTags(PopupWindow popup) {
		List<String> selected = new ArrayList<>();
		ViewGroup tags = popup.getContentView().findViewById(R.id.tag_lay);
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (tags.getChildAt(i).isSelected()) {
				selected.addAll(textsWithRows(tags.getChildAt(i)));
			}
		}
		return selected;
	}

	/** A row of the stand-in's data. */
	protected JSONObject row(String table, String id) {
		synchronized (backend.db) {
			return backend.db.find(table, "id", id);
		}
	}

	/** The row added last to a table of the stand-in's data. */
	protected JSONObject newest(String table) {
		synchronized (backend.db) {
			return backend.db.table(table).getJSONObject(backend.db.table(table).size() - 1);
		}
	}
}
