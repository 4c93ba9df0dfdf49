package com.ralbeto.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context so its resources use the language stored in the preferences ("ru" by default).
 */
public class LocaleHelper {

    public static Context applyLocale(Context context) {
        Locale locale = new Locale(new PreferencesHelper(context).getAppLanguage());
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
