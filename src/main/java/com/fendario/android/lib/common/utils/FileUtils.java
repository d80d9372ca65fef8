/*
 * Copies byte streams in 8 KB chunks through one private copy loop. copyFile copies bytes as they
 * are, extractFileToDestination gunzips them on the way, and getStringFromHtmlFile gathers them in
 * memory and decodes them as UTF-8. Each public method closes the streams on every path. close
 * prints a failing close instead of throwing it, so one stream failing to close doesn't keep the
 * other open.
 */
package com.fendario.android.lib.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream copies used for the assets and downloads. Each method closes both streams it is given.
 */
public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies in to out. Returns false if the copy failed; the error is printed.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        // copy's final flush is inside the try too, so a failing flush also gives false.
        boolean success = false;
        try {
            copy(in, out);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in, out);
        }
        return success;
    }

    /**
     * Gunzips in into out.
     */
    public static void extractFileToDestination(InputStream in, OutputStream out) throws IOException {
        try {
            // The gzip header is read here, so input that is not gzip throws before copy starts,
            // and the outer finally still closes in and out.
            GZIPInputStream gzip = new GZIPInputStream(in);
            try {
                copy(gzip, out);
            } finally {
                // A failing close of gzip is only printed, so an exception thrown by copy is the
                // one that propagates and isn't replaced by one from finally.
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            close(in, out);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getStringFromHtmlFile(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            close(in, out);
        }
        // Decoding runs after the close, which has no effect on a ByteArrayOutputStream, so the
        // collected bytes are still there.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        // The loop ends when read returns -1 at end of stream; the buffer is never empty, so read
        // otherwise returns at least one byte.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
    }

    private static void close(InputStream in, OutputStream out) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
