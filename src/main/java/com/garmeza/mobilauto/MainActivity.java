package com.garmeza.mobilauto;

import android.os.Bundle;

import com.codename1.impl.android.AndroidImplementation;
import com.codename1.impl.android.CodenameOneActivity;
import com.codename1.ui.Display;
import com.codename1.ui.FontImage;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

/**
 * The launcher activity: it hosts Codename One and drives the Application lifecycle, start on the
 * first resume, pause and resume after it, finish when the activity finishes.
 */
public class MainActivity extends CodenameOneActivity {
	private static final int REQUEST_CODE_UPDATE = 200;

	private static MainActivity instance = null;
	private static ApplicationAndroid application = null;
	private static boolean started = false;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The port asks a WebView for the user agent when this property is not set.
		if (System.getProperty("http.agent") == null) {
			System.setProperty("http.agent", "Android-CN1");
		}
		AndroidImplementation.startContext(this);
		if (application == null) {
			application = new ApplicationAndroid(getApplication());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final ApplicationAndroid app = application;
		final boolean resumed = started;
		started = true;
		Display.getInstance().callSerially(new Runnable() {
			public void run() {
				if (!resumed) {
					app.onStart();
					return;
				}
				app.onResume();
				FormImplementation form = FormImplementation.getCurrent();
				if (form != null) {
					form.show();
					form.onShowResumed();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		final ApplicationAndroid app = application;
		Display.getInstance().callSerially(new Runnable() {
			public void run() {
				app.onPause();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A finished app ends its process, as Codename One's port does on exit, so it starts afresh
		// next time; an activity that is only recreated resumes.
		boolean finishing = isFinishing();
		if (finishing) {
			application.onFinish();
			application = null;
			started = false;
		}
		super.onDestroy();
		AndroidImplementation.stopContext(this);
		if (instance == this) {
			instance = null;
		}
		if (finishing) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Immediate updates start the store's flow at once; a flexible one is offered first.
	 */
	public void update(final boolean immediate, final AppUpdateInfo info) {
		final AppUpdateManager manager = PlatformUtilities.getAppUpdateManager();
		if (manager == null || info == null) {
			return;
		}
		Runnable start = new Runnable() {
			public void run() {
				try {
					manager.startUpdateFlowForResult(info, immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
							MainActivity.this, REQUEST_CODE_UPDATE);
				} catch (Exception ex) {
					Utilities.log("update:" + ex.getMessage());
				}
			}
		};
		if (immediate) {
			start.run();
			return;
		}
		Application app = Application.getInstance();
		DialogForm.showAlert(app.localization_getValue(L10nConstants.keys.UPDATE_FORM_TITLE),
				app.localization_getValue(L10nConstants.keys.UPDATE_FORM_CONFIRMATION),
				app.localization_getValue(L10nConstants.keys.YES), FontImage.MATERIAL_DONE, start, false,
				app.localization_getValue(L10nConstants.keys.NO), FontImage.MATERIAL_CLOSE, null,
				FormImplementation.getCurrent(), false, 0);
	}
}
