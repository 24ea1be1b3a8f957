/*
 * Turns free-form phone strings into a canonical digit-only key, then derives a ten-digit suffix,
 * a display form and a log mask from that key. normalize strips a "tel:" prefix and cuts off any
 * extension. It keeps only digits and rewrites Russian 8- and 10-digit forms to a leading 7. It
 * returns an empty string for anything outside 10–15 digits or made only of zeros. The other three
 * methods all call normalize first and branch on an empty result.
 */
package ru.dallelix.callerid;

/**
 * Нормализация телефона: только цифры, российские номера приводятся к 7XXXXXXXXXX.
 * Добавочный (x, доб, ext и т.п.) отбрасывается.
 */
public final class PhoneNorm {

    private PhoneNorm() {}

    public static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // The prefix match ignores case. An encoded plus is decoded, but later only digits are
        // kept, so the sign itself never reaches the result.
        if (s.regionMatches(true, 0, "tel:", 0, 4)) {
            s = s.substring(4);
        }
        s = s.replace("%2B", "+").replace("%2b", "+");

        int cutAt = s.length();
        // Everything from the first separator or x/X onward is dropped. For example, "+7 912
        // 345-67-89,123" is cut at the comma.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ',' || ch == ';' || ch == '#' || ch == '/'
                    || ch == '\n' || ch == '\r' || ch == 'x' || ch == 'X') {
                cutAt = i;
                break;
            }
        }
        s = s.substring(0, cutAt);

        String lower = s.toLowerCase();
        // Indexes come from the lowercased copy and are applied to the original string, so "доб"
        // or "ext" in any case removes the rest.
        int dobIdx = lower.indexOf("доб");
        if (dobIdx >= 0) s = s.substring(0, dobIdx);
        int extIdx = lower.indexOf("ext");
        if (extIdx >= 0) s = s.substring(0, extIdx);

        StringBuilder digits = new StringBuilder(16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') digits.append(ch);
        }
        int len = digits.length();
        // "8 (912) 345-67-89" gives the digits 89123456789; the leading 8 becomes 7, giving
        // 79123456789. "9123456789" has 10 digits starting with 9, so it becomes 79123456789.
        // Other 10-digit strings are kept as they are.
        if (len == 11 && digits.charAt(0) == '8') {
            digits.setCharAt(0, '7');
        } else if (len == 10) {
            char first = digits.charAt(0);
            if (first == '3' || first == '4' || first == '8' || first == '9') {
                digits.insert(0, '7');
                len = 11;
            }
        }
        // Fewer than 10 or more than 15 digits counts as invalid and returns an empty string.
        if (len < 10 || len > 15) return "";
        boolean allZero = true;
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) != '0') { allZero = false; break; }
        }
        if (allZero) return "";
        return digits.toString();
    }

    public static String last10(String raw) {
        String norm = normalize(raw);
        if (norm.isEmpty()) return "";
        // 79123456789 gives 9123456789. A 10-digit result is returned unchanged.
        return norm.length() > 10 ? norm.substring(norm.length() - 10) : norm;
    }

    public static String formatPretty(String raw) {
        String norm = normalize(raw);
        if (norm.isEmpty()) return raw != null ? raw.trim() : "";
        // 79123456789 gives "+7 (912) 345-67-89". Any other valid length is shown as "+" followed
        // by the digits.
        if (norm.length() == 11 && norm.charAt(0) == '7') {
            return "+7 (" + norm.substring(1, 4) + ") "
                    + norm.substring(4, 7) + '-'
                    + norm.substring(7, 9) + '-'
                    + norm.substring(9, 11);
        }
        return '+' + norm;
    }

    public static String maskForLog(String raw, boolean pretty) {
        String norm = normalize(raw);
        if (norm.isEmpty()) {
            return (raw == null || raw.trim().isEmpty()) ? "(пусто)"
                    : "(некорр. len=" + raw.trim().length() + ")";
        }
        if (pretty) return formatPretty(norm);
        // 79123456789 gives "+7912***89", keeping the first four and the last two digits.
        if (norm.length() >= 7) {
            return '+' + norm.substring(0, 4) + "***" + norm.substring(norm.length() - 2);
        }
        return "***";
    }
}
