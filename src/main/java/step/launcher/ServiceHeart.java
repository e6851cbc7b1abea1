/*
 * Restarts ServiceCache after it stops, checking once a minute. It is registered at runtime for
 * ACTION_TIME_TICK, and onReceive calls startService only when MySet.isServiceRunning reports
 * false for the service's class name.
 */
package step.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

// 服务心跳包，服务未运行时重新启动服务
public class ServiceHeart extends BroadcastReceiver{
	private void logd(String msg) {
		Log.d("ServiceHeart", msg);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		logd("onReceive:" + intent.getAction());
		
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// 当服务没有启用时，就启用服务
			if (!MySet.isServiceRunning(context, ServiceCache.class.getName())) {
				Intent it = new Intent(context, ServiceCache.class);
				context.startService(it);
				logd("startService");
			}
		}
	}
	
	/**
	 * Keeps register and unregister paired, because registering twice or unregistering a receiver
	 * that is not registered would fail.
	 */
	private boolean isRegisterReceiver = false;
	/* 注册
	 */
	public void register(Context context) {
		logd("isRegisterReceiver:" + isRegisterReceiver);
		if (!isRegisterReceiver) {
			isRegisterReceiver = true;
			
			IntentFilter filter = new IntentFilter();  
			filter.addAction(Intent.ACTION_TIME_TICK);  
			context.registerReceiver(this, filter);
		}
	}
	/* 解除注册
	 */
	public void unRegister(Context context) {
		if (isRegisterReceiver) {
			isRegisterReceiver = false;
			
			context.unregisterReceiver(this);
		}
	}
}
