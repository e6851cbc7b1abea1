/*
 * Static bitmap helpers: decoding resources, app files and content URIs at a reduced sample size,
 * saving JPEGs to app-private storage, releasing drawables held by views, and mapping or
 * rasterising drawables. Both getBitmap overloads use a two-pass decode that reads only the bounds
 * first, then picks inSampleSize through computeSampleSize and computeInitialSampleSize before
 * decoding again.
 */
package step.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MyBitmap {

	static BitmapDrawable getBitmapDrawable(Resources rs, int resID) {
		BitmapDrawable bd = null;
		// A resource id of 0 or below yields null instead of a decode.
		if (resID > 0) {
			Bitmap bm = BitmapFactory.decodeResource(rs, resID);
			bd = new BitmapDrawable(rs, bm);
		}
		return bd;
	}

	static void releaseBackground(View v) {
		// The background is detached from the view before its bitmap is recycled, so the view no
		// longer holds a recycled bitmap; other drawable types are only detached.
		if (v.getBackground() != null) {
			if (v.getBackground() instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) v.getBackground();
				v.setBackgroundResource(0);
				bd.setCallback(null);
				bd.getBitmap().recycle();
			} else {
				Drawable background = v.getBackground();
				v.setBackgroundResource(0);
				background.setCallback(null);
			}
		}
	}

	static void releaseImageDrawable(ImageView imageView) {
		if (imageView.getDrawable() != null) {
			if (imageView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
				// Recycling is skipped for a missing or already recycled bitmap.
				if (bd.getBitmap() != null)
					if (bd.getBitmap().isRecycled() == false)
						bd.getBitmap().recycle();
				bd.setCallback(null);
				imageView.setImageBitmap(null);
			} else {
				imageView.getDrawable().setCallback(null);
				imageView.setImageDrawable(null);
			}
		}
	}

	/**
	 * Walks the tree depth-first and releases only ImageView content; backgrounds of the visited
	 * views are left alone.
	 */
	static void releaseImageChild(ViewGroup vg) {
		View v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			v = vg.getChildAt(i);
			if (v instanceof ImageView)
				releaseImageDrawable((ImageView) v);
			else if (v instanceof ViewGroup)
				releaseImageChild((ViewGroup) v);
		}
	}

	static void saveBitmap(Context context, Bitmap bm, String fileName) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name, and quality 100 is the highest
			// JPEG setting.
			fos = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
	}

	static Bitmap getBitmap(Context context, Uri uri, int minSideLength) {
		Bitmap bm = null;

		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight and returns no bitmap; if the
			// header cannot be read they stay -1 and null is returned.
			options.inJustDecodeBounds = true;
			in = context.getContentResolver().openInputStream(uri);
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.mCancel == false && options.outWidth != -1
					&& options.outHeight != -1) {
				options.inSampleSize = MyBitmap.computeSampleSize(options,
						minSideLength, -1);

				options.inJustDecodeBounds = false;
				in = context.getContentResolver().openInputStream(uri);
				bm = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} else {
				Log.d("Alert", "alert!!!" + options.mCancel + " "
						+ options.outWidth + " " + options.outHeight);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}
		return bm;
	}

	static Bitmap getBitmap(Context context, String fileName, int minSideLength) {
		Bitmap bm = null;

		FileInputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = context.openFileInput(fileName);
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.mCancel == false && options.outWidth != -1
					&& options.outHeight != -1) {
				options.inSampleSize = MyBitmap.computeSampleSize(options,
						minSideLength, -1);

				options.inJustDecodeBounds = false;
				in = context.openFileInput(fileName);
				bm = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} else {
				Log.d("Alert", "alert!!!" + options.mCancel + " "
						+ options.outWidth + " " + options.outHeight);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}

		}
		return bm;
	}

	private static int computeSampleSize(Options options, int minSideLength,
			int maxNumOfPixels) {
		// Small sizes round up to a power of two, larger ones up to a multiple of 8. Example:
		// 1920x1080 with minSideLength 200 gives 5, which rounds to 8; an initial 13 becomes 16.
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(Options options,int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// maxNumOfPixels of -1 means no pixel cap, giving lower bound 1; minSideLength of -1 means
		// upper bound 128. Otherwise the upper bound is the smaller of floor(w/minSideLength) and
		// floor(h/minSideLength).
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initialSize = lowerBound;
		// If the image is smaller than minSideLength, e.g. 100x80 with 200, the upper bound is 0
		// and the size stays at the lower bound 1.
		if (upperBound >= lowerBound) {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				initialSize = 1;
			} else if (minSideLength != -1) {
				initialSize = upperBound;
			}
		} 
		return initialSize;
	}

	static Rect getDrawableRect(ImageView image)
	{
	    // The ImageView must hold a drawable. Only the matrix translation (values 2 and 5) and
	    // scale (values 0 and 4) are used, so rotation or skew is ignored; a 100x50 drawable
	    // scaled by 2 and moved by (10,20) maps to left 10, top 20, right 210, bottom 120.
	    Rect rectDrawable = image.getDrawable().getBounds();

	    Matrix m = image.getImageMatrix();
	    float[] values = new float[9];
	    m.getValues(values);

	    Rect rectMax = new Rect();
	    rectMax.left = (int) values[2];
	    rectMax.top = (int) values[5]; 

	    rectMax.right = rectMax.left + (int) (rectDrawable.width() * values[0]);
	    rectMax.bottom =rectMax.top + (int) (rectDrawable.height() * values[4]);
	    return rectMax;
	}

	
	/**
	 * Intrinsic width and height must be positive or createBitmap throws, and drawables without an
	 * intrinsic size report -1. The drawable keeps the bounds set here afterwards.
	 */
	static Bitmap drawableToBitmap(Drawable drawable) {  
		int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();  
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;  // 取drawable的颜色格式  
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);     // 建立对应bitmap
		Canvas canvas = new Canvas(bitmap);         // 建立对应bitmap的画布  
		drawable.setBounds(0, 0, width, height);  
		drawable.draw(canvas);      // 把drawable内容画到画布中  
		return bitmap;  
	}  
}
