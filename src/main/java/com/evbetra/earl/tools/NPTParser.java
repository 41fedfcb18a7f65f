/*
 * Converts a duration written as plain seconds or as hours:minutes:seconds, each with an optional
 * dot and fraction, into milliseconds. The constructor loads the first character. A cursor made of
 * the current character and its position then moves left to right through readNumber and advance.
 * Nothing resets the cursor, so each instance can run parseDuration only once.
 */
package com.evbetra.earl.tools;

import java.text.ParseException;

public class NPTParser {
    private final String input;
    private final int length;
    private char currentChar;
    private int position;

    public NPTParser(String input) {
        this.input = input;
        this.length = input.length();
        // Starting at -1 lets the single advance load index 0, or the end marker 0 if the input is
        // empty.
        position = -1;
        advance();
    }

    private int currentDigit() {
        return currentChar - '0';
    }

    private boolean isCurrentDigit() {
        return currentChar >= '0' && currentChar <= '9';
    }

    private void advance() {
        position++;
        // Past the end the current character is 0, which is the marker expectChar((char) 0) checks
        // for.
        currentChar = position >= length ? 0 : input.charAt(position);
    }

    private int readNumber() {
        int result = 0;
        while (isCurrentDigit()) {
            result = result * 10 + currentDigit();
            advance();
        }
        return result;
    }

    public long parseDuration() throws ParseException {
        int firstNumber = readNumber();
        long output;
        if (currentChar == ':') {
            advance();
            long minutes = readNumber();
            expectChar(':');
            advance();
            // For example, "1:02:03" gives (1*60 + 2)*60 + 3 = 3723 seconds.
            output = ((firstNumber * 60L) + minutes) * 60 + readNumber();
        } else {
            output = firstNumber;
        }
        output *= 1000;
        if (currentChar == '.') {
            advance();
            int i = 0;
            int multiplier = 100;
            // The first fraction digits weigh 100, 10 and 1 ms, so ".25" adds 200 + 50 = 250.
            while (i <= 3 && isCurrentDigit()) {
                output += multiplier * currentDigit();
                advance();
                i++;
                multiplier /= 10;
            }
            readNumber(); //just skip remaining milliseconds
        }
        // Any trailing character, such as a unit letter, throws with its index as the error
        // offset.
        expectChar((char) 0);
        return output;
    }

    private void expectChar(char expected) throws ParseException {
        if (expected != currentChar) {
            throw new ParseException("Unexpected character", position);
        }
    }
}
