package com.garmeza.mobilauto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Android dialog that lists the apps able to handle an intent, optionally with an entry for the
 * app market and a "remember my choice" box, and reports the pick to its
 * IApplicationChooseListener. It must be built and shown on the Android UI thread.
 */
public class ChooserDialog {
	/** Package of the app market, reported for the market entry */
	public static final String APP_MARKET_PACKAGE_NAME = "com.android.vending";

	public interface IApplicationChooseListener {
		/**
		 * isAppMarketApplication is true for the market entry; rememberAlways is the state of the
		 * "remember" box (false when it is not shown).
		 */
		void onApplicationChosen(String packageName, boolean isAppMarketApplication, boolean rememberAlways);
	}

	private Context context = null;
	private String title = null;
	private List<ResolveInfo> applicationList = null;
	private boolean rememberVisible = false;
	private boolean appMarketVisible = false;
	private IApplicationChooseListener applicationChooseListener = null;

	/**
	 * applicationList holds the ResolveInfo items of fillApplicationListFromIntent.
	 */
	public ChooserDialog(Context context, String title, List applicationList, boolean rememberVisible, boolean appMarketVisible) {
		this.context = context;
		this.title = title;
		this.applicationList = applicationList;
		this.rememberVisible = rememberVisible;
		this.appMarketVisible = appMarketVisible;
	}

	/**
	 * Adds to list (a new one when null) the activities that handle intent, one per package, and
	 * returns it.
	 */
	public static List fillApplicationListFromIntent(Context context, List list, Intent intent) {
		List<ResolveInfo> result = (list == null ? new ArrayList<ResolveInfo>() : list);
		if (context == null || intent == null)
			return result;
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfoList == null)
			return result;
		for (ResolveInfo resolveInfo : resolveInfoList) {
			if (resolveInfo == null || resolveInfo.activityInfo == null)
				continue;
			boolean found = false;
			for (ResolveInfo item : result) {
				if (Comparator.compare(item.activityInfo.packageName, resolveInfo.activityInfo.packageName) == 1) {
					found = true;
					break;
				}
			}
			if (!found)
				result.add(resolveInfo);
		}
		return result;
	}

	public void setApplicationChooseListener(IApplicationChooseListener listener) {
		applicationChooseListener = listener;
	}

	/** Builds and shows the dialog; the pick closes it */
	public void show() {
		final PackageManager packageManager = context.getPackageManager();
		final List<String> packageNames = new ArrayList<String>();
		final List<CharSequence> labels = new ArrayList<CharSequence>();
		final List<Drawable> icons = new ArrayList<Drawable>();
		if (applicationList != null) {
			for (ResolveInfo resolveInfo : applicationList) {
				packageNames.add(resolveInfo.activityInfo.packageName);
				labels.add(resolveInfo.loadLabel(packageManager));
				icons.add(resolveInfo.loadIcon(packageManager));
			}
		}
		final int appMarketIndex = appMarketVisible ? packageNames.size() : -1;
		if (appMarketVisible) {
			ApplicationInfo appMarketInfo = PlatformUtilities.getApplicationInfo(context, APP_MARKET_PACKAGE_NAME);
			packageNames.add(APP_MARKET_PACKAGE_NAME);
			labels.add(appMarketInfo == null ? "Google Play" : packageManager.getApplicationLabel(appMarketInfo));
			icons.add(appMarketInfo == null ? null : packageManager.getApplicationIcon(appMarketInfo));
		}

		final int iconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				Drawable icon = icons.get(position);
				if (icon != null)
					icon.setBounds(0, 0, iconSize, iconSize);
				view.setCompoundDrawables(icon, null, null, null);
				view.setCompoundDrawablePadding(iconSize / 4);
				return view;
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final CheckBox checkBoxRemember = new CheckBox(context);
		checkBoxRemember.setText(Application.getInstance().localization_getValue("REMEMBER_MY_CHOICE"));
		if (rememberVisible)
			layout.addView(checkBoxRemember);

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(layout)
			.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (applicationChooseListener != null)
					applicationChooseListener.onApplicationChosen(packageNames.get(position), position == appMarketIndex,
							rememberVisible && checkBoxRemember.isChecked());
			}
		});
		dialog.show();
	}
}
