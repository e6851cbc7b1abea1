/*
 * Wraps AlarmManager for one-shot and repeating RTC_WAKEUP alarms. Each method fetches the manager
 * on first use, and all times are wall-clock milliseconds from System.currentTimeMillis.
 */
package step.launcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class Timer {
	private final String tag = "Timer";
	
	private Context mContext;
	private AlarmManager mAlarmManager;
	public Timer(Context context) {
		mContext = context;
	}
	
	/** 启动定时动作，启动多次也不会有影响
	 * @param delay
	 * @param pendingIntent
	 */
	public void startDelayed(int delay, PendingIntent pendingIntent) {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		}
		
		// Fires once, delay ms from now; scheduling again with an equal PendingIntent replaces the
		// earlier alarm, which is why repeated calls do no harm.
		long triggerAtTime = System.currentTimeMillis() + delay;
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
	}
	
	/** 重复指定时间间隔的定时
	 * @param delay
	 * @param pendingIntent
	 */
	public void startRepeated(boolean flagRightnow, int delay, PendingIntent pendingIntent) {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		}
		
		// The first trigger is now when flagRightnow is true and one interval later otherwise;
		// delay also serves as the repeat interval.
		long triggerAtTime = System.currentTimeMillis();
		if (!flagRightnow) {
			triggerAtTime += delay;
		}
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, delay, pendingIntent);
	}
	
	/** 停止定时器
	 * @param pendingIntent
	 */
	public void stop(PendingIntent pendingIntent) {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		}
	    mAlarmManager.cancel(pendingIntent);
	}
}
