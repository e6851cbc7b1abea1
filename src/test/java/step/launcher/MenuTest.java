/*
 * Opens the launcher's popup menu with the MENU key and checks its items: which ones keep it open,
 * which close it and start a system settings screen, the About screen, and the screen-set mode
 * that moves the Home and Apps pages. The last test restarts the launcher to show that the page
 * choices were kept.
 */
package step.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MenuTest extends LauncherCase {
	/**
	 * The menu is the latest popup window the app has shown.
	 */
	private PopupWindow menu() {
		return shadowOf(app).getLatestPopupWindow();
	}

	@Test
	public void menuKeyTogglesTheMenuWhoseItemsStartTheirScreens() {
		start();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menu().isShowing());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menu().isShowing());

		// Inside the menu, Back and Menu close it: a phone hands them to the menu's window.
		for (int keyCode : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
			// Each pass opens the menu again, since the previous key closed it.
			key(KeyEvent.KEYCODE_MENU);
			View window = menu().getContentView().getRootView();
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			assertFalse(menu().isShowing());
		}

		menuItem(0);
		ViewGroup ad = (ViewGroup) menu().getContentView().findViewById(R.id.layoutAD);
		GridView items = (GridView) menu().getContentView().findViewById(R.id.popmenu_set);
		assertEquals(8, items.getChildCount());
		// Item 0 keeps the menu open and shows an ad area; of the eight items, the one at position
		// 1 is hidden.
		assertEquals(View.INVISIBLE, items.getChildAt(1).getVisibility());
		assertTrue(menu().isShowing());
		assertEquals("Support us", ((TextView) ad.getChildAt(0)).getText().toString());
		assertTrue(ad.getChildAt(1) instanceof AdView);

		// Item 5 closes the menu, empties the ad area and opens the system's app management
		// settings.
		items.performItemClick(items.getChildAt(5), 5, 5);
		assertFalse(menu().isShowing());
		assertEquals(0, ad.getChildCount());
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
				shadowOf(launcher).getNextStartedActivity().getAction());
		// Item 6 opens the main system settings.
		menuItem(6);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		start();
		menuItem(7);
		Intent about = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ActiAbout.class.getName(), about.getComponent().getClassName());
		// Building ActiAbout from the started intent shows that it leads to a working screen whose
		// first content view is text.
		ActiAbout screen = Robolectric.buildActivity(ActiAbout.class, about).setup().get();
		TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Step Launcher"));
	}

	@Test
	public void editScreensSetsTheHomeAndAppsPagesThatARestartKeeps() {
		// Mail is saved on page 0, which becomes the Apps page below.
		saveDesk(deskItem(1, "com.example.mail", 0, 0, 0));
		start();
		menuItem(4);
		assertEquals(ActiLauncher.EVENT_SCREENSET, launcher.mDeskEvent);
		// Screen-set mode fills the edit layout with 12 views, among them the home and apps
		// choices tapped next.
		assertEquals(12, launcher.mlayoutDeskEdit.getChildCount());
		tap(MySet.findViewByTag(launcher.mlayoutDeskEdit, "home,3"));
		tap(MySet.findViewByTag(launcher.mlayoutDeskEdit, "apps,0"));
		// Mail leaves the new Apps page for the old one.
		assertEquals(2, app.mlistDesks.get(0).mScreenIndex);
		// Back leaves the edit view; a second Back goes to the new Home page.
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_BACK);
		idle(1000);
		assertEquals(3, launcher.mScrollDesk.getPageCurrentIndex());

		controller.pause().stop().destroy();
		start();
		// After a restart, page 3 is still the default page and page 0 holds the app grid, with
		// Mail shown on page 2.
		assertEquals(3, launcher.mScrollDesk.getPageDefaultIndex());
		assertTrue(page(0).getChildAt(0) instanceof ScrollGrid);
		assertEquals(Arrays.asList("Browser", "Clock"), LauncherStart.gridLabels(launcher));
		assertEquals("com.example.mail", ((AppItem) page(2).getChildAt(0).getTag(R.id.tag_source)).mPackageName);
		// Back on the Home page keeps it there.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(3, launcher.mScrollDesk.getPageCurrentIndex());
	}
}
