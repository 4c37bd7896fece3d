package com.welbetia.util.image;

/**
 * Reads the structure of a GIF image: whether it holds more than one frame (an animation). The
 * blocks are walked without decoding the pictures.
 */
public final class GifDecoder {

    private byte[] data;
    private int position;

    /**
     * Whether the GIF in buffer has two frames or more. A buffer that is not a GIF, or ends early,
     * throws IllegalArgumentException.
     */
    public boolean isAnimated(byte[] buffer) {
        data = buffer;
        position = 0;
        if (buffer == null || buffer.length < 13 || buffer[0] != 'G' || buffer[1] != 'I' || buffer[2] != 'F') {
            throw new IllegalArgumentException("not a GIF image");
        }
        position = 10;
        int packed = read();
        position = 13;
        if ((packed & 0x80) != 0) {
            skip(3 * (1 << ((packed & 0x07) + 1)));
        }
        int frames = 0;
        while (position < data.length) {
            int block = read();
            if (block == 0x2C) {
                frames++;
                if (frames > 1) {
                    return true;
                }
                skip(8);
                int imagePacked = read();
                if ((imagePacked & 0x80) != 0) {
                    skip(3 * (1 << ((imagePacked & 0x07) + 1)));
                }
                skip(1);
                skipSubBlocks();
            } else if (block == 0x21) {
                skip(1);
                skipSubBlocks();
            } else if (block == 0x3B) {
                break;
            } else {
                throw new IllegalArgumentException("bad GIF block " + block);
            }
        }
        return false;
    }

    /** Lets go of the image read last. */
    public void release() {
        data = null;
        position = 0;
    }

    private int read() {
        if (position >= data.length) {
            throw new IllegalArgumentException("GIF image ends early");
        }
        return data[position++] & 0xFF;
    }

    private void skip(int count) {
        position += count;
        if (position > data.length) {
            throw new IllegalArgumentException("GIF image ends early");
        }
    }

    private void skipSubBlocks() {
        int size;
        do {
            size = read();
            skip(size);
        } while (size > 0);
    }
}
