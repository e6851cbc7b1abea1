/*
 * Holds launcher-wide state computed once at startup: screen size in portrait terms, how many
 * desktop cells fit, their pixel sizes and paddings, and text and icon sizes from the display
 * density. onCreate fills these fields, registers ReceiverPackage, ReceiverMy and ServiceHeart,
 * and loads the saved desk items into mlistDesks. onTerminate unregisters the same three. The view
 * builders and getItemDeskFromList read this state, so they give real sizes only after onCreate
 * has run.
 */
package step.launcher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LauncherApplication extends Application
{
    private void logd(String s) {
    }

	public CrashHandler crashHandler;
	public ReceiverPackage mReceiverPackage;
	public ReceiverMy mReceiver;

	// app widgetHost
	private final int HOST_ID = 1024;

	// screen state
	boolean isACTION_SCREEN_OFF = false;
	boolean isLoadApps = false;
	boolean isLoadWidgets = false;

	// service
	private ServiceHeart mServiceHeart;
	ServiceCache mServiceCache;

	/**
	 * mServiceCache stays null until a binding to ServiceCache connects. The binder is cast to
	 * ServiceCache.BinderServiceCache, so only that local binder type is accepted, and a
	 * disconnect leaves the old reference in place.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceDisconnected(ComponentName className)
	    {
            logd("onService Disconnected");
	    }

	    public void onServiceConnected(ComponentName className, IBinder object)
	    {
            logd("onService Connected");

	        ServiceCache.BinderServiceCache sb = (ServiceCache.BinderServiceCache) object;
	        mServiceCache = sb.getService();
	    }
	  };  	
	
    // GLOBAL PARAMETER
    int mWindowStateBarHeight = 50;
    int mWindowWidth = 480;
    int mWindowHeight = 800;
    float mWindowDensity = 1.5f;
    
    int mWindowCellX = 4;
    int mWindowCellY = 5;
    
    int mWindowCellWidth = 72;
    int mWindowCellHeight = 88;

    int mCellPaddingLR = 0;  
    int mCellPaddingTB = 0;
    int mWindowTextSize = 12;

    int  mCellIconWidth = 56;
    int mMenuIconWidth = 36;

    boolean isWallpaperRefresh = false;
	
	List<AppItem_OnDesk> mlistDesks;

	@Override
	public void onCreate() 
	{
        logd("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

        crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

		// Ten pixels are added to the reflected status bar height; if reflection fails the base is
		// 0, so the reserved strip is just 10 pixels.
		mWindowStateBarHeight = getStatusBarHeight(this) + 10;
		
	    DisplayMetrics dm = this.getResources().getDisplayMetrics();
	    // Density must be stored before any dp2pix call below, since dp2pix multiplies by this
	    // field.
	    mWindowDensity = dm.density;
	    
	    mWindowWidth = dm.widthPixels;
	    mWindowHeight = dm.heightPixels;

        // Swaps so width is always the shorter side, keeping the grid laid out for portrait even
        // when started in landscape.
        if (mWindowWidth > mWindowHeight) {
            mWindowWidth = mWindowHeight;
            mWindowHeight = dm.widthPixels;
        }

	    mWindowCellWidth = dp2pix(72.0f);
	    mWindowCellHeight = dp2pix(88.0f);
	    
	    // Example at density 1.5 on 480x800 with a 48 pixel bar: cells are 108x132, so 480/108
	    // gives 4 columns and 752/132 gives 5 rows.
	    mWindowCellX = mWindowWidth / mWindowCellWidth;
	    mWindowCellY = (mWindowHeight - mWindowStateBarHeight) / mWindowCellHeight;
	    
	    //padding-left & right
	    mCellPaddingLR = (mWindowWidth - mWindowCellWidth * mWindowCellX) / (mWindowCellX * 2);
	    // Leftover width is split as padding on both sides of every column; in the example
	    // (480-432)/8 = 6. Under 3 pixels one column is dropped and the padding recomputed: width
	    // 440 gives 1, so 3 columns with (440-324)/6 = 19.
	    if (mCellPaddingLR < 3) {
	    	mWindowCellX --;
		    mCellPaddingLR = (mWindowWidth - mWindowCellWidth * mWindowCellX) / (mWindowCellX * 2);
	    }
	    
	    // Rows get the same treatment using the height below the status bar: (752-660)/10 = 9 in
	    // the example.
	    mCellPaddingTB = (mWindowHeight - mWindowStateBarHeight - mWindowCellHeight * mWindowCellY) / (mWindowCellY * 2);
	    if (mCellPaddingTB < 3) {
	    	mWindowCellY --;
			mCellPaddingTB = (mWindowHeight - mWindowStateBarHeight - mWindowCellHeight * mWindowCellY) / (mWindowCellY * 2);
		}
	    
	    // These sizes are in pixels; the views set text size with COMPLEX_UNIT_PX so it is not
	    // scaled a second time.
	    mWindowTextSize =dp2pix(12.0f);
	    mCellIconWidth =dp2pix(56.0f);
	    mMenuIconWidth =dp2pix(36.0f);
		
        logd(" mWindowDensity:" + mWindowDensity + " mWindowWidth:" + mWindowWidth + " mWindowHeight:"
                + mWindowHeight + " mWindowStateBarHeight" + mWindowStateBarHeight + " mWindowCellX:" + mWindowCellX
                + " mWindowCellY:" + mWindowCellY + " mWindowCellWidth:" + mWindowCellWidth + " mWindowCellHeight:"
                + mWindowCellHeight + " mCellPaddingLR:" + mCellPaddingLR + " mCellPaddingTB:" + mCellPaddingTB
                + " mWindowTextSize:" + mWindowTextSize + " mCellIconWidth:" + mCellIconWidth + " mMenuIconWidth:"
                + mMenuIconWidth);

		// Receivers and the helper are created only if absent but registered on every call.
		if (mReceiverPackage == null)
			mReceiverPackage = new ReceiverPackage();
        mReceiverPackage.register(this);
		
		if (mReceiver == null)
			mReceiver = new ReceiverMy();
		mReceiver.register(this);

		if (mServiceHeart == null)
			mServiceHeart = new ServiceHeart();
		mServiceHeart.register(this);
		
		mlistDesks = new ArrayList<AppItem_OnDesk>();
		MySet.Desk_Load(LauncherApplication.this, mlistDesks);

		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		logd("onTerminate");	
        if (mReceiverPackage != null)
        	mReceiverPackage.unRegister(this);
        if (mReceiver != null)
			mReceiver.unRegister(this);
        if (mServiceHeart != null)
			mServiceHeart.unRegister(this);

		super.onTerminate();
	}

	
	/**
	 * Reads the platform's internal status_bar_height dimen id by reflection and resolves it to
	 * pixels; any failure along the way is printed and 0 is returned.
	 */
	int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        try {  
            Class<?> c = Class.forName("com.android.internal.R$dimen");  
            Object obj = c.newInstance();  
            Field field = c.getField("status_bar_height");  
            int x = Integer.parseInt(field.get(obj).toString());  
            statusBarHeight = context.getResources().getDimensionPixelSize(x);  
        } catch (Exception e1) {  
            e1.printStackTrace();  
        }  
        return statusBarHeight;
    }
	
	
	/**
	 * Rounds to the nearest pixel: 72 dp at density 1.5 gives 108 + 0.5, truncated to 108.
	 */
	int dp2pix(float dp) {
		return (int) (mWindowDensity * dp + 0.5f);
	}
	
	
	/**
	 * Builds a vertical cell: a square icon of mCellIconWidth, optionally followed by a two-line
	 * bold label as wide as the cell plus its horizontal padding. Half of mCellPaddingLR goes on
	 * each side, and the full mCellPaddingTB goes only on top.
	 */
	View getView_App(Context context, AppItem itemApp,int background2Label,boolean isShowLabel)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundResource(R.drawable.selector); 
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(mCellPaddingLR / 2, mCellPaddingTB, mCellPaddingLR / 2, 0);
		
		ImageView image = new ImageView(context);
		image.setLayoutParams(new LinearLayout.LayoutParams(mCellIconWidth, mCellIconWidth));
		
		image.setScaleType(ScaleType.FIT_CENTER);
		image.setImageDrawable(itemApp.mIcon);
		layout.addView(image);
		
		if (isShowLabel == true)
		{
			TextView label = new TextView(context);
			label.setLayoutParams(new LinearLayout.LayoutParams(mWindowCellWidth + mCellPaddingLR, LinearLayout.LayoutParams.WRAP_CONTENT));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWindowTextSize);
			label.setTextColor(LauncherApplication.this.getResources().getColor(R.color.textview_textcolor));
			label.getPaint().setFakeBoldText(true);
			label.setLines(2);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setText(itemApp.mLabel);
			label.setBackgroundResource(background2Label);
			layout.addView(label);
		}
		
		return layout;
	}

	
	/**
	 * The label is added before the image, so it sits above it, and the image fills the rest
	 * aligned to its start. Unlike getView_App the label is always shown and gets no extra
	 * background.
	 */
	View getView_Widget (Context context, AppItem itemApp)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundResource(R.drawable.selector); 
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(mCellPaddingLR / 2, mCellPaddingTB, mCellPaddingLR / 2, 0);
		
		ImageView image = new ImageView(context);
		image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		image.setScaleType(ScaleType.FIT_START);
		image.setImageDrawable(itemApp.mIcon);

		TextView label = new TextView(context);
		label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWindowTextSize);
		label.setTextColor(LauncherApplication.this.getResources().getColor(R.color.textview_textcolor));
		label.getPaint().setFakeBoldText(true);
		label.setLines(2);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setText(itemApp.mLabel);
		
		layout.addView(label);
		layout.addView(image);
		return layout;
	}

	/**
	 * Linear search by UUID equality; returns the first match, or null when no desk item has that
	 * id.
	 */
	AppItem_OnDesk getItemDeskFromList(UUID itemUID) {
		for (int i = 0; i < mlistDesks.size(); i++) {
			AppItem_OnDesk currData = mlistDesks.get(i);
			if (currData.mUID.equals(itemUID)) {
				return currData;
			}
		}
		return null;
	}

}
