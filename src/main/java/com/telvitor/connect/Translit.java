/*
 * Looks each character up by its lower-case form in CYRILLIC and appends the LATIN string at the
 * same index. The two tables must stay aligned index for index.
 */
package com.telvitor.connect;

/**
 * Spells Cyrillic text in Latin letters for boards that show only ASCII. Other characters pass
 * through unchanged; an upper-case letter gives its Latin spelling starting with a capital.
 */
final class Translit {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяєіїґ";
    private static final String[] LATIN = {
            "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
            "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya", "ye", "i", "yi", "g"};

    private Translit() {
    }

    static String translit(String text) {
        // A null input gives null back instead of throwing.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char lower = Character.toLowerCase(c);
            int index = CYRILLIC.indexOf(lower);
            if (index < 0) {
                sb.append(c);
            } else {
                String latin = LATIN[index];
                // Letters mapped to an empty string add nothing in either case, which is why the
                // empty check comes before charAt(0). Example: an upper-case letter mapped to shch
                // yields Shch.
                if (c != lower && !latin.isEmpty()) {
                    sb.append(Character.toUpperCase(latin.charAt(0))).append(latin, 1, latin.length());
                } else {
                    sb.append(latin);
                }
            }
        }
        return sb.toString();
    }
}
