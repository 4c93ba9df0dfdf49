package com.ralbeto.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates DataMatrix scans so that incomplete or corrupted codes can be
 * filtered out.
 *
 * Strict mode ({@code isValidKiz(code)}) verifies BOTH the prefix AND the
 * tail (serial AI 21 + crypto AI 91/92 or AI 93).
 *
 * Lenient mode ({@code isValidOrNotKiz(code)}) accepts anything that does
 * not look like a KIZ at all, and applies the strict check otherwise.
 */
public final class KizValidator {

    private KizValidator() {}

    /** Group Separator (ASCII 29). */
    private static final char GS = (char) 0x1D;

    /** FNC1 may also arrive as the character 0xE8. */
    private static final char FNC1_ALT = (char) 0xE8;

    /**
     * A leading FNC1 may come as either the GS character or 0xE8. Both are treated the same.
     */
    private static boolean isFnc1(char c) { return c == GS || c == FNC1_ALT; }

    /** Accepted lengths of the serial segment (AI 21). */
    private static final int[] SERIAL_LENGTHS = {4, 6, 7, 13, 20};

    /**
     * Quick sanity: does this look like any KIZ variant (short or long)?
     * Used for routing decisions only — does NOT modify the input.
     */
    public static boolean looksLikeKiz(String code) {
        if (code == null || code.length() < 18) return false;

        int head = isFnc1(code.charAt(0)) ? 1 : 0;
        // The prefix is AI "01" plus the 14-digit GTIN, 16 characters in all.
        int needed = 2 + 14;
        if (code.length() - head < needed) return false;

        String body = code.substring(head, Math.min(head + needed, code.length()));
        if (body.length() == needed
                && body.matches("01\\d{14}")) {
            return true;
        }

        // 29-character form containing "AAAA" without a leading AI 01.
        if (code.length() == 29
                && code.contains("AAAA")
                && !code.startsWith("01")) {
            return true;
        }
        return false;
    }

    public static boolean isValidKiz(String code) {
        return isValidKiz(code, false);
    }

    public static boolean isValidKiz(String code, boolean requireFnc1) {
        if (!looksLikeKiz(code)) {
            Log.w("KizValidator", "looksLikeKiz=false: " + dump(code));
            return false;
        }
        // 29-character "AAAA" form — there's no tail to verify; FNC1 rules
        // don't apply either.
        if (code.length() == 29 && !code.startsWith("01") && code.contains("AAAA")) {
            return true;
        }

        // Only a single leading FNC1 character is stripped from the front.
        int offset = code.length() > 0 && isFnc1(code.charAt(0)) ? 1 : 0;
        boolean hasFnc1 = offset == 1;
        if (requireFnc1 && !hasFnc1) {
            Log.w("KizValidator", "requireFnc1 but no leading FNC1: " + dump(code));
            return false;
        }

        String body = hasFnc1 ? code.substring(1) : code;
        // The fixed-position checks below read up to index 17, so a shorter body would fail at
        // charAt.
        if (body.length() < 27) {
            Log.w("KizValidator", "body too short " + body.length() + ": " + dump(code));
            return false;
        }
        // Layout of the body: AI 01 at 0–1, GTIN at 2–15, AI 21 at 16–17, serial from 18.
        if (body.charAt(0) != '0' || body.charAt(1) != '1') {
            Log.w("KizValidator", "no AI 01: " + dump(code));
            return false;
        }
        for (int i = 2; i < 16; i++) {
            if (!Character.isDigit(body.charAt(i))) {
                Log.w("KizValidator", "non-digit at pos " + i + ": " + dump(code));
                return false;
            }
        }
        if (body.charAt(16) != '2' || body.charAt(17) != '1') {
            Log.w("KizValidator", "no AI 21 at pos 16-17 (got "
                    + (int) body.charAt(16) + "," + (int) body.charAt(17) + "): "
                    + dump(code));
            return false;
        }
        // A 0xE8 is accepted only as the leading FNC1 already stripped above. GS inside the body
        // is allowed as a separator.
        for (int i = 0; i < body.length(); i++) {
            if (body.charAt(i) == FNC1_ALT) {
                Log.w("KizValidator", "0xE8 inside body at " + i + ": " + dump(code));
                return false;
            }
        }
        // The serial is not delimited, so each allowed length is tried in turn. The first length
        // whose tail parses wins. For example, a serial of length 6 puts the tail at 24.
        for (int slen : SERIAL_LENGTHS) {
            if (matchesAt(body, 18 + slen)) return true;
        }
        Log.w("KizValidator", "no crypto tail match for any serialLen: " + dump(code));
        return false;
    }

