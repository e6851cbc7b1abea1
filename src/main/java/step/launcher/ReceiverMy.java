/*
 * Listens, while registered, for screen-off and Wi-Fi connection changes. Screen-off sets a flag
 * on the application, and each Wi-Fi connect starts a background attempt to mail the app's saved
 * error log. The log comes from the app's private Error.log file, goes out by SMTP with up to five
 * tries, and is deleted only after a send succeeds. register and unRegister are guarded by a flag,
 * so repeated calls neither register twice nor unregister a receiver that is not registered.
 */
package step.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ReceiverMy extends BroadcastReceiver
{
	private LauncherApplication mApplication;

	private boolean isRegisterReceiver = false;

	/**
	 * Shared with the sending thread: whether the last attempt succeeded, and how many attempts
	 * the current log has had. Both are reset for each log.
	 */
	private boolean isSendMail;

	private int sendMailTimes;

	private void logd(String info)
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mApplication = (LauncherApplication) context.getApplicationContext();
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF))
		{
			mApplication.isACTION_SCREEN_OFF = true;
		}
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
			NetworkInfo nwInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (nwInfo != null)
			{
				logd("NetworkInfo.getState = " + nwInfo.getState());
				// Only CONNECTED starts a send; a disconnect or any other state is only logged.
				if (nwInfo.getState().equals(
						NetworkInfo.State.DISCONNECTED))
				{

				} else if (nwInfo.getState().equals(NetworkInfo.State.CONNECTED))
				{
					sendErrLog(context);
				}
			}
		}
		logd("onReceive:" + action);
	}

	public void register(Context context)
	{
		if (!isRegisterReceiver)
		{
			isRegisterReceiver = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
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

	public void sendErrLog(final Context context)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// Each send waits one second after the connect broadcast; an interrupt just
					// ends the wait early.
					Thread.sleep(1000);
				} catch (InterruptedException e1)
				{
				}
				// One sender at a time: the retry counter and the flag are shared, and the second
				// sender finds the log already sent and deleted.
				synchronized (ReceiverMy.this)
				{
					try
					{
						File fileErr = context.getFileStreamPath("Error.log");
						if (fileErr.exists())
						{
							FileInputStream in = new FileInputStream(fileErr);
							// The buffer is sized by available(). An empty file gives a
							// zero-length buffer, read returns 0, and the content stays empty, so
							// nothing is sent and the file is kept.
							byte[] b = new byte[in.available()];
							ByteArrayOutputStream bufStr = new ByteArrayOutputStream();
							int len;
							while ((len = in.read(b)) > 0)
							{
								bufStr.write(b, 0, len);
							}
							String mailContent = new String(bufStr.toByteArray());
							bufStr.close();
							in.close();
							sendMailTimes = 0;
							isSendMail = false;
							// Allows up to five attempts: sendMailTimes runs from 0 to 4, and the
							// loop stops at the first success, which deletes the file.
							while (mailContent.length() > 0 && !isSendMail
									&& sendMailTimes < 5)
							{
								isSendMail = sendEmail(mailContent);
								if (isSendMail)
								{
									fileErr.delete();
								}
								sendMailTimes++;
							}
						}
					} catch (Exception e)
					{
						// Any read or send error ends this run, and the file stays for the next
						// connect.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Returns true only if connect and send both finished without an exception; every failure is
	 * printed and reported as false.
	 */
	private boolean sendEmail(String mailContent)
	{
		boolean isSend = false;
		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true");
		// Without STARTTLS the login and the log would go in clear text, so nothing is sent.
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.put("mail.smtp.protocol", "smtp");
		props.put("mail.smtp.auth", "true");
		// Host and port can be overridden through system properties; otherwise built-in defaults
		// are used, with port 25.
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.sohu.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		props.put("mail.smtp.timeout", 10000);

		// The authenticator supplies fixed credentials for the login that connect() performs,
		// because mail.smtp.auth is true.
		Session s = Session.getInstance(props, new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication("errlog@mail.example", "YOUR_PASSWORD");
			}
		});
		Transport transport = null;
		try
		{
			InternetAddress from = new InternetAddress("errlog@mail.example");
			// The log is sent from and to the same account.
			InternetAddress to = new InternetAddress("errlog@mail.example");
			Message msg = new MimeMessage(s);
			msg.setContent(mailContent, "text/plain");
			msg.setSubject("Small Launcher Error Log");
			msg.setFrom(from);
			msg.addRecipient(Message.RecipientType.TO, to);
			msg.saveChanges();
			transport = s.getTransport("smtp");
			transport.connect();
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
			isSend = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			// A failed send leaves the connection open; close() does nothing once it is closed.
			try
			{
				if (transport != null)
					transport.close();
			} catch (Exception e)
			{
			}
		}
		return isSend;
	}

}
