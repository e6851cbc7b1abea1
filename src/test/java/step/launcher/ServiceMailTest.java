/*
 * Checks on Robolectric that the minute tick starts ServiceCache only while no running
 * ServiceCache is reported, and that a crash log from the app's crash handler is mailed over SMTP
 * when Wi-Fi connects. Before each test a local SubEthaSMTP server starts on a free port,
 * requiring STARTTLS with a self-signed keytool key, and its host and port go into the mail.smtp
 * system properties. The server's handler appends each message's raw bytes to a thread-safe list
 * that the tests poll. Because sending runs on its own thread, the tests wait with bounded polling
 * and detect that thread by scanning every thread's stack for ReceiverMy frames.
 */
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.subethamail.smtp.server.SMTPServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// The JDK's own TLS serves both ends; Conscrypt as first provider breaks its curve set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServiceMailTest extends LauncherCase {
	@Test
	public void theMinuteTickStartsServiceCacheUnlessItRuns() {
		// With no running services reported, the tick should start ServiceCache, seen as the next
		// started service on the shadow application.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle(0);
		assertEquals(ServiceCache.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Listing ServiceCache as running through the shadow ActivityManager is what makes the
		// second tick start nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ServiceCache.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Arrays.asList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle(0);
		assertNull(shadowOf(app).getNextStartedService());

		// Building the service runs its onCreate, after which the last foreground notification is
		// read: the app-name title, the ongoing flag and a content intent aimed at ActiLauncher.
		ServiceCache service = Robolectric.buildService(ServiceCache.class).create().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ActiLauncher.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Cached in a static field, so keytool runs only on the first call while the field stays set.
	 */
	private static SSLContext tls;
	private SMTPServer server;
	/**
	 * Copy-on-write because the server's handler adds from its own threads while the test thread
	 * reads.
	 */
	private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

	/** A key made by keytool, which this server shows and which the launcher's TLS trusts. */
	private static SSLContext tls() throws Exception {
		if (tls == null) {
			File store = new File(Files.createTempDirectory("mail").toFile(), "mail.p12");
			char[] pass = "secret".toCharArray();
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storepass", "secret", "-alias", "mail", "-keyalg", "RSA",
					"-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(store), pass);
			KeyManagerFactory mine = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			mine.init(keys, pass);
			TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			// The same store serves as trust store, so the self-signed key is trusted by anything
			// using this context.
			trusted.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(mine.getKeyManagers(), trusted.getTrustManagers(), null);
			// Made the JVM default, so code that takes the default SSLContext trusts this server's
			// key.
			SSLContext.setDefault(tls);
		}
		return tls;
	}

	/** A local SMTP server that offers STARTTLS and takes mail only after it, or one with no TLS. */
	private void startMailServer(boolean startTls) throws Exception {
		// Stops the server started by @Before when a test restarts it, for example without TLS.
		if (server != null) {
			server.stop();
		}
		// Port 0 lets the system choose a free port, read back by getPortAllocated.
		SMTPServer.Builder builder = SMTPServer.port(0).messageHandler((context, from, to, data) -> received.add(data));
		if (startTls) {
			// requireTLS makes the server refuse mail until STARTTLS has run.
			builder.enableTLS().requireTLS().startTlsSocketFactory(tls());
		}
		server = builder.build();
		server.start();
		// Global system properties, so each restart overwrites the port with the new server's.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", Integer.toString(server.getPortAllocated()));
	}

	@Before
	public void startMailServer() throws Exception {
		startMailServer(true);
	}

	@After
	public void stopMailServer() {
		server.stop();
	}

	/**
	 * Matches by prefix, so frames of ReceiverMy's nested and anonymous classes also count.
	 */
	private boolean senderRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(ReceiverMy.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void waitWhile(java.util.function.BooleanSupplier condition) throws Exception {
		// Polls at most 200 times, 100 ms apart (about 20 s), and returns quietly on timeout, so
		// callers assert afterwards.
		for (int i = 0; i < 200 && condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private void wifi(NetworkInfo.State state) {
		// A Wi-Fi NetworkInfo marked available, with the given state, sent in the broadcast's
		// network-info extra.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		idle(0);
	}

	@Test
	public void aCrashReportIsMailedWhenWifiConnectsThenDeleted() throws Exception {
		// The handler writes the crash to Error.log, which must be non-empty before Wi-Fi changes.
		app.crashHandler.handleException(new IllegalStateException("desk lost"));
		File log = app.getFileStreamPath("Error.log");
		assertTrue(log.length() > 0);
		// A disconnect precedes the connect, and the count check later shows only the connect led
		// to a mail.
		wifi(NetworkInfo.State.DISCONNECTED);
		wifi(NetworkInfo.State.CONNECTED);

		waitWhile(() -> received.isEmpty());
		// The raw bytes are parsed as a MIME message with no session, just to read subject and
		// body.
		MimeMessage mail = new MimeMessage(null, new ByteArrayInputStream(received.get(0)));
		assertEquals("Small Launcher Error Log", mail.getSubject());
		assertTrue(((String) mail.getContent()).contains("desk lost"));
		// Deleting the log after a successful send is expected; waits up to the polling limit.
		waitWhile(() -> log.exists());
		assertFalse(log.exists());
		// Had the disconnect sent too, a second mail would be here by now.
		Thread.sleep(1000);
		assertEquals(1, received.size());
		// Once the log is sent the sender's thread ends.
		waitWhile(this::senderRuns);
		assertFalse(senderRuns());
	}

	@Test
	public void aServerWithoutStartTlsGetsNoLog() throws Exception {
		startMailServer(false);
		app.crashHandler.handleException(new IllegalStateException("desk lost"));
		wifi(NetworkInfo.State.CONNECTED);
		// A thread just started may show no frames yet, so wait to see the sender, then its end.
		waitWhile(() -> !senderRuns());
		waitWhile(this::senderRuns);
		assertFalse(senderRuns());
		assertTrue(received.isEmpty());
		// A failed send must keep the log for a later try.
		assertTrue(app.getFileStreamPath("Error.log").length() > 0);
	}

	@Test
	public void anEmptyLogSendsNothingAndStays() throws Exception {
		// Creates an empty Error.log.
		app.openFileOutput("Error.log", Context.MODE_PRIVATE).close();
		wifi(NetworkInfo.State.CONNECTED);
		// Nothing can be observed to wait for here, so a fixed sleep gives a sender time to act.
		Thread.sleep(2500);
		assertTrue(received.isEmpty());
		assertTrue(app.getFileStreamPath("Error.log").exists());
	}
}
