// Stand-in for the Evernote Android SDK's FileData: a Data whose body, hash and size come from a
// file (read whole into memory here).
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileData extends Data {
    private static final long serialVersionUID = 1L;

    public FileData(byte[] bodyHash, File file) throws IOException {
        setBodyHash(bodyHash);
        setSize((int) file.length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        setBody(out.toByteArray());
    }
}
