/*
 * Supplies a VideoAsset's upload size limit from remote config, gated by the sharing policy. It is
 * the kind of Mapper that VideoAsset consults in its constructor.
 */
package com.welbetia.assetssharing;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.util.Mapper;

public final class VideoAssetMaxSizeMapper implements Mapper<VideoAsset, Integer> {
    final VideoSharingPolicy policy;
    final RemoteConfig remoteConfig;

    public VideoAssetMaxSizeMapper(VideoSharingPolicy policy, RemoteConfig remoteConfig) {
        this.policy = policy;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final Integer map(VideoAsset asset) {
        return maxSizeFor(asset);
    }

    // Uses the remote limit only while sharing is enabled, otherwise falls back to 16.
    final int maxSizeFor(VideoAsset asset) {
        if (this.policy.isEnabled()) {
            // The asset's current maxSizeMb, which is 16 when called from the VideoAsset
            // constructor, is passed as the default value, and the long result is narrowed to int.
            return (int) this.remoteConfig.getLong("max_video_size_upload_mb", (long) asset.maxSizeMb);
        }
        return 16;
    }
}
