package com.cyvonia.blld.android.customer.module.device;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonia.blld.android.customer.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import standin.host.Host;

/**
 * What the tests of the message, project, device and scan screens read: the rows of a list as its
 * adapter makes them (the list shows only a few at a time), the "more" footer of an XListView.
 */
public final class Rows {

	private Rows() {
	}

	/** Each row of the list: its shown texts joined by "|" (header and footer left out). */
	public static List<String> of(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		for (View row : AppTest.rows(list)) {
			rows.add(String.join("|", AppTest.texts(row)));
		}
		return rows;
	}

	/** The first list of the top screen. */
	public static ListView list(Host host) {
		return AppTest.all(host.top().getWindow().getDecorView(), ListView.class).get(0);
	}

	/** The footer that loads the next page. */
	public static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The window opened last over the screen (a popup, a dialog). */
	public static View lastWindow() {
		Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
				Rows.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
		List<View> views = ReflectionHelpers.getField(global, "mViews");
		return views.get(views.size() - 1);
	}
}
