/*
 * Drives drags on the launcher through LauncherCase's touch steps and checks each result in three
 * places: the views on the pages, the in-memory desk list and the desk file read back with
 * Desk_Load. Apps move from the Apps grid to a desk cell, between pages by holding over a page
 * thumbnail, back to the grid, or onto the delete strip. Widgets are dragged from the menu's
 * widget list and are either bound at once or bound through the system bind screen, whose answer
 * the test feeds back as an activity result.
 */
package step.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The widget host runs under ShadowWidgetHost, whose deleted list deletedIds reads to see which
 * widget ids the launcher gave back.
 */
@Config(shadows = ShadowWidgetHost.class)
public class DragTest extends LauncherCase {
	private List<AppItem_OnDesk> savedDesk() {
		List<AppItem_OnDesk> desk = new ArrayList<AppItem_OnDesk>();
		// Reading the file into a new list shows what was last written, not what the launcher
		// holds in memory.
		MySet.Desk_Load(app, desk);
		return desk;
	}

	private List<Integer> deletedIds() {
		return ((ShadowWidgetHost) Shadow.extract(launcher.mWidgetHost)).deleted;
	}

	private void assertOnDesk(AppItem_OnDesk item, int screen, int cellX, int cellY) {
		assertEquals(screen, item.mScreenIndex);
		assertEquals(cellX, item.mCellX);
		assertEquals(cellY, item.mCellY);
	}

	@Test
	public void anAppDraggedFromTheGridIsPlacedOnThePageAndCell() {
		start();
		// From Home on page 1, a quick 200 px fling left turns to page 2, where the Apps grid is.
		swipe(250, 200, 50, 200, 30);
		// Browser's cell is the grid's first; the finger takes it by its middle.
		longPressAndMove(LauncherStart.appsGrid(launcher).getChildAt(0), 160, 160);
		// Holding over the page-1 thumbnail turns the desk there, and the drop at (200, 280) is
		// expected to fall in cell (2, 2).
		hoverPage(1, 200, 280);
		touch(MotionEvent.ACTION_UP, 200, 280);

		// Re-running the app's load reads the desk from file, so the checks below prove the drop
		// was saved, not only shown.
		app.onCreate();
		assertEquals(1, app.mlistDesks.size());
		assertEquals("com.example.browser", app.mlistDesks.get(0).mPackageName);
		assertOnDesk(app.mlistDesks.get(0), 1, 2, 2);
		// Browser has left the grid, which keeps the others in sorted order.
		assertEquals(Arrays.asList("Clock", "Mail"), LauncherStart.gridLabels(launcher));
		assertEquals(1, page(1).getChildCount());
		// After the drop the launcher is out of its edit state again.
		assertEquals(ActiLauncher.EVENT_NONE, launcher.mDeskEvent);

		// A second app dropped on the same cell finds no space.
		swipe(250, 200, 50, 200, 30);
		// With Browser gone, Clock is now the grid's first cell.
		View clock = LauncherStart.appsGrid(launcher).getChildAt(0);
		longPressAndMove(clock, 160, 160);
		hoverPage(1, 200, 280);
		touch(MotionEvent.ACTION_UP, 200, 280);
		assertEquals("No space here", ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedDesk().size());
		// The dragged cell shows again in the grid after the failed drop, and the drag state is
		// reset.
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertEquals(DragController.DragEvent_None, launcher.mWorkSpace.mDragController.mDragEvent);
	}

	@Test
	public void aDeskAppMovesToAnotherPageAndCell() {
		// Mail starts on page 1 in cell (0, 0).
		saveDesk(deskItem(1, "com.example.mail", 1, 0, 0));
		start();
		longPressAndMove(page(1).getChildAt(0), 160, 160);
		hoverPage(3, 100, 400);
		touch(MotionEvent.ACTION_UP, 100, 400);

		// Page 3 with a drop at (100, 400) gives cell (1, 3), and the view is placed by the same
		// OnDeskLocateX the launcher uses for column 1.
		assertOnDesk(savedDesk().get(0), 3, 1, 3);
		assertEquals(0, page(1).getChildCount());
		assertEquals(launcher.OnDeskLocateX(1), page(3).getChildAt(0).getLeft());
	}

	@Test
	public void aHoverShorterThan900msTurnsNoPageAndTheDropCancels() {
		saveDesk(deskItem(1, "com.example.mail", 1, 0, 0));
		start();
		View mail = page(1).getChildAt(0);
		longPressAndMove(mail, 160, 10);
		// The finger stays 500 ms on the page-3 thumbnail and then leaves it, short of the 900 ms
		// hold that hoverPage uses to turn a page.
		touch(MotionEvent.ACTION_MOVE, MySet.findViewByTag(launcher.mlayoutDeskEdit, "screen,3"));
		idle(500);
		touch(MotionEvent.ACTION_MOVE, 160, 10);
		idle(500);
		// Lifting at (160, 10) ends the drag with no move: the page, the cell and the view's
		// visibility are all as before.
		touch(MotionEvent.ACTION_UP, 160, 10);

		assertEquals(1, launcher.mScrollDesk.getPageCurrentIndex());
		assertEquals(ActiLauncher.EVENT_NONE, launcher.mDeskEvent);
		assertEquals(View.VISIBLE, mail.getVisibility());
		assertOnDesk(savedDesk().get(0), 1, 0, 0);
	}

