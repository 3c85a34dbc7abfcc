package com.lorvivio.android;

/** Whether a whole string is a web URL, an email address or a phone number. */
public class Patterns {

    public static boolean isWebUrl(String text) {
        return text != null && android.util.Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && android.util.Patterns.PHONE.matcher(text.trim()).matches();
    }
}
