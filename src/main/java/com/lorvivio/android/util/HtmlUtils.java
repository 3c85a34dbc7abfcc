package com.lorvivio.android.util;

/** Text clean-up for note bodies. */
public class HtmlUtils {

    /** Collapses each run of white space into one space and trims; null gives "". */
    public static String stripWhitespaces(String text) {
        if (text == null) return "";
        return text.replaceAll("\\s+", " ").trim();
    }
}
