// Stand-in for the Evernote Android SDK's EvernoteUtil: the MD5 hash of a stream and the en-media
// element that refers to a resource in a note's content.
package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {

    public static byte[] hash(InputStream in) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            md5.update(buf, 0, n);
        }
        return md5.digest();
    }

    public static String createEnMediaTag(Resource resource) {
        return "<en-media type=\"" + resource.getMime() + "\" hash=\""
                + bytesToHex(resource.getData().getBodyHash()) + "\"/>";
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
