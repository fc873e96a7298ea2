package com.zenvano.drshopper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The locale prices are formatted with: the one chosen in the settings, or the device's default
 * when none is chosen. It is read again on every call, so a change shows at once.
 */
public class AppLocale {
	public static final String LOCALE_KEY = "app_locale";
	private final Context mContext;

	private AppLocale(Context context) {
		mContext = context;
	}

	public static AppLocale getInstance(Context context) {
		return new AppLocale(context);
	}

	/**
	 * The setting holds a language and a country joined by "_", e.g. "de_DE".
	 */
	public Locale getLocale() {
		String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(LOCALE_KEY, "");
		if (TextUtils.isEmpty(value)) {
			return Locale.getDefault();
		}
		String[] parts = value.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
