package com.welbetia.util;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A small set of useful stream utility methods that help reduce boilerplate code.
 */
public final class StreamUtils {
    /**
     * @param toBeClosed The closeable resource to close.
     */
    public static void closeQuietly(final Closeable toBeClosed) {
        if (toBeClosed != null) {
            try {
                // Any Exception thrown by close is swallowed, including runtime exceptions.
                toBeClosed.close();
            } catch (final Exception e) {
                // Suppressed
            }
        }
    }

    /**
     * @param toBeClosed The closeable resource to close.
     */
    public static void closeQuietly(final Cursor toBeClosed) {
        if (toBeClosed != null) {
            try {
                toBeClosed.close();
            } catch (final Exception e) {
                // Suppressed
            }
        }
    }

    /**
     * Fully reads the given input stream, may throw.
     *
     * @param is the input stream containing the data.
     * @param initialSize the expected size; at least 1024 bytes are reserved.
     * @return the bytes read from the input stream. Does not close is.
     * @throws IOException on read error.
     */
    public static byte[] readAll(final InputStream is, int initialSize) throws IOException, OutOfMemoryError {
        // Unknown lengths (-1) and small values are raised to 1024: -1 or 200 become 1024, while
        // 5000 stays 5000. This is only the starting capacity, and the buffer grows past it.
        if (initialSize <= 1024) {
            initialSize = 1024;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
        StreamUtils.copy(is, baos);
        try {
           // The array is produced before the finally block runs. Closing a ByteArrayOutputStream
           // has no effect on it.
           return baos.toByteArray();
        } finally {
            StreamUtils.closeQuietly(baos);
        }
    }

    /**
     * Copies everything in the input stream to the output stream, then flushes the output stream. Does not close either stream.
     *
     * @param input the input stream to copy.
     * @param output the output stream to write into.
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public static void copy(final InputStream input, final OutputStream output) throws IOException, OutOfMemoryError {
        final byte[] buffer = new byte[4096];
        int len = -1;
        // read blocks until data arrives, and only -1 ends the loop. A read of 0 bytes simply
        // loops again.
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        output.flush();
    }
}
