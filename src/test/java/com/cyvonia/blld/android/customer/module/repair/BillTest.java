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
		host.click(clickable(find(AbstractActivityGroup.bottomLay, functions)));
		return tap(host, tile);
	}

	/** Taps the shown text on the top screen, or on its open dialog. */
	protected static Host tap(Host host, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? search(dialog.getWindow().getDecorView(), text) : null;
		return host.click(clickable(view != null ? view : find(host.top().getWindow().getDecorView(), text)));
	}

	/** Types the text into the shown field with this hint. */
	protected static void fill(Host host, String hint, String text) {
		TextView field = hinted(host.top().getWindow().getDecorView(), hint);
		if (field == null) {
			throw new AssertionError("no field \"" + hint + "\" on " + host.describe());
		}
		field.setText(text);
	}

	private static TextView hinted(View view, String hint) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getHint() != null && hint.equals(((TextView) view).getHint().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = hinted(((ViewGroup) view).getChildAt(i), hint);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown TextView with exactly this text. */
	protected static View find(View root, String text) {
		View found = search(root, text);
		if (found == null) {
			throw new AssertionError("no \"" + text + "\" shown");
		}
		return found;
	}

	private static View search(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = search(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view itself when it takes clicks, else its nearest parent that does (a row, a tile). */
	protected static View clickable(View view) {
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Every shown text (not empty) under the root that starts with the prefix, in screen order. */
	protected static List<String> shown(View root, String prefix) {
		List<String> list = new ArrayList<>();
		collect(root, prefix, list, true);
		return list;
	}

	private static void collect(View view, String prefix, List<String> list, boolean attached) {
		if (attached ? !view.isShown() : view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (!text.isEmpty() && text.startsWith(prefix)) {
			list.add(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), prefix, list, attached);
			}
		}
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
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			List<String> texts = new ArrayList<>();
			collect(list.getAdapter().getView(i, null, list), prefix, texts, false);
			column.add(texts.isEmpty() ? "" : texts.get(0));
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
		host.click(clickable(find(Rows.list(host), name)));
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
				selected.addAll(shown(tags.getChildAt(i), ""));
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
