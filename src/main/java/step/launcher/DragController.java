/*
 * Runs a drag of an app icon or a widget across the launcher workspace. DragStart captures the
 * source view into a floating DragView, DragMove moves it and, in EVENT_MOVE, snaps a second
 * bordered DragView to the nearest cell of the current desk page, and DragEnd deletes, cancels or
 * commits the drop. A commit updates the application's shared mlistDesks, saves it with
 * MySet.Desk_Save and reloads or extends the desk. setTouchDownPoint has to run before DragStart
 * so the finger's offset from the source is known. A widget drop allocates a host id, binds it or
 * asks the system for permission, then places it through completeAddAppWidget.
 */
package step.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DragController {

	private ActiLauncher mLauncher;
	private LauncherApplication mApplication;

	/**
	 * The view being dragged, or null when no drag is running. Its tag_source tag holds the
	 * AppItem, and its tag_id tag holds a UUID only when the item is already on the desk.
	 */
	View mDragSource;
	AppItem mDragSource_App;
	/**
	 * Kind of drag in progress. DragCancel and DragReset both set it back to DragEvent_None.
	 */
	int mDragEvent = DragEvent_None;
	static final int DragEvent_None = 0;
	static final int DragEvent_App = 3;
	static final int DragEvent_Widget = 5;

	private void logd(String msg) {
	}

	/**
	 * The context must be the ActiLauncher activity, and its mWorkSpace must already exist,
	 * because DragViewInit adds both drag views to it.
	 */
	public DragController(Context context) {
		mLauncher = (ActiLauncher) context;
		mApplication = ((LauncherApplication) context.getApplicationContext());
		DragViewInit();
	}

	/**
	 * Rescales the drag view's layout size from scale fromS to toS. For example, a width of 100 at
	 * fromS 0.5 and toS 1 becomes 200. Only the params change here.
	 */
	void dragView_Animation(float fromS, float toS) {
		mDragViewParams.width = (int) (mDragView.getWidth() / fromS * toS);
		mDragViewParams.height = (int) (mDragView.getHeight() / fromS * toS);
	}

	/**
	 * mDragView follows the finger, while mDragViewPrev is the bordered preview snapped to the
	 * cell where the drop will land.
	 */
	private RelativeLayout.LayoutParams mDragViewParams, mDragViewPrevParams;
	private DragView mDragView, mDragViewPrev;

	/**
	 * Both views are created once, hidden and disabled so they take no focus or clicks. Each drag
	 * then only changes their size, image and visibility.
	 */
	private void DragViewInit() {
		mDragViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mDragView = new DragView(mLauncher);
		mLauncher.mWorkSpace.addView(mDragView, mDragViewParams);
		mDragView.setVisibility(View.GONE);
		mDragView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mDragView.setFocusable(false);
		mDragView.setEnabled(false);

		mDragViewPrevParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mDragViewPrev = new DragView(mLauncher);
		mLauncher.mWorkSpace.addView(mDragViewPrev, mDragViewPrevParams);
		mDragViewPrev.setBackgroundResource(R.drawable.background_border);
		mDragViewPrev.setVisibility(View.GONE);
		mDragViewPrev.setFocusable(false);
		mDragViewPrev.setEnabled(false);
	}

	/**
	 * Returns the view's x,y relative to the WorkSpace. The climb stops at the first ancestor
	 * whose class name equals WorkSpace's, so the view must sit inside one. Passing the WorkSpace
	 * itself gives 0,0. For example, a child at x 40 in an unscrolled page at x 720 gives 760.
	 */
	int[] getLocation(View view) {
		int[] location = new int[2];
		View v = view;
		// Collect the view chain up to the WorkSpace, then sum offsets from the top down
		for (List<View> list = new ArrayList<View>();;) {
			if (v.getClass().getName().equals(WorkSpace.class.getName())) {
				for (int i = list.size() - 1; i >= 0; i--) {
					v = list.get(i);
					// getX and getY are the left and top plus any translation.
					location[0] += (int) v.getX() - ((View) v.getParent()).getScrollX();
					location[1] += (int) v.getY() - ((View) v.getParent()).getScrollY();
				}
				break;
			} else {
				list.add(v);
			}
			v = (View) v.getParent();
		}
		return location;
	}

	/**
	 * Gives the view's bounds in WorkSpace coordinates, so they can be hit-tested against the
	 * MotionEvent x,y.
	 */
	Rect getRect(View view) {
		int[] location = getLocation(view);
		return new Rect(location[0], location[1], location[0] + view.getWidth(),
				location[1] + view.getHeight());
	}

	void DragStart(View vDragSource, int dragEvent) {
		int[]  dragLocation;
		logd("DragStart source:" + vDragSource.toString() + ", event:"+ dragEvent);
		mDragSource = vDragSource;
		mDragEvent = dragEvent;
		mDragSource_App = (AppItem) mDragSource.getTag(R.id.tag_source);
		dragLocation = getLocation(mDragSource);
		// The offset is the touch-down point minus the source's top-left corner.
		// DragView.onDragMove subtracts it, so the grabbed spot stays under the finger.
		setTouchOffset(dragLocation);
		switch (dragEvent) {
		case DragEvent_App:
			// An app drag is sized to one cell plus one padding each way and shows a half-scale
			// snapshot of the source. The source is then set INVISIBLE, so checkSpace ignores it.
			mDragViewParams.width = mApplication.mWindowCellWidth
					+ mApplication.mCellPaddingLR;
			mDragViewParams.height = mApplication.mWindowCellHeight
					+ mApplication.mCellPaddingTB;
			mDragView.setImageBitmap(MySet.getViewBitmap(mDragSource, 0.5f));
			mDragSource.setVisibility(View.INVISIBLE);
			// Only a widget on the desk offers the delete strip.
			mLauncher.setDeskEvent(ActiLauncher.EVENT_MOVE_SELECTSCREEN, mDragSource_App.mItemType == AppItem.ITEM_TYPE_WIDGET);
			break;
		case DragEvent_Widget:
			// A cell of -1 makes completeAddAppWidget search for free space, unless DragEnd stores
			// the preview's cell first.
			mWidgetCellX = -1;
			mWidgetCellY = -1;
			mDragView
					.setImageDrawable(mDragSource_App.mIcon.getConstantState().newDrawable());
			// The widget preview size comes from the item's mWidth and mHeight converted to desk
			// pixels.
			mDragViewParams.width = mLauncher.OnDeskLocateWidth(mDragSource_App.mWidth);
			mDragViewParams.height = mLauncher.OnDeskLocateHeight(mDragSource_App.mHeight);
			mLauncher.setDeskEvent(ActiLauncher.EVENT_MOVE);
			break;
		}
		mDragView.onDragStart(dragLocation[0], dragLocation[1]);
		mDragView.setVisibility(View.VISIBLE);
		mDragView.setAlpha(0.5f);
		mDragView.bringToFront();

		// The snapped preview always takes the same size as the drag view.
		mDragViewPrevParams.width = mDragViewParams.width;
		mDragViewPrevParams.height = mDragViewParams.height;
	}

	/**
	 * One-shot timer whose tag holds the hovered "screen,N" tile tag. When it fires in
	 * screen-select mode, it jumps to page N and switches to EVENT_MOVE, which starts the snapped
	 * preview.
	 */
	private Timer_Handler timerMove = new Timer_Handler(
			new Timer_Handler.RunnableTimer() {
				@Override
				public void run(Timer_Handler timer) {
					timer.stop();
					// The second field is the page index, so "screen,2" leads to setToPage(2).
					String[] tags = timer.tag.toString().split(",");
					if (tags[0].equals("screen")) {
						if (mLauncher.mDeskEvent == ActiLauncher.EVENT_MOVE_SELECTSCREEN) {
							mLauncher.mScrollDesk.setToPage(Integer.parseInt(tags[1]));
							mLauncher.setDeskEvent(ActiLauncher.EVENT_MOVE);
						}
					}
				}
			});

	void DragMove(MotionEvent event) {
		switch (mDragEvent) {
		case DragEvent_App:
			if (mLauncher.mDeskEvent == ActiLauncher.EVENT_MOVE_SELECTSCREEN) {
				View v;
				Object vTag = null;
				// Highlights the edit-strip child under the finger and clears all the others. When
				// several children are hit, the tag of the last one wins.
				for (int i = 0; i < mLauncher.mlayoutDeskEdit.getChildCount(); i++) {
					v = mLauncher.mlayoutDeskEdit.getChildAt(i);
					if (getRect(v).contains((int) event.getX(), (int) event.getY())) {
						v.setBackgroundResource(R.drawable.selector_shape);
						vTag = v.getTag();
					} else {
						v.setBackgroundResource(R.drawable.background_border);
					}
				}
				// Hovering 900 ms over the same screen tile switches the page. Moving to a
				// different tile restarts the countdown, and leaving all tiles stops it.
				if ((vTag != null) && vTag.toString().startsWith("screen")) {
					if (timerMove.isTicking()) {
						if (!timerMove.tag.equals(vTag)) {
							timerMove.stop();
							timerMove.tag = vTag;
							timerMove.start(false, 900);
						}
					} else {
						timerMove.tag = vTag;
						timerMove.start(false, 900);
					}
				} else {
					if (timerMove.isTicking()) {
						timerMove.stop();
					}
				}
			}
			break;
		}
		// The preview is shown once and layered under the drag view. It snaps using the drag
		// view's position from before this event's move.
		if (mLauncher.mDeskEvent == ActiLauncher.EVENT_MOVE) {
			if (mDragViewPrev.getVisibility() != View.VISIBLE) {
				mDragViewPrev.setVisibility(View.VISIBLE);
				mDragViewPrev.bringToFront();
				mDragView.bringToFront();
			}
			Rect rect = getRect(mLauncher.mScrollDesk.getPageCurrent());
			int[] dragLocation = getLocation(mDragView);
			mDragViewPrev.locateXY(rect, dragLocation[0], dragLocation[1]);
		}
		mDragView.onDragMove((int) event.getX(), (int) event.getY());
	}

	void DragEnd(MotionEvent event) {
		logd("DragEnd " + event.getAction());
		// In screen-select mode, releasing over the "delete" child deletes the item and releasing
		// anywhere else cancels; nothing is placed.
		if (mDragEvent == DragEvent_App
				&& mLauncher.mDeskEvent == ActiLauncher.EVENT_MOVE_SELECTSCREEN) {
			View vDelete = MySet.findViewByTag(mLauncher.mlayoutDeskEdit, "delete");
			if ((vDelete != null)
					&& getRect(vDelete).contains((int) event.getX(),
							(int) event.getY()))
				DragDelete();
			else
				DragCancel();
			return;
		}
		// 当拖动图标,且拖动图标已经在桌面
		UUID id = (UUID) mDragSource.getTag(R.id.tag_id);
		if (mDragEvent == DragEvent_App && (id != null)
				&& (mDragSource_App.mItemType == AppItem.ITEM_TYPE_APPLICATION)
				&& (mLauncher.mScrollDesk.getPageCurrentIndex() == mLauncher.mScreen_AppsIndex)) {
			// 删除该图标
			DragDelete();
			return;
		}
		// 以下拖动,需要检查边界问题
		if (mDragEvent == DragEvent_Widget || mDragEvent == DragEvent_App) {
			ViewGroup screen = (ViewGroup)mLauncher.mScrollDesk.getPageCurrent();
			if (!checkSpace(screen,getRect(mDragViewPrev))) {
				Toast t = Toast.makeText(mLauncher, R.string.no_space,
						Toast.LENGTH_SHORT);
				t.show();
				DragCancel();
				return;
			}
		}
		switch (mDragEvent) {
		case DragEvent_App:
			if (id == null) {
				// 在桌面无图标,则添加
				AppItem_OnDesk itemApp = new AppItem_OnDesk(mDragSource_App);
				itemApp.mUID = UUID.randomUUID();
				itemApp.mItemType = AppItem.ITEM_TYPE_APPLICATION;
				itemApp.mScreenIndex = mLauncher.mScrollDesk.getPageCurrentIndex();
				itemApp.mCellX = mDragViewPrev.mCellX;
				itemApp.mCellY = mDragViewPrev.mCellY;
				mApplication.mlistDesks.add(itemApp);
			} else {
				// 在桌面有图标,则选择桌面图标
				AppItem_OnDesk itemApp = mApplication.getItemDeskFromList(id);
				itemApp.mScreenIndex = mLauncher.mScrollDesk.getPageCurrentIndex();
				itemApp.mCellX = mDragViewPrev.mCellX;
				itemApp.mCellY = mDragViewPrev.mCellY;
			}
			// 保存数据
			MySet.Desk_Save(mLauncher, mApplication.mlistDesks);
			// 加载桌面
			mLauncher.DeskLoad(false);
			// DragReset rather than DragCancel, so the hidden source stays hidden after the desk
			// reload.
			DragReset();
			break;
		case DragEvent_Widget:
			// The drop cell is stored so that completeAddAppWidget uses it instead of searching.
			mWidgetCellX = mDragViewPrev.mCellX;
			mWidgetCellY = mDragViewPrev.mCellY;
			int appWidgetId = mLauncher.mWidgetHost.allocateAppWidgetId();
			ComponentName provider = new ComponentName(mDragSource_App.mPackageName,
					mDragSource_App.mClassName);
			// If binding is refused or throws, the system bind activity is started and the drag is
			// not reset. The widget item and the drop cell therefore stay set while that request
			// is pending.
			boolean allowed_to_bind = true;
			try {
				allowed_to_bind = mLauncher.mWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider);
			} catch (Exception e) {
				allowed_to_bind = false;
				mApplication.crashHandler.handleException(e);
			}
			if (!allowed_to_bind) {
				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				mLauncher.startActivityForResult(intent, RequestCode_Bind);
				return;
			}

			completeAddAppWidget(mDragSource_App, appWidgetId);
			// After the item is added, the provider's configure activity is launched when it
			// declares one.
			AppWidgetProviderInfo appWidget = mLauncher.mWidgetManager.getAppWidgetInfo(appWidgetId);
			try {
				if (appWidget.configure != null) {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					intent.setComponent(appWidget.configure);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					mLauncher.startActivity(intent);
				}
			} catch (Exception e) {
				// configuration is optional; failures are ignored
			}
			break;
		}
	}

	/**
	 * Without a desk id there is nothing to delete, so this only cancels. Otherwise the entry is
	 * removed and saved. A widget view is taken off its page and its host id freed, while any
	 * other item triggers a desk reload.
	 */
	void DragDelete(){
		logd("DragDelete");
		UUID id = (UUID) mDragSource.getTag(R.id.tag_id);
		if (id == null) {
			DragCancel();
		}else{
			AppItem_OnDesk item = mApplication.getItemDeskFromList(id);
			mApplication.mlistDesks.remove(item);
			MySet.Desk_Save(mLauncher, mApplication.mlistDesks);
			if (mDragSource instanceof AppWidgetHostView) {
				mLauncher.mWidgetHost.deleteAppWidgetId(item.mWidgetId);
				ViewGroup screen = (ViewGroup) mLauncher.mScrollDesk.getChildAt(item.mScreenIndex);
				screen.removeView(mDragSource);
			}else{
				mLauncher.DeskLoad(false);
			}
			DragReset();
		}
	}

	/**
	 * Returns to idle and makes the source view visible again.
	 */
	void DragCancel() {
		logd("DragCancel");
		mDragEvent = DragEvent_None;
		mDragViewPrev.setVisibility(View.GONE);
		mDragView.setVisibility(View.GONE);
		MyBitmap.releaseImageDrawable(mDragView);
		if (mDragSource != null) {
			mDragSource.setVisibility(View.VISIBLE);
		}
		mDragSource = null;
		mDragSource_App = null;
		if (mLauncher.mDeskEvent != ActiLauncher.EVENT_NONE) {
			mLauncher.setDeskEvent(ActiLauncher.EVENT_NONE);
		}
	}
	/**
	 * Returns to idle like DragCancel, but leaves the source's visibility untouched.
	 */
	void DragReset() {
		logd("DragReset");
		mDragEvent = DragEvent_None;
		mDragViewPrev.setVisibility(View.GONE);
		mDragView.setVisibility(View.GONE);
		MyBitmap.releaseImageDrawable(mDragView);
		mDragSource = null;
		mDragSource_App = null;
		if (mLauncher.mDeskEvent != ActiLauncher.EVENT_NONE) {
			mLauncher.setDeskEvent(ActiLauncher.EVENT_NONE);
		}
	}
	//------------widget--------------------------------------------------
	int mWidgetCellX = -1, mWidgetCellY = -1;
	private static final int RequestCode_Bind = ActiLauncher.MY_CREATE_APPWIDGET;

	/**
	 * Adds, saves and shows the widget when it has a drop cell or getSpace finds one. Otherwise it
	 * frees the host id and shows a toast, without resetting the drag.
	 */
	public void completeAddAppWidget(AppItem widget, int widgetId) {
		logd("completeAddAppWidget widgetId:" + widgetId);
		AppItem_OnDesk itemDesk = new AppItem_OnDesk(widget);
		itemDesk.mUID = UUID.randomUUID();
		itemDesk.mItemType = AppItem.ITEM_TYPE_WIDGET;
		itemDesk.mWidgetId = widgetId;
		itemDesk.mScreenIndex = mLauncher.mScrollDesk.getPageCurrentIndex();
		itemDesk.mCellX = mWidgetCellX;
		itemDesk.mCellY = mWidgetCellY;
		// When both cells are set, the || skips getSpace entirely.
		if (((mWidgetCellX >= 0) && (mWidgetCellY >= 0))
				|| getSpace(widget, itemDesk)) {
			mApplication.mlistDesks.add(itemDesk);
			MySet.Desk_Save(mLauncher, mApplication.mlistDesks);
			mLauncher.DeskAddWidget(itemDesk);
			mLauncher.setDeskEvent(ActiLauncher.EVENT_NONE);
			DragReset();
		} else {
			mLauncher.mWidgetHost.deleteAppWidgetId(widgetId);
			Toast t = Toast.makeText(mLauncher, R.string.no_space,
					Toast.LENGTH_SHORT);
			t.show();
		}
	}

	/**
	 * First-fit scan, row by row and left to right. It returns the first cell whose widget-sized
	 * rectangle fits inside the page and overlaps no visible child, and writes that cell into
	 * itemDesk. A row whose bottom overflows ends the whole search, since later rows lie lower; an
	 * overflowing column ends only that row.
	 */
	private boolean getSpace(AppItem widget, AppItem_OnDesk itemDesk) {
		ViewGroup vGroup = (ViewGroup) mLauncher.mScrollDesk.getPageCurrent();
		Rect rectSpace;
		int w = mLauncher.OnDeskLocateWidth(widget.mWidth);
		int h = mLauncher.OnDeskLocateHeight(widget.mHeight);
		int x, y;
		for (int cy = 0; cy < mApplication.mWindowCellY; cy++) {
			y = mLauncher.OnDeskLocateY(cy);
			if (y + h > vGroup.getHeight())
				break;
			for (int cx = 0; cx < mApplication.mWindowCellX; cx++) {
				x = mLauncher.OnDeskLocateX(cx);
				if (x + w > vGroup.getWidth()) {
					break;
				}
				rectSpace = new Rect(x, y, x + w, y + h);
				if (checkSpace(vGroup,rectSpace)) {
					itemDesk.mCellX = cx;
					itemDesk.mCellY = cy;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares rectSpace with each child's getLeft/getTop/getRight/getBottom, which are in the
	 * page's own coordinates. INVISIBLE and GONE children never block. An empty page returns true,
	 * and Rect.intersects ignores rectangles that only share an edge.
	 */
	private boolean checkSpace(ViewGroup vGroup, Rect rectSpace) {
		for (int i = 0; i < vGroup.getChildCount(); i++) {
			View view = vGroup.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				if (rectSpace.intersects(view.getLeft(), view.getTop(),
						view.getRight(), view.getBottom())) {
					return false;
				}
			}
		}
		return true;
	}

	// ---------- drag view ------------------------------------
	int mTouchDownX = 0, mTouchDownY = 0;

	private void setTouchOffset(int[] dragLocation) {
		mDragView.mTouchOffsetX = mTouchDownX - dragLocation[0];
		mDragView.mTouchOffsetY = mTouchDownY - dragLocation[1];
	}

	/**
	 * Must be called on touch-down, before DragStart reads the stored point.
	 */
	void setTouchDownPoint(MotionEvent event) {
		mTouchDownX = (int) event.getX();
		mTouchDownY = (int) event.getY();
	}
}
