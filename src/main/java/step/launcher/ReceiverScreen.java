/*
 * Records screen-off in the application flag isACTION_SCREEN_OFF while registered; screen-on and
 * unlock broadcasts arrive but change nothing. Screen on and off broadcasts reach only receivers
 * registered at runtime, hence register and unRegister.
 */
package step.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ReceiverScreen extends BroadcastReceiver
{
	private LauncherApplication mApplication;

	/**
	 * Guards register and unRegister, because unregistering a receiver that is not registered
	 * throws.
	 */
	private boolean isRegisterReceiver = false;

	private void logd(String info)
	{
		Log.d ("ReceiverScreen", info);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mApplication = (LauncherApplication) context.getApplicationContext();
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON))
		{
		} else if (action.equals(Intent.ACTION_SCREEN_OFF))
		{
			mApplication.isACTION_SCREEN_OFF = true;
		} else if (action.equals(Intent.ACTION_USER_PRESENT))
		{
		}
	}

	public void register(Context context)
	{
		if (!isRegisterReceiver)
		{
			isRegisterReceiver = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(this, intentFilter);
		}
	}

	public void unRegister(Context context)
	{
		if (isRegisterReceiver)
		{
			isRegisterReceiver = false;
			context.unregisterReceiver(this);
		}
	}
}
