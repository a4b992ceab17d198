/*
 * Test helpers that stand in for system parts Robolectric lacks. They provide a returning user's
 * preferences, named Bluetooth devices, a bound BABTService and delivery of service starts and
 * broadcasts. They also provide a fake headset on the service's Bluetooth link and a local HTTP
 * server for the app's downloads. All act on Robolectric's shared application and main looper, so
 * a test calls bindRealService before anything binds and passes the controller it returns to the
 * other helpers.
 */
package com.jalrabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrabex.android.core.BABTService;
import com.jalrabex.android.core.IBABTService;
import com.jalrabex.android.core.Prefs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: binding BABTService hands out the real service.
 */
public class Host {
	/** A user who accepted the EULA, answered the registration list and chose a device type. */
	public static Prefs returningUser(String deviceType) {
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		prefs.setEulaAccepted(true);
		prefs.setRegistrationStartupDialogEnabled(false);
		prefs.setDeiviceTypeSpecified(deviceType);
		return prefs;
	}

	/** A Bluetooth device as the adapter reports it. */
	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	public static ServiceController<BABTService> bindRealService() {
		Application app = RuntimeEnvironment.getApplication();
		// Built like the intent BABTServiceConnection.bind sends, same class and action, so the
		// app's bind receives this service's binder.
		Intent bind = new Intent(app, BABTService.class).setAction(IBABTService.class.getName());
		// Only create runs here; starts are delivered later through runStartedServices.
		ServiceController<BABTService> service = Robolectric.buildService(BABTService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, BABTService.class), service.get().onBind(bind));
		return service;
	}

	/** Runs each start that the app asked of the service since the last call. */
	public static void runStartedServices(ServiceController<BABTService> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		// Drains every start queued on the application; starts meant for other services are taken
		// off the queue and dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (BABTService.class.getName().equals(started.getComponent().getClassName())) {
				// Each start gets a fresh id: the first is 1, the next 2, and so on.
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	/**
	 * Static, so the count is shared by every controller and never reset between tests.
	 */
	private static int startId = 0;

	/** Sends the broadcast and runs what it sets off: the receivers, then the service's starts. */
	public static void broadcast(Intent intent, ServiceController<BABTService> service) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// The first idle delivers the broadcast to receivers, which may ask for service starts;
		// after those starts run, the second idle runs whatever they posted.
		ShadowLooper.idleMainLooper();
		runStartedServices(service);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the service's UAP listener and connects a headset to it, as its link. */
	public static BluetoothSocket uapLink(ServiceController<BABTService> service) throws InterruptedException {
		BluetoothServerSocket listening = null;
		// Polls every 10 ms for up to 200 tries, about two seconds, until the service has set its
		// listening socket.
		for (int i = 0; i < 200 && listening == null; i++) {
			Thread.sleep(10);
			listening = ReflectionHelpers.getField(service.get(), "socListen");
		}
		// The name contains the maker string, so isPossibleJalraBexDevice accepts this headset.
		BluetoothSocket socket = shadowOf(listening).deviceConnected(device("00:11:22:33:44:03", "JalraBex Q1"));
		Thread comms = null;
		// Waits the same way until the service's comm thread exists and has its output stream, so
		// the link is ready when this returns.
		for (int i = 0; i < 200 && (comms == null || ReflectionHelpers.getField(comms, "mmOutStream") == null); i++) {
			Thread.sleep(10);
			comms = ReflectionHelpers.getField(service.get(), "commThread");
		}
		return socket;
	}

	/**
	 * Reads what the service sends until it has sent want, then answers with reply. The thread
	 * stays alive after it, since a Java pipe breaks once the thread that last wrote to it ends.
	 */
	public static Thread answer(final BluetoothSocket socket, final String want, final String reply) {
		Thread headset = new Thread() {
			public void run() {
				try {
					// The sink yields the bytes that the service writes to the socket.
					InputStream sent = shadowOf(socket).getOutputStreamSink();
					StringBuilder got = new StringBuilder();
					// Reads one byte at a time as a char, so want must be plain ASCII; each read
					// blocks until the service writes.
					while (!got.toString().contains(want)) {
						got.append((char) sent.read());
					}
					shadowOf(socket).getInputStreamFeeder().write(reply.getBytes());
					shadowOf(socket).getInputStreamFeeder().flush();
					// Sleeps instead of ending; interrupting the thread ends it quietly.
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// A daemon thread, so a headset that is still waiting does not keep the JVM alive after
		// the tests.
		headset.setDaemon(true);
		headset.start();
		return headset;
	}

	/**
	 * Serves the given bodies by URL from this machine and points the JVM's HTTP proxy at it, so
	 * the app's fixed URLs reach it. Any other URL answers 404.
	 */
	public static HttpServer serve(final Map<String, String> bodies) throws IOException {
		// Port 0 lets the system pick a free port on the loopback interface.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Requests sent through a proxy carry the absolute URL, so the keys are whole
				// URLs, like the ones the app uses.
				String body = bodies.get(exchange.getRequestURI().toString());
				byte[] bytes = (body != null) ? body.getBytes("UTF-8") : new byte[0];
				// A length of -1 tells HttpServer that the 404 has no body.
				exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? bytes.length : -1);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		// These properties apply to plain http URLs only; https uses its own proxy properties.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
