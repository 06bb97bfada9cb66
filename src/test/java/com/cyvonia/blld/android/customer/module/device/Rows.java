package com.cyvonia.blld.android.customer.module.device;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import standin.host.Host;

/**
 * What the tests of the message, project, device and scan screens read and tap: the rows of a
 * list as its adapter makes them (the list shows only a few at a time), the view that shows a
 * text, the "more" footer of an XListView.
 */
public final class Rows {

	private Rows() {
	}

	/** Each row of the list: its shown texts joined by "|" (header and footer left out). */
	public static List<String> of(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		for (View row : views(list)) {
			rows.add(String.join("|", texts(row)));
		}
		return rows;
	}

	/** The first list of the top screen. */
	public static ListView list(Host host) {
		return all(host.top().getWindow().getDecorView(), ListView.class).get(0);
	}

	/** The views of the type under root, in screen order. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The rows as the adapter makes them, with their listeners set. */
	public static List<View> views(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		List<View> rows = new ArrayList<>();
		for (int i = headers; i < adapter.getCount() - footers; i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/** The row that shows the text. */
	public static View row(AdapterView<?> list, String text) {
		for (View row : views(list)) {
			if (texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + text + " in " + of(list));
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

	/** The view the user taps to reach what shows the text: the text's nearest clickable view. */
	public static View tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text + " in " + texts(root));
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** On the top screen. */
	public static View tap(Host host, String text) {
		return tap(host.top().getWindow().getDecorView(), text);
	}

	/** The visible TextView that shows exactly the text. */
	public static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts shown in the view, in order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
