/*
 * Adapts the optimaize language-detection library to the LanguageDetector interface. The
 * constructor reads language profiles from the given paths and builds one library detector. detect
 * wraps the text in a text object and returns a Locale built from the detected language code. When
 * no profile loads, the detector stays null and detect returns null for every input.
 */
package com.telvitor.dashlinq.uiplugin.messages.detect;

import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.google.common.base.Optional;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LibraryLanguageDetector implements LanguageDetector {

    private final com.optimaize.langdetect.LanguageDetector mLanguageDetector;
    private TextObjectFactory mTextObjectFactory;

    /**
     * Each path is read on its own, so an unreadable profile prints its stack trace and is skipped
     * while the others still load; an empty list leaves no profiles.
     */
    public LibraryLanguageDetector(List<String> profilePaths) {
        mTextObjectFactory = CommonTextObjectFactories.forDetectingShortCleanText();

        List<LanguageProfile> langProfile = new ArrayList<>();

        final LanguageProfileReader din = new LanguageProfileReader();

        for (String path : profilePaths) {
            try {
                langProfile.addAll(din.read(Collections.singletonList(path)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With zero profiles no library detector is built, and detect treats that as "cannot
        // detect".
        if (langProfile.size() > 0) {
            final LanguageDetectorBuilder builder = LanguageDetectorBuilder.create(NgramExtractors.standard());
            builder.shortTextAlgorithm(100);
            builder.minimalConfidence(0.35);
            builder.withProfiles(langProfile);
            mLanguageDetector = builder.build();
        } else {
            mLanguageDetector = null;
        }
    }

    @Override
    public Locale detect(String text) {
        Locale locale = null;
        if (mLanguageDetector != null) {
            final TextObject object = mTextObjectFactory.forText(text);
            final Optional<LdLocale> langId = mLanguageDetector.detect(object);
            if (langId.isPresent()) {
                // Only the language code is kept, so any region or script in the detected locale
                // is dropped; an absent result leaves the returned locale null.
                locale = new Locale(langId.get().getLanguage());
            }
        }
        return locale;
    }
}
