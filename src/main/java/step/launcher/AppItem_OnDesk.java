package step.launcher;

import java.util.UUID;

public class AppItem_OnDesk extends AppItem
{
	private static final long serialVersionUID = 1L;
	
	// DB 자료
	UUID mUID;			// 응용프로그람 UUID - DB

	int mScreenIndex=0;	// Screen Index
	int mCellX=0;		// Position X 
	int mCellY=0;		// Position Y
	
	int mWidgetId=-1;	// 위젯 ID


	/**
	 * Copies everything except mIcon; mUID stays null and placement keeps defaults until assigned.
	 */
	public AppItem_OnDesk(AppItem appitem)
	{
		mItemType = appitem.mItemType;
		mPackageName = appitem.mPackageName;
		mClassName = appitem.mClassName;

		mLabel = appitem.mLabel;
		mWidth = appitem.mWidth;
		mHeight = appitem.mHeight;
	}
	
}
