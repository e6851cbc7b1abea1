/*
 * LinearLayout that hands Back and Menu key events to a separately set listener instead of normal
 * dispatch, whenever that listener is set.
 */
package step.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutAdMob extends LinearLayout
{
	private View.OnKeyListener mOnKeyListenerAdMob;
	
	public LinearLayoutAdMob(Context context) {
		super(context);
	}

	public LinearLayoutAdMob(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LinearLayoutAdMob(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Both down and up events of these keys reach the listener, and returning true keeps them
		// from children; with no listener, or for other keys, normal dispatch runs.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU) && mOnKeyListenerAdMob != null)
		{
			mOnKeyListenerAdMob.onKey(this, event.getKeyCode(), event);
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(event);
		}
	}
	
	public void setOnKeyListenerAdMob(OnKeyListener listener)
	{
		mOnKeyListenerAdMob = listener;
	}
}
