package com.welbetia.util;

/**
 * A {@link Utf8Decoder} under the name some callers give it.
 */
public class ByteDecoder extends Utf8Decoder {
}
