/*
 * Shows toast messages through one static Toast shared by all methods. show with a CharSequence
 * cancels any earlier toast and its timer. It then makes a long toast and re-shows it every 3
 * seconds on a Timer, for a time derived from the text length, until a second timer cancels both.
 * The int and duration overloads reuse the existing toast by setting new text, so they inherit
 * whatever duration it was created with. The CharSequence forms of showShort and showLong both
 * route to show and ignore the short/long distinction.
 */
package com.cyvonia.blld.android.customer.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class T {
	private static Toast toast;

	private static Timer toastTimer;

	private static final int MESSAGE_SHOW_LONGEST = 5000;
	private static final int MESSAGE_SHOW_SHORTEST = 2000;

	private static final int CHAR_SHOW_TIME = 200;
	private static final int CHAR_SHOW_SHORT = 10;

	public static void show(Context context, CharSequence text) {
		// Empty text returns here and leaves any current toast and timer running.
		if (StringUtil.isEmpty(text.toString())) {
			return;
		}
		if (toastTimer != null) {
			toastTimer.cancel();
		}
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		showByMsgLength(toast, getShowTime(text.toString()));
	}

	private static int getShowTime(String msg) {
		int showMill;
		// Texts over 10 characters get 200 ms per character, capped at 5000. Examples: 8
		// characters give 2000 ms, 15 give 3000, and 30 give 6000, which is capped to 5000.
		if (msg.toString().length() > CHAR_SHOW_SHORT) {
			showMill = msg.toString().length() * CHAR_SHOW_TIME;
		} else {
			showMill = MESSAGE_SHOW_SHORTEST;
		}
		return showMill > MESSAGE_SHOW_LONGEST ? MESSAGE_SHOW_LONGEST
				: showMill;
	}

	// re-shows the toast every 3 seconds until showMill has passed
	private static void showByMsgLength(final Toast toast, int showMill) {
		// Integer division logs whole seconds, so 2500 ms logs as 2.
		CAMLog.i("toast", "showMill=" + showMill / 1000);
		final Timer timer = new Timer();
		toastTimer = timer;
		// Fires at once and then every 3000 ms; with showMill 5000 the toast is shown at 0 and at
		// 3000 before it is cancelled.
		toastTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (toast != null) {
						toast.show();
						CAMLog.i("toast", "-show----");
					}
				} catch (Throwable e) {
				}
			}
		}, 0, 3000);
		final Timer timer2 = new Timer();
		// One-shot after showMill that cancels the toast, the repeating timer and then itself. It
		// holds its own timer reference, so a later show replacing toastTimer does not stop it.
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (toast != null) {
						toast.cancel();
					}
					if (timer != null) {
						timer.cancel();
					}
					timer2.cancel();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}, showMill);
	}

	public static void showShort(final Context context, CharSequence text) {
		show(context, text);
	}

	public static void showShort(Context context, int text) {
		// Once any toast exists, only its text is replaced and the given context is not used.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void showLong(final Context context, CharSequence text) {
		show(context, text);
	}

	public static void showLong(Context context, int text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void show(Context context, CharSequence text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void show(Context context, int resId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, resId, duration);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	/**
	 * The toast field is not cleared, so later int-based calls reuse this cancelled toast.
	 */
	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
		if (toastTimer != null) {
			toastTimer.cancel();
		}

	}
}
