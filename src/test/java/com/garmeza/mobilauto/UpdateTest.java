/*
 * Robolectric tests of the Play store update prompt. The first test sets static test update info
 * on the factory and routes the app's update manager through a recorder, then checks that Yes on
 * the dialog after login starts a flexible flow. The second sets requiredAbilities in the server
 * data before login, then checks that Yes on the dialog opens this app's store page.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * The Play store update: offered after login and forced by the server. The status form checks once
 * an hour, so the offer is the only check in this class (the forced login fails before any).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		// The test update info is static on the factory, so it is cleared after each test;
		// otherwise a later test would still see an available update.
		AppUpdateManagerFactory.setTestAppUpdateInfo(null);
		app.stop();
	}

	@Test
	public void offeredUpdateIsPromptedAndYesStartsFlexibleFlow() throws Exception {
		AppUpdateManagerFactory.setTestAppUpdateInfo(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, 2, true, true));
		app.start();
		// The recorder goes in after start and before login, so the flow that Yes starts passes
		// through it.
		List<Integer> flows = recordUpdateFlows();
		app.loginOk("101", "1111");
		app.waitForm(DialogForm.class);
		app.waitText(text("UPDATE_FORM_CONFIRMATION"));
		app.command(text("YES"));
		app.waitFor("update flow", () -> !flows.isEmpty());
		assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), flows.get(0));
	}

	@Test
	public void loginAnswer2ShowsForcedUpdatePromptWhoseYesOpensStorePage() {
		app.start();
		((Element) app.server.getData().getElementsByTagName("service").item(0)).setAttribute("requiredAbilities", "4");
		app.login("101", "1111");
		app.waitForm(DialogForm.class);
		app.waitText(text("UPDATE_NEEDED_CONFIRMATION"));
		app.command(text("YES"));
		app.waitFor("store page", () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Each call takes the next started activity; any other activity is skipped and the
			// wait polls again.
			return intent != null && "market://details?id=com.garmeza.mobilauto".equals(intent.getDataString());
		});
	}

	private static String text(String key) {
		return Application.getInstance().localization_getValue(key);
	}

	/** Puts a recorder of the update flows started between the app and the store's stand-in */
	private static List<Integer> recordUpdateFlows() throws Exception {
		// This manager answers with the factory's test info; the wrapper forwards both calls to it
		// and only records the flow type.
		AppUpdateManager store = AppUpdateManagerFactory.create(RuntimeEnvironment.getApplication());
		List<Integer> flows = new ArrayList<>();
		// Writing this static field replaces the manager that the app uses, so the app's update
		// calls reach the wrapper.
		Field field = PlatformUtilities.class.getDeclaredField("_appUpdateManager");
		field.setAccessible(true);
		field.set(null, new AppUpdateManager() {
			public Task<AppUpdateInfo> getAppUpdateInfo() {
				return store.getAppUpdateInfo();
			}

			public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) throws android.content.IntentSender.SendIntentException {
				flows.add(type);
				return store.startUpdateFlowForResult(info, type, activity, requestCode);
			}
		});
		return flows;
	}
}
