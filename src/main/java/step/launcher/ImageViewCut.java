/*
 * Crop frame over an image. It shades everything outside mRectCut, lets one finger drag the frame
 * and two fingers pinch it, and keeps the frame inside mRectMax. setRectMax must run before any
 * touch, since moving and zooming read mRectMax. The initial frame has the window's aspect ratio
 * and is centred.
 */
package step.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewCut extends ImageView{
	private LauncherApplication mApplication;

	/**
	 * Pinch sensitivity: the fraction of the frame size added per pixel of change in finger
	 * distance.
	 */
	private float speed = 0.004f;
	private Paint mPaint;
	public Rect mRectCut = new Rect();
	private Rect mRectMax;
	private float mDistance = 0;
	private float mDistance_New = 0;
	private float mTouchX = 0;
	private float mTouchY = 0;
	private int mEventMode = 0;
	private int Event_Move = 1;
	private int Event_Zoom = 2;
	
	public ImageViewCut(Context context) {
		super(context);
		mApplication=((LauncherApplication)context.getApplicationContext());
		mPaint=new Paint();		
		mPaint.setColor(this.getResources().getColor(R.color.background));		
	}

	/**
	 * The four bands outside the frame are painted first, and super.onDraw then draws the image
	 * over them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawRect(0, 0, getWidth(), mRectCut.top, mPaint);
		canvas.drawRect(0, mRectCut.top, mRectCut.left, mRectCut.bottom, mPaint);
		canvas.drawRect(mRectCut.right, mRectCut.top, getWidth(), mRectCut.bottom, mPaint);
		canvas.drawRect(0, mRectCut.bottom, getWidth(), getHeight(), mPaint);
		canvas.restore();
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so that a second finger shows up as
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mEventMode = Event_Move;
			mTouchX=event.getX();
			mTouchY=event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if(mEventMode == Event_Move ){
				onRectCut_Move(event.getX() - mTouchX, event.getY() - mTouchY);
				mTouchX=event.getX();
				mTouchY=event.getY();
			}
			if(mEventMode == Event_Zoom){
				mDistance_New=getDistance(event);
				updateSize(mDistance_New - mDistance);
				mDistance=mDistance_New;				
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mEventMode = Event_Zoom;
			mDistance=getDistance(event);
			break;
		// Lifting any finger ends the gesture, so the remaining finger does nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mEventMode = 0;
			break;
		}
		return true;
	}
	
	/**
	 * The move is applied only if the whole shifted frame stays inside mRectMax. Otherwise it is
	 * dropped, with no partial slide.
	 */
	public void onRectCut_Move(float offsetX, float offsetY) {
		int x = (int) offsetX;
		int y = (int) offsetY;
		int l = mRectCut.left + x;
		int t = mRectCut.top + y;
		int r = mRectCut.right + x;
		int b = mRectCut.bottom + y;
		if (l >= mRectMax.left && t >= mRectMax.top && r <= mRectMax.right && b <= mRectMax.bottom) {
			mRectCut.set(l,t,r,b);
			invalidate();
		}
	}
	
	/**
	 * Grows each side by size times delta times speed. For example, width 400 with delta 50 gives
	 * 80 per side, so the width becomes 560. A negative delta shrinks the frame, and a result
	 * outside mRectMax is rejected.
	 */
	private void updateSize(float deltaDistance) {
		int w = (int) ((mRectCut.width() * deltaDistance * speed));
		int h = (int) ((mRectCut.height() * deltaDistance * speed));
		int l = mRectCut.left - w;
		int t = mRectCut.top - h;
		int r = mRectCut.right + w;
		int b = mRectCut.bottom + h;
		if (l >= mRectMax.left && t >= mRectMax.top
				&& r <= mRectMax.right && b <= mRectMax.bottom) {
			mRectCut.set(l,t,r,b);
			invalidate();
		}
	}
	
	/**
	 * Needs two pointers, which holds only in zoom mode.
	 */
	private float getDistance(MotionEvent event) {
		return (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2)
				+ Math.pow(event.getY(0) - event.getY(1), 2));
	}	
	
	public void setRectMax(Rect rectMax) {
		mRectMax = rectMax;
		// s is the largest scale that fits the window inside mRectMax. For a 1080x1920 window and
		// a 540x1200 rectangle, s = min(0.5, 0.625) = 0.5, giving a 540x960 frame offset 120 px
		// down.
		float s=Math.min((float)mRectMax.width()/mApplication.mWindowWidth, (float)mRectMax.height()/mApplication.mWindowHeight);
		int w=(int)(mApplication.mWindowWidth*s);
		int h=(int)(mApplication.mWindowHeight*s);
		int x=mRectMax.left+(mRectMax.width()-w)/2;
		int y=mRectMax.top+(mRectMax.height()-h)/2;
		mRectCut.set(x, y, x + w, y + h);
	}
}
