package step.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

public class ServiceMailTest extends LauncherCase {
	@Test
	public void theMinuteTickStartsServiceCacheUnlessItRuns() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle(0);
		assertEquals(ServiceCache.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ServiceCache.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Arrays.asList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle(0);
		assertNull(shadowOf(app).getNextStartedService());

		ServiceCache service = Robolectric.buildService(ServiceCache.class).create().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ActiLauncher.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private GreenMail server;

	@Before
	public void startMailServer() {
		server = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		server.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", Integer.toString(server.getSmtp().getPort()));
	}

	@After
	public void stopMailServer() {
		server.stop();
	}

	private void wifi(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		idle(0);
	}

	@Test
	public void aCrashReportIsMailedWhenWifiConnectsThenDeleted() throws Exception {
		app.crashHandler.handleException(new IllegalStateException("desk lost"));
		File log = app.getFileStreamPath("Error.log");
		assertTrue(log.length() > 0);
		wifi(NetworkInfo.State.DISCONNECTED);
		wifi(NetworkInfo.State.CONNECTED);

		assertTrue(server.waitForIncomingEmail(20000, 1));
		MimeMessage mail = server.getReceivedMessages()[0];
		assertEquals("Small Launcher Error Log", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("desk lost"));
		for (int i = 0; i < 50 && log.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(log.exists());
		// Had the disconnect sent too, a second mail would be here by now.
		Thread.sleep(1000);
		assertEquals(1, server.getReceivedMessages().length);
	}

	@Test
	public void anEmptyLogSendsNothingAndStays() throws Exception {
		app.openFileOutput("Error.log", Context.MODE_PRIVATE).close();
		wifi(NetworkInfo.State.CONNECTED);
		Thread.sleep(2500);
		assertEquals(0, server.getReceivedMessages().length);
		assertTrue(app.getFileStreamPath("Error.log").exists());
	}
}
