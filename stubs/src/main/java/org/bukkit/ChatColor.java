// Stand-in for the game server's API.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Legacy colour codes; each prints as the section sign followed by its code.
 */
public enum ChatColor {
    /**
     * Only four colours, unlike Bukkit's full set.
     */
    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    DARK_GRAY('8');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /** The text without colour and format codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }
}
