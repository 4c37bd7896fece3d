package com.welbetia.media;

import java.io.File;
import java.io.IOException;

/**
 * Cuts a video like MediaVideoCompressor (keeping its rotation), and refuses the result when it is
 * larger than the size limit of the conversation (in MB): the output is then deleted.
 */
public class SizeLimitedVideoCompressor {
    private final String sourcePath;
    private final String outputPath;
    private final int startSeconds;
    private final int endSeconds;
    private final int maxSizeMb;

    public SizeLimitedVideoCompressor(String sourcePath, String outputPath, int startSeconds, int endSeconds, int maxSizeMb) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
        this.maxSizeMb = maxSizeMb;
    }

    public void compress() throws IOException {
        MediaVideoCompressor.trim(sourcePath, outputPath, startSeconds * 1000000L, endSeconds * 1000000L,
                new VideoMediaInfo(new File(sourcePath)).rotation);
        final File output = new File(outputPath);
        if (output.length() > maxSizeMb * 1024L * 1024L) {
            output.delete();
            throw new IOException("compressed video is " + output.length() + " bytes, over " + maxSizeMb + " MB");
        }
    }
}
