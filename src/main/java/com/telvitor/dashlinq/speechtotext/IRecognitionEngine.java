/*
 * Used in the order initialize, then startListening and stopListening any number of times, then
 * release. Engine holds the choices that EngineUtils resolves from preferences.
 */
package com.telvitor.dashlinq.speechtotext;

import java.util.List;

/**
 * A speech recognition engine. Languages are tags such as "en-US"; the ISO3 and display lists
 * follow the same order.
 */
public interface IRecognitionEngine {

    enum Engine {
        GOOGLE
    }

    void initialize();

    void release();

    void startListening();

    void stopListening();

    void setLanguage(String language);

    String getLanguage();

    List<String> getLanguages();

    List<String> getISO3Languages();

    List<String> getDisplayLanguages();
}
