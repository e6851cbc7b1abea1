/*
 * Catches uncaught exceptions for the whole process, appends a text report to the app-private file
 * Error.log, then passes the exception on to the handler that was installed before. A single
 * shared instance comes from getInstance. init must run first, because the context and the
 * previous handler are set only there. Each report holds the date, app version, device model and
 * OS release, the message, then the exception's stack and its cause's stack.
 */
package step.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.FileOutputStream;

public class CrashHandler 
		implements Thread.UncaughtExceptionHandler 
		{
	private static CrashHandler INSTANCE;
	private Context context;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() 
	{
	}

	public static CrashHandler getInstance() 
	{
		if (INSTANCE == null) 
		{
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	public void init(Context ctx) 
	{
		context = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is kept first so that the crash still reaches it after the
		// report is written.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		ex.printStackTrace();

		handleException(ex);

		mDefaultHandler.uncaughtException(thread, ex);
	}

	public boolean handleException(Throwable ex) 
	{
		boolean result = false;
		if (ex != null) {
			StackTraceElement[] stack = ex.getStackTrace();
			StackTraceElement[] cause = ex.getCause()==null ? null : ex.getCause().getStackTrace();
			String exception = ex.getMessage();

			PackageInfo pi = null;
			try
			{
				pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			// Every report line ends with a space followed by CRLF.
			String str_Line = " \r\n";

			StringBuilder strlog = new StringBuilder();
			strlog.append( DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()) + str_Line);
			if (pi != null)
			{
				strlog.append( "APPV" + pi.versionName + "    ");
			}
			strlog.append( Build.MODEL + "  V" + Build.VERSION.RELEASE + str_Line);
			strlog.append( exception + str_Line);

			// [] : stack
			strlog.append( "stack:" + str_Line);
			if (stack != null) 
			{
				for (int i = 0; i < stack.length; i++) 
				{
					strlog.append( stack[i].toString() + str_Line);
				}
			}

			// [] : cause
			strlog.append( "cause:" + str_Line);
			if (cause != null) 
			{
				for (int i = 0; i < cause.length; i++) 
				{
					strlog.append( cause[i].toString() + str_Line);
				}
			}

			try
			{
				// MODE_APPEND adds each crash after earlier reports instead of replacing the file.
				FileOutputStream fileOutputStream=context.openFileOutput("Error.log", Context.MODE_PRIVATE|Context.MODE_APPEND);
				fileOutputStream.write(strlog.toString().getBytes());
				fileOutputStream.flush();
				fileOutputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Returns true for any non-null exception, even when writing the file failed, since
			// that failure is caught and only printed.
			result = true;

		}
		return result;
	}

}
