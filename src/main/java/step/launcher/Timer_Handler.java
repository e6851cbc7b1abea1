package step.launcher;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main thread: it fires at once or after delay ms, then every delay ms
 * until stop().
 */
public class Timer_Handler {
	public interface RunnableTimer {
		void run(Timer_Handler timer);
	}

	public Object tag;
	private RunnableTimer mRunnableTimer;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mDelay;
	private boolean isTicking = false;

	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// The next tick is posted first, so a callback that calls stop() removes it.
			mHandler.postDelayed(this, mDelay);
			mRunnableTimer.run(Timer_Handler.this);
		}
	};

	public Timer_Handler(RunnableTimer runnableTimer) {
		mRunnableTimer = runnableTimer;
	}

	public void start(boolean flagRightnow, int delay) {
		stop();
		mDelay = delay;
		isTicking = true;
		mHandler.postDelayed(mTick, flagRightnow ? 0 : delay);
	}

	public void stop() {
		isTicking = false;
		mHandler.removeCallbacks(mTick);
	}

	public boolean isTicking() {
		return isTicking;
	}
}
