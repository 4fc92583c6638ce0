package com.quarivel.utils;

/**
 * Chat text helpers.
 */
public final class MessageUtils {

    /**
     * Characters accepted after '&', in both cases.
     */
    private static final String COLOR_CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private MessageUtils() {
    }

    /**
     * Turns '&' colour codes (such as "&c") into section-sign codes; a null text stays null.
     */
    public static String colorize(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        // The loop stops one character before the end, so a trailing '&' stays as typed: "&cHi &"
        // becomes "§cHi &".
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                // Lower-cased so "&C" and "&c" give the same code.
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
