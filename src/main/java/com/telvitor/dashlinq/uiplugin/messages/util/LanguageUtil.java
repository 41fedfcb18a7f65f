/*
 * Collects the language codes the user is likely to write in. They come from the system locale
 * list on API 24 and later, from the default locale, and from the subtypes of each enabled input
 * method. A HashSet removes duplicates, so the returned list has no fixed order.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageUtil {

    private static final String TAG = "LanguageUtil";

    public static List<String> getUserInputLanguages(Context context) {
        Set<String> languageList = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                languageList.add(locale.getLanguage());
            }
        }
        languageList.add(Locale.getDefault().getLanguage());
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            List<InputMethodInfo> inputMethodList = inputManager.getEnabledInputMethodList();
            for (InputMethodInfo inputMethodInfo : inputMethodList) {
                // Passing true also includes the subtypes that the input method enables
                // implicitly.
                List<InputMethodSubtype> inputMethodSubtypesList = inputManager.getEnabledInputMethodSubtypeList(inputMethodInfo, true);
                for (InputMethodSubtype sub : inputMethodSubtypesList) {
                    // Only subtype locales that contain an underscore count. "zh_TW" becomes
                    // "zh-tw", keeping Chinese variants apart, while "en_US" reduces to "en"; a
                    // bare "en" is skipped.
                    if (!TextUtils.isEmpty(sub.getLocale()) && sub.getLocale().contains("_")) {
                        if (sub.getLocale().startsWith("zh")) {
                            languageList.add(sub.getLocale().replace("_", "-").toLowerCase());
                        } else {
                            String[] array = sub.getLocale().split("_");
                            if (array.length > 0) {
                                languageList.add(array[0]);
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "User languages: " + TextUtils.join(", ", languageList));
        return new ArrayList<>(languageList);
    }

}
