/*
 * Reads and writes whole UTF-8 text files, with names resolved in the service's private files
 * directory. writeFile creates missing parent directories and replaces any existing content.
 */
package com.pelvera.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files in the app's private storage.
 */
class DiskManager {

    File getApplicationFile(String name) {
        return new File(XoneService.getInstance().getFilesDir(), name);
    }

    String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readFully(in);
        }
    }

    void writeFile(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Gathers the raw bytes in 8 KB chunks and decodes once at the end, so a multi-byte character
     * split across two chunks is decoded whole.
     */
    static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