	@Test
	public void aDeskAppDroppedOnTheAppsPageLeavesTheDesk() {
		saveDesk(deskItem(1, "com.example.mail", 1, 0, 0));
		start();
		// With Mail on the desk the grid holds only Browser and Clock.
		assertEquals(2, LauncherStart.appsGrid(launcher).getChildCount());
		longPressAndMove(page(1).getChildAt(0), 160, 160);
		// Page 2 is the Apps page; dropping there takes the app off the desk and puts it back into
		// the grid in sorted place.
		hoverPage(2, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);

		assertEquals(0, savedDesk().size());
		assertEquals(0, page(1).getChildCount());
		assertEquals(Arrays.asList("Browser", "Clock", "Mail"), LauncherStart.gridLabels(launcher));
	}

	@Test
	public void aDeskWidgetDroppedOnTheDeleteStripIsDeleted() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Widget id 7 is bound to the sample provider so the launcher can show the saved widget.
		shadowOf(widgets).bindAppWidgetId(7, LauncherStart.WIDGET);
		AppItem_OnDesk widget = deskItem(3, "com.example.clock", 1, 0, 0);
		widget.mWidgetId = 7;
		saveDesk(widget);
		start();
		View view = page(1).getChildAt(0);
		longPressAndMove(view, 160, 30);
		// While the drag runs, the edit layout holds a view tagged delete, and the release at
		// (160, 30) is expected to land on it.
		View delete = MySet.findViewByTag(launcher.mlayoutDeskEdit, "delete");
		assertTrue(delete != null);
		touch(MotionEvent.ACTION_UP, 160, 30);

		assertEquals(0, savedDesk().size());
		assertEquals(0, page(1).getChildCount());
		// Deleting the item also hands widget id 7 back to the host.
		assertEquals(Arrays.asList(7), deletedIds());
	}

	private void dragWidgetFromTheMenu(int appWidgetId) {
		// The host hands out appWidgetId as its next allocated id, so each caller knows the id the
		// drag creates.
		shadowOf(launcher.mWidgetHost).setAppWidgetIdToAllocate(appWidgetId);
		// Menu item 2 opens the widget list; its first entry is dragged and dropped at (100, 300).
		menuItem(2);
		ViewGroup widgetList = (ViewGroup) launcher.mlayoutWidgets.getChildAt(0);
		longPressAndMove(widgetList.getChildAt(0), 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		touch(MotionEvent.ACTION_UP, 100, 300);
	}

	@Test
	public void aWidgetFromTheListIsBoundPlacedAndConfigured() {
		start();
		// With bind permission the launcher binds the id itself, without asking.
		shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
		dragWidgetFromTheMenu(11);

		// The allocated id 11 is bound to the sample provider and saved on page 1 at cell (0, 2).
		assertEquals(LauncherStart.WIDGET, AppWidgetManager.getInstance(app).getAppWidgetInfo(11).provider);
		AppItem_OnDesk item = savedDesk().get(0);
		assertEquals(11, item.mWidgetId);
		assertOnDesk(item, 1, 0, 2);
		assertTrue(page(1).getChildAt(0) instanceof LauncherAppWidgetHostView);
		// The sample provider declares a configure activity in installSamples, so placing the
		// widget starts it with the widget's id.
		Intent configure = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
		assertEquals(11, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	private Intent askedToBind(int appWidgetId) {
		dragWidgetFromTheMenu(appWidgetId);
		// Without bind permission the launcher asks through startActivityForResult; its intent
		// carries the id and the provider to bind.
		Intent bind = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		assertEquals(appWidgetId, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(LauncherStart.WIDGET, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
		return bind;
	}

	@Test
	public void withoutBindPermissionTheBindScreensAnswerCompletesOrCancels() {
		start();
		Intent bind = askedToBind(12);
		// A cancelled answer gives id 12 back to the host and places nothing.
		shadowOf(launcher).receiveResult(bind, Activity.RESULT_CANCELED,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12));
		assertEquals(Arrays.asList(12), deletedIds());
		assertEquals(0, page(1).getChildCount());
		assertEquals(DragController.DragEvent_None, launcher.mWorkSpace.mDragController.mDragEvent);

		bind = askedToBind(13);
		// The test binds id 13 itself, as the system bind screen would, before answering OK; the
		// widget then lands where a direct bind puts it.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(13, LauncherStart.WIDGET);
		shadowOf(launcher).receiveResult(bind, Activity.RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 13));
		assertOnDesk(savedDesk().get(0), 1, 0, 2);
		assertEquals(13, savedDesk().get(0).mWidgetId);
		assertTrue(page(1).getChildAt(0) instanceof LauncherAppWidgetHostView);
	}
}
