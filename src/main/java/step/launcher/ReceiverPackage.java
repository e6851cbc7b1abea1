/*
 * Flags the application's app and widget lists for reloading whenever a package is added, changed,
 * removed or replaced, while the receiver is registered. It only sets the isLoadApps and
 * isLoadWidgets flags and does no reloading itself. The registration flag keeps register and
 * unRegister from being applied twice.
 */
package step.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ReceiverPackage extends BroadcastReceiver
{
	private LauncherApplication mApplication;

	private boolean isRegisterReceiver = false;

	private void logd(String info)
	{
		Log.d ("ReceiverPackage", info);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mApplication = (LauncherApplication) context.getApplicationContext();
		String action = intent.getAction();
		boolean isLoadApps = false;
		if (action.equals(Intent.ACTION_PACKAGE_ADDED))
		{
			isLoadApps = true;
		} else if (action.equals(Intent.ACTION_PACKAGE_CHANGED))
		{
			isLoadApps = true;
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
		{
			isLoadApps = true;
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
		{
			isLoadApps = true;
		}
		// Both lists are flagged together, since installing or removing a package can add or
		// remove widgets as well as apps.
		if (isLoadApps)
		{
			mApplication.isLoadApps = true;
			mApplication.isLoadWidgets = true;
		}
		logd("onReceive:" + action + " " + isLoadApps);

	}

	public void register(Context context)
	{
		if (!isRegisterReceiver)
		{
			isRegisterReceiver = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry a package: data URI, and a filter without this scheme would
			// match none of them.
			intentFilter.addDataScheme("package");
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