    /**
     * Returns the 14-digit GTIN following AI 01, or the first run of 14
     * digits if no AI 01 is found; {@code null} if there is none.
     */
    public static String extractGtin(String code) {
        if (code == null) return null;
        // A "01"+14-digit run anywhere in the code is preferred. Otherwise the first 14
        // consecutive digits are used.
        Matcher m = code.matches(".*01\\d{14}.*")
                ? Pattern.compile("01(\\d{14})").matcher(code)
                : Pattern.compile("(\\d{14})").matcher(code);
        return m.find() ? m.group(1) : null;
    }

    private static String dump(String code) {
        if (code == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        sb.append("len=").append(code.length()).append(" hex=");
        // The dump is capped at 64 characters to keep log lines bounded.
        int limit = Math.min(code.length(), 64);
        for (int i = 0; i < limit; i++) {
            // Only the low byte of each char is printed, so a char above 0xFF shows as its low
            // byte.
            sb.append(String.format("%02X ", (int) code.charAt(i) & 0xFF));
        }
        sb.append(" ascii=");
        for (int i = 0; i < limit; i++) {
            char ch = code.charAt(i);
            sb.append(ch < 0x20 || ch >= 0x7F ? '.' : ch);
        }
        return sb.toString();
    }

    public static boolean isValidOrNotKiz(String code) {
        return isValidOrNotKiz(code, false);
    }

    public static boolean isValidOrNotKiz(String code, boolean requireFnc1) {
        // Codes that do not look like a KIZ are accepted without further checks. Only KIZ-like
        // codes must pass the strict check.
        if (!looksLikeKiz(code)) return true;
        return isValidKiz(code, requireFnc1);
    }

    /**
     * Returns {@code code} with a single leading FNC1 (GS or 0xE8) removed,
     * if present; otherwise returns it unchanged.
     */
    public static String forDisplay(String code) {
        if (code == null || code.isEmpty()) return code;
        char c = code.charAt(0);
        // Exactly one leading character is removed. A second FNC1 would stay in the result.
        if (c == GS || c == FNC1_ALT) return code.substring(1);
        return code;
    }

    /**
     * Does the body continue with a valid trailing-data segment starting
     * at {@code pos} (after an optional GS)? Accepted forms:
     *   - 93{4 chars} ending the body
     *   - 91{4 chars} ending the body
     *   - 91{4 chars}[GS]92{44 chars} ending the body
     */
    private static boolean matchesAt(String body, int pos) {
        // Skip the GS separator before this segment, if present.
        if (pos < body.length()
                && body.charAt(pos) == GS) {
            // At most one GS is skipped before the tail.
            pos++;
        }
        // Need at least the two-digit AI plus four characters.
        if (pos + 6 > body.length()) return false;
        char c1 = body.charAt(pos);
        char c2 = body.charAt(pos + 1);
        // Case A — AI 93 block that ends the body.
        if (c1 == '9' && c2 == '3') {
            // The 93 block must end the body exactly. For a tail at position 24, the body length
            // must be 30.
            return pos + 6 == body.length();
        }
        if (c1 != '9' || c2 != '1') return false;

        int crypto1End = pos + 6;
        if (crypto1End > body.length()) return false;
        // Case B — only the 91 block: "...serial91{code}" (no GS, no 92).
        if (crypto1End == body.length()) return true;
        // Optional GS after the 91 crypto code.
        if (crypto1End < body.length()
                && body.charAt(crypto1End) == GS) {
            crypto1End++;
        }
        int crypto2Start = crypto1End;
        // 46 is "92" plus 44 characters. With a 13-character serial, the 91 block spans 31–36, an
        // optional GS sits at 37, and the body must then be 84 long.
        int crypto2End   = crypto1End + 46;
        return crypto2End == body.length()
                && body.charAt(crypto2Start)     == '9'
                && body.charAt(crypto2Start + 1) == '2';
    }

}
