package com.garmeza.mobilauto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.codename1.ui.Button;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;

import dispatch.DispatchServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the app as its host would: builds MainActivity, keeps the main looper running, hands the
 * intents that the app sends with startService to the Service, and works the UI on CN1's EDT.
 */
public class AppHarness {
	/** The directory port that the app's server_list_url setting names */
	public static final int DIRECTORY_PORT = 8790;

	/** The server keeps one port in a JVM, as the app keeps the server list that names it */
	private static int socketPort = 0;

	public final DispatchServer server = new DispatchServer();
	public ActivityController<MainActivity> activity;
	public Service service;
	private int startId = 0;

	/** Starts the dispatch server's stand-in on this machine, then the app. */
	public AppHarness start() {
		try {
			server.log = null;
			server.start("127.0.0.1", socketPort, DIRECTORY_PORT, "stubs/dispatch/dispatch-data.xml");
			socketPort = server.getSocketPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return startApp();
	}

	/** Starts the app alone (again, after a stop, to restart it). */
	public AppHarness startApp() {
		if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		// Vibration is granted at install; notifications as the driver allows them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.POST_NOTIFICATIONS);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		pump();
		return this;
	}

	/** Runs what is due on the main looper and hands started and stopped service intents on. */
	public void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent != null) {
				if (service == null) {
					service = Robolectric.buildService(Service.class, intent).create().get();
				}
				service.onStartCommand(intent, 0, ++startId);
				continue;
			}
			if (app.getNextStoppedService() != null && service != null) {
				service.onDestroy();
				service = null;
				continue;
			}
			break;
		}
	}

	/** Pumps until the condition holds; fails after the timeout. */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pump();
			sleep(10);
		}
	}

	public void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 15000);
	}

	/** Waits until the current form is of the given class. */
	public <T extends Form> T waitForm(Class<T> type) {
		waitFor(type.getSimpleName() + " (current: " + currentName() + ")",
				() -> type.isInstance(Display.getInstance().getCurrent()));
		return type.cast(Display.getInstance().getCurrent());
	}

	private String currentName() {
		Form form = Display.getInstance().getCurrent();
		return form == null ? "none" : form.getClass().getName();
	}

	/** Runs the call on the EDT and returns its result, pumping the main looper meanwhile. */
	public <T> T edt(Callable<T> call) {
		AtomicReference<Object> result = new AtomicReference<>();
		boolean[] done = new boolean[1];
		Display.getInstance().callSerially(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				result.set(t);
			}
			done[0] = true;
		});
		waitFor("EDT call", () -> done[0]);
		if (result.get() instanceof Throwable) {
			throw new RuntimeException((Throwable) result.get());
		}
		@SuppressWarnings("unchecked")
		T value = (T) result.get();
		return value;
	}

	/** Runs the work on the EDT without waiting for it (for work that blocks, as a modal dialog does). */
	public void edtLater(Runnable work) {
		Display.getInstance().callSerially(work);
		pump();
	}

	public void edt(Runnable work) {
		edt(() -> {
			work.run();
			return null;
		});
	}

	/** Presses the current form's command (soft button) with the given text. */
	public void command(String text) {
		waitFor("command " + text + " on " + currentName(), () -> findCommand(text) != null);
		edtLater(() -> {
			Command command = findCommand(text);
			command.actionPerformed(new ActionEvent(command));
		});
	}

	private Command findCommand(String text) {
		Form form = Display.getInstance().getCurrent();
		if (form == null) {
			return null;
		}
		for (int i = 0; i < form.getCommandCount(); i++) {
			if (text.equals(form.getCommand(i).getCommandName())) {
				return form.getCommand(i);
			}
		}
		return null;
	}

	/** Presses and releases a button (a DefaultButton through its own button) as a touch does. */
	public void click(Component component) {
		edtLater(() -> {
			Button button = component instanceof DefaultButton ? ((DefaultButton) component).getIconWest() : (Button) component;
			button.pressed();
			button.released();
		});
	}

	/** Types the text into the field, as the user's edit would leave it. */
	public void type(TextArea field, String text) {
		edt(() -> field.setText(text));
	}

	/** The texts of the labels and text areas on the current form, one a line. */
	public String text() {
		StringBuilder text = new StringBuilder();
		for (Component component : find(Component.class)) {
			if (component instanceof Label) {
				text.append(((Label) component).getText()).append('\n');
			} else if (component instanceof TextArea) {
				text.append(((TextArea) component).getText()).append('\n');
			}
		}
		return text.toString();
	}

	/** Waits until the current form shows the text. */
	public void waitText(String expected) {
		waitFor("text '" + expected + "' on " + currentName(), () -> text().contains(expected));
	}

	/** All components of the given class on the current form, in layout order. */
	public <T extends Component> List<T> find(Class<T> type) {
		return edt(() -> {
			List<T> list = new ArrayList<>();
			collect(Display.getInstance().getCurrent(), type, list);
			return list;
		});
	}

	private static <T extends Component> void collect(Container container, Class<T> type, List<T> list) {
		if (container == null) {
			return;
		}
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponentAt(i);
			if (type.isInstance(component)) {
				list.add(type.cast(component));
			}
			if (component instanceof Container) {
				collect((Container) component, type, list);
			}
		}
	}

	/** The driver's way in: the taxi service id when none is stored, then login and password. */
	public void login(String login, String password) {
		MainForm main = waitForm(MainForm.class);
		if (Preferences.getInstance().getServerDataList().isEmpty()) {
			click(main.buttonTaxiService);
			UserInputDialogForm dialog = waitForm(UserInputDialogForm.class);
			type(dialog.textFieldValue, "1");
			command("OK");
			waitFor("server list", () -> !Preferences.getInstance().getServerDataList().isEmpty());
			main = waitForm(MainForm.class);
			// The update's result shows MainForm again, naming the service; wait for it, or it covers LoginForm
			MainForm shown = main;
			waitFor("taxi service named", () -> {
				String name = Preferences.getInstance().getServerDataList().getTaxiServiceName();
				return name != null && shown.buttonTaxiService.getText().contains(name);
			});
		}
		click(main.buttonLogin);
		LoginForm form = waitForm(LoginForm.class);
		type(form.textFieldLogin, login);
		type(form.textFieldPassword, password);
		command("OK");
	}

	/** Logs the driver in and waits for the status form. */
	public StatusForm loginOk(String login, String password) {
		login(login, password);
		return waitForm(StatusForm.class);
	}

	/** Operation ids the server got from the app. */
	public List<Integer> received() {
		return server.getReceivedOperations();
	}

	public void stop() {
		if (activity != null) {
			activity.pause().stop();
			pump();
			activity.get().finish();
			activity.destroy();
			pump();
			activity = null;
		}
		server.stop();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
