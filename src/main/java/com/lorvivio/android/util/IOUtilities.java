package com.lorvivio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** File copying, reading and writing, and HTTP downloads into a folder. */
public class IOUtilities {

    public static boolean downloadImage(String folder, String fileName, String url) {
        return downloadFile(folder, fileName, url);
    }

    /** Fetches the URL into folder/fileName, creating the folder. Returns true only on HTTP 200. */
    public static boolean downloadFile(String folder, String fileName, String url) {
        File dir = new File(folder);
        dir.mkdirs();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            InputStream in = conn.getInputStream();
            try {
                copy(in, new FileOutputStream(new File(dir, fileName)));
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static void copyFile(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        InputStream in = new FileInputStream(src);
        try {
            copy(in, new FileOutputStream(dest));
        } finally {
            in.close();
        }
    }

    public static String readFile(File file) throws IOException {
        return Utils.convertStreamToString(new FileInputStream(file));
    }

    public static void writeContent(String folder, String fileName, String content) throws IOException {
        File dir = new File(folder);
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, fileName));
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Copies everything and closes out.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
