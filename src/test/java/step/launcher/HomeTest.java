/*
 * Checks what the launcher shows and does outside of drags: the pages built at start from the
 * saved desk and the installed apps, launches from desk and grid, page snapping and wrapping, grid
 * scroll limits, the Back and Menu keys, the return to Home after screen-off or a short pause, and
 * the grid reload after a package broadcast. Each test first installs the three sample apps and
 * the clock widget provider through LauncherCase, then starts ActiLauncher as LauncherStart does.
 */
package step.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.Arrays;

public class HomeTest extends LauncherCase {
	@Test
	public void homeShowsPagesTheSortedGridAndTheSavedDesk() {
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, LauncherStart.WIDGET);
		AppItem_OnDesk widget = deskItem(3, "com.example.clock", 3, 0, 1);
		widget.mWidgetId = 7;
		widget.mWidth = 140;
		// Mail is saved on page 1 at cell (2, 3), and a widget bound to id 7 on page 3 at cell (0,
		// 1) with a stored width of 140.
		saveDesk(deskItem(1, "com.example.mail", 1, 2, 3), widget);
		start();

		// Four pages, with page 1 shown first as Home.
		assertEquals(4, launcher.mScrollDesk.getChildCount());
		assertEquals(1, launcher.mScrollDesk.getPageCurrentIndex());
		// Mail sits on the desk, so the grid lists only the other two apps, sorted by label.
		assertEquals(Arrays.asList("Browser", "Clock"), LauncherStart.gridLabels(launcher));
		View mail = page(1).getChildAt(0);
		assertEquals("com.example.mail", ((AppItem) mail.getTag(R.id.tag_source)).mPackageName);
		assertEquals(launcher.OnDeskLocateX(2), mail.getLeft());
		assertEquals(launcher.OnDeskLocateY(3), mail.getTop());
		View clock = page(3).getChildAt(0);
		assertTrue(clock.getClass().toString(), clock instanceof LauncherAppWidgetHostView);
		assertEquals(launcher.OnDeskLocateY(1), clock.getTop());
		// The widget's width comes from its stored width through OnDeskLocateWidth.
		assertEquals(launcher.OnDeskLocateWidth(140), clock.getWidth());
		assertEquals(Color.BLACK, ((ColorDrawable) launcher.mWallpaper.getBackground()).getColor());
	}

	@Test
	public void theDeskDropsWhatIsGoneAndAnUnreadableDeskIsEmpty() throws Exception {
		AppItem_OnDesk dead = deskItem(3, "com.example.gone", 0, 0, 0);
		dead.mWidgetId = 9;
		// Both saved items name a package that isn't installed, one of them with widget id 9,
		// which nothing here binds.
		saveDesk(deskItem(1, "com.example.gone", 1, 0, 0), dead);
		start();

		// Neither item is shown or kept in memory, and loading the file again also finds none.
		assertEquals(0, page(1).getChildCount());
		assertEquals(0, app.mlistDesks.size());
		app.onCreate();
		assertEquals(0, app.mlistDesks.size());

		// A desk file that can't be read loads an empty desk.
		FileOutputStream out = app.openFileOutput(MySet.DESK_FILE, Context.MODE_PRIVATE);
		// These bytes lack a serialization header, so ObjectInputStream fails inside Desk_Load and
		// the error is swallowed.
		out.write("not a desk".getBytes());
		out.close();
		app.onCreate();
		assertEquals(0, app.mlistDesks.size());
	}

	private void assertLaunched(String pkg) {
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(new ComponentName(pkg, pkg + ".Main"), intent.getComponent());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The flags must match exactly, not just include these two.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
				intent.getFlags());
	}

	@Test
	public void tapOnTheDeskOrTheGridStartsTheApp() {
		saveDesk(deskItem(1, "com.example.mail", 1, 0, 0));
		start();
		tap(page(1).getChildAt(0));
		assertLaunched("com.example.mail");

		swipe(250, 200, 50, 200, 30);
		// Mail is on the desk, so the grid holds Browser then Clock and index 1 is Clock.
		tap(LauncherStart.appsGrid(launcher).getChildAt(1));
		assertLaunched("com.example.clock");
	}

	@Test
	public void pagesSnapWholeAndWrapRound() {
		start();
		swipe(250, 200, 50, 200, 30);
		assertEquals(2, launcher.mScrollDesk.getPageCurrentIndex());
		// Pages are 320 px wide here: a quick fling left from page 1 lands on page 2 at scroll 640
		// = 2 × 320.
		assertEquals(640, launcher.mScrollDesk.getScrollX());
		swipe(250, 200, 50, 200, 30);
		// Two more flings pass page 3 and wrap round to page 0 at scroll 0.
		swipe(250, 200, 50, 200, 30);
		assertEquals(0, launcher.mScrollDesk.getPageCurrentIndex());
		assertEquals(0, launcher.mScrollDesk.getScrollX());
		// A fling right from page 0 wraps to page 3, scroll 960 = 3 × 320.
		swipe(50, 200, 250, 200, 30);
		assertEquals(3, launcher.mScrollDesk.getPageCurrentIndex());
		assertEquals(960, launcher.mScrollDesk.getScrollX());
		// A slow drag under half a page snaps back; one over half a page turns it.
		swipe(250, 200, 150, 200, 2000);
		// A 100 px drag is under 160, so the scroll stays at 960; a 200 px drag is over it and
		// wraps from page 3 to page 0.
		assertEquals(960, launcher.mScrollDesk.getScrollX());
		swipe(250, 200, 50, 200, 2000);
		assertEquals(0, launcher.mScrollDesk.getPageCurrentIndex());

		// A pager with no pages yet lays out without a page to scroll to.
		ScrollPage empty = new ScrollPage(launcher, null);
		empty.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		empty.layout(0, 0, 320, 480);
	}

	@Test
	public void appGridScrollsAndStaysInRange() {
		// Thirty more apps join the three samples.
		for (int i = 0; i < 30; i++) {
			LauncherStart.installApp("com.example.app" + i, "App " + i);
		}
		start();
		swipe(250, 200, 50, 200, 30);
		ScrollGrid grid = LauncherStart.appsGrid(launcher);
		// 33 apps in rows of 4 make 9 rows of a quarter page each.
		int max = 9 * (grid.getHeight() / 4) - grid.getHeight();
		// Two 300 px upward flings push past the end; the scroll stops at max rather than beyond.
		swipe(160, 400, 160, 100, 30);
		swipe(160, 400, 160, 100, 30);
		assertEquals(max, grid.getScrollY());
		// Two flings down return to the top and stop at 0.
		swipe(160, 100, 160, 400, 30);
		swipe(160, 100, 160, 400, 30);
		assertEquals(0, grid.getScrollY());
	}

	@Test
	public void backLeavesTheMenuAndEditStatesThenGoesHome() {
		start();
		swipe(250, 200, 50, 200, 30);
		// Two flings take the desk from page 1 to page 3.
		swipe(250, 200, 50, 200, 30);
		key(KeyEvent.KEYCODE_MENU);
		launcher.setDeskEvent(ActiLauncher.EVENT_SCREENSET);
		// The first Back closes the menu and leaves the screen-set state without turning the page.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(launcher.mPopMenu.isShowing());
		assertEquals(ActiLauncher.EVENT_NONE, launcher.mDeskEvent);
		assertEquals(3, launcher.mScrollDesk.getPageCurrentIndex());
		// The second Back scrolls home to page 1, at scroll 320.
		key(KeyEvent.KEYCODE_BACK);
		idle(1000);
		assertEquals(1, launcher.mScrollDesk.getPageCurrentIndex());
		assertEquals(320, launcher.mScrollDesk.getScrollX());
	}

	@Test
	public void screenOffAndAQuickReturnGoHomeElseTheSavedPageStays() throws Exception {
		start();
		swipe(250, 200, 50, 200, 30);
		// After screen-off, the next resume goes back to page 1 though page 2 was shown.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		controller.pause().resume();
		assertEquals(1, launcher.mScrollDesk.getPageCurrentIndex());

		// The launcher times these with the wall clock, so real time passes here.
		swipe(250, 200, 50, 200, 30);
		controller.pause();
		// A pause of 450 ms keeps page 2; a pause and resume with no wait between them returns to
		// page 1.
		Thread.sleep(450);
		controller.resume();
		assertEquals(2, launcher.mScrollDesk.getPageCurrentIndex());
		controller.pause();
		controller.resume();
		idle(1000);
		assertEquals(1, launcher.mScrollDesk.getPageCurrentIndex());

		swipe(250, 200, 50, 200, 30);
		// A full destroy and fresh start restores page 2, the page shown when the launcher went
		// away.
		controller.pause().stop().destroy();
		start();
		assertEquals(2, launcher.mScrollDesk.getPageCurrentIndex());
	}

	@Test
	public void aPackageBroadcastReloadsTheGridOnTheNextResume() {
		start();
		LauncherStart.installApp("com.example.atlas", "Atlas");
		// The broadcast alone leaves the grid at three; only the next resume reloads it, with
		// Atlas sorted first.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.atlas")));
		idle(0);
		assertEquals(3, LauncherStart.appsGrid(launcher).getChildCount());
		controller.pause().resume();
		assertEquals(Arrays.asList("Atlas", "Browser", "Clock", "Mail"), LauncherStart.gridLabels(launcher));
	}
}
