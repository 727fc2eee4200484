/*
 * Compression and decompression are queued on one shared worker thread, and each result is handed
 * to the callback on that thread, not the caller's. The private overloads do the work: UTF-8 bytes
 * are deflated in 4 KB chunks, then Base64-encoded on one line, and the inverse reverses each
 * step. Any decoding or inflating failure ends as a null result.
 */
package com.sendbird.call;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * SDP travels compressed: deflate, then Base64. Both directions run on a worker thread and hand
 * the result to the callback, or null when the input can't be read.
 */
class StringUtils {
    /**
     * A single thread runs the tasks one at a time in the order they were submitted, so callbacks
     * come back in the order of the calls.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    interface ResultHandler {
        void onResult(String result);
    }

    static void compress(String text, ResultHandler handler) {
        // A null input gives a null result without compressing anything.
        sExecutor.execute(() -> handler.onResult(text == null ? null : compress(text)));
    }

    static void uncompress(String compressed, ResultHandler handler) {
        sExecutor.execute(() -> handler.onResult(compressed == null ? null : uncompress(compressed)));
    }

    private static String compress(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // deflate returns how many bytes it wrote into the buffer, and only those are copied;
            // the loop runs until all input has been flushed.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end frees the compressor's native memory; the object can't be used again afterwards.
        deflater.end();
        // NO_WRAP keeps the output on one line, with no line breaks added.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String uncompress(String compressed) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(Base64.decode(compressed, Base64.NO_WRAP));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while the inflater wants more input or a dictionary means truncated or
                // unusable data; returning null here stops the loop from spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | DataFormatException e) {
            Logger.e("[StringUtils] uncompress() failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null return, so the native memory is always
            // freed.
            inflater.end();
        }
    }
}
