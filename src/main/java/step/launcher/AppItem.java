/*
 * Describes an installed application or a widget provider by package and class name, with a label
 * and, for widgets, the minimum size. The icon is transient, so serialization leaves it out.
 */
package step.launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Comparator;

public class AppItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final int ITEM_TYPE_APPLICATION =1;
	static final int ITEM_TYPE_WIDGET =3;

	/**
	 * Stays -1 when the empty constructor is used.
	 */
	int	mItemType = -1;	// 애플리케이션, 위젯
	String mPackageName = "";
	String mClassName = "";

	// DB 자료
	String mLabel = "";		// 응용프로그람 이름
	int mWidth = 0;			// 위젯 Width
	int mHeight = 0;		// 위젯 Height

	transient Drawable mIcon;

	public AppItem()
	{
	}
	
	// [] : 프로그람 항목 생성
	public AppItem(ResolveInfo app)
	{
		mItemType = ITEM_TYPE_APPLICATION;

		mPackageName = app.activityInfo.packageName;
		mClassName = app.activityInfo.name;
	}
	
	// [] : 위젯 항목 생성
	public AppItem(AppWidgetProviderInfo widget)
	{
		mItemType = ITEM_TYPE_WIDGET;

		mPackageName = widget.provider.getPackageName();
		mClassName = widget.provider.getClassName();

		mLabel = widget.label;

		mWidth = widget.minWidth;
		mHeight = widget.minHeight;
	}
	

	// Sorts items by label, ignoring case
	public static class ComparatorMy implements Comparator<AppItem>
	{
		@Override
		public final int compare(AppItem a, AppItem b)
		{
			// Items built from a ResolveInfo keep the empty label, so they sort before labeled
			// ones.
			return a.mLabel.compareToIgnoreCase(b.mLabel);
		}
	}
	
	
}
