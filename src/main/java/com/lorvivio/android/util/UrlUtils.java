package com.lorvivio.android.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** URL checks and file kinds by a path's ending. */
public class UrlUtils {

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
    }

    /** Whether the text is an http or https URL with a host. */
    public static boolean validUrl(String url) {
        if (url == null) return false;
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol)) && !TextUtils.isEmpty(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isImageLink(String url) {
        String ext = getExtension(url);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp");
    }

    public static boolean isPdf(String url) {
        return getExtension(url).equals("pdf");
    }

    public static boolean isWordDocument(String url) {
        String ext = getExtension(url);
        return ext.equals("doc") || ext.equals("docx");
    }

    public static boolean isPowerPoint(String url) {
        String ext = getExtension(url);
        return ext.equals("ppt") || ext.equals("pptx");
    }

    /**
     * The URL's last path segment (decoded), without its extension unless keepExtension. An empty
     * segment gives "file_" and the current time.
     */
    public static String getFileName(String url, boolean keepExtension) {
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) return "file_" + System.currentTimeMillis();
        if (!keepExtension) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
        }
        return name;
    }

    /** The MIME type for the ending of a URL or path; "application/octet-stream" when unknown. */
    public static String getMimeType(String url) {
        String ext = getExtension(url);
        if (ext.length() > 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) return type;
            type = MIME_TYPES.get(ext);
            if (type != null) return type;
        }
        return "application/octet-stream";
    }

    // The lower-case ending after the last dot of the path, without query or fragment; "" if none.
    private static String getExtension(String url) {
        if (url == null) return "";
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }
}
