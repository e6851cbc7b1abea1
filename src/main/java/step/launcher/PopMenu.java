/*
 * Builds the launcher's bottom pop-up menu: a grid of icon-and-title cells above an area that can
 * hold a short support message and an ad banner. The constructor inflates the layout, wires the
 * grid's adapter and click handling, and wraps the view in a PopupWindow. Show toggles that window
 * and Close dismisses it. Grid clicks start an activity, forward an action code to the
 * OnClickActionListener, or rebuild the ad area, and most of them close the menu afterward. The
 * banner is kept in mAdView so that admob_Destroy, which Close calls, can release it.
 */
package step.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PopMenu
{
    /**
     * Application object holding the shared pixel sizes used here: mMenuIconWidth for icons and
     * mWindowTextSize for text.
     */
    private LauncherApplication mApplication;

    private PopupWindow mPopupWindow;
    private View mPopMenuView;
    private GridView mGridSet;
    private ActiLauncher mLauncher;
    /**
     * Container for the support text and the banner; it also receives the back and menu keys that
     * close the menu.
     */
    private LinearLayoutAdMob mLayoutAD;

    /**
     * Receives ActionArray codes for the grid items the launcher itself must carry out; it may
     * stay null, and then those items only close the menu.
     */
    public OnClickActionListener onClickAction;

    private void logd (String info){
    }

    public PopMenu(Context context)
    {
        // The context must be the launcher activity, because it is cast here and later used to
        // start activities and to build views.
        mLauncher = (ActiLauncher) context;
        mApplication = (LauncherApplication) mLauncher.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopMenuView = inflater.inflate(R.layout.popmenu, null);
        LevelListDrawable menu_images = (LevelListDrawable) context
                .getResources().getDrawable(R.drawable.popmenu_image_list);
        String[] menu_titles = context.getResources().getStringArray(
                R.array.menu_item_name_array);

        mGridSet = (GridView) mPopMenuView.findViewById(R.id.popmenu_set);
        // The grid height is fixed rather than wrapped: twice the icon width plus six times the
        // text size. For example, 96 px icons and 20 px text give 192 + 120 = 312 px.
        mGridSet.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mApplication.mMenuIconWidth*2 +mApplication.mWindowTextSize*6));
        mGridSet.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming move events keeps the grid from scrolling, while down and up still
                // reach it, so taps still fire item clicks.
                if (MotionEvent.ACTION_MOVE == event.getAction())
                    return true;
                else
                    return false;
            }
        });
        mGridSet.setAdapter(new GridItemAdapter_Set(context, menu_titles,
                menu_images));
        mGridSet.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Position 0 rebuilds the ad area and leaves the menu open. Position 1 and any
                // position past 7 fall to default and do nothing. Every other handled position
                // acts and then closes the menu.
                switch (position)
                {
                    case 0:
                        admob_Destroy();
                        admob(mLayoutAD);
                        break;
                    case 2:
                        // Desktop editing is handed to the launcher through the listener instead
                        // of starting an activity here.
                        if (onClickAction!=null) onClickAction.OnAction(ActionArray.LAUNCHER_GOTO_EDIT);
                        Close();
                        break;
                    case 3:
                        mLauncher.startActivity(new Intent(mLauncher,ActiWallpaper.class));
                        Close();
                        break;
                    case 4:
                        if (onClickAction!=null) onClickAction.OnAction(ActionArray.APP_GOTO_SETTING);
                        Close();
                        break;
                    // Positions 5 and 6 open the system screens for managing apps and for general
                    // settings.
                    case 5:
                        mLauncher.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                        Close();
                        break;
                    case 6:
                        mLauncher.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        Close();
                        break;
                    case 7:
                        mLauncher.startActivity(new Intent(mLauncher,ActiAbout.class));
                        Close();
                        break;
                    default:
                        break;
                }
            }
        });

        // The window is full width and takes its height from content, so it is as tall as the grid
        // plus whatever the ad area holds.
        mPopupWindow = new PopupWindow(mPopMenuView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mLayoutAD = (LinearLayoutAdMob) mPopMenuView.findViewById(R.id.layoutAD);
        // Lets the ad area take focus in touch mode, so the key listener below can get key events.
        mLayoutAD.setFocusableInTouchMode(true);
        mLayoutAD.setOnKeyListenerAdMob(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                            Close();
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            Close();
                            break;

                    }
                }
                // Returns true for every key, down or up, so no key reaches other handlers while
                // this area has focus.
                return true;
            }
        });

    }

    // ///////////////////////////////////////////////////////////靜態類別區/////////
    private static class ActionArray
    {
        static final public int APP_GOTO_SETTING = 1;// 軟體設定

        static final public int LAUNCHER_GOTO_EDIT = 5;// 桌面設定-編輯桌面

    }

    /**
     * Callback for the menu actions the popup cannot carry out itself; the int is one of the
     * ActionArray codes.
     */
    public interface OnClickActionListener
    {
        public void OnAction(int action);
    }

    /**
     * The current banner, or null when none exists; admob_Destroy relies on null to make repeated
     * calls do nothing.
     */
    private AdView mAdView;
    private final String mAdMob_UnitID = "YOUR_ADMOB_UNIT_ID";

    /**
     * Appends a centered bold support message and a full-width banner to layoutParent, then
     * requests an ad with the emulator registered as a test device. Call admob_Destroy first when
     * rebuilding, as item 0 does, or a second message and banner are added.
     */
    public void admob(ViewGroup layoutParent)
    {
        TextView textInfo=new TextView(mLauncher);
        // The text size is in raw pixels, matching the grid titles.
        textInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,mApplication.mWindowTextSize);
        textInfo.setTextColor(mLauncher.getResources().getColor(R.color.textview_textcolor));
        textInfo.getPaint().setFakeBoldText(true);
        textInfo.setBackgroundResource(R.color.background_FF);
        textInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        textInfo.setText(mLauncher.getResources().getString(R.string.popmenu_supportme));
        layoutParent.addView(textInfo);


        mAdView=new AdView(mLauncher);
        mAdView.setAdUnitId(mAdMob_UnitID);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setBackgroundResource(R.color.background_FF);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParent.addView(mAdView,layoutParams);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        // When an ad arrives, the banner is made visible and laid out again so its new content
        // gets space.
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.requestLayout();

            }

        });
    }

    /**
     * Destroys the banner and empties the whole ad area, support text included. It does nothing
     * when no banner exists, so Close can call it every time.
     */
    private void admob_Destroy()
    {
        if (mAdView != null)
        {
            mAdView.destroy();
            mAdView = null;
            mLayoutAD.removeAllViews();
        }

    }

    // ///////////////////////////////////////////////////////////功能區/////////
    private class GridItemAdapter_Set extends BaseAdapter
    {
        private Context mContext;

        private String[] mTitles;

        private LevelListDrawable mImages;

        public GridItemAdapter_Set(Context context, String[] titles,
                                   LevelListDrawable images)
        {
            mContext = context;
            mTitles = titles;
            mImages = images;
        }

        public int getCount()
        {
            return mTitles.length;
        }

        /**
         * The click handler uses only the position, so the item object and id are never needed.
         */
        public Object getItem(int position)
        {

            return null;
        }

        public long getItemId(int position)
        {

            return 0;
        }

        /**
         * Builds a new vertical cell on every call without reusing convertView: a square icon of
         * mMenuIconWidth pixels above a bold title.
         */
        public View getView(int item, View convertView, ViewGroup parent)
        {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundResource(R.drawable.selector);
            layout.setLayoutParams(new GridView.LayoutParams(
                    GridView.LayoutParams.MATCH_PARENT,
                    GridView.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER);
            // Image
            ImageView image = new ImageView(mContext);
            image.setLayoutParams(new LinearLayout.LayoutParams(
                    mApplication.mMenuIconWidth, mApplication.mMenuIconWidth));
            image.setScaleType(ScaleType.FIT_CENTER);
            // The level equals the grid position, so the level list needs one entry per title.
            // Each cell gets its own copy of the child drawable for that level: a later setLevel
            // resets the shared child's bounds, which blanked the icon of a cell already shown.
            mImages.setLevel(item);
            image.setImageDrawable(mImages.getCurrent().getConstantState().newDrawable());
            layout.addView(image);

            // text
            TextView text = new TextView(mContext);
            text.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mApplication.mWindowTextSize);
            text.setTextColor(mContext.getResources().getColor(R.color.textview_textcolor));
            text.getPaint().setFakeBoldText(true);
            // Two fixed lines keep every cell the same height, whether or not the title wraps.
            text.setLines(2);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setText(mTitles[item]);
            layout.addView(text);
            // An empty title hides the cell, but INVISIBLE keeps its slot, so later items stay in
            // place and their positions still match the click switch.
            if (mTitles[item].length() == 0)
                layout.setVisibility(View.INVISIBLE);
            return layout;
        }
    }

    public boolean isShowing()
    {
        return mPopupWindow.isShowing();
    }

    /**
     * Acts as a toggle: calling it while the menu is showing closes the menu.
     */
    public void Show(View parent)
    {
        if (mPopupWindow.isShowing())
        {
            Close();
        } else
        {
            // Anchored to the bottom of parent's window with zero offset; parent only identifies
            // that window.
            mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            // Focus, outside touch and the animation are set after showing, so update() is needed
            // to apply them to the window already on screen.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.popwin_anim);
            mPopupWindow.update();
        }
    }

    public void Close()
    {
        // Dismissing also releases the banner, so no ad stays loaded while the menu is hidden.
        mPopupWindow.dismiss();
        admob_Destroy();
    }


}
