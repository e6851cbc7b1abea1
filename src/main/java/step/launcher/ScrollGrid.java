/*
 * Shows a list of application or widget items as a grid of equal-sized cells that scrolls along
 * one axis by dragging and flinging. init(int, List, int, int) stores the items and cell counts
 * and builds one child view per item, each wired to shared click forwarders. onMeasure gives every
 * child one cell, and onLayout places the children and computes how far the content can scroll.
 * Touch handling intercepts a gesture once it moves past the slop along the scroll axis, drags
 * with scrollBy, and on release starts a Scroller whose steps computeScroll clamps to the range.
 * init(int, List, int, int) must run with nonzero cell counts before the first measure, since both
 * passes divide by them.
 */
package step.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.List;

//universal scroll grid
public class ScrollGrid extends ViewGroup
{
	// event handle
	OnItemClickListener onItemClickListener;
	OnItemLongClickListener onItemLongClickListener;

	/**
	 * Callers receive the tapped child view, and can read its AppItem from the R.id.tag_source tag
	 * set in getGridCellView.
	 */
	interface OnItemClickListener
	{
		public void OnItemClick(View viewItem);
	};

	interface OnItemLongClickListener
	{
		/**
		 * The returned value becomes the result of onLongClick, so true consumes the long press.
		 */
		public boolean OnItemLongClick(View viewItem);
	};

	void logd(String s)
	{
	}

	// args
	private ScrollBar mScrollBar = null;
	private Scroller mScroller;
	/**
	 * Multiplier that turns release velocity in pixels per second into a fling distance in pixels.
	 */
	private float mScrollerSpeed = 0.12f;
	private VelocityTracker mVelocityTracker;
	private boolean mIsMoved = false;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Largest scroll offsets, recomputed by every onLayout pass and used by computeScroll as the
	 * clamp bounds.
	 */
	private int scrollYmax;
	private int scrollXmax;
	private int velocityX;
	private int velocityY;


	public ScrollGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ScrollGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	LauncherApplication mApplication;

