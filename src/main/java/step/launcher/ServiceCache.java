/*
 * Runs as a foreground service with an ongoing notification, which makes the system less likely to
 * stop the process. Binding returns a Binder through which in-process callers reach the service
 * object. onCreate calls startForeground with the notification built by getNotification, and
 * tapping that notification opens ActiLauncher.
 */
package step.launcher;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class ServiceCache extends Service {
	private void logd(String msg) {
	}

	private IBinder mBinder = new BinderServiceCache();

	/**
	 * getService is package-private, so only step.launcher code in the same process can use the
	 * binder to reach the service instance.
	 */
	public class BinderServiceCache extends Binder {
		ServiceCache getService() {
			return ServiceCache.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		logd("onBind");
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		logd("onCreate");
		
		// 启用并前置服务
		startForeground(1, getNotification());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logd("onStartCommand intent:");
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onLowMemory() {
		logd("onLowMemory");
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() {
		logd("onDestroy");
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	Notification getNotification() {
		// 启动一个intent
		final Intent intent = new Intent(this, ActiLauncher.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		
		// 生成notification
		Notification notification = null;
		// Before Jelly Bean the fields are set directly, and FLAG_ONGOING_EVENT with FLAG_NO_CLEAR
		// there matches setOngoing(true) on the builder path, so on both paths the user cannot
		// swipe the notification away.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notification = new Notification();
			notification.icon = R.drawable.step;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.setLatestEventInfo(this, 
					getResources().getString(R.string.app_name), 
					getResources().getString(R.string.app_notification_contenttext), 
					pendingIntent);
		} else {
			notification = new Notification.Builder(this)
				.setContentTitle(getResources().getString(R.string.app_name))  
				.setContentText(getResources().getString(R.string.app_notification_contenttext))  
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setSmallIcon(R.drawable.step)
				.build();
		}
		return notification;
	}
}
