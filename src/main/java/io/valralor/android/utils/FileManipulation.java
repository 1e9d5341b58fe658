/*
 * Stream copy helpers: one writes an InputStream to a file, the other reads a content URI fully
 * into a byte array. Both move data in 1024-byte chunks.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManipulation {
    /**
     * Errors are printed and swallowed, so a failed copy can leave a partial file without telling
     * the caller. Both streams are closed by try-with-resources.
     */
    public static void copyInputStreamToFile(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            // A read that returns 0 ends the copy as well as end of stream (-1).
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IOException from opening or reading; errors while closing are ignored. The whole
     * content is held in memory.
     */
    public static byte[] getBytesFromUri(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            try {
                inputStream.close();
                byteBuffer.close();
            } catch (IOException e) {
            }
        }
        return byteBuffer.toByteArray();
    }
}
