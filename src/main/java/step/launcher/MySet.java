package step.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Static helpers: files, view bitmaps, tag lookup, the saved desk and service state.
 */
public class MySet {
	static final String DESK_FILE = "Desk.dat";

	static File getFile(String dir, String name) {
		return new File(dir + name);
	}

	/**
	 * Draws the view as it shows now into a bitmap scaled by scale.
	 */
	static Bitmap getViewBitmap(View v, float scale) {
		Bitmap bm = Bitmap.createBitmap((int) (v.getWidth() * scale), (int) (v.getHeight() * scale),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.scale(scale, scale);
		canvas.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(canvas);
		return bm;
	}

	static View findViewByTag(ViewGroup parent, String tag) {
		return parent.findViewWithTag(tag);
	}

	static void Desk_Save(Context context, List<AppItem_OnDesk> listDesks) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(DESK_FILE,
					Context.MODE_PRIVATE));
			out.writeObject(listDesks);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the saved desk items to listDesks; no file, or one that can't be read, adds nothing.
	 */
	@SuppressWarnings("unchecked")
	static void Desk_Load(Context context, List<AppItem_OnDesk> listDesks) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(DESK_FILE));
			listDesks.addAll((List<AppItem_OnDesk>) in.readObject());
			in.close();
		} catch (Exception e) {
		}
	}

	static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
