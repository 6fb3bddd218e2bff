/*
 * Drives the app's Service against dispatch servers over local sockets. A bare ServerSocket reads
 * the first frame the Service sends on login. The harness server pushes messages before and after
 * it is restarted on the same port. A login answer inflated by a large filler checks that a
 * setting still arrives. The first test clears the server list and saves the preferences in
 * finally, so later tests do not meet a list aimed at its closed port.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** The socket to the dispatch server, run by the Service behind the public proxy */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectionTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void serviceConnectsAndSendsLoginFramedWithItsByteLength() throws Exception {
		app.start();
		// Port 0 picks any free port, with backlog 1 and loopback only. The 30 s accept timeout
		// ends the reader thread with an exception instead of leaving it blocked.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			raw.setSoTimeout(30000);
			ServerDataList list = Preferences.getInstance().getServerDataList();
			list.clear();
			list.setTaxiServiceId(1);
			ServerData serverData = new ServerData();
			serverData.setHost("127.0.0.1");
			serverData.setPort(raw.getLocalPort());
			list.addItem(serverData);
			// Holds the header and body as strings, or the exception the reader hit, so a failure
			// shows up in the assertion message.
			AtomicReference<Object> frame = new AtomicReference<>();
			new Thread(() -> {
				try (Socket socket = raw.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// The frame starts with ten ASCII digits giving the body length in bytes; for
					// example, header 0000000087 makes readFully wait for an 87 byte body.
					byte[] header = new byte[10];
					in.readFully(header);
					byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII))];
					in.readFully(body);
					frame.set(new String[] {new String(header, StandardCharsets.US_ASCII), new String(body, StandardCharsets.UTF_8)});
				} catch (Exception e) {
					frame.set(e);
				}
			}).start();
			// The Cyrillic password takes two UTF-8 bytes per letter, so the body's byte count
			// differs from its character count and the length read from the header must be in
			// bytes.
			app.login("101", "пароль");
			app.waitFor("a framed message", () -> frame.get() != null, 30000);
			assertTrue(String.valueOf(frame.get()), frame.get() instanceof String[]);
			String[] message = (String[]) frame.get();
			assertTrue(message[0], message[0].matches("\\d{10}"));
			// The body must begin with operation 22 and end with the password inside the closing
			// elements.
			assertTrue(message[1], message[1].startsWith("<m><o>22</o>") && message[1].endsWith("<p>пароль</p></d></m>"));
		} finally {
			Preferences.getInstance().getServerDataList().clear();
			Application.getInstance().savePreferences();
		}
	}

	@Test
	public void serverMessageReachesDriverThroughBroadcastAlsoAfterReconnection() throws Exception {
		app.start();
		app.loginOk("101", "1111");
		app.server.pushMessage("101", "Airport rank open");
		app.waitForm(MessageForm.class);
		app.waitText("Airport rank open");
		// Restarting on the same port lets the Service's reconnection find the server; the test
		// waits until 101 is logged in again before pushing the second message.
		int port = app.server.getSocketPort();
		app.server.stop();
		app.server.start("127.0.0.1", port, 0, "stubs/dispatch/dispatch-data.xml");
		app.waitFor("login again after the drop", () -> app.server.getLoggedIn().contains("101"), 30000);
		app.server.pushMessage("101", "Back online");
		app.waitText("Back online");
	}

	@Test
	public void loginAnswerLargerThanAnIntentExtraArrivesThroughPreferencesFile() {
		app.start();
		// The settings in the server's data are edited before login: tracking_interval is set to
		// 45000 and a 120000 character filler is appended, so the login answer is that much
		// larger.
		Element settings = (Element) app.server.getData().getElementsByTagName("settings").item(0);
		settings.getElementsByTagName("tracking_interval").item(0).setTextContent("45000");
		Element filler = app.server.getData().createElement("filler");
		filler.setTextContent("x".repeat(120000));
		settings.appendChild(filler);
		app.loginOk("101", "1111");
		// The interval is checked after the large answer has arrived.
		assertEquals(45000, Preferences.getInstance().getTrackingLocationUpdateInterval());
	}
}
