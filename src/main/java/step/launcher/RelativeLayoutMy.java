/*
 * A RelativeLayout whose touch interception can be decided by an outside listener instead of the
 * default rule.
 */
package step.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutMy extends RelativeLayout
{
	public interface OnInterceptTouchEventListener
	{
		boolean onInterceptTouchEvent(MotionEvent ev);
	}

	private OnInterceptTouchEventListener mOnInterceptTouchEventListener;

	public RelativeLayoutMy(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RelativeLayoutMy(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RelativeLayoutMy(Context context)
	{
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When a listener is set, its answer replaces the default, and true takes the gesture away
		// from child views. Setting null restores the default.
		if (mOnInterceptTouchEventListener != null)
		{
			return mOnInterceptTouchEventListener.onInterceptTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnInterceptTouchEventListener(
			OnInterceptTouchEventListener listener)
	{
		this.mOnInterceptTouchEventListener = listener;
	}
}
