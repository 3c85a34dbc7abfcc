package com.lorvivio.android.util;

import java.util.regex.Pattern;

/** String splitting by a literal delimiter. */
public class StringUtils {

    /** The parts between delimiters (empty ones kept), each trimmed when trim is set; null text gives none. */
    public static String[] split(String delimiter, String text, boolean trim) {
        if (text == null) return new String[0];
        String[] parts = text.split(Pattern.quote(delimiter), -1);
        if (trim) {
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
        }
        return parts;
    }
}
