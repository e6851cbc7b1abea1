package step.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/**
 * Shared steps of the launcher tests: start the launcher as LauncherStart does, and drive it with
 * real key and touch events on its WorkSpace.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherCase {
	LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
	ActivityController<ActiLauncher> controller;
	ActiLauncher launcher;
	private long downTime;

	@Before
	public void installSamples() {
		LauncherStart.installSamples();
	}

	void start() {
		controller = LauncherStart.startLauncher();
		launcher = controller.get();
	}

	/** Saves the desk as the app would and restarts the app's load of it. */
	void saveDesk(AppItem_OnDesk... items) {
		MySet.Desk_Save(app, Arrays.asList(items));
		app.onCreate();
	}

	static AppItem_OnDesk deskItem(int type, String pkg, int screen, int cellX, int cellY) {
		AppItem_OnDesk item = new AppItem_OnDesk(new AppItem());
		item.mUID = java.util.UUID.randomUUID();
		item.mItemType = type;
		item.mPackageName = pkg;
		item.mClassName = pkg + ".Main";
		item.mScreenIndex = screen;
		item.mCellX = cellX;
		item.mCellY = cellY;
		return item;
	}

	/**
	 * Lets ms pass on the main looper while the display draws the launcher's window every 16 ms,
	 * as a phone's screen does: drawing is what runs the scroll animations.
	 */
	void idle(long ms) {
		do {
			long step = Math.min(16, ms);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			ms -= step;
			if (launcher != null) {
				View decor = launcher.getWindow().getDecorView();
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
						Bitmap.Config.ARGB_8888)));
			}
		} while (ms > 0);
	}

	ViewGroup page(int index) {
		return (ViewGroup) launcher.mScrollDesk.getChildAt(index);
	}

	void key(int keyCode) {
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(0);
	}

	/** Opens the menu with the MENU key and taps its item at position. */
	void menuItem(int position) {
		key(KeyEvent.KEYCODE_MENU);
		GridView items = (GridView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popmenu_set);
		items.performItemClick(items.getChildAt(position), position, position);
		idle(0);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
		launcher.mWorkSpace.dispatchTouchEvent(ev);
		ev.recycle();
		idle(0);
	}

	/** A finger moved from (x0, y0) to (x1, y1) over ms milliseconds and lifted. */
	void swipe(float x0, float y0, float x1, float y1, long ms) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			idle(ms / 4);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle(1000);
	}

	/** Touches the middle of v. */
	void touch(int action, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		touch(action, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
	}

	void tap(View v) {
		touch(MotionEvent.ACTION_DOWN, v);
		touch(MotionEvent.ACTION_UP, v);
	}

	/** Long-presses v, then moves the finger twice to (x, y): the first move only starts the drag. */
	void longPressAndMove(View v, float x, float y) {
		touch(MotionEvent.ACTION_DOWN, v);
		idle(1000);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
	}

	/** Holds the finger over the thumbnail of page index for 900 ms, then over (x, y). */
	void hoverPage(int index, float x, float y) {
		touch(MotionEvent.ACTION_MOVE, MySet.findViewByTag(launcher.mlayoutDeskEdit, "screen," + index));
		idle(950);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
	}
}
