package com.quarivel.utils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration parsing and time formatting.
 */
public final class TimeUtils {

    /**
     * Each part is one number followed by one unit letter. Input is lower-cased first, so "2H" is
     * accepted.
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)([smhdw])");
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private TimeUtils() {
    }

    /**
     * Parses "30s", "15m", "2h30m", "1d" or "1w" into milliseconds. Empty, malformed or
     * overflowing input gives -1.
     */
    public static long parseDuration(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }
        String text = input.toLowerCase(Locale.ROOT);
        Matcher matcher = DURATION_PART.matcher(text);
        long total = 0;
        int end = 0;
        try {
            while (matcher.find()) {
                // Parts must follow each other with nothing in between, e.g. "2h30m".
                if (matcher.start() != end) {
                    // This also rejects leading text, because in "x5m" the first match starts at 1
                    // while end is still 0.
                    return -1;
                }
                long amount = Long.parseLong(matcher.group(1));
                long unit = switch (matcher.group(2)) {
                    case "s" -> 1_000L;
                    case "m" -> 60_000L;
                    case "h" -> 3_600_000L;
                    case "d" -> 86_400_000L;
                    // "w" is the only letter the pattern leaves for the default case.
                    default -> 604_800_000L;
                };
                // Exact arithmetic turns overflow into -1. Example: "2h30m" is 2 x 3,600,000 + 30
                // x 60,000 = 9,000,000.
                total = Math.addExact(total, Math.multiplyExact(amount, unit));
                end = matcher.end();
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
        // Trailing text such as "5mx" fails here. So does input with no match at all, where end
        // stays 0; "0s" is valid and gives 0.
        return end == text.length() ? total : -1;
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds, e.g. "2h 30m"; below one second
     * (or negative) gives "0s".
     */
    public static String formatDuration(long millis) {
        // Integer division, so 999 ms becomes 0 seconds and formats as "0s".
        long seconds = millis / 1000;
        if (seconds <= 0) {
            return "0s";
        }
        // Example: 9,000 s gives 0 days, 2 hours, 30 minutes and 0 seconds, printed as "2h 30m";
        // zero parts are left out.
        long[] amounts = { seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60 };
        String[] units = { "d", "h", "m", "s" };
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(amounts[i]).append(units[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the system time zone.
     */
    public static String formatTimestamp(long epochMillis) {
        return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Epoch milliseconds of today's midnight in the system time zone.
     */
    public static long getStartOfDay() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Epoch milliseconds of this week's Monday midnight in the system time zone.
     */
    public static long getStartOfWeek() {
        // previousOrSame returns today when today is Monday.
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
