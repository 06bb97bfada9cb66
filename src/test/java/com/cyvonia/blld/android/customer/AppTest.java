package com.cyvonia.blld.android.customer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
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

import java.util.HashMap;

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
}
