/*
 * Runs the launcher's home screen: a paged desk (ScrollPage) whose pages hold app shortcuts and
 * widgets placed on a cell grid, one page holding a sorted grid of all other apps, plus an edit
 * overlay for choosing the Home and Apps pages and an in-app widget picker. Lifecycle callbacks
 * drive it: onCreate builds views and the widget host and raises the application's reload flags,
 * onResume consumes those flags to rebuild the desk and wallpaper, and onPause saves the current
 * page. mDeskEvent holds the current mode; setDeskEvent switches it, toggling the desk, edit and
 * widget layers, and the back key returns it to EVENT_NONE. Page indexes and the wallpaper choice
 * live in the ScrollDesk shared preferences, while desk items live in the application's mlistDesks
 * and are saved through MySet.Desk_Save.
 */
package step.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiLauncher extends Activity {
	private void logd(String msg) {
	}

	final static int EVENT_NONE = 0; /* 無 */
	final static int EVENT_SCREENSET = 1; /* 桌面編輯 */
	final static int EVENT_MOVE_SELECTSCREEN = 2; /* 移動 -> 選取螢幕 */
	final static int EVENT_MOVE = 3; /* 移動 */
	final static int EVENT_ADDWIDGET = 5; /* 加入元件 */
	final static int EVENT_SETWALLPAPER = 8; /* 設定桌布 */

	/**
	 * Request codes for onActivityResult: the first marks the system widget picker's answer, the
	 * second is only passed when onActivityResult calls itself to finish placing the chosen
	 * widget.
	 */
	final static int MY_REQUEST_APPWIDGET = 1;
	final static int MY_CREATE_APPWIDGET = 2;
	/**
	 * Id handed to LauncherAppWidgetHost; every widget id allocated or deleted in this class goes
	 * through that host.
	 */
	private final int HOST_ID = 1024;

	PopMenu mPopMenu;
	LauncherAppWidgetHost mWidgetHost;
	AppWidgetManager mWidgetManager;
	WorkSpace mWorkSpace;
	private DragController mDragController;
	LinearLayout mlayoutDesk;
	RelativeLayout mlayoutDeskEdit;
	LinearLayout mlayoutWidgets;
	ScrollPage mScrollDesk;
	ImageView mWallpaper;
	/**
	 * Holds one of the EVENT_ constants.
	 */
	int mDeskEvent = EVENT_NONE;

	private List<AppItem> mlistApps;
	private List<AppItem> mlistWidgets;
	private LauncherApplication mApplication;

	private String mPrefName = "ScrollDesk";
	private String mPref_ScrollIndex = "ScrollDesk_IndexCur";
	private String mPref_HomeIndex = "ScrollDesk_HomeIndex";
	private String mPref_AppsIndex = "ScrollDesk_AppsIndex";
	private String mPref_Wallpaper = "Wallpaper";

	/**
	 * Page indexes are child positions inside mScrollDesk; the edit overlay offers pages 0 to 3.
	 */
	public int mScreen_HomeIndex = 1; /* 初始值(選單內編輯桌面時會用到) */
	public int mScreen_AppsIndex = 2; /* 初始值(選單內編輯桌面時會用到) */
	/**
	 * Page to restore on an ordinary resume; onPause writes it and setScreen reads it.
	 */
	public int mScreen_IndexSave = 1;/* 初始值 */

	/**
	 * Millisecond timestamps compared by setScreen's 400 ms rule.
	 */
	private long pauseTime = 0;
	private long startTime = 0;
	/**
	 * True from onResume until onPause; onLowMemory frees the widget list only while this is
	 * false.
	 */
	boolean isRunningTop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		// initDesk must run first, because initApplication hands mWorkSpace, found there, to the
		// new DragController.
		initDesk();
		initApplication();

		mPopMenu = new PopMenu(this);
		mPopMenu.onClickAction = new PopMenu.OnClickActionListener() {
			@Override
			public void OnAction(int eventCode) {
				setDeskEvent(eventCode);
			}
		};

		mWidgetHost = new LauncherAppWidgetHost(ActiLauncher.this, HOST_ID);
		mWidgetHost.startListening();
		mWidgetManager = AppWidgetManager.getInstance(ActiLauncher.this);

		/* 取APPS和Widgets */
		mApplication.isLoadApps = true;
		mApplication.isLoadWidgets = true;

		/* 取背景圖 */
		mApplication.isWallpaperRefresh = true;
	}

	@Override
	protected void onRestart() {
		logd("onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onStart");
		super.onStart();
		startTime = System.currentTimeMillis();
	}

	/* 設定螢幕 */
	private void setScreen() {
		if (mApplication.isACTION_SCREEN_OFF) {
			logd("isACTION_SCREEN_OFF");
			/* 關閉螢幕後，將索引值設為預設值。 */
			mPopMenu.Close();
			if (mDeskEvent != EVENT_NONE) {
				setDeskEvent(EVENT_NONE);
			}
			// After screen-off the desk returns to the default page, which initDesk and
			// homeset_click keep at the Home index.
			mScrollDesk.mIndexCur = mScrollDesk.mIndexDefault;
			mScrollDesk.setToPage(mScrollDesk.mIndexCur);
			mScrollDesk.invalidate();
			/* 已做過ACTION_SCREEN_OFF作業已完成，將狀態改為false */
			mApplication.isACTION_SCREEN_OFF = false;
		} else {
			/* onStart已超過400ms且onPause後400ms內再次onResume時，回到Home螢幕 */
			if ((System.currentTimeMillis() - startTime) > 400
					&& (System.currentTimeMillis() - pauseTime) < 400) {
				// Example: onStart at 0 ms, onPause at 5000, onResume at 5200: 5200 > 400 and 200
				// < 400, so the menu closes and the desk goes home; a resume at 5600 falls to the
				// else branch instead.
				mPopMenu.Close();
				backFirstScreen();
			} else {
				// Otherwise the page saved in onPause is restored, skipped when it is already
				// showing.
				if (mScrollDesk.mIndexCur != mScreen_IndexSave) {
					mScrollDesk.setToPage(mScreen_IndexSave);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onResume");
		isRunningTop = true;

		/* set Screen */
		setScreen();

		/* Load Apps && Widgets */
		if (mApplication.isLoadApps) {
			// The flag is true here, so DeskLoad also refetches the installed app list.
			DeskLoad(mApplication.isLoadApps);
			mApplication.isLoadApps = false;
		}

		/* Refresh Wallpaper */
		if (mApplication.isWallpaperRefresh) {
			// The current wallpaper drawable goes to MyBitmap.releaseImageDrawable before a
			// replacement is set.
			if (mWallpaper.getDrawable() != null) {
				MyBitmap.releaseImageDrawable(mWallpaper);
			}

			String wallpaper = "";
			SharedPreferences sp = getSharedPreferences(mPrefName, 0);
			if (sp.contains(mPref_Wallpaper)) {
				wallpaper = sp.getString(mPref_Wallpaper, "");
			}
			// The stored value is either the word wallpaper, meaning a JPEG in the app's files
			// directory loaded against the window height, or a color integer as decimal text;
			// Integer.parseInt throws on other text, an empty or absent value gives black, and a
			// missing file leaves no image set.
			if (wallpaper.equals("wallpaper")) {
				File file = MySet.getFile(getFilesDir().toString(), "/wallpaper.jpg");
				if (file.exists()) {
					mWallpaper.setImageBitmap(MyBitmap.getBitmap(this, "wallpaper.jpg",
							mApplication.mWindowHeight));
				}
			} else {
				if (wallpaper.length() > 0) {
					mWallpaper.setBackgroundColor(Integer.parseInt(wallpaper));
				} else {
					mWallpaper.setBackgroundColor(Color.BLACK);
				}
			}
			mApplication.isWallpaperRefresh = false;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onPause");
		super.onPause();
		isRunningTop = false;
		pauseTime = System.currentTimeMillis();

		/* 儲存桌面目前位置 */
		SharedPreferences sp = getSharedPreferences(mPrefName, 0);
		SharedPreferences.Editor editor = sp.edit();
		// The preference and mScreen_IndexSave both get the page shown at pause time; the
		// preference outlives the process and seeds mScreen_IndexSave in initDesk.
		editor.putInt(mPref_ScrollIndex, mScrollDesk.getPageCurrentIndex());
		editor.commit();
		/* 儲存螢幕位置 */
		mScreen_IndexSave = mScrollDesk.getPageCurrentIndex();
	}

	@Override
	public void onStop() {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onCreate -> onStart -> onResume (-> onPause -> onStop) -> onDestroy
		logd("onDestroy");
		// Stops the widget host updates started in onCreate.
		mWidgetHost.stopListening();
		mWidgetManager = null;
		if (mWallpaper.getDrawable() != null) {
			MyBitmap.releaseImageDrawable(mWallpaper);
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		logd("onLowMemory");
		super.onLowMemory();
		// Only when the launcher is not in front: icon callbacks are detached, the list and its
		// views dropped, and isLoadWidgets raised so the next Widgets_Show(true) rebuilds them.
		if (isRunningTop == false) {
			if (mlistWidgets != null) {
				for (int i = 0; i < mlistWidgets.size(); i++) {
					mlistWidgets.get(i).mIcon.setCallback(null);
				}
				mlistWidgets.clear();
				mlistWidgets = null;
				mlayoutWidgets.removeAllViews();
				mApplication.isLoadWidgets = true;
			}
		}
	}

	private void initDesk() {
		mWorkSpace = (WorkSpace) findViewById(R.id.layout_workspace);
		mWallpaper = (ImageView) findViewById(R.id.wallpaper);
		mlayoutDesk = (LinearLayout) findViewById(R.id.layout_desk);
		mScrollDesk = (ScrollPage) findViewById(R.id.scroll_desk);
		mlayoutDeskEdit = (RelativeLayout) findViewById(R.id.layout_desk_edit);
		mlayoutWidgets = (LinearLayout) findViewById(R.id.layout_widgets);

		// Each key is read only when present, so the getInt fallbacks are never reached and the
		// field initializers (Home 1, Apps 2) apply to missing keys.
		SharedPreferences sp = getSharedPreferences(mPrefName, 0);
		/* 取Home螢幕索引值 */
		if (sp.contains(mPref_HomeIndex)) {
			mScreen_HomeIndex = sp.getInt(mPref_HomeIndex, 1);
		}
		/* 取Apps螢幕索引值 */
		if (sp.contains(mPref_AppsIndex)) {
			mScreen_AppsIndex = sp.getInt(mPref_AppsIndex, 3);
		}
		// The Home page becomes the desk's default page, which setScreen jumps to after
		// screen-off.
		mScrollDesk.setPageDefaultIndex(mScreen_HomeIndex);

		/* 取上次記錄的位置 */
		if (sp.contains(mPref_ScrollIndex)) {
			// Without a saved key mScreen_IndexSave keeps its initial value 1.
			mScreen_IndexSave = sp.getInt(mPref_ScrollIndex, mScrollDesk.mIndexDefault);
		}
	}

	private void initApplication() {
		/* 工作區 */
		mApplication = (LauncherApplication) this.getApplicationContext();
		mDragController = new DragController(this);
		mWorkSpace.mDragController = mDragController;
	}

	void backFirstScreen() {
		// Nothing happens when the current page already equals the Home index.
		if (mScrollDesk.mIndexCur != mScreen_HomeIndex) {
			mScrollDesk.snapToDefaultPage();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ret stays true for the menu, back and home keys so those presses are consumed; any other
		// key and every non-down action go to the default dispatch.
		boolean ret = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				// The menu opens only outside the edit, move and widget modes.
				if (mDeskEvent == EVENT_NONE) {
					mPopMenu.Show(mScrollDesk);
				}
				break;
			// Back unwinds one layer: leaving a desk mode or resetting a drag counts as handled,
			// and only when neither was active does the desk go to the Home page.
			case KeyEvent.KEYCODE_BACK: {
				boolean isFirst = true;
				mPopMenu.Close();
				if (mDeskEvent != EVENT_NONE) {
					setDeskEvent(EVENT_NONE);
					isFirst = false;
				}
				if (mDragController.mDragEvent != DragController.DragEvent_None) {
					mDragController.DragReset();
					isFirst = false;
				}
				if (isFirst) {
					backFirstScreen();
				}
			}
				break;
			case KeyEvent.KEYCODE_HOME:
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Shorthand that never shows the delete target.
	 */
	void setDeskEvent(int mode) {
		setDeskEvent(mode, false);
	}

	/**
	 * 桌面移動事件
	 * 
	 * @param mode
	 *            EVENT_NONE: 無
	 *            EVENT_SCREENSET: 桌面編輯
	 *            EVENT_MOVE: 移動
	 *            EVENT_ADDWIDGET: 加入元件
	 */
	void setDeskEvent(int mode, boolean isHaveDelete) {
		// Each case sets mDeskEvent and the visibility of the desk, edit overlay and widget
		// picker; a mode with no case, such as EVENT_SETWALLPAPER, changes nothing. EVENT_NONE
		// hides both overlays and then requests garbage collection.
		switch (mode) {
		case EVENT_NONE:
			mDeskEvent = EVENT_NONE;
			mlayoutDesk.setVisibility(View.VISIBLE);
			DeskSet_Show(false, isHaveDelete);
			Widgets_Show(false);
			System.gc();
			break;
		case EVENT_SCREENSET:
			mDeskEvent = EVENT_SCREENSET;
			// The desk hides while the edit overlay shows page thumbnails with Home and Apps
			// toggles.
			mlayoutDesk.setVisibility(View.INVISIBLE);
			DeskSet_Show(true, isHaveDelete);
			break;
		case EVENT_MOVE_SELECTSCREEN:
			mDeskEvent = EVENT_MOVE_SELECTSCREEN;
			mlayoutDesk.setVisibility(View.INVISIBLE);
			DeskSet_Show(true, isHaveDelete);
			break;
		case EVENT_MOVE:
			mDeskEvent = EVENT_MOVE;
			// Move keeps the desk visible and hides both overlays so the dragged item can be
			// dropped on it.
			mlayoutDesk.setVisibility(View.VISIBLE);
			DeskSet_Show(false, isHaveDelete);
			Widgets_Show(false);
			break;
		case EVENT_ADDWIDGET:
			mDeskEvent = EVENT_ADDWIDGET;
			// Before Jelly Bean the system widget picker is launched with a freshly allocated id
			// and answered in onActivityResult; later versions show the in-app widget list
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
				int newAppWidgetId = mWidgetHost.allocateAppWidgetId();
				pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
				startActivityForResult(pickIntent, MY_REQUEST_APPWIDGET);
			} else {
				mlayoutDesk.setVisibility(View.INVISIBLE);
				Widgets_Show(true);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled request deletes the widget id the picker returned, if one came back, and
		// aborts the drag.
		if (resultCode == RESULT_CANCELED) {
			int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			if (data != null) {
				appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				mWidgetHost.deleteAppWidgetId(appWidgetId);
			}
			mDragController.DragCancel();
		} else {
			int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			if (data != null) {
				appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				Toast t = Toast.makeText(this, R.string.add_widget_err, Toast.LENGTH_SHORT);
				t.show();
				mDragController.DragCancel();
			} else {
				AppWidgetProviderInfo ai = mWidgetManager.getAppWidgetInfo(appWidgetId);
				switch (requestCode) {
				/* 使用者選完元件後，還要做元件設定。再去做下一步onActivityResult() */
				case MY_REQUEST_APPWIDGET:
					// Both cells are reset to -1 before the widget is completed.
					mDragController.mWidgetCellX = -1;
					mDragController.mWidgetCellY = -1;
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// The recursive call with MY_CREATE_APPWIDGET places the widget first; the
						// provider's configuration activity, when it declares one, is started
						// afterwards, and any exception here, including one from a null ai, goes
						// to the crash handler.
						onActivityResult(MY_CREATE_APPWIDGET, RESULT_OK, data);
						try {
							if (ai.configure != null) {
								Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
								intent.setComponent(ai.configure);
								intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
								startActivity(intent);
							}
						} catch (Exception ex) {
							mApplication.crashHandler.handleException(ex);
						}
					}
					break;
				case MY_CREATE_APPWIDGET: {
					// Wraps the provider info and lets DragController place the widget under the
					// given id.
					AppItem app = new AppItem(ai);
					mDragController.completeAddAppWidget(app, appWidgetId);
					break;
				}
				}
			}
		}
	}

	/* 載入APP 與 Widget */
	void DeskLoad(boolean isLoadApps) {
		// Every page is emptied first, so each call rebuilds the whole desk from mlistApps and
		// mlistDesks.
		for (int i = 0; i < mScrollDesk.getChildCount(); i++) {
			ViewGroup screen = (ViewGroup) mScrollDesk.getChildAt(i);
			screen.removeAllViews();
		}

		// Old icons are detached before the list is replaced; with false the existing list is
		// reused, so an earlier load must have filled it.
		if (isLoadApps == true) {
			if (mlistApps != null) {
				for (int i = 0; i < mlistApps.size(); i++) {
					mlistApps.get(i).mIcon.setCallback(null);
				}
				mlistApps.clear();
				mlistApps = null;
			}
			mlistApps = SmallManager.getApps(this);
		}

		List<AppItem> gridApps = new ArrayList<AppItem>();
		List<AppItem_OnDesk> listDeskDelete = new ArrayList<AppItem_OnDesk>();
		// mlistDesks is moved into a working list and refilled only with entries that can still be
		// shown.
		listDeskDelete.addAll(mApplication.mlistDesks);
		mApplication.mlistDesks.clear();
		/* 比較mlistApps和listDeskDelete內的資料，已在桌面上的APP從listDeskDelete移到mlistDesks */
		AppItem app;
		// Each installed app is matched by package and class against app entries on the desk; a
		// match takes the fresh icon, is drawn on its page and goes back to mlistDesks, and the
		// app stays out of the Apps grid. remove(j) is followed by break, so the inner loop never
		// reads the shifted list.
		for (int i = mlistApps.size() - 1; i >= 0; i--) {
			app = mlistApps.get(i);
			boolean isOndesk = false;
			for (int j = 0; j < listDeskDelete.size(); j++) {
				AppItem_OnDesk desk = listDeskDelete.get(j);
				if (desk.mItemType == AppItem.ITEM_TYPE_APPLICATION) {
					/* 這裡要用equals判斷字串資料，而非用 == 來判斷參考位址 */
					if (app.mPackageName.equals(desk.mPackageName) && app.mClassName.equals(desk.mClassName)) {
						desk.mIcon = app.mIcon;
						DeskAddApp(desk);
						mApplication.mlistDesks.add(desk);
						listDeskDelete.remove(j);
						isOndesk = true;
						break;
					}
				}
			}
			if (isOndesk == false) {
				gridApps.add(app);
			}
		}

		// Apps not already on the desk are ordered by AppItem.ComparatorMy before filling the
		// grid.
		Collections.sort(gridApps, new AppItem.ComparatorMy()); /* APP排序 */

		/* 剩下的APP放到Apps螢幕的格子上 */
		ScrollGrid grid = new ScrollGrid(this, null);
		grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		grid.mScrollMode = ScrollGrid.Scroll_Mode_Vertical;
		// The vertically scrolling grid is placed on the page at mScreen_AppsIndex and sized by
		// the application's cell counts.
		ViewGroup screen = (ViewGroup) mScrollDesk.getChildAt(mScreen_AppsIndex);
		screen.addView(grid);
		grid.init(AppItem.ITEM_TYPE_APPLICATION, gridApps, mApplication.mWindowCellX, mApplication.mWindowCellY);

		grid.setOnItemClickListener(new ScrollGrid.OnItemClickListener() {
			@Override
			public void OnItemClick(View view) {
				/* 點擊事件 */
				AppItem app = (AppItem) view.getTag(R.id.tag_source);
				myStartActivity(app);
			}
		});
		grid.setOnItemLongClickListener(new ScrollGrid.OnItemLongClickListener() {
			@Override
			public boolean OnItemLongClick(View view) {
				/* 長按事件 */
				mDragController.DragStart(view, DragController.DragEvent_App);
				return true;
			}
		});
		gridApps.clear();

		/* 原本桌面的元件再貼回桌面上 */
		for (int i = listDeskDelete.size() - 1; i >= 0; i--) {
			AppItem_OnDesk desk = listDeskDelete.get(i);
			// App entries were handled above; only widget entries are restored here.
			if (desk.mItemType == AppItem.ITEM_TYPE_WIDGET) {
				// A widget with no provider info is not redrawn and its id is deleted from the
				// host; it stays in the working list. Walking backwards means remove(i) never
				// shifts entries still to be visited.
				if (DeskAddWidget(desk)) {
					mApplication.mlistDesks.add(desk);
					listDeskDelete.remove(i); /* 要注意，這裡是邊跑邊刪 */
				} else {
					mWidgetHost.deleteAppWidgetId(desk.mWidgetId);
				}
			}
		}
		// Anything left is a dropped entry, an app no longer installed or a widget that failed, so
		// the trimmed mlistDesks is saved. Example: desk holds installed app A, uninstalled app B
		// and a valid widget W; mlistDesks ends as A and W, B remains, and the save runs.
		if (listDeskDelete.size() > 0)
			MySet.Desk_Save(this, mApplication.mlistDesks);
		listDeskDelete.clear();
	}

	/* 將APP加入桌面 */
	void DeskAddApp(AppItem_OnDesk app) {
		// tag_source is read back by the click handler to launch the item; tag_id carries its UID.
		View view = mApplication.getView_App(this, app, R.drawable.background, false);
		view.setTag(R.id.tag_id, app.mUID);
		view.setTag(R.id.tag_source, app);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 點擊事件 */
				if (v.isClickable()) {
					AppItem_OnDesk item = (AppItem_OnDesk) v.getTag(R.id.tag_source);
					myStartActivity(item);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mDragController.DragStart(v, DragController.DragEvent_App);
				return true;
			}
		});

		// The box is one cell plus one padding; margins from OnDeskLocateX and OnDeskLocateY put
		// it on its cell of the page at mScreenIndex.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				mApplication.mWindowCellWidth + mApplication.mCellPaddingLR,
				mApplication.mWindowCellHeight + mApplication.mCellPaddingTB);
		layoutParams.leftMargin = OnDeskLocateX(app.mCellX);
		layoutParams.topMargin = OnDeskLocateY(app.mCellY);

		ViewGroup screen = (ViewGroup) mScrollDesk.getChildAt(app.mScreenIndex);
		screen.addView(view, layoutParams);
		view.bringToFront();
	}

	boolean DeskAddWidget(AppItem_OnDesk app) {
		boolean ret = false;
		// Returns false and adds nothing when the manager has no provider info for the stored id.
		AppWidgetProviderInfo ai = mWidgetManager.getAppWidgetInfo(app.mWidgetId);
		if (ai != null) {
			AppWidgetHostView hostView = mWidgetHost.createView(ActiLauncher.this,
					app.mWidgetId, ai);
			hostView.setTag(R.id.tag_id, app.mUID);
			hostView.setTag(R.id.tag_source, app);
			hostView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mDragController.DragStart(v, DragController.DragEvent_App);
					return true;
				}
			});
			// Width and height are rounded up to whole cells by OnDeskLocateWidth and
			// OnDeskLocateHeight.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(OnDeskLocateWidth(app.mWidth),
					OnDeskLocateHeight(app.mHeight));
			layoutParams.leftMargin = OnDeskLocateX(app.mCellX);
			layoutParams.topMargin = OnDeskLocateY(app.mCellY);

			ViewGroup screen = (ViewGroup) mScrollDesk.getChildAt(app.mScreenIndex);
			screen.addView(hostView, layoutParams);
			hostView.bringToFront();
			ret = true;
		}
		return ret;
	}

	/**
	 * Grows from one cell plus padding in steps of a cell plus two paddings until it reaches
	 * width, but stops before passing the window width. Example: cell 100, padding 10, window 480,
	 * width 250: 110, then 230, then 350, returned.
	 */
	int OnDeskLocateWidth(int width) {
		int w = mApplication.mWindowCellWidth + mApplication.mCellPaddingLR;
		while (w < width) {
			if (w + mApplication.mWindowCellWidth + mApplication.mCellPaddingLR * 2 <= mApplication.mWindowWidth) {
				w += mApplication.mWindowCellWidth + mApplication.mCellPaddingLR * 2;
			} else {
				return w;
			}
		}
		return w;
	}

	/**
	 * Same stepping vertically with no window limit. Example: cell 80, padding 6, height 150: 86,
	 * then 178, returned.
	 */
	int OnDeskLocateHeight(int height) {
		int h = mApplication.mWindowCellHeight + mApplication.mCellPaddingTB;
		while (h < height) {
			h += mApplication.mWindowCellHeight + mApplication.mCellPaddingTB * 2;
		}
		return h;
	}

	/**
	 * Columns are a cell plus two paddings apart, shifted by half a padding with integer division.
	 * Example: cell 100, padding 10, column 2: 120 * 2 + 5 = 245.
	 */
	int OnDeskLocateX(int cellx) {
		int cellw = mApplication.mWindowCellWidth + mApplication.mCellPaddingLR * 2;
		return cellw * cellx + mApplication.mCellPaddingLR / 2;
	}

	/**
	 * Row offset, computed the same way from cell height and top-bottom padding.
	 */
	int OnDeskLocateY(int celly) {
		int cellh = mApplication.mWindowCellHeight + mApplication.mCellPaddingTB * 2;
		return cellh * celly + mApplication.mCellPaddingTB / 2;
	}

	void Widgets_Show(boolean isShow) {
		if (isShow) {
			/* 快捷功能 */
			if (mApplication.isLoadWidgets == true) {
				mlayoutWidgets.removeAllViews();
				if (mlistWidgets != null) {
					for (int i = 0; i < mlistWidgets.size(); i++) {
						mlistWidgets.get(i).mIcon.setCallback(null);
					}
					mlistWidgets.clear();
					mlistWidgets = null;
				}
				mlistWidgets = SmallManager.getWidgets(this, mWidgetManager);

				ScrollGrid grid = new ScrollGrid(this, null);
				LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				grid.setLayoutParams(gridParams);
				grid.mScrollMode = ScrollGrid.Scroll_Mode_Horizontal;
				mlayoutWidgets.addView(grid);
				// Widgets are laid out two by three per page in a horizontally scrolling grid; a
				// long press starts a widget drag rather than an app drag.
				grid.init(AppItem.ITEM_TYPE_WIDGET, mlistWidgets, 2, 3);
				grid.setOnItemLongClickListener(new ScrollGrid.OnItemLongClickListener() {
					@Override
					public boolean OnItemLongClick(View view) {
						/* 長按事件 */
						mDragController.DragStart(view, DragController.DragEvent_Widget);
						return true;
					}
				});
				mApplication.isLoadWidgets = false;
			}

			mlayoutWidgets.setVisibility(View.VISIBLE);
		} else {
			mlayoutWidgets.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private void DeskSet_Show(boolean isShow, boolean isHaveDelete) {
		if (isShow) {
			/* 刪除 */
			if (isHaveDelete) {
				ImageView del = new ImageView(this);
				del.setX(mlayoutDesk.getWidth() * 0.07f);
				del.setY(mlayoutDesk.getHeight() * 0.025f);
				del.setBackgroundResource(R.drawable.background_border);
				Drawable d = MyBitmap.getBitmapDrawable(getResources(), R.drawable.delete);
				del.setImageDrawable(d);
				del.setTag("delete");
				mlayoutDeskEdit.addView(del, (int) (mlayoutDesk.getWidth() * 0.86f),
						(int) (mlayoutDesk.getHeight() * 0.1f));
			}

			/* 螢幕 */
			int w = (int) (mScrollDesk.getWidth() * 0.4);
			int h = (int) (mScrollDesk.getHeight() * 0.4);
			// Four thumbnails, pages 0 to 3, in a two-by-two layout: columns at 7% and 53% of the
			// desk width, rows at 15% and 57.5% of its height, each 40% of the scroll view's size.
			DeskSet_Show_Screen(mlayoutDesk.getWidth() * 0.07f, mlayoutDesk.getHeight() * 0.15f, w, h,
					0, mScreen_HomeIndex, mScreen_AppsIndex);
			DeskSet_Show_Screen(mlayoutDesk.getWidth() * 0.53f, mlayoutDesk.getHeight() * 0.15f, w, h,
					1, mScreen_HomeIndex, mScreen_AppsIndex);
			DeskSet_Show_Screen(mlayoutDesk.getWidth() * 0.07f, mlayoutDesk.getHeight() * 0.575f, w,
					h, 2, mScreen_HomeIndex, mScreen_AppsIndex);
			DeskSet_Show_Screen(mlayoutDesk.getWidth() * 0.53f, mlayoutDesk.getHeight() * 0.575f, w,
					h, 3, mScreen_HomeIndex, mScreen_AppsIndex);

			mlayoutDeskEdit.setVisibility(View.VISIBLE);
		} else {
			// Hiding releases the overlay's bitmaps before removing its views, so the next show
			// starts from an empty overlay.
			MyBitmap.releaseImageChild(mlayoutDeskEdit);
			mlayoutDeskEdit.removeAllViews();
			mlayoutDeskEdit.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private void DeskSet_Show_Screen(float x, float y, int w, int h, int index, int homei, int appsi) {
		/* Display Screen */
		ImageView screenView = new ImageView(this);
		screenView.setX(x);
		screenView.setY(y);
		screenView.setBackgroundResource(R.drawable.background_border);
		// The thumbnail is a 0.2-scale bitmap of the page; tags of the form kind,index let
		// homeset_click find these views with MySet.findViewByTag.
		screenView.setImageBitmap(MySet.getViewBitmap(mScrollDesk.getChildAt(index), 0.2f));
		screenView.setTag("screen," + index);
		mlayoutDeskEdit.addView(screenView, w, h);
		// In screen-set mode every thumbnail gets clickable Home and Apps icons, bordered where
		// the page is the current one.
		if (mDeskEvent == EVENT_SCREENSET) {
			/* Home */
			ImageView homeView = new ImageView(this);
			// Icons sit below the thumbnail centre, Home 1.5 icon widths left of it and Apps 0.5
			// to the right, overlapping the bottom edge by an icon width less 3 pixels. Example: x
			// 50, w 200, icon 40: Home at 90, Apps at 170.
			homeView.setX(w / 2 + x - (mApplication.mMenuIconWidth * 1.5f));
			homeView.setY(h + y - mApplication.mMenuIconWidth + 3);
			if (index == homei) {
				homeView.setBackgroundResource(R.drawable.background_border);
			} else {
				homeView.setBackgroundResource(0);
			}
			Drawable d_home = MyBitmap.getBitmapDrawable(getResources(), R.drawable.home);
			homeView.setImageDrawable(d_home);
			homeView.setTag("home," + index);
			mlayoutDeskEdit.addView(homeView, mApplication.mMenuIconWidth, mApplication.mMenuIconWidth);
			homeView.bringToFront();
			homeView.setOnClickListener(homeset_click);

			/* Apps */
			ImageView appsView = new ImageView(this);
			appsView.setX(w / 2 + x + (mApplication.mMenuIconWidth * 0.5f));
			appsView.setY(h + y - mApplication.mMenuIconWidth + 3);
			if (index == appsi) {
				appsView.setBackgroundResource(R.drawable.background_border);
			} else {
				appsView.setBackgroundResource(0);
			}
			Drawable d_apps = MyBitmap.getBitmapDrawable(getResources(), R.drawable.apps);
			appsView.setImageDrawable(d_apps);
			appsView.setTag("apps," + index);
			mlayoutDeskEdit.addView(appsView, mApplication.mMenuIconWidth, mApplication.mMenuIconWidth);
			appsView.bringToFront();
			appsView.setOnClickListener(homeset_click);
		}
		// While choosing a page to move to, only the current Home and Apps pages are marked, and
		// these icons get no click handler.
		if (mDeskEvent == EVENT_MOVE_SELECTSCREEN) {
			if (index == homei) {
				/* Home */
				ImageView homeView = new ImageView(this);
				homeView.setX(w / 2 + x - (mApplication.mMenuIconWidth * 1.5f));
				homeView.setY(h + y - mApplication.mMenuIconWidth + 3);
				if (index == homei) {
					homeView.setBackgroundResource(R.drawable.background_border);
				} else {
					homeView.setBackgroundResource(0);
				}
				Drawable d_home = MyBitmap.getBitmapDrawable(getResources(), R.drawable.home);
				homeView.setImageDrawable(d_home);
				homeView.setTag("home," + index);
				mlayoutDeskEdit.addView(homeView, mApplication.mMenuIconWidth,
						mApplication.mMenuIconWidth);
				homeView.bringToFront();
			}
			if (index == appsi) {
				/* Apps */
				ImageView appsView = new ImageView(this);
				appsView.setX(w / 2 + x + (mApplication.mMenuIconWidth * 0.5f));
				appsView.setY(h + y - mApplication.mMenuIconWidth + 3);
				if (index == appsi) {
					appsView.setBackgroundResource(R.drawable.background_border);
				} else {
					appsView.setBackgroundResource(0);
				}
				Drawable d_apps = MyBitmap.getBitmapDrawable(getResources(), R.drawable.apps);
				appsView.setImageDrawable(d_apps);
				appsView.setTag("apps," + index);
				mlayoutDeskEdit.addView(appsView, mApplication.mMenuIconWidth,
						mApplication.mMenuIconWidth);
				appsView.bringToFront();
			}
		}
	}

	private View.OnClickListener homeset_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int homei_new = mScreen_HomeIndex;
			int appsi_new = mScreen_AppsIndex;
			// The tag splits into kind and page index, for example apps,0 gives apps and 0; only
			// the changed key is written.
			String[] vs = v.getTag().toString().split(",");

			SharedPreferences sp = getSharedPreferences(mPrefName, 0);
			SharedPreferences.Editor editor = sp.edit();
			if (vs[0].equals("home")) {
				homei_new = Integer.parseInt(vs[1]);
				editor.putInt(mPref_HomeIndex, homei_new);
			}
			if (vs[0].equals("apps")) {
				appsi_new = Integer.parseInt(vs[1]);
				editor.putInt(mPref_AppsIndex, appsi_new);
			}
			editor.commit();

			// A Home change moves the border and makes the new page the desk default.
			if (homei_new != mScreen_HomeIndex) {
				ImageView home_Old = (ImageView) MySet.findViewByTag(((ViewGroup) v.getParent()), "home,"
						+ mScreen_HomeIndex);
				ImageView home_New = (ImageView) MySet.findViewByTag(((ViewGroup) v.getParent()), "home,"
						+ homei_new);
				home_Old.setBackgroundResource(0);
				home_New.setBackgroundResource(R.drawable.background_border);
				mScreen_HomeIndex = homei_new;
				mScrollDesk.setPageDefaultIndex(homei_new);
			}
			if (appsi_new != mScreen_AppsIndex) {
				ImageView apps_Old = (ImageView) MySet.findViewByTag(((ViewGroup) v.getParent()), "apps,"
						+ mScreen_AppsIndex);
				ImageView apps_New = (ImageView) MySet.findViewByTag(((ViewGroup) v.getParent()), "apps,"
						+ appsi_new);
				apps_Old.setBackgroundResource(0);
				apps_New.setBackgroundResource(R.drawable.background_border);

				/* 存檔 */
				for (int i = 0; i < mApplication.mlistDesks.size(); i++) {
					AppItem_OnDesk app = mApplication.mlistDesks.get(i);
					if (app.mScreenIndex == appsi_new) {
						/* 對調Index值 */
						app.mScreenIndex = mScreen_AppsIndex;
					}
				}
				MySet.Desk_Save(ActiLauncher.this, mApplication.mlistDesks);

				/* 對調圖示 */
				ImageView screenOld = (ImageView) MySet.findViewByTag(
						((ViewGroup) v.getParent()), "screen," + mScreen_AppsIndex);
				ImageView screenNew = (ImageView) MySet.findViewByTag(
						((ViewGroup) v.getParent()), "screen," + appsi_new);
				Drawable temp = screenOld.getDrawable();
				screenOld.setImageDrawable(screenNew.getDrawable());
				screenNew.setImageDrawable(temp);
				mScreen_AppsIndex = appsi_new;
				DeskLoad(false);
			}
		}
	};

	void myStartActivity(AppItem app) {
		ComponentName cn = new ComponentName(app.mPackageName, app.mClassName);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(cn);
		// Starts the app's launcher entry in its own task, resetting that task when needed rather
		// than stacking it on the launcher's.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	}
}
