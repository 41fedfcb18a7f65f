/*
 * Declares a single operation that maps a piece of text to a Locale.
 */
package com.telvitor.dashlinq.uiplugin.messages.detect;

import java.util.Locale;

public interface LanguageDetector {

    Locale detect(String text);

}