	private void init(Context context)
	{
		mScroller = new Scroller(context);
		
        // The cast throws ClassCastException unless the application object is a
        // LauncherApplication, which builds the cell views.
        mApplication = (LauncherApplication) context.getApplicationContext();

		// Movement in pixels that a finger must exceed before a gesture counts as a scroll.
		mTouchSlop = getResources().getInteger(R.integer.TouchSlop);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		logd("onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Cell sizes are fractions of the given size, so both dimensions must be fixed by the
		// parent.
		if (widthMode != MeasureSpec.EXACTLY)
		{
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY)
		{
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int count = getChildCount();

		int i = 0;
		// Integer division leaves any remainder unused: a width of 481 with mCellX of 4 gives
		// 120-pixel cells and one spare pixel.
		int cellWidth = width / mCellX;
		int cellHeight = height / mCellY;
		for (i = 0; i < count; i++)
		{
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(cellWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight,
							MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		logd("onLayout:change:" + changed);

		//layout scroll children
		scrollXmax=0;
		// Reset so that with no children both maxima end at 0 and nothing scrolls.
		scrollYmax=0;
		int childCount = getChildCount();
		int cellWidth = getMeasuredWidth() / mCellX;
		int cellHeight = getMeasuredHeight() / mCellY;

		int top = 0;
		int left = 0;

		for (int i = 0; i < childCount; i++)
		{
			if (mScrollMode == Scroll_Mode_Horizontal)
			{
				// fill columns of mCellY cells, left to right
				int page_id = i / mCellY;
				// page_id is the column and x_id the row: with mCellY of 4, child 9 lands in
				// column 2, row 1.
				int x_id = i % mCellY;

				left = cellWidth * page_id;
				top = cellHeight * x_id;

				// record maxscroll
				scrollXmax = left;
			} 
			else if (mScrollMode == Scroll_Mode_Vertical)
			{
				int x_id = i % mCellX;
				// Rows fill left to right: with mCellX of 4, child 9 sits at column 1, row 2.
				int y_id = i / mCellX;

				left = cellWidth * x_id;
				top = cellHeight * y_id;

				// record maxscroll
				scrollYmax = top;
			}

			// place child
			getChildAt(i).layout(left, top,
					left + getChildAt(i).getMeasuredWidth(),
							top + getChildAt(i).getMeasuredHeight());
		}

		// The offset of the last cell plus one cell, minus the viewport, gives the scroll range:
		// 20 children, mCellY of 4, 120-pixel cells and a 480-pixel width put the last column at
		// 480, so scrollXmax is 480 + 120 - 480 = 120.
		scrollXmax = Math.max(0, scrollXmax + cellWidth -getMeasuredWidth());
		scrollYmax = Math.max(0, scrollYmax + cellHeight -getMeasuredHeight());
	}

	@Override
	public void computeScroll()
	{
		// Runs only while the Scroller animates, and invalidate requests the next frame, so this
		// loop ends when the fling finishes.
		if (mScroller.computeScrollOffset())
		{
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			// clamp to scroll range
			x= Math.max(0, Math.min(x, scrollXmax));
			// The clamp also pulls back any position a drag left outside the range, on the fling's
			// first step.
			y= Math.max(0, Math.min(y, scrollYmax));
			
			scrollTo(x, y);

			computeScroll_too();

			invalidate();
		}
	}
	
	private void computeScroll_too()
	{
	}

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		logd("onIntercept "+getClass()+","+ev.getAction());

		/*
		 * Always handle the touch event till ACTION_UP. The flow as
		 * below: ACTION_DOWN-->ACTION_MOVE~~~~~~~~~~~
		 * 
		 * So, when a ACTION_DOWN occurs, don't intercept the touch, then if
		 * after a ACTION_MOVE, the touch will be intercepted. In other word, if
		 * you want to intercept all the touches, always record the
		 * ACTION_DOWN's postion (mLastMotionX, mLastMotionY), then calculate
		 * the MOTION_MOVE's distance to decide to intercept or not. => if you
		 * intercept all touches, no click event will take affect.
		 */

		// Only intercept the touch after a ACTION_MOVE happened
		final int action = ev.getAction();
		// Once a scroll has started, every further move goes straight to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE)	&& (mTouchState != TOUCH_STATE_REST))
		{
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands while a fling is still running starts in the scrolling state and
			// is taken from the children.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST	: TOUCH_STATE_SCROLLING;
			break;

			/*
			 * Intercept the touch event once the finger has moved beyond the
			 * touch slop along the scroll direction => so start scrolling now.
			 */
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);
			
			// The gesture must pass the slop on the scroll axis while staying under it on the
			// other axis, so a diagonal move of 20 pixels each way with a slop of 10 is not
			// intercepted.
			if (mScrollMode == Scroll_Mode_Horizontal && 
				Math.abs(yDiff) < mTouchSlop &&  xDiff> mTouchSlop
					) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mScrollMode == Scroll_Mode_Vertical && 
					Math.abs(xDiff) < mTouchSlop && yDiff> mTouchSlop ) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Returning true takes the rest of the gesture from the children and cancels their pending
		// click.
		return (mTouchState != TOUCH_STATE_REST) ? true : super
				.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		logd("onTouch "+getClass()+","+event.getAction()+",getX "+event.getX()+",getY "+event.getY());
		
		// The tracker is created on first use and kept for later gestures, being cleared on each
		// ACTION_DOWN.
		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			mVelocityTracker.clear();


			// Touching during a fling stops it where it is.
			if (!mScroller.isFinished())
			{
				mScroller.abortAnimation();
			}


			mLastMotionX = x;
			mLastMotionY = y;
			mIsMoved = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if(!mIsMoved&&(Math.abs(event.getX() - mLastMotionX) > mTouchSlop 
					|| Math.abs(event.getY() - mLastMotionY) > mTouchSlop))
			{
				mIsMoved = true;
			}

			// The drag moves the content by the finger's change since the last event along the
			// scroll axis only, then records the new position for the next delta.
			if (mScrollMode == Scroll_Mode_Horizontal) {
				scrollBy((int) (mLastMotionX - x), 0);
				mLastMotionX = x;
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				scrollBy(0, (int) (mLastMotionY - y));
				mLastMotionY = y;
			}

			computeScroll_too();
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			// With 1000 the velocity is in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);

			if (mScrollMode == Scroll_Mode_Horizontal) {
				velocityX = (int) velocityTracker.getXVelocity();

				if (!mScroller.isFinished())
				{
					mScroller.abortAnimation();
				}

				// fling by a distance proportional to the velocity
				int scrollX = (int) (-velocityX * mScrollerSpeed);
				// The distance runs opposite to the finger velocity and the duration is twice the
				// distance in milliseconds: a velocity of -2000 gives 240 pixels over 480 ms.
				mScroller.startScroll(getScrollX(), 0, scrollX, 0,
						Math.abs(scrollX) * 2);
				invalidate();
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				velocityY = (int) velocityTracker.getYVelocity();

				if (!mScroller.isFinished())
				{
					mScroller.abortAnimation();
				}

				int scrollY = (int) (-velocityY * mScrollerSpeed);
				mScroller
						.startScroll(0, getScrollY(), 0, scrollY, Math.abs(scrollY) * 2);
				invalidate();
			}

			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this view for the whole
		// gesture.
		return true;
	}

	int mAppItemType;
	public final static int Scroll_Mode_Horizontal = 1;
	public final static int Scroll_Mode_Vertical = 2;
	public int mScrollMode = Scroll_Mode_Vertical;
	private int mCellX;
	private int mCellY;
	List<AppItem> mlistApps;

	/**
	 * Replaces all existing children, and sets the cell counts that onMeasure and onLayout divide
	 * by.
	 */
	public void init(int appItemType,  List<AppItem> listApps, int cellX, int cellY)
	{
		// clear self
		removeAllViews();

		//init args
		mAppItemType= appItemType;
		mlistApps = listApps;

		//init mode
		this.mCellX = cellX;
		this.mCellY = cellY;

		// add grid cells view
		for (int i = 0; i < mlistApps.size(); i++)
		{
			AppItem ai = listApps.get(i);
			View v = getGridCellView(ai);
			addView(v);
		}
	}

	//draw cell view
	int mGridItem_BackgroundResource = 0;

	/**
	 * Builds the child view for one item by mAppItemType, not by the item itself, so every child
	 * in a grid has the same kind.
	 */
	private View getGridCellView(AppItem ai)
	{
		View view = null;

		// Only applications and widgets build a view. With any other type, view stays null and the
		// setTag call below throws.
		switch (mAppItemType)
		{
		case AppItem.ITEM_TYPE_APPLICATION:
			
			view = mApplication.getView_App(getContext(), ai, mGridItem_BackgroundResource, true);
			
			break;
		case AppItem.ITEM_TYPE_WIDGET:
			
			view = mApplication.getView_Widget(getContext(), ai);
			
			break;
		default:
			break;
		}

		// set source
		view.setTag(R.id.tag_source, ai);
		// Every child shares these two forwarders, which read the public listener fields at click
		// time, so the setters may run before or after init.
		view.setOnClickListener(mOnItemClickListener);
		view.setOnLongClickListener(mOnItemLongClickListener);
		
		return view;
	}

	private OnClickListener mOnItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(onItemClickListener!=null)
			{
				onItemClickListener.OnItemClick(view);
			}
		}
	};

	private OnLongClickListener mOnItemLongClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			// With no listener set the long press is not consumed, so the view's normal handling
			// continues.
			return onItemLongClickListener!=null?onItemLongClickListener.OnItemLongClick(view):false;
		}
	};

	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener)
	{
		this.onItemLongClickListener = onItemLongClickListener;
	}
}
