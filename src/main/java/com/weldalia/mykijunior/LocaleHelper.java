package com.weldalia.mykijunior;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives activities a base context in the app language chosen by the user.
 */
public class LocaleHelper {

    /**
     * lang is a language code ("de"), a code with a country ("de_AT" or "de-AT"), or a language
     * name such as "English" or "Deutsch". The default locale is switched to it as well.
     */
    public static Context wrap(Context context, String lang) {
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new ContextWrapper(context.createConfigurationContext(config));
    }

    private static Locale toLocale(String lang) {
        String[] parts = lang.split("[_-]");
        if (parts.length > 1)
            return new Locale(parts[0], parts[1]);
        // Codes are two or three letters; anything longer is looked up as a language name, in
        // the current language or in its own.
        if (lang.length() > 3) {
            for (Locale l : Locale.getAvailableLocales()) {
                if (lang.equalsIgnoreCase(l.getDisplayLanguage()) || lang.equalsIgnoreCase(l.getDisplayLanguage(l)))
                    return new Locale(l.getLanguage());
            }
        }
        return new Locale(parts[0]);
    }
}
