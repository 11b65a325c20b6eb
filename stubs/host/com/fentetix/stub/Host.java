/*
 * The Android host's part under Robolectric, for the start and the tests: it starts the
 * manifest's launcher activity, launches the activities that the app starts and ends those that it
 * finishes (the activity manager's part), lets the app's time pass, delivers remote-control keys
 * to the window in front (with the focus search that Android does for an unhandled arrow key) and
 * sends the push service's custom message. Intents for other apps (the installer) are kept.
 */
package com.fentetix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	static final long STEP = 50;
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> others = new ArrayList<>();
	private final List<ActivityController<?>> stack = new ArrayList<>();
	private final boolean realTime;
	private Bitmap frame;

	/** realTime: the wall clock paces the app's time (the start); else Robolectric's clock jumps (tests). */
	public Host(boolean realTime) {
		this.realTime = realTime;
		// a TV box has keys, no touch screen
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// in real time, frames (and the view animations in them) come with the app's time, not at once
		ShadowChoreographer.setPaused(realTime);
	}

	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog in front, if one is showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void start(Intent intent) {
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
			others.add(intent);
			return;
		}
		ActivityController<?> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.pause();
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(type, intent).setup());
			if (realTime) {
				// its first frame
				shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (below != null) {
			below.stop();
		}
	}

	/** Runs what is due on the main looper, then ends finished activities and starts new ones. */
	public void sync() {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				stack.remove(i);
				if (i == stack.size()) {
					controller.pause();
					if (!stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					controller.stop();
				}
				controller.destroy();
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			start(intent);
		}
	}

	/** The user leaves the app (Home) and comes back to the activity in front. */
	public void leaveAndReturn() {
		ActivityController<?> front = stack.get(stack.size() - 1);
		front.pause().stop();
		front.restart().resume();
		sync();
	}

	/** Lets ms of the app's time pass. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += STEP) {
			if (realTime) {
				sleep(STEP);
				if (top() == null) {
					return;
				}
				draw();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			sync();
		}
	}

	/** Waits, at most 10 s, for what background threads bring; the app's time passes with the wall clock. */
	public void await(BooleanSupplier condition) {
		for (long t = 0; !condition.getAsBoolean(); t += 10) {
			if (t > 10000) {
				throw new AssertionError("timed out");
			}
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sync();
		}
	}

	/** A remote-control key, down and up, to the window in front. */
	public void key(int keyCode) {
		Dialog dialog = dialog();
		View root = (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
		boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
				: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
				: keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
				: keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
		View focused = root.findFocus();
		if (!handled && direction != 0 && focused != null) {
			View next = focused.focusSearch(direction);
			if (next != null) {
				next.requestFocus(direction);
			}
		}
		sync();
	}

	/** The push service's custom message for a MAC, as it reaches this app. */
	public void push(String mac, String type) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "{\"mac\":\"" + mac + "\"}")
				.putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type));
		sync();
	}

	/** Draws the activity and, centred over it, the dialog in front, at the app's time, as a frame would. */
	private Bitmap draw() {
		View decor = top().getWindow().getDecorView();
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(frame);
		draw(decor, canvas);
		if (dialog() != null) {
			View window = dialog().getWindow().getDecorView();
			canvas.translate((frame.getWidth() - window.getWidth()) / 2f, (frame.getHeight() - window.getHeight()) / 2f);
			draw(window, canvas);
		}
		return frame;
	}

	private static void draw(View root, Canvas canvas) {
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo == null) {
			// a window shown since the last frame: it comes with the next
			return;
		}
		// the time at which the view animations are drawn
		ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		root.draw(canvas);
	}

	/** A PNG of the screen. */
	public void screenshot(File png) throws IOException {
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
