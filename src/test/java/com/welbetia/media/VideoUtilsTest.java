package com.welbetia.media;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The trim cap: the longest part of a video that fits the size limit at the shared-video rate.
public class VideoUtilsTest {

    @Test
    public void shortVideosKeepTheirLengthLongOnesAreCappedBySize() {
        // 16 MB at 0.64453125 Mbit/s holds 198 seconds.
        assertEquals(60, VideoUtils.computeBitrate(60, 16));
        assertEquals(198, VideoUtils.computeBitrate(600, 16));
        assertEquals(99, VideoUtils.computeBitrate(600, 8));
    }

    @Test
    public void unknownLengthGetsTheWholeCap() {
        assertEquals(198, VideoUtils.computeBitrate(-1, 16));
        assertEquals(198, VideoUtils.computeBitrate(0, 16));
    }
}
