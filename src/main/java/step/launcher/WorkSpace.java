package step.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root of the launcher layout. It records every touch-down for the drag controller and, while a
 * drag runs, takes the gesture from its children and hands it to the controller.
 */
public class WorkSpace extends RelativeLayout {
	DragController mDragController;

	public WorkSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragController.setTouchDownPoint(ev);
		}
		return mDragController.mDragEvent != DragController.DragEvent_None;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragController.mDragEvent == DragController.DragEvent_None) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragController.DragMove(ev);
			break;
		case MotionEvent.ACTION_UP:
			mDragController.DragEnd(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragController.DragCancel();
			break;
		}
		return true;
	}
}
