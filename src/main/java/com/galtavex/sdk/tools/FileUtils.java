/*
 * File helpers that open buffered streams, write a byte array to a file, and compute a file's MD5
 * digest as hex. writeBytes gets its stream from openOutputStream, which creates missing parent
 * directories, and closes it through StreamCloser.
 */
package com.galtavex.sdk.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class FileUtils {

    /**
     * Returns null for a null or missing file, or when opening fails. The caller owns the stream
     * and must close it.
     */
    public static InputStream openInputStream(final File file) {
        try {
            if (file == null || !file.exists()){
                return null;
            }
            return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates missing parent directories. Returns null for a null file; throws for one that can't
     * be opened.
     */
    private static OutputStream openOutputStream(final File file, final boolean append) throws FileNotFoundException {
        OutputStream out = null;
        try {
            if (file != null){
                // 创建文件夹
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                out = new BufferedOutputStream(new FileOutputStream(file, append));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        return out;
    }

    /**
     * Replaces existing content when overwrite is set, else appends to it. The stream is closed
     * even if writing fails.
     */
    public static void writeBytes(byte[] bytes, File file, boolean overwrite) throws IOException {
        // file must be non-null: a null file gives a null stream from openOutputStream, and write
        // is then called on it. Errors while opening reach the caller as FileNotFoundException.
        OutputStream out = null;

        try {
            // overwrite is the inverse of FileOutputStream's append flag.
            out = openOutputStream(file, !overwrite);
            out.write(bytes);
            out.flush();
        } finally {
            StreamCloser.close(out);
        }
    }

    /**
     * Reads the file in 1024-byte chunks and returns 32 lower-case hex characters. Returns null
     * when the file is missing, is not a regular file, or cannot be read. file must be non-null.
     */
    public static String computeMd5(File file) {
        if (!file.exists()) {
            return null;
        } else {
            if (!file.isFile()) {
                return null;
            }

            byte[] buffer = new byte[1024];
            int len;

            MessageDigest digest;
            FileInputStream in = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);

                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }

                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                StreamCloser.close(in);
            }

            StringBuilder hex = new StringBuilder();
            byte[] md5 = digest.digest();

            try {
                for(int i = 0; i < md5.length; ++i) {
                    byte b = md5[i];
                    // For a byte, %02x prints the unsigned two-digit value: -1 gives "ff" and 10
                    // gives "0a".
                    hex.append(String.format("%02x", b));
                }

                return hex.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
