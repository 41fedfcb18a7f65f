// Part of the extractor stand-in (see NewPipe): matchGroup1(regex, input) gives the first group of the first
// match.
package org.schabi.newpipe.extractor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Parser {

    private Parser() {
    }

    public static String matchGroup1(String regex, String input) throws RegexException {
        Matcher matcher = Pattern.compile(regex).matcher(input == null ? "" : input);
        if (!matcher.find()) {
            throw new RegexException("No match for " + regex);
        }
        return matcher.group(1);
    }

    public static class RegexException extends Exception {

        public RegexException(String message) {
            super(message);
        }
    }
}
