/*
 * Byte-encoding helpers for asset uploads: toHex gives uppercase hex, toBase64 gives unwrapped
 * Base64, and checksumFile computes a CRC32C over a file lazily inside a Single. The checksum runs
 * on subscription, so each subscriber rereads the file. I/O errors arrive through onError rather
 * than as thrown exceptions.
 */
package com.welbetia.assetssharing;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public final class HexUtil {
    private static final char[] HEX_DIGITS;

    static {
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    }


    public static final String toHex(byte[] $receiver) {
        String accum = "";
        int index = 0;

        for(int length = $receiver.length; index < length; ++index) {
            byte b = $receiver[index];
            StringBuilder builder = (new StringBuilder()).append(accum);
            // Masking with 240 and 15 drops sign extension. For example, byte -1 gives indexes 15
            // and 15, so "FF", and byte 10 gives "0A"; an empty array returns "".
            char highDigit = HEX_DIGITS[(b & 240) >>> 4];
            accum = builder.append(highDigit).append(HEX_DIGITS[b & 15]).toString();
        }

        return accum;
    }

    public static final String toBase64(byte[] $receiver) {
        // NO_WRAP keeps the output on one line with no newline characters.
        return android.util.Base64.encodeToString($receiver, android.util.Base64.NO_WRAP);
    }

    // Emits the first four bytes of the file's checksum.
    public static final Single<byte[]> checksumFile(final String filePath) {
        Single<byte[]> single = Single.create(new SingleOnSubscribe() {
            @Override
            public final void subscribe(SingleEmitter emitter) {
                try {
                    try {
                        java.util.zip.CRC32C checksum = new java.util.zip.CRC32C();
                        byte[] buffer = new byte[255];
                        File file = new File(filePath);

                        Closeable closeable = (Closeable) (new FileInputStream(file));

                        boolean closedQuietly = false;
                        try {
                            FileInputStream stream = (FileInputStream) closeable;

                            int read;
                            do {
                                read = stream.read(buffer);
                                // read returns -1 at end of file, so the length is clamped to 0
                                // and the loop ends after that empty update.
                                checksum.update(buffer, 0, Math.max(read, 0));
                            } while (read > 0);
                        } catch (Exception e) {
                            // On failure the stream is closed quietly, so a close error cannot
                            // replace the original exception.
                            closedQuietly = true;
                            throw e;
                        } finally {
                            if (closedQuietly) {
                                try {
                                    closeable.close();
                                } catch (Exception ignored) {
                                }
                            } else {
                                closeable.close();
                            }

                        }

                        // CRC32C yields a 32-bit value in a long; the cast keeps the low 32 bits
                        // and putInt writes them big-endian, so 0x1234ABCD becomes bytes 12 34 AB
                        // CD.
                        byte[] checksumBytes = java.nio.ByteBuffer.allocate(4).putInt((int) checksum.getValue()).array();
                        emitter.onSuccess(Arrays.copyOf(checksumBytes, 4));
                    } catch (Exception e1) {
                        emitter.onError((Throwable) e1);

                    }


                } catch (Throwable e2) {
                    // Only non-Exception throwables reach here, and they are rethrown unchecked
                    // out of subscribe instead of going to the emitter.
                    throw sneakyThrow(e2);

                }
            }

            private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
                throw (T) t;
            }
        });
        return single;
    }
}
