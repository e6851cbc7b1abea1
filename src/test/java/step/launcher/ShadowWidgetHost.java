package step.launcher;

import android.appwidget.AppWidgetHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's widget service, as far as the tests need it: it also records the ids that the
 * launcher frees.
 */
@Implements(AppWidgetHost.class)
public class ShadowWidgetHost extends ShadowAppWidgetHost {
	List<Integer> deleted = new ArrayList<Integer>();

	@Implementation
	protected void deleteAppWidgetId(int appWidgetId) {
		deleted.add(appWidgetId);
	}
}
