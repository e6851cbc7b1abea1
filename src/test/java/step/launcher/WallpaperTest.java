/*
 * Robolectric tests of the wallpaper screen with native graphics, so bitmaps hold real pixels that
 * can be read back. Each test opens ActiWallpaper through the launcher's menu, builds it from the
 * started intent while the launcher is stopped, acts on it, then restarts and resumes the launcher
 * to read what mWallpaper shows. One test picks colour swatches from a dialog palette and checks
 * that OK applies a colour and cancel keeps it. The other returns a picked image file, drags and
 * pinches the crop frame with synthetic touch events, and checks the saved crop's size and
 * colours.
 */
package step.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest extends LauncherCase {
	/** Menu > wallpaper: the launcher goes to the background and ActiWallpaper opens. */
	private ActiWallpaper openWallpaper() {
		menuItem(3);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The launcher is paused and stopped as if covered, so restart().resume() can later bring
		// it back to read the wallpaper.
		controller.pause().stop();
		return Robolectric.buildActivity(ActiWallpaper.class, intent).setup().get();
	}

	private void pickColour(ActiWallpaper wallpaper, int swatch) {
		wallpaper.findViewById(R.id.btncolor).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The palette is taken as rows of 4 swatches: swatch / 4 picks the row and swatch % 4 the
		// column, so swatch 1 is row 0, column 1 and swatch 12 is row 3, column 0.
		ViewGroup palette = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) palette.getChildAt(swatch / 4)).getChildAt(swatch % 4).performClick();
		// A swatch click must close the picker.
		assertFalse(picker.isShowing());
	}

	@Test
	public void aColourFromThePickerBecomesTheWallpaperAndCancelKeepsIt() {
		start();
		ActiWallpaper wallpaper = openWallpaper();
		// Swatch 1 is the one expected to give Color.RED.
		pickColour(wallpaper, 1);
		wallpaper.findViewById(R.id.btnok).performClick();
		assertTrue(wallpaper.isFinishing());
		controller.restart().resume();
		assertEquals(Color.RED, ((ColorDrawable) launcher.mWallpaper.getBackground()).getColor());

		wallpaper = openWallpaper();
		// Swatch 12 is chosen only to be cancelled, so the wallpaper must stay red.
		pickColour(wallpaper, 12);
		wallpaper.findViewById(R.id.btncancel).performClick();
		assertTrue(wallpaper.isFinishing());
		controller.restart().resume();
		assertEquals(Color.RED, ((ColorDrawable) launcher.mWallpaper.getBackground()).getColor());
	}

	private static void touch(ImageViewCut cut, int action, float... xy) {
		// xy holds flat x,y pairs, one per pointer, with pointer i given id i; for example (60,
		// 240, 260, 240) makes two pointers 200 px apart.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Metadata and button state 0, precision 1 on both axes, and device, edge flags, source
		// and flags all 0; dispatched straight to the crop view.
		cut.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aPickedImageMovedAndPinchedIsSavedCroppedAsTheWallpaper() throws Exception {
		// The gallery's image: 200x400, green in its top 40 rows, blue below.
		Bitmap image = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		Paint green = new Paint();
		green.setColor(Color.GREEN);
		new Canvas(image).drawRect(0, 0, 200, 40, green);
		File file = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		start();
		ActiWallpaper wallpaper = openWallpaper();
		wallpaper.findViewById(R.id.btnimage).performClick();
		// The image button must ask for content for a result, and the result hands back the file's
		// URI as if from a gallery.
		Intent pick = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		ImageView shown = (ImageView) wallpaper.findViewById(R.id.image);
		ViewGroup parent = (ViewGroup) shown.getParent();
		// The crop view is taken as the parent's second-to-last child, so this depends on the
		// layout's child order.
		ImageViewCut cut = (ImageViewCut) parent.getChildAt(parent.getChildCount() - 2);
		Rect drawn = MyBitmap.getDrawableRect(shown);
		// Move the frame to the image's top edge, then pinch it 10 px smaller.
		int up = cut.mRectCut.top - drawn.top;
		touch(cut, MotionEvent.ACTION_DOWN, 160, 300);
		touch(cut, MotionEvent.ACTION_MOVE, 160, 300 - up);
		touch(cut, MotionEvent.ACTION_UP, 160, 300 - up);
		touch(cut, MotionEvent.ACTION_DOWN, 60, 240);
		// Adds pointer index 1 at (260, 240); the move brings the pointers from 200 to 190 px
		// apart, 10 px closer.
		touch(cut, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 240, 260, 240);
		touch(cut, MotionEvent.ACTION_MOVE, 65, 240, 255, 240);
		Rect frame = new Rect(cut.mRectCut);
		// After the pinch the top moves just below the image top (under 20 px) and the frame gets
		// narrower than the image.
		assertTrue(frame.top > drawn.top && frame.top - drawn.top < 20 && frame.width() < drawn.width());
		wallpaper.findViewById(R.id.btnok).performClick();
		// A redraw while the screen finishes draws no recycled bitmap.
		shown.draw(new Canvas(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));

		controller.restart().resume();
		Bitmap wall = ((BitmapDrawable) launcher.mWallpaper.getDrawable()).getBitmap();
		// The saved bitmap's size must equal the frame's size in pixels.
		assertEquals(frame.width(), wall.getWidth());
		assertEquals(frame.height(), wall.getHeight());
		// Two rows from the top falls in the green band because the frame's top sits near the
		// image's top; two rows from the bottom must be blue.
		int top = wall.getPixel(wall.getWidth() / 2, 2);
		assertTrue(Color.green(top) > 200 && Color.blue(top) < 60);
		int bottom = wall.getPixel(wall.getWidth() / 2, wall.getHeight() - 2);
		assertTrue(Color.blue(bottom) > 200 && Color.green(bottom) < 60);
	}
}
