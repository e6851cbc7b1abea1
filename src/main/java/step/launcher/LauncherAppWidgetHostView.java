/*
 * Hosts an app widget and adds long-press detection on top of the widget's own touch handling.
 * onInterceptTouchEvent records where a touch went down and posts a CheckForLongPress runnable
 * with the system long-press timeout. Lifting, cancelling or moving beyond the touch slop removes
 * that runnable again. When the runnable fires and performLongClick reports it handled,
 * mHasPerformedLongPress is set, and the next intercept call clears the flag and claims that event
 * for this view.
 */
package step.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class LauncherAppWidgetHostView extends AppWidgetHostView
{
    private void logd(String s)
    {
    }

    private LauncherApplication mApplication;
    private ActiLauncher mLauncher;
    private CheckForLongPress mPendingCheckForLongPress;

    private int mTouchSlop;

    private float mLastMotionX;
    private float mLastMotionY;

    private boolean mHasPerformedLongPress;
    private boolean mIsMoved;

    /**
     * The context must be an ActiLauncher whose application context is a LauncherApplication, or
     * the casts throw ClassCastException. The slop comes from an integer resource, not
     * ViewConfiguration.
     */
    public LauncherAppWidgetHostView(Context context) {
        super(context);
        mLauncher = (ActiLauncher) context;
        mApplication = (LauncherApplication) mLauncher.getApplicationContext();

        mTouchSlop = getResources().getInteger(R.integer.TouchSlop);

        setClickable(true);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = true;
        logd("onInterceptTouchEvent " + ev.getAction() + "," + mHasPerformedLongPress);

        // On this path intercept keeps its initial true; only the else branch recomputes it.
        if (mHasPerformedLongPress) {
            mHasPerformedLongPress = false;
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsMoved = false;
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();

                    postCheckForLongClick();

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Slop is checked per axis against the down position, and mIsMoved latches so
                    // the cancel runs once per gesture.
                    if (mIsMoved == false
                            && (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop || Math.abs(ev.getY() - mLastMotionY) > mTouchSlop)) {
                        mIsMoved = true;
                        cancelLongPress();
                    }
                    break;
            }

            // 處理widget長按及move
            if (mIsMoved == false && mHasPerformedLongPress == true)
                intercept = true;
            else
                intercept = false;
        }

        return intercept;
    }

    public boolean onTouchEvent(MotionEvent event) {
        logd("onTouchEvent " + event.getAction());
        // Up and cancel also clear the pending check here, because once events are intercepted
        // they arrive here rather than through onInterceptTouchEvent.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mPendingCheckForLongPress.rememberWindowAttachCount();
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Besides the framework cancel, this clears the long-press flag and removes any pending
     * runnable, so a timer left from ACTION_DOWN cannot fire after the finger lifts.
     */
    public void cancelLongPress() {
        super.cancelLongPress();
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress != null) {
            this.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    class CheckForLongPress implements Runnable {

        private int mOriginalWindowAttachCount;

        /**
         * Acts only if the touch has not moved, no long press ran yet and the window still has
         * focus. The attach count must also match, so a runnable posted before the view was
         * detached and reattached does nothing.
         */
        public void run() {
            if (mIsMoved == false && !mHasPerformedLongPress
                    && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount()) {

                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

    // Widget 不會接受焦點，使click, longClick正常動作
    @Override
    public int getDescendantFocusability() {
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }

    /**
     * When not clickable, reports the click as handled without running the click listener.
     */
    @Override
    public boolean performClick() {
        if (isClickable() == false)
            return true;
        else
            return super.performClick();
    }

}
