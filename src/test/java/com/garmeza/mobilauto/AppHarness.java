package com.garmeza.mobilauto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.events.ActionEvent;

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
	public ActivityController<MainActivity> activity;
	public Service service;
	private int startId = 0;

	public AppHarness start() {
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

	public void stop() {
		if (activity != null) {
			activity.pause().stop();
			pump();
			activity.get().finish();
			activity.destroy();
			pump();
			activity = null;
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
