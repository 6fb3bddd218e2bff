package com.garmeza.mobilauto;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * String tables of the listed locales. Each table is the UTF-8 file /l10n/LOCALE.properties on
 * the class path, keyed by the values of L10nConstants.keys.
 */
public class L10nResources {
	/** Locale used when none is set or the set one has no table */
	public final static String DEFAULT_LOCALE = L10nConstants.locales.RU_UA;

	private Properties table = new Properties();

	/** Resources with the table of the locale (null gives the default one) */
	public static L10nResources getL10nResources(String locale) {
		L10nResources resources = new L10nResources();
		resources.setLocale(locale);
		return resources;
	}

	/** Switches to the table of the locale; null or a locale without a table gives the default one */
	public void setLocale(String locale) {
		Properties table = (locale == null ? null : loadTable(locale));
		if (table == null)
			table = loadTable(DEFAULT_LOCALE);
		if (table != null)
			this.table = table;
	}

	/** Text of the key in the current table, or "" when the table has no such key */
	public String getString(String key) {
		return table.getProperty(key, "");
	}

	/** Reads the table of the locale, or null when there is none */
	private static Properties loadTable(String locale) {
		InputStream stream = L10nResources.class.getResourceAsStream("/l10n/" + locale + ".properties");
		if (stream == null)
			return null;
		Properties table = new Properties();
		try {
			try {
				table.load(new InputStreamReader(stream, "UTF-8"));
			} finally {
				stream.close();
			}
		} catch (java.io.IOException e) {
			Utilities.log("L10nResources.loadTable(" + locale + "):" + e);
			return null;
		}
		return table;
	}
}
