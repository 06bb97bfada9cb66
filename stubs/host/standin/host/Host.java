/*
 * Stand-in for the Android system that hosts the app (its activity manager and launcher), running
 * under Robolectric: it launches the launcher activity that the manifest declares, starts each
 * activity and service that the app asks for (resolved through the package manager, with the
 * manifest's launch modes and CLEAR_TOP / SINGLE_TOP), pauses and resumes the ones below, ends the
 * ones that finish and hands their results back. Intents that another app would take (camera,
 * dialer, viewer, installer) are kept in `outside` for whoever drives the host. The device it gives
 * the app has its external storage mounted and a back camera with flash and autofocus, which
 * records video (ShadowDeviceCamera focuses and shoots, ShadowDeviceMediaRecorder writes the video);
 * the windows give SurfaceViews their surfaces.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.Backend;

public class Host {

	/** One activity of the task, with the request that started it when a result is expected. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Intents that no activity of this app takes. */
	public final List<Intent> outside = new ArrayList<>();
	/** The app is in the background (home was pressed): its top activity is stopped. */
	private boolean background;
	/** The surfaces that the windows have given, with the activity whose window shows them. */
	private final Map<SurfaceHolder, Activity> surfaces = new LinkedHashMap<>();
	private int changes;

	private Host() {
		device();
	}

	/** Starts the app as its launcher does: MAIN/LAUNCHER of the manifest, then runs until it settles. */
	public static Host launch() {
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(main, 0);
		ActivityInfo launcher = found.get(0).activityInfo;
		host.start(main.setComponent(new ComponentName(launcher.packageName, launcher.name)), -1);
		host.settle();
		return host;
	}

	/** Starts an activity as the system would for this intent (a screen that nothing in the app starts). */
	public static Host open(Intent intent) {
		Host host = new Host();
		host.start(intent, -1);
		host.settle();
		return host;
	}

	/**
	 * The device the app runs on: external storage mounted, a back camera with flash and autofocus
	 * that also records video.
	 */
	private void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the public folders (DCIM, Documents…) lie in the storage's root, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		for (String name : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_AUTOFOCUS}) {
			packageManager.setSystemFeature(name, true);
			FeatureInfo feature = new FeatureInfo();
			feature.name = name;
			packageManager.addSystemAvailableFeature(feature);
		}
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// what the back camera records video with
		for (int quality : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_480P}) {
			ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality,
					MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480,
					MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		if (!type.isInstance(top)) {
			throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + describe());
		}
		return (T) top;
	}

	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Entry entry : stack) {
			list.add(entry.activity());
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/**
	 * The user presses the back key: the key goes down and up through the top window, as on a
	 * device, so a screen that handles the key itself (dispatchKeyEvent, onKeyDown) sees it.
	 */
	public Host back() {
		Activity top = top();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		return this;
	}

	/**
	 * The other app that took an intent of `outside` (camera, album) hands its result back to the
	 * top activity, which asked for it, then the app runs until it settles.
	 */
	public Host answer(Intent outsideIntent, int resultCode, Intent data) {
		shadowOf(top()).receiveResult(outsideIntent, resultCode, data);
		settle();
		return this;
	}

	/**
	 * The user presses home: the top activity pauses and stops as the launcher comes to the front,
	 * and the app runs on in the background until it settles.
	 */
	public Host home() {
		Entry top = stack.get(stack.size() - 1);
		top.controller.pause();
		releaseSurfaces(top.activity());
		top.controller.stop();
		background = true;
		settle();
		return this;
	}

	/**
	 * The user taps what the app left with the system (a notification's PendingIntent): the
	 * activity it names comes to the front, then the app runs until it settles.
	 */
	public Host tap(PendingIntent pending) {
		start(shadowOf(pending).getSavedIntent(), -1);
		settle();
		return this;
	}

	/** Clicks a view of the top screen and runs until the app settles. */
	public Host click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("not clickable: " + view);
		}
		settle();
		return this;
	}

	/**
	 * Runs the app until nothing changes for a while: main looper tasks (the clock moves on with
	 * them), started activities and services, finished activities, requests to the stand-in backend.
	 */
	public Host settle() {
		return until(null, 20000);
	}

	/** Runs the app until the condition holds (or fails after the given time of this machine). */
	public Host until(BooleanSupplier condition, long maxMillis) {
		long deadline = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		while (System.currentTimeMillis() < deadline) {
			int before = changes;
			step();
			if (condition != null && condition.getAsBoolean()) {
				return this;
			}
			quiet = changes == before && !working() ? quiet + 1 : 0;
			if (condition == null && quiet >= 15) {
				return this;
			}
			sleep(15);
		}
		if (condition != null) {
			throw new AssertionError("condition not reached; screen: " + describe());
		}
		return this;
	}

	/**
	 * Whether the app is working off the main thread: a task on its shared worker pool (where every
	 * request is made) or a request that the stand-in backend is answering.
	 */
	private static boolean working() {
		return ThreadUtilUnlimited.getThreadPoolExecutor().getActiveCount() > 0 || Backend.inFlight() > 0;
	}

	private void step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		looper.idleFor(Duration.ofMillis(100));
		ShadowApplication instrumentation = shadowOf(app);
		ShadowActivity.IntentForResult started;
		while ((started = instrumentation.getNextStartedActivityForResult()) != null) {
			instrumentation.getNextStartedActivity();
			start(started.intent, started.requestCode);
		}
		Intent service;
		while ((service = instrumentation.getNextStartedService()) != null) {
			startService(service);
		}
		endFinished();
		surfaces();
		for (String name : new ArrayList<>(services.keySet())) {
			Service running = services.get(name).get();
			if (shadowOf(running).isStoppedBySelf()) {
				services.remove(name).destroy();
				changes++;
			}
		}
	}

	private void start(Intent intent, int requestCode) {
		changes++;
		PackageManager pm = app.getPackageManager();
		ResolveInfo resolved = pm.resolveActivity(intent, 0);
		if (intent.getComponent() == null && (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName))) {
			outside.add(intent);
			return;
		}
		ActivityInfo info = resolved != null ? resolved.activityInfo : null;
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.name;
		if (info == null || !info.packageName.equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		int flags = intent.getFlags();
		boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int existing = -1;
		if (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity().getClass().getName().equals(name) && !stack.get(i).activity().isFinishing()) {
					existing = i;
					break;
				}
			}
		} else if (singleTop && !stack.isEmpty() && top().getClass().getName().equals(name)) {
			existing = stack.size() - 1;
		}
		if (existing >= 0) {
			while (stack.size() - 1 > existing) {
				Entry gone = stack.remove(stack.size() - 1);
				gone.activity().finish();
				end(gone);
			}
			Entry entry = stack.get(existing);
			if (singleTop) {
				if (background) {
					entry.controller.restart();
				} else {
					entry.controller.pause();
				}
				background = false;
				entry.controller.newIntent(intent);
				entry.controller.resume();
				return;
			}
			stack.remove(existing);
			entry.activity().finish();
			end(entry);
		}
		if (!stack.isEmpty() && !background) {
			Entry below = stack.get(stack.size() - 1);
			below.controller.pause();
			releaseSurfaces(below.activity());
			below.controller.stop();
		}
		background = false;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			Entry entry = new Entry(Robolectric.buildActivity(type, intent), intent, requestCode);
			stack.add(entry);
			entry.controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void endFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (!entry.activity().isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			end(entry);
			changes++;
			if (wasTop && !stack.isEmpty()) {
				Entry below = stack.get(stack.size() - 1);
				if (entry.requestCode >= 0) {
					ShadowActivity finished = shadowOf(entry.activity());
					shadowOf(below.activity()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
				}
				below.controller.restart().resume();
			}
		}
	}

	private void end(Entry entry) {
		try {
			entry.controller.pause();
			releaseSurfaces(entry.activity());
			entry.controller.stop().destroy();
		} catch (RuntimeException e) {
			// an activity that never got past create: nothing more to end
		}
	}

	/**
	 * The window of the top activity gives each SurfaceView that it shows its surface, as the
	 * system does (created, then its size), and takes it back when the activity goes below or ends.
	 */
	private void surfaces() {
		Activity top = top();
		if (top == null || top.isFinishing()) {
			return;
		}
		List<SurfaceView> views = new ArrayList<>();
		surfaceViews(top.getWindow().getDecorView(), views);
		for (SurfaceView view : views) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
			if (!surfaces.containsKey(holder)) {
				surfaces.put(holder, top);
				for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
				holder.emitSurfaceChanged(PixelFormat.OPAQUE, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
				changes++;
			}
		}
	}

	private static void surfaceViews(View view, List<SurfaceView> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof SurfaceView) {
			out.add((SurfaceView) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				surfaceViews(group.getChildAt(i), out);
			}
		}
	}

	private void releaseSurfaces(Activity activity) {
		for (SurfaceHolder holder : new ArrayList<>(surfaces.keySet())) {
			if (surfaces.get(holder) == activity) {
				surfaces.remove(holder);
				for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
					callback.surfaceDestroyed(holder);
				}
			}
		}
	}

	private void startService(Intent intent) {
		changes++;
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				controller = Robolectric.buildService(type, intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, changes);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen as a user sees it: the top activity's class and the texts that are shown. */
	public String describe() {
		Activity top = top();
		if (top == null) {
			return "(no activity)";
		}
		StringBuilder texts = new StringBuilder();
		collect(top.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("\n  [dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return top.getClass().getSimpleName() + texts;
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append("\n  ").append(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
