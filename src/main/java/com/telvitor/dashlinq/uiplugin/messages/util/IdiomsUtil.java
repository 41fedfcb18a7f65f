/*
 * Splits message text into a queue of Idiom runs, each holding a locale and its text, so that
 * consecutive sentences in one language stay together. parse cuts the text at newlines and
 * periods, asks the LanguageDetector about each piece and starts a new run whenever the detected
 * locale changes. merge then joins neighbouring runs that share a three-letter language code.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.detect.LanguageDetector;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class IdiomsUtil {

    private static final String WHITESPACE = " ";

    public static Queue<Idiom> createQueue(String text) {
        return createQueue(text, Locale.getDefault());
    }

    public static Queue<Idiom> createQueue(String text, Locale locale) {
        final Queue<Idiom> idiomsQue = new LinkedList<>();
        idiomsQue.add(new Idiom(locale, text));
        return idiomsQue;
    }

    /**
     * Drains and mutates the given queue: the current Idiom absorbs following ones with the same
     * ISO3 language, joined by a space. For example, en "Hi", en "Bye", de "Ja" gives en "Hi Bye"
     * and de "Ja.", because only the last run gets a trailing period. An empty queue makes the
     * first remove throw NoSuchElementException.
     */
    public static Queue<Idiom> merge(Queue<Idiom> idiomQueue) {
        Queue<Idiom> mergedQueue = new LinkedList<>();

        Idiom curIdiom = idiomQueue.remove();
        while (!idiomQueue.isEmpty()) {
            Idiom newIdiom = idiomQueue.remove();
            if (curIdiom.getLocale().getISO3Language().equals(newIdiom.getLocale().getISO3Language())) {
                curIdiom.setText(curIdiom.getText() + WHITESPACE + newIdiom.getText());
            } else {
                mergedQueue.add(curIdiom);
                curIdiom = newIdiom;
            }
        }
        curIdiom.setText(curIdiom.getText() + ".");
        mergedQueue.add(curIdiom);
        return mergedQueue;
    }

    public static Queue<Idiom> parse(String messageText, Locale locale, LanguageDetector languageDetector) {
        Queue<Idiom> curIdiomQueue = new LinkedList<>();
        if (TextUtils.isEmpty(messageText)) {
            return curIdiomQueue;
        }
        Locale curLocale = locale;
        StringBuilder sentenceForLanguageDetect = new StringBuilder();
        for (String s : messageText.split("\\r?\\n|\\.")) {
            Locale newLocale = languageDetector.detect(s);
            // A piece with no detected locale joins the current run instead of starting a new one.
            if (newLocale == null) {
                sentenceForLanguageDetect.append(addDot(s));
                sentenceForLanguageDetect.append(WHITESPACE);
                continue;
            }
            if (newLocale.equals(curLocale)) {
                sentenceForLanguageDetect.append(addDot(s));
                sentenceForLanguageDetect.append(WHITESPACE);
            } else {
                // An empty buffer, as at the first locale change, produces no Idiom, so no run is
                // ever empty.
                if (!sentenceForLanguageDetect.toString().isEmpty()) {
                    curIdiomQueue.add(new Idiom(curLocale, sentenceForLanguageDetect.toString()));
                }
                sentenceForLanguageDetect = new StringBuilder();
                sentenceForLanguageDetect.append(addDot(s));
                sentenceForLanguageDetect.append(WHITESPACE);
                curLocale = newLocale;
            }
        }
        if (!sentenceForLanguageDetect.toString().isEmpty()) {
            curIdiomQueue.add(new Idiom(curLocale, sentenceForLanguageDetect.toString()));
        }
        return curIdiomQueue;
    }

    /**
     * Trims the piece and appends a period unless it already ends with one. An empty piece stays
     * empty, since lastIndexOf gives -1, which equals length - 1.
     */
    private static String addDot(String s) {
        String text = s.trim();
        int index = text.lastIndexOf('.');
        return index == text.length() - 1 ? text : text + '.';
    }

}
