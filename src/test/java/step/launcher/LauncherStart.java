package step.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start. Robolectric is the launcher's host, as a phone would be; this class does only the
 * host's part: it installs three sample launcher apps and one widget provider, builds ActiLauncher
 * from the manifest (create, start, resume, visible), prints the labels that the Apps page's grid
 * shows and saves the screen as target/launcher.png. Its name keeps it out of the test run; start
 * it with: mvn -B test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
	static final ComponentName WIDGET = new ComponentName("com.example.clock",
			"com.example.clock.ClockWidget");

	static ComponentName installApp(String pkg, String label) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo ai = pm.addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		pm.addOrUpdateActivity(ai);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	/**
	 * Installs the sample apps and the widget provider.
	 */
	static void installSamples() {
		installApp("com.example.mail", "Mail");
		installApp("com.example.browser", "Browser");
		installApp("com.example.clock", "Clock");
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = WIDGET;
		info.label = "Clock widget";
		info.minWidth = 140;
		info.minHeight = 60;
		info.configure = new ComponentName("com.example.clock", "com.example.clock.ClockSettings");
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.addInstalledProvider(info);
	}

	/**
	 * Builds the launcher from the manifest and shows it, with window focus, as a phone does.
	 */
	static ActivityController<ActiLauncher> startLauncher() {
		ActivityController<ActiLauncher> controller = Robolectric.buildActivity(ActiLauncher.class)
				.setup().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static ScrollGrid appsGrid(ActiLauncher launcher) {
		return (ScrollGrid) ((ViewGroup) launcher.mScrollDesk.getChildAt(launcher.mScreen_AppsIndex))
				.getChildAt(0);
	}

	static List<String> gridLabels(ActiLauncher launcher) {
		List<String> labels = new ArrayList<String>();
		ScrollGrid grid = appsGrid(launcher);
		for (int i = 0; i < grid.getChildCount(); i++) {
			labels.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return labels;
	}

	@Test
	public void start() throws Exception {
		installSamples();
		ActiLauncher launcher = startLauncher().get();
		System.out.println("Apps page: " + gridLabels(launcher));
		View root = launcher.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved: target/launcher.png");
	}
}
