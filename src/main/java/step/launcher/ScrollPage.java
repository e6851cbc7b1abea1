/*
 * Shows the child views one page at a time, laid out side by side or stacked according to
 * mScrollMode, and lets the user drag and fling between them with wrap-around from the last page
 * to the first and back. onInterceptTouchEvent decides when a drag starts. onTouchEvent moves the
 * content with scrollBy and, on release, picks a target page through snapToChild or
 * snapToDestination, which start a Scroller animation. computeScroll steps that animation each
 * frame, and dispatchDraw paints a copy of the first or last page past either end so the wrap
 * looks continuous. mIndexCur is shared by all of these and may briefly be -1 or the child count
 * while a wrap snap runs, and every scroll change is reported through computeScroll_too.
 */
package step.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Date;

public class ScrollPage extends ViewGroup // 一个液晶屏
{
	private void logd(String msg) {
	}
	
	// 滚轮变化runnable
	public static interface ComputeScroll_Runnable {
		public void ComputeScroll(ScrollPage scroll, int scrollX, int scrollY);
	}
	/**
	 * Optional listener; ComputeScroll receives this view and its scroll offsets after each
	 * animation frame, each drag move and each setToPage jump.
	 */
	public ComputeScroll_Runnable mComputeScroll_Runnable;
	
	// 和滚轮整合
	private ScrollBar mScrollBar = null;
	
	private Scroller mScroller;
	/**
	 * During a wrap-around snap this holds -1 (moving before page 0) or getChildCount() (moving
	 * past the last page), and computeScroll maps it back to the last page or to 0 when the
	 * animation lands.
	 */
	public int mIndexCur; // 当前的屏序号，0开始
	/**
	 * Only read at init and by snapToDefaultPage, so changing it later does not move mIndexCur by
	 * itself.
	 */
	public int mIndexDefault = 0; // 默认的屏序号，0开始
	
	// 滚动模式
	public static final int Scroll_Mode_Horizontal = 1; // 水平模式
	public static final int Scroll_Mode_Vertical = 2; // 垂直模式
	public int mScrollMode = Scroll_Mode_Horizontal; 
	
	//touch 抬起的时象素速度
	private int velocityX; // 水平移动上的                                                                                                              速度
	private int velocityY; // 垂直移动上的速度

	/**
	 * Measured in pixels per second, because onTouchEvent computes velocity with a 1000 ms unit.
	 */
	private static final int SNAP_VELOCITY = 600; // 当moveEvent的速度大于这个值的时候，才让滚轴去继续滚动，否则滚回到滚轮成为整倍数时停止

	private float mLastMotionX;
	private float mLastMotionY;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mTouchState = TOUCH_STATE_REST;

	private int mTouchSlop; // touch阈值

	private VelocityTracker mVelocityTracker;
	
	private boolean mIsMoved = false;
	private Date mLastMotionTime;
	private int mLongPressTimeout;
	
	public ScrollPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ScrollPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * mIndexCur starts at mIndexDefault, which is still 0 here because the field initializer runs
	 * before the constructor body and no setter can run earlier.
	 */
	private void init(Context context) {
		mScroller = new Scroller(context);
		mIndexCur = mIndexDefault;
		
		mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		mTouchSlop = getResources().getInteger(R.integer.TouchSlop);
	}
	
