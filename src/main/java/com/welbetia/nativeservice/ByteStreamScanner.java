package com.welbetia.nativeservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether data begins with the "{"stream" string, ignoring all leading space characters.
 *
 * Scan state is kept in per-client entries that can be reset together.
 */
public final class ByteStreamScanner {
	
	static final class Chunk {
		int idStart;
		int idEnd;
		boolean last;
		int dataStart;
		int dataEnd;
		byte[] data;
		
		public Chunk() {
			reset();
		}

		/**
		 * Reset Chunk
		 */
		public final void reset() {
			idStart = 0;
			idEnd = 0;
			last = false;
			dataStart = 0;
			dataEnd = 0;
			data = null;
		}
		
	}
	
	int count = 0;
	final List<Chunk> chunks = new ArrayList<>();
	boolean lastReceived;
	
	/**
	 * Set scanning to start again at position 0 on next call and resets its state for all scan entries (effectively
	 * making it behave as a newly constructed object)
	 */
	public final void reset() {
		lastReceived = false;
		for (Chunk entry : chunks) {
			entry.reset();
		}
		count = 0;
	}

	/**
	 * Filled on first use with the 8 UTF-8 bytes of {"stream and reused afterwards.
	 */
	private static byte[] cachedPrefix;
	/**
	 * Returns true if the buffer starts with the {"stream prefix, ignoring leading spaces.
	 */
	public static boolean startsWithStreamPrefix(byte[] buffer) {
		if (cachedPrefix == null) {
			try {
				cachedPrefix = "{\"stream".getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new Error("Unrecoverable error: utf-8 is not supported!");
			}
		}
		// Example: "  {\"stream\":1}" skips 2 spaces, then matches the 8 prefix bytes from index
		// 2. An empty or all-space buffer returns false.
		return matchesAt(buffer, skipWhitespace(buffer, 0), cachedPrefix);
	}

	/**
	 * Only the byte ' ' is skipped; tabs and newlines stop the scan. Returns buffer.length when
	 * every byte is a space.
	 */
	static int skipWhitespace(byte[] buffer, int start) {
		int spaceEnd = start;
		while (spaceEnd < buffer.length) {
			if (buffer[spaceEnd] != ' ') {
				break;
			}
			spaceEnd++;
		}
		return spaceEnd;
	}

	private static boolean matchesAt(byte[] array, int start, byte[] target) {
		// Guards the loop below against reading past the end.
		if (array.length - start < target.length) {
			return false;
		}
		for (int i = 0; i < target.length; i++) {
			if (array[start + i] != target[i]) {
				return false;
			}
		}
		return true;
	}

	// Returns the index just past the next double quote, or the buffer length if there is none.
	static int indexAfterQuote(byte[] buffer, int start) {
		// A result equal to buffer.length means either that the quote was the last byte or that
		// there was no quote.
		for (int i = start; i < buffer.length; i++) {
			if (buffer[i] == '"') {
				return i + 1;
			}
		}
		return buffer.length;
	}

}
