/*
 * Lets the user set the launcher wallpaper to a solid color or to a cropped part of a picked
 * image, then saves the choice. The value in mWallpaper drives every branch. The word "wallpaper"
 * means an image stored as wallpaper.jpg in the app files directory. Any other non-empty text is a
 * color int written in decimal, and empty means nothing has been stored yet. Picking an image
 * shows an ImageViewCut overlay over the preview; OK crops the bitmap through saveBitmap when that
 * overlay is showing, writes the preference and flags the application to refresh, while Cancel
 * finishes without writing anything.
 */
package step.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class ActiWallpaper extends Activity
{
	private LauncherApplication mApplication;

	private ImageView mImage;
	private ImageViewCut mImageCut;

	private TextView mbtnCancel;
	private TextView mbtnColor;
	private TextView mbtnImage;
	private TextView mbtnOk;

	private LinearLayout mlayoutBtns;

	// [] ACTIVITY_RESULT - Media
	private final int requestCode_Image = 1;

	private String mPrefName="ScrollDesk";
	private String mPref_Wallpaper="Wallpaper";
	private String mWallpaper = "";

	private void logd(String text)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logd("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.wallpaper);

		mApplication = (LauncherApplication) getApplicationContext();
		
		mImage = (ImageView) findViewById(R.id.image);
		mlayoutBtns = (LinearLayout) findViewById(R.id.layoutbuttons);
		mbtnCancel = (TextView) findViewById(R.id.btncancel);
		mbtnColor = (TextView) findViewById(R.id.btncolor);
		mbtnImage = (TextView) findViewById(R.id.btnimage);
		mbtnOk = (TextView) findViewById(R.id.btnok);

		setButton(mbtnCancel);
		setButton(mbtnColor);
		setButton(mbtnImage);
		setButton(mbtnOk);

		// [] : setResource
		SharedPreferences sp=getSharedPreferences(mPrefName, 0);
		// If the key is absent, mWallpaper stays empty, so neither branch below runs and the
		// layout's own look remains.
		if(sp.contains(mPref_Wallpaper))
		{
			mWallpaper=sp.getString(mPref_Wallpaper, "");
		}
		if(mWallpaper.equals("wallpaper"))
		{
			File fileWallpaper=MySet.getFile(getFilesDir().toString(), "/wallpaper.jpg");
			if(fileWallpaper.exists()==true)
			{
				mImage.setScaleType(ScaleType.CENTER_CROP);
				mImage.setImageBitmap(MyBitmap.getBitmap(this, "wallpaper.jpg", mApplication.mWindowHeight));
			}
		}
		else if(mWallpaper.length()>0)
		{
			// Colors are stored through Integer.toString, so an opaque color comes back as a
			// negative number, which parseInt reads correctly.
			mImage.setBackgroundColor(Integer.parseInt(mWallpaper));
		}

		// [] : Click
		mbtnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mbtnColor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listeners are made before mImageCut is created at the end of onCreate, but
				// clicks only arrive after onCreate returns, so the overlay exists by then.
				mImageCut.setVisibility(View.GONE);
				if(mImage.getDrawable()!=null) MyBitmap.releaseImageDrawable(mImage);

				//[] : Wallpaper Color
				int color=getResources().getColor(R.color.background);
				// The dialog starts from the current color only when a color wallpaper is shown;
				// that background came from setBackgroundColor, which is why it can be read back
				// as a ColorDrawable.
				if(mWallpaper.equals("wallpaper")==false && mWallpaper.length()>0)
				{
					color=((ColorDrawable)mImage.getBackground()).getColor();
				}
				DialogColorPicker dialog=new DialogColorPicker(ActiWallpaper.this, color, getResources().getString(R.string.wallpaper_pickcolor), new DialogColorPicker.OnColorChangedListener()
				{
					@Override
					public void colorChanged(int color)
					{
						mImage.setBackgroundColor(color);
						mWallpaper=Integer.toString(color);
					}
				});
				dialog.show();
				// The dialog size is set after show, at 90 percent of the window width and 70
				// percent of its height.
				dialog.getWindow().setLayout((int)(mApplication.mWindowWidth*0.9f), (int)(mApplication.mWindowHeight*0.7f));
			}
		});
		mbtnImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i=new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, requestCode_Image);
			}
		});
		mbtnOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a freshly picked image with the cut overlay showing is cropped and saved;
				// an image wallpaper kept from before leaves the existing file as it is.
				if(mWallpaper.equals("wallpaper")==true && mImageCut.getVisibility()==View.VISIBLE)
				{
					saveBitmap();
				}
				SharedPreferences sp = getSharedPreferences(mPrefName, 0);
				Editor ed = sp.edit();
				ed.putString(mPref_Wallpaper, mWallpaper);
				ed.commit();
				logd("color:" + mWallpaper);

				// Sets the application-wide flag after the new value is committed.
				mApplication.isWallpaperRefresh = true;

				finish();
			}
		});

		// [] : ImageCut
		mImageCut = new ImageViewCut(this);
		// The overlay fills the preview's parent and stays hidden until an image is picked.
		mImageCut.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		((ViewGroup) mImage.getParent()).addView(mImageCut);
		mImageCut.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy()
	{
		MyBitmap.releaseImageDrawable(mImage);
		super.onDestroy();
	}

	private void setButton(TextView btn)
	{
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mApplication.mWindowTextSize);
		btn.setTextColor(getResources().getColor(R.color.textview_textcolor));
		btn.setBackgroundResource(R.drawable.selector_background_border);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case requestCode_Image:
		{
			if (resultCode == RESULT_OK)
			{
				// [] : ImageCut
				mImage.setBackgroundResource(0);
				if(mImage.getDrawable()!=null) MyBitmap.releaseImageDrawable(mImage);
				mImageCut.setVisibility(View.VISIBLE);
				// The overlay goes above the preview, then the buttons go above the overlay so
				// they can still be pressed.
				mImageCut.bringToFront();
				mlayoutBtns.bringToFront();
				// CENTER_INSIDE keeps the whole image visible, and its on-screen bounds become the
				// limit for the cut rectangle.
				mImage.setScaleType(ScaleType.CENTER_INSIDE);

				Uri uri = data.getData();
				Bitmap image = MyBitmap.getBitmap(this, uri, mApplication.mWindowHeight);
				mImage.setImageBitmap(image);
				mImage.setTag(uri);
				mWallpaper="wallpaper";

				mImageCut.setRectMax(MyBitmap.getDrawableRect(mImage));
			}
			break;
		}
		default:
			break;
		}
	}

	// [] : Bitmap 저장
	private void saveBitmap()
	{
		Rect rectDrawable = MyBitmap.getDrawableRect(mImage);
		
		// Maps the cut rectangle from view pixels to bitmap pixels: with the image drawn at left
		// 100, top 200, size 800x600, a cut at 300,350 sized 400x300, and a 1600x1200 bitmap, the
		// crop becomes 400,300 sized 800x600.
		int x1 = mImageCut.mRectCut.left - rectDrawable.left;
		int y1 = mImageCut.mRectCut.top - rectDrawable.top;
		Rect rect = new Rect(x1, y1, x1 + mImageCut.mRectCut.width(), y1 + mImageCut.mRectCut.height());

		Bitmap bm=((BitmapDrawable) mImage.getDrawable()).getBitmap();
		Bitmap bmNew = Bitmap.createBitmap(bm, 
				(int) (bm.getWidth() * ((float) rect.left / rectDrawable.width())), 
				(int) (bm.getHeight() * ((float) rect.top / rectDrawable.height())), 
				(int) (bm.getWidth() * ((float)rect.width() / rectDrawable.width())), 
				(int) (bm.getHeight() * ((float)rect.height() / rectDrawable.height()))
		);

		MyBitmap.saveBitmap(this, bmNew, "wallpaper.jpg");
		// The view lets go of the bitmap first, so a redraw while finishing draws no recycled bitmap.
		mImage.setImageDrawable(null);
		// Both bitmaps are recycled right after saving, because OK finishes the activity as soon
		// as this returns.
		bm.recycle();
		bmNew.recycle();
	}

}
