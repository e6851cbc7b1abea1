/*
 * Builds AppItem lists for the launcher. One list holds each MAIN/LAUNCHER activity with its label
 * and a square icon bounded to the cell icon width. The other holds each installed widget
 * provider, with its size scaled by screen density and a picture taken from its preview image, its
 * icon or the app's own drawable. getDrawable frames the icon choices on a popmenu_background
 * layer sized from the widget's aspect ratio.
 */
package step.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmallManager {
	public static List<AppItem> getApps(Context context) {
		LauncherApplication application = (LauncherApplication)context.getApplicationContext();
		List<AppItem> listApps = new ArrayList<AppItem>();
		final PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Apps stay in the order queryIntentActivities returns, and only the widget list is
		// sorted.
		final List<ResolveInfo> list = packageManager
				.queryIntentActivities(mainIntent, 0); // 本身没有系统排序？
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo resolveInfo = list.get(i);
			AppItem item = new AppItem(resolveInfo);
			item.mLabel = resolveInfo.loadLabel(packageManager).toString();
			Drawable icon = resolveInfo.loadIcon(packageManager);
			icon.setBounds(0, 0,
					application.mCellIconWidth,
					application.mCellIconWidth);
			item.mIcon = icon;
			listApps.add(item);
		}
		return listApps;
	}

	public static List<AppItem> getWidgets(Context context, AppWidgetManager appWidgetManager) {
		PackageManager pm = context.getPackageManager();
		List<AppItem> listWidgets = new ArrayList<AppItem>();
		List<AppWidgetProviderInfo> list = appWidgetManager.getInstalledProviders();
		for (int i = 0; i < list.size(); i++) {
			AppWidgetProviderInfo info = list.get(i);
			AppItem item = new AppItem(info);
			LauncherApplication application = (LauncherApplication )context.getApplicationContext();
			// The AppItem size is scaled by mWindowDensity before any icon is framed, so
			// getDrawable below sees the scaled size.
			item.mWidth = (int) (item.mWidth*application.mWindowDensity);
			item.mHeight = (int) (item.mHeight*application.mWindowDensity   );
			listWidgets.add(item);
			Drawable icon = null;
			// Tries the preview image as is, then the provider's icon, then the app's
			// R.drawable.step, framing the last two with getDrawable. An exception while loading
			// leaves icon null, so the next source is tried.
			if (info.previewImage > 0) {
				try {
					icon = pm.getDrawable(info.provider.getPackageName(), info.previewImage, null);
				} catch (Exception e) {
				}
			} 
			if (icon == null && info.icon > 0) {
				try {
					icon = pm.getDrawable(info.provider.getPackageName(), info.icon, null);
					icon = getDrawable(context, item, icon);
				} catch (Exception e) {
				}
			}
			
			if (icon == null) {
				icon = context.getResources().getDrawable(R.drawable.step);
				icon = getDrawable(context, item, icon);
			}

			item.mIcon = icon;
		}
		Collections.sort(listWidgets, new AppItem.ComparatorMy());
		return listWidgets;
	}
	
	public static Drawable getDrawable(Context context,AppItem item, Drawable icon) {
		LauncherApplication application = (LauncherApplication)context.getApplicationContext();
		
		Drawable[] a = new Drawable[2];
		a[0] = context.getResources().getDrawable(R.drawable.popmenu_background);
		a[1] = icon;
		LayerDrawable ld = new LayerDrawable(a);
		
		// The scale makes the widget's shorter side equal the cell icon width, and 4 px is added
		// on each edge; the icon layer's insets leave it a square of cell width minus 8 at the
		// top-left. Example: cell 96 with a 200x100 widget gives scale max(0.48, 0.96) = 0.96,
		// bounds 200x104 and insets 4, 4, 108, 12, for an 88x88 icon.
		float scale = Math.max((float)application.mCellIconWidth / item.mWidth,
				(float)application.mCellIconWidth / item.mHeight);
		int w = (int)(item.mWidth*scale) + 8;
		int h = (int)(item.mHeight*scale + 8);
		ld.setBounds(0, 0, w, h);
		ld.setLayerInset(0, 0, 0, 0, 0);
		ld.setLayerInset(1, 4, 4, w-application.mCellIconWidth + 4, h-application.mCellIconWidth + 4);
		return ld;
	}
}
