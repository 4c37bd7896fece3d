/*
 * Holds a video's duration, bitrate and upload size limit, filled in two steps. The constructor
 * stores the sharing policy and asks the mapper for the size limit. Later, loadFromPath reads the
 * duration and derives the bitrate from the limit. Until loadFromPath runs, durationSeconds and
 * bitrate stay at -1.
 */
package com.welbetia.assetssharing;

import com.welbetia.media.VideoUtils;
import com.welbetia.util.Mapper;

public final class VideoAsset {
    private long durationMicros;
    public int durationSeconds = -1;

    protected int bitrate = -1;

    private VideoSharingPolicy policy;

    protected int maxSizeMb = 16;

    public VideoAsset(VideoSharingPolicy policy, Mapper<VideoAsset, Integer> maxSizeMapper) {

        this.policy = policy;
        // Field initializers run before this line, so the mapper sees maxSizeMb still at 16 and
        // policy already set.
        this.maxSizeMb = maxSizeMapper.map(this).intValue();
    }

    public final int getMaxSizeMb() {
        return this.maxSizeMb;
    }

    public final int getBitrate() {
        return this.bitrate;
    }

    public final long getDurationMillis() {
        return this.durationMicros / 1000;
    }

    public final boolean isSharingEnabled() {
        return this.policy.isEnabled();
    }

    public final void loadFromPath(String path) {

        this.durationMicros = VideoUtils.getDuration(path);
        // The long division truncates before floor is applied; for example, 2,500,000 microseconds
        // gives 2 seconds.
        this.durationSeconds = (int) Math.floor((double) (this.durationMicros / 1000000));

        // With sharing enabled the bitrate follows from the size limit alone.
        if (isSharingEnabled()) {
            // Example: a limit of 16 gives 128 / 0.64453125 = 198.59, which is cast to 198.
            this.bitrate = (int) (((float) (getMaxSizeMb() * 8)) / 0.64453125f);
        } else {
            this.bitrate = VideoUtils.computeBitrate(this.durationSeconds, getMaxSizeMb());
        }
    }
}
