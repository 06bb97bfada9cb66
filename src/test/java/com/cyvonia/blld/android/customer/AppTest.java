package com.cyvonia.blld.android.customer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.main.utils.LifecycleMonitor;
import com.cyvonia.blld.android.customer.picture.utils.ImageCache;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.AlbumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.backend.Backend;
import standin.host.Host;

/**
 * Base of the tests: the stand-in backend at its data file's state, the app started by the host as
 * a user starts it. Robolectric keeps one class loader for all tests, so the app's static state of
 * the previous test (the token in memory, the cached user) is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;

	@Before
	public void resetBackendAndApp() {
		backend = Backend.start();
		backend.reset();
		ReflectionHelpers.setStaticField(HttpJson.class, "token", null);
		ReflectionHelpers.setStaticField(BLApp.class, "selfUser", null);
		ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		ReflectionHelpers.setStaticField(AlbumHelper.class, "instance", null);
		ReflectionHelpers.setField(LifecycleMonitor.getInstance(), "startedCount", 0);
		ReflectionHelpers.setStaticField(ChatUtils.class, "nm", null);
	}

	@After
	public void stopChat() {
		IMClientManager.getInstance(RuntimeEnvironment.getApplication()).release();
	}

	/** Starts the app from its launcher, as a user who logged in before (the token is saved). */
	protected Host launchAs(String userId) {
		String token;
		synchronized (backend.db) {
			token = backend.db.newToken(userId);
		}
		new PropertiesConfig().saveProperty(RuntimeEnvironment.getApplication(), "token", token);
		return Host.launch();
	}

	/** A view of the top screen, or of the tab it shows when the top screen hosts tabs. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(Host host, int id) {
		Activity top = host.top();
		View view = top.findViewById(id);
		if (view == null && top instanceof ActivityGroup) {
			view = ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity().findViewById(id);
		}
		if (view == null) {
			throw new AssertionError("no view " + top.getResources().getResourceEntryName(id) + " on " + host.describe());
		}
		return (T) view;
	}

	protected static void type(Host host, int id, String text) {
		((TextView) view(host, id)).setText(text);
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/*
	 * What the tests find on a screen by the texts it shows. A view counts as shown when it and its
	 * parents are visible, up to root, and further up to the window when root sits in one (a row as
	 * its adapter makes it sits in none).
	 */

	/** The TextView under root that shows exactly the text. */
	public static TextView find(View root, String text) {
		TextView found = hidden(root) ? null : search(root, text);
		if (found == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(root));
		}
		return found;
	}

	/** Whether a TextView under root shows exactly the text. */
	public static boolean showsText(View root, String text) {
		return !hidden(root) && search(root, text) != null;
	}

	/** The view itself when it takes clicks, else its nearest parent that does (a row, a tile). */
	public static View clickable(View view) {
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The view the user taps to reach what shows the text: the text's nearest clickable view. */
	public static View clickable(View root, String text) {
		return clickable(find(root, text));
	}

	/** On the top screen. */
	public static View clickable(Host host, String text) {
		return clickable(host.top().getWindow().getDecorView(), text);
	}

	/** The rows of the list as its adapter makes them, with their listeners set (header and footer left out). */
	public static List<View> rows(AdapterView<?> list) {
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		List<View> rows = new ArrayList<>();
		for (int i = headers; i < list.getAdapter().getCount() - footers; i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The row of the list that shows the text. */
	public static View row(AdapterView<?> list, String text) {
		List<View> rows = rows(list);
		return rows.get(index(rows, text));
	}

	/** The user taps the row of the list that shows the text (the list's item click). */
	public static void pick(Host host, AdapterView<?> list, String text) {
		List<View> rows = rows(list);
		int index = index(rows, text);
		int position = index + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		list.performItemClick(rows.get(index), position, list.getAdapter().getItemId(position));
		host.settle();
	}

	private static int index(List<View> rows, String text) {
		List<List<String>> shown = new ArrayList<>();
		for (View row : rows) {
			shown.add(texts(row));
			if (shown.get(shown.size() - 1).contains(text)) {
				return shown.size() - 1;
			}
		}
		throw new AssertionError("no row with " + text + " in " + shown);
	}

	/** The views of the type under root, in screen order, shown or not. */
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

	/** The texts shown under root (not empty), in screen order; the rows of the lists under it left out. */
	public static List<String> texts(View root) {
		return texts(root, false);
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts shown under root, with those of the rows that its lists show. */
	public static List<String> textsWithRows(View root) {
		return texts(root, true);
	}

	private static List<String> texts(View root, boolean rows) {
		List<String> texts = new ArrayList<>();
		if (!hidden(root)) {
			collect(root, rows, texts);
		}
		return texts;
	}

	private static void collect(View view, boolean rows, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && (rows || !(view instanceof AdapterView))) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), rows, texts);
			}
		}
	}

	private static TextView search(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = search(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A view on a window that the user doesn't see: it or a parent not visible. */
	private static boolean hidden(View root) {
		return root.isAttachedToWindow() && !root.isShown();
	}
}