	// 决策所有子视图绘制的宽度和高度，通过多次调用measure方法来完成
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        logd("onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Both dimensions must be EXACTLY, otherwise measuring fails with IllegalStateException,
		// so the parent has to give this view fixed sizes.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// A child's own non-negative layout width or height is used as is, while the negative
			// MATCH_PARENT and WRAP_CONTENT constants both fall back to this view's full size;
			// every child is then measured exactly.
			int pwidth = child.getLayoutParams().width >= 0 ? child
					.getLayoutParams().width : width;
			int pheight = child.getLayoutParams().height >= 0 ? child
					.getLayoutParams().height : height;
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(pwidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(pheight,
							MeasureSpec.EXACTLY));
		}
	}
	
	// 调整子视图位置，通过调用layout方法来完成，layout方法会调用onLayout方法，使之递归
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		logd("onLayout:change:" + changed);
		// Children are placed end to end from 0 along the scroll axis, each taking its measured
		// size, and GONE children take no room, so page offsets are a running sum; for example,
		// three 480-wide pages sit at 0, 480 and 960.
		int childLeft = 0;
		int childTop = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				if (mScrollMode == Scroll_Mode_Horizontal) {
					final int childWidth = childView.getMeasuredWidth();
					childView.layout(childLeft, 0, childLeft + childWidth,
							childView.getMeasuredHeight());
					childLeft += childWidth;
				}
				if (mScrollMode == Scroll_Mode_Vertical) {
					
					final int childHeight = childView.getMeasuredHeight();
					childView.layout(0, childTop, childView.getMeasuredWidth(),
							childTop + childHeight);
					
					childTop += childHeight;
				}
			}
		}// 初始化默认轮为零
		// After a size change page offsets move, so scroll back onto the current page, if any.
		if (changed && getChildCount() > 0) {
			if (mScrollMode == Scroll_Mode_Horizontal) {
				scrollTo(getChildAt(mIndexCur).getLeft(), 0);
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				scrollTo(0, getChildAt(mIndexCur).getTop());
			}
		}
	}

	// 绘制主视图以及Fading Edge和装饰物
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		// The last child's right or bottom edge is the total length of all pages.
		View viewLast = getChildAt(getChildCount()-1);
		// A negative scroll means the view is left of page 0, so the last page is drawn one page
		// width left of 0; a scroll past the last page's left edge would show empty space, so page
		// 0 is drawn starting at the last page's right edge.
		if (mScrollMode == Scroll_Mode_Horizontal) {
			int currentScreen = getScrollX();
			if (currentScreen < 0) {
				canvas.save();
				canvas.translate(-viewLast.getWidth(), 0);
				canvas.clipRect(0, 0, viewLast.getWidth(), getBottom());
				viewLast.draw(canvas);
				canvas.restore();
			} else if (currentScreen > viewLast.getLeft()) {
				View view0 = getChildAt(0);
				canvas.save();
				canvas.translate(viewLast.getRight(), 0);
				canvas.clipRect(0, 0, view0.getWidth(), view0.getHeight());
				view0.draw(canvas);
				canvas.restore();
			}
		}
		// Vertical mode uses the same wrap drawing, with the last page drawn above 0 and page 0
		// drawn below the last page's bottom.
		if (mScrollMode == Scroll_Mode_Vertical) {
			int currentScreenTop = getScrollY();
			if (currentScreenTop < 0) {
				canvas.save();
				canvas.translate(0, -viewLast.getHeight());
				canvas.clipRect(0, 0, getRight(), viewLast.getHeight());
				viewLast.draw(canvas);
				canvas.restore();
			} else if (currentScreenTop > viewLast.getTop()) {
				View view0 = getChildAt(0);
				canvas.save();
				canvas.translate(0, viewLast.getBottom());
				canvas.clipRect(0, 0, view0.getWidth(), view0.getHeight());
				view0.draw(canvas);
				canvas.restore();
			}
		}
	}

	// 动画处理，滚轮的画面持续移动的场合
	@Override
	public void computeScroll() {
		// Runs each frame while an animation started by snapToChild is active; the invalidate at
		// the end requests the next frame.
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();//这个怎么获得的？？？
			int y = mScroller.getCurrY();
			View viewLast = getChildAt(getChildCount()-1);
			// The target rx is -lastWidth for a wrap before page 0, the total length for a wrap
			// past the last page, and otherwise the page's left edge. Within 10 px the animation
			// is cut off, x is set exactly and a wrap index becomes a real one. Example: with
			// three 480-wide pages, a fling right from page 0 targets -480; on landing mIndexCur
			// becomes 2 and the fold below turns -480 into 960, page 2's left edge.
			if (mScrollMode == Scroll_Mode_Horizontal) {
				int rx = 0;
				if (mIndexCur == -1) {
					rx = -viewLast.getWidth();
				} else if (mIndexCur == getChildCount()) {
					rx = viewLast.getRight();
				} else {
					rx = getChildAt(mIndexCur).getLeft();
				}
				if (Math.abs(x - rx) < 10) {
					x = rx;
					if (mIndexCur == -1) {
						mIndexCur = getChildCount() - 1;
					} else if (mIndexCur == getChildCount()) {
						mIndexCur = 0;
					}
					mScroller.abortAnimation();
				}
				// An offset at or below -lastWidth is moved up by the total length (the last
				// page's right edge), and one at or beyond the total length is moved down by it,
				// so the scroll ends up over real pages.
				if (x <= -viewLast.getWidth()) {
					x += viewLast.getRight();
				}
				if (x >= viewLast.getRight()) {
					x -= viewLast.getRight();
				}
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				int ry = 0;
				if (mIndexCur == -1) {
					ry = -viewLast.getHeight();
				} else if (mIndexCur == getChildCount()) {
					ry = viewLast.getBottom();
				} else {
					ry = getChildAt(mIndexCur).getTop();
				}
				if (Math.abs(y - ry) < 10) {
					y = ry;
					if (mIndexCur == -1) {
						mIndexCur = getChildCount() - 1;
					} else if (mIndexCur == getChildCount()) {
						mIndexCur = 0;
					}
					mScroller.abortAnimation();
				}
				if (y <= -viewLast.getHeight()) {
					y += viewLast.getBottom();
				}
				if (y >= viewLast.getBottom()) {
					y -= viewLast.getBottom();
				}
			}
			
			scrollTo(x, y);
			
			// Listeners see the offsets after scrollTo, so they get the folded value.
			computeScroll_too();
			
			invalidate(); // 重绘
		}
	}

	/**
	 * Pushes mIndexCur to the scroll bar and the current offsets to the listener, skipping
	 * whichever is null; in the middle of a wrap the index passed can be -1 or the child count.
	 */
	private void computeScroll_too() {
		if (mScrollBar != null) {
			mScrollBar.changeSelectedPoint(mIndexCur);
		}
		if (mComputeScroll_Runnable != null) {
			mComputeScroll_Runnable.ComputeScroll(this, getScrollX(), getScrollY());
		}
	}
	
	// 接管子口的事件响应，通常在特殊的布局中才用的着
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		logd("onIntercept " + this.getClass() + "," + ev.getAction());
		final int action = ev.getAction();
		// 已在滚动中的移动事件直接拦截
		final boolean isScrolling = (mTouchState != TOUCH_STATE_REST);
		// Once a drag or animation owns the gesture, moves are taken at once without the slop
		// test.
		if (((action == MotionEvent.ACTION_MOVE) && isScrolling)) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();//当前的坐标
		switch (action) {
		case MotionEvent.ACTION_DOWN://这个主要是记录lastMotionX是什么值
			// 初始化下mLastMotionX，如果用户直接点击而没有滑动，那么mLastMotionX会重置，这个基准线设置的很关键
			setIndexCur();
			mLastMotionX = x;
			mLastMotionY = y;
			// If an animation is still running, the down event is intercepted, so the gesture goes
			// to onTouchEvent, whose down handling aborts the animation.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING; //动画没有完成  所以touchstate为1
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_MOVE:
			// 准点触屏的判断，可以看出，x的滑动在达到一个值的时候滑动距离并不是由所有的滑动事件决定的，而和y的
			// 也有关系，是否满足滚动条件
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);
			
			if (mScrollMode == Scroll_Mode_Horizontal && Math.abs(yDiff) < mTouchSlop && xDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mScrollMode == Scroll_Mode_Vertical && Math.abs(xDiff) < mTouchSlop && yDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		}
		// Until a drag starts, the superclass decides, so children keep receiving the events.
		if (mTouchState == TOUCH_STATE_REST) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { //处理小区域的
		logd("onTouch " + this.getClass() + "," + event.getAction() 
				+",getX "+ event.getX()+",getY "+ event.getY());

		// The tracker is obtained on the first touch and kept for later gestures; ACTION_DOWN
		// clears it so the velocity covers only one gesture.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();//touch的状态，开始，移动，抬起
		final float x = event.getX();
		final float y = event.getY();//当前坐标

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mVelocityTracker.clear();//touch开始重设
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			mLastMotionTime = new Date();
			mIsMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 现在是打算集成 PopWindow的显示那么在滑动过程中就不能显示拖动的图片
			if (!mIsMoved) {
				if (Math.abs(event.getX()-mLastMotionX) > mTouchSlop
					|| Math.abs(event.getY()-mLastMotionY) > mTouchSlop) {
					mIsMoved = true;
				}
			}
			// Content moves by the finger's change since the last event, so a drag 30 px left
			// scrolls 30 px right. Nothing clamps the offset here, so a drag can run past either
			// end into the wrap area drawn by dispatchDraw.
			if (mScrollMode == Scroll_Mode_Horizontal) {
				int deltaX = (int) (mLastMotionX - x);
				scrollBy(deltaX, 0);
				mLastMotionX = x;
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				int deltaY = (int) (mLastMotionY - y);
				scrollBy(0, deltaY);
				mLastMotionY = y;
			}
			
			computeScroll_too();
			
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = mVelocityTracker;
			// Positive X velocity means the finger moves right, which goes to the previous page.
			// Faster than 600 px/s either way turns one page, and slower settles on the nearest
			// page; for example, 900 px/s from page 0 targets -1, a wrap to the last page.
			velocityTracker.computeCurrentVelocity(1000);
			if (mScrollMode == Scroll_Mode_Horizontal) {
				velocityX = (int) velocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY) {
					snapToChild(mIndexCur - 1);
				} else if (velocityX < -SNAP_VELOCITY) {
					snapToChild(mIndexCur + 1);
				} else {
					snapToDestination();
				}
			}
			if (mScrollMode == Scroll_Mode_Vertical) {
				velocityY = (int) velocityTracker.getYVelocity();
				if (velocityY > SNAP_VELOCITY) {
					snapToChild(mIndexCur - 1);
				} else if (velocityY < -SNAP_VELOCITY) {
					snapToChild(mIndexCur + 1);
				} else {
					snapToDestination();
				}
			}

			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	/**
	 * Folds an offset in the wrap zone back onto the real pages and sets mIndexCur to match. With
	 * three 480-wide pages, scrollX -200 becomes 1240 on page 2, and scrollX 1000 becomes -440 on
	 * page 0. It needs at least one child.
	 */
	private void setIndexCur() {
		View viewLast = getChildAt(getChildCount()-1);
		if (mScrollMode == Scroll_Mode_Horizontal) {
			if (getScrollX() < 0) {
				mIndexCur = getChildCount() - 1;
				setScrollX(getScrollX()+viewLast.getRight());
			}
			if (getScrollX() > viewLast.getLeft()) {
				mIndexCur = 0;
				setScrollX(getScrollX()-viewLast.getRight());
			}
		}
		if (mScrollMode == Scroll_Mode_Vertical) {
			if (getScrollY() < 0) {
				mIndexCur = getChildCount() - 1;
				setScrollY(getScrollY()+viewLast.getBottom());
			}
			if (getScrollY() > viewLast.getTop()) {
				mIndexCur = 0;
				setScrollY(getScrollY()-viewLast.getBottom());
			}
		}
	}
	
	// 滚动目标视图
	private void snapToChild(int whichChild) {
		// get the valid layout page
		int whichScreen = Math.max(-1, Math.min(whichChild, getChildCount()));
		// The target is clamped to -1 .. child count, with the two ends meaning a wrap before page
		// 0 or past the last page. Horizontal animation takes 2 ms per pixel, capped at 800 ms:
		// 200 px takes 400 ms and 480 px takes 800 ms.
		if (mScrollMode == Scroll_Mode_Horizontal) {
			int newX;
			if (whichScreen == -1) {
				newX = -getChildAt(getChildCount()-1).getWidth();
			} else if (whichScreen == getChildCount()) {
				newX = getChildAt(getChildCount()-1).getRight();
			} else {
				newX = getChildAt(whichScreen).getLeft();
			}
			if (getScrollX() != newX) {
				int delta = newX - getScrollX();
				mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta)*2, 800));
			}
		}
		// Vertical duration is 2 ms per pixel with no cap.
		if (mScrollMode == Scroll_Mode_Vertical) {
			int newY;
			if (whichScreen == -1) {
				newY = -getChildAt(getChildCount()-1).getHeight();
			} else if (whichScreen == getChildCount()) {
				newY = getChildAt(getChildCount()-1).getBottom();
			} else {
				newY = getChildAt(whichScreen).getTop();
			}
			if (getScrollY() != newY) {
				int delta = newY - getScrollY();
				mScroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta)*2);
			}
		}
		// The index is set before the animation runs, so it can hold a wrap value until
		// computeScroll lands; when no distance remains, no animation is started.
		mIndexCur = whichScreen;
		invalidate(); // redraw
	}
	
	// 滚动目标视图
	private void snapToDestination() {
		// Picks the page whose half-page band holds the offset. On 480-wide pages, from page 1
		// (left 480), scrollX 750 passes 720 and goes to page 2, scrollX 200 is below 240 and goes
		// to page 0, and anything between stays. A result of -1 or the child count becomes a wrap
		// in snapToChild.
		int whichChild = mIndexCur;
		final View curChild = getChildAt(mIndexCur);
		if (mScrollMode == Scroll_Mode_Horizontal) {
			final int cur = getScrollX();
			
			if (cur > curChild.getLeft() + curChild.getWidth() / 2) {
				whichChild++;
			}
			if (cur < curChild.getLeft() - curChild.getWidth() / 2) {
				whichChild--;
			}
		}
		if (mScrollMode == Scroll_Mode_Vertical) {
			final int cur = getScrollY();
			
			if (cur > curChild.getTop() + curChild.getHeight() / 2) {
				whichChild++;
			}
			if (cur < curChild.getTop() - curChild.getHeight() / 2) {
				whichChild--;
			}
		}
		snapToChild(whichChild);
	}

	/* 设置scrollBar，使之和滚轮整合
	 */
	public void setScrollBar(ScrollBar mScrollBar) {
		this.mScrollBar = mScrollBar;
	}
	
	/* 设置default页序号，这个可能是和launcher的真桌面相关的，有时真桌面不是第一页
	 */
	public void setPageDefaultIndex(int index) {
		// Only stored here; it takes effect on the next snapToDefaultPage.
		mIndexDefault = index;
	}
	
	/* 得到当前屏序号，0开始
	 */
	public int getPageCurrentIndex() {
		return mIndexCur;
	}
	
	public int getPageDefaultIndex() {
		return mIndexDefault;
	}
	
	/**
	 * Returns null while mIndexCur holds a wrap value, because getChildAt gives null for
	 * out-of-range indexes.
	 */
	public View getPageCurrent() {
		return getChildAt(mIndexCur);
	}
	
	/**
	 * Folds any wrap offset first so the animation starts from a real page, then animates to the
	 * default page.
	 */
	public void snapToDefaultPage() {
		setIndexCur();
		snapToChild(mIndexDefault);
	}
	
	public void setToPage(int whichPage) {
		// Jumps with no animation, and the clamp to 0 .. count-1 means wrap values never occur
		// here.
		mIndexCur = Math.max(0, Math.min(whichPage, getChildCount() - 1));//如果是负值的话，会不会不显示了
		if (mScrollMode == Scroll_Mode_Horizontal) {
			scrollTo(getChildAt(mIndexCur).getLeft(), 0);
		}
		if (mScrollMode == Scroll_Mode_Vertical) {
			scrollTo(0, getChildAt(mIndexCur).getTop());
		}
		
		computeScroll_too();
	}
}
