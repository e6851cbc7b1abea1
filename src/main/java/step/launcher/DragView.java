/*
 * ImageView moved by setX/setY inside its parent. DragController uses one instance as the floating
 * drag image and another as the preview snapped to the grid.
 */
package step.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

public class DragView extends ImageView {
	int mTouchOffsetX=0, mTouchOffsetY=0;
	int	mCellX, mCellY;	
	private LauncherApplication mApplication;
	
	public DragView(Context context) {
		super(context);
		mApplication=((LauncherApplication)context.getApplicationContext());
	}	
	
	/**
	 * Puts the top-left corner 10 px up and left of the point, clamped so the view stays inside
	 * its parent.
	 */
	void onDragStart(int moveX,int moveY){
		View p = (View) getParent();
		int x=moveX-10;
		int y=moveY-10;

		x=Math.min(x, p.getWidth()-getWidth());
		y=Math.min(y, p.getHeight()-getHeight());
		x=Math.max(x, 0);
		y=Math.max(y, 0);

		setX(x);
		setY(y);
	}	
	
	void onDragMove(int moveX,int moveY){
		View p = (View) getParent();
		int x=moveX-mTouchOffsetX-10;
		int y=moveY-mTouchOffsetY-10;

		x=Math.min(x, p.getWidth()-getWidth());
		y=Math.min(y, p.getHeight()-getHeight());
		x=Math.max(x, 0);
		y=Math.max(y, 0);

		setX(x);
		setY(y);
	}
	
	/**
	 * Rounds to the nearest cell, then clamps into rectParent. With cellw 100 and x 160,
	 * (50+160)/100 gives cell 2 and rx = 200 + mCellPaddingLR/2.
	 */
	void locateXY(Rect rectParent, int x, int y){
		// 设置边界
		int cellw=mApplication.mWindowCellWidth+mApplication.mCellPaddingLR*2;
		mCellX=(cellw/2+x)/cellw;
		int rx=mCellX*cellw+mApplication.mCellPaddingLR/2;
		rx=Math.min(rx,rectParent.right-cellw-mApplication.mCellPaddingLR/2);
		setX(Math.max(rx,rectParent.left+mApplication.mCellPaddingLR/2));
					
		int cellh=mApplication.mWindowCellHeight+mApplication.mCellPaddingTB*2;
		mCellY=(cellh/2+y)/cellh;
		int ry=mCellY*cellh+mApplication.mCellPaddingTB/2;				
		ry=Math.min(ry,rectParent.bottom-cellh-mApplication.mCellPaddingTB/2);
		setY(Math.max(ry,rectParent.top+mApplication.mCellPaddingTB/2));		
	}
}
