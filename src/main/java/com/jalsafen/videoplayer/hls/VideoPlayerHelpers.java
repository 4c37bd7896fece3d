/*
 * Builds player components that turn a stream URL into ExoPlayer renderers or a wrapped player.
 * The extractor variant builds renderers synchronously on the calling thread from one
 * ExtractorSampleSource. The HLS variant first loads the playlist once on the main looper, then
 * chains chunk source, HLS sample source and renderers. In both, createAsync only wraps
 * createRenderersAsync and builds a two-renderer ExoPlayer when the renderers arrive. Every data
 * source reports to one static bandwidth meter.
 */
package com.jalsafen.videoplayer.hls;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.jalsafen.videoplayer.PlayerWrapper;

import datasource.HttpClientDataSource;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class VideoPlayerHelpers {
    /**
     * Static, so every component and factory in the process feeds bandwidth samples into this one
     * meter.
     */
    public static final DefaultBandwidthMeter bwMeter = new DefaultBandwidthMeter();
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * With the defaults the sample source buffer is 200 × 65,536 = 13,107,200 bytes, or 12.5 MiB.
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 200;

    /**
     * Uses the same segment constants as the extractor component, so both get the same buffer
     * size.
     */
    public static PlayerComponent defaultHlsComponent(Context ctx){
        return hlsComponent(ctx, BUFFER_SEGMENT_SIZE, VIDEO_BUFFER_SEGMENTS);
    }

    public static PlayerComponent defaultExtractorComponent(final Context ctx){
        return new PlayerComponent() {
            @Override
            public PlayerFactory newFetchers(final String endpoint, final MediaCodecVideoTrackRenderer.EventListener listener) {
                return new PlayerFactory() {
                    @Override
                    public Cancelable createRenderersAsync(OnRendererCreated cb, ErrorHandler handler) {
                        try {
                            DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                            final DefaultUriDataSource dataSource = new DefaultUriDataSource(ctx, bwMeter, "exampleexoplayer");
                            ExtractorSampleSource sampleSupplier = new ExtractorSampleSource(
                                    Uri.parse(endpoint), dataSource, allocator, VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
                            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                                    ctx, sampleSupplier, MediaCodecSelector.DEFAULT,
                                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            // Video and audio renderers share the one sample source.
                            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSupplier,
                                    MediaCodecSelector.DEFAULT);
                            // A RuntimeException thrown from inside cb.onRenderers is also caught
                            // below and goes to the handler.
                            cb.onRenderers(videoRenderer, audioRenderer);
                        } catch (RuntimeException e) {
                            handler.onError(e);
                        }
                        return new NotCancelable();

                    }

                    @Override
                    public Cancelable createAsync(final OnPlayerCreated cb, ErrorHandler handler) {
                        return createRenderersAsync(new OnRendererCreated() {
                            @Override
                            public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
                                // The 2 matches the two renderers handed to PlayerWrapper, one
                                // video and one audio.
                                ExoPlayer exoPlayer = ExoPlayer.Factory.newInstance(2);
                                cb.onPlayerCreated(new PlayerWrapper(exoPlayer, videoRenderer, audioRenderer));
                            }
                        }, handler);
                    }
                };
            }
        };
    }

    /**
     * bufferSegmentSize sets the allocator's chunk size. Multiplied by videoBufferSegments, it
     * also gives the buffer size passed to HlsSampleSource.
     */
    public static PlayerComponent hlsComponent(final Context ctx, final int bufferSegmentSize, final int videoBufferSegments) {
        // upstream
        final OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .build();
        // The HTTP client is built once per component and shared by every factory; each renderer
        // creation gets its own data sources below.
        // One load control, and with it one allocator, is shared by every player this component
        // creates.
        final DefaultLoadControl lc = new DefaultLoadControl(new DefaultAllocator(bufferSegmentSize));

        return new PlayerComponent() {
            @Override
            public PlayerFactory newFetchers(final String endpoint, final MediaCodecVideoTrackRenderer.EventListener eventListener) {
                return new PlayerFactory() {
                    @Override
                    public Cancelable createAsync(final OnPlayerCreated cb, ErrorHandler handler) {
                        return createRenderersAsync(new OnRendererCreated() {
                            @Override
                            public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
                                ExoPlayer exoPlayer = ExoPlayer.Factory.newInstance(2);
                                cb.onPlayerCreated(new PlayerWrapper(exoPlayer, videoRenderer, audioRenderer));
                            }
                        }, handler);
                    }

                    @Override
                    public Cancelable createRenderersAsync(final OnRendererCreated cb, final ErrorHandler handler) {
                        // The Cancelable does the work itself. Its field initializers build the
                        // data sources, and its instance initializer starts the playlist load, so
                        // the load is under way before the caller holds the handle.
                        return new Cancelable() {
                            // Checked only when the playlist arrives. Cancelling does not stop the
                            // playlist request, and it changes nothing once renderers have been
                            // delivered.
                            boolean cancelled = false;
                            // Built with a CacheControl whose max age is 15 seconds.
                            final HttpClientDataSource hlsDataSourceFactory = new HttpClientDataSource(client, "examplevideoplayer", bwMeter,
                                    new CacheControl.Builder().maxAge(15, TimeUnit.SECONDS).build());
                            // This one source serves both the playlist fetch and the chunk loading
                            // set up in the callback.
                            final DefaultUriDataSource dataSource = new DefaultUriDataSource(ctx, bwMeter, hlsDataSourceFactory);

                            {
                                ManifestFetcher<HlsPlaylist> fetcher =
                                        new ManifestFetcher<HlsPlaylist>(endpoint, dataSource, new HlsPlaylistParser());

                                // singleLoad fetches the playlist once and delivers the callback
                                // on the main looper. Renderers are therefore built, and cb or
                                // handler called, on the main thread.
                                fetcher.singleLoad(Looper.getMainLooper(),
                                        new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                                            @Override
                                            public void onSingleManifest(HlsPlaylist hlsPlaylist) {
                                                // A cancel before the playlist arrives drops the
                                                // result, so cb is never called. The error path
                                                // below does not check this flag.
                                                if (cancelled) {
                                                    return;
                                                }

                                                // chunk provider
                                                final HlsChunkSource chunkSourceProvider = new HlsChunkSource(
                                                        true, dataSource, hlsPlaylist,
                                                        TrackSelectorWithFallback.createFrom(
                                                                DefaultHlsTrackSelector.newDefaultInstance(ctx)), bwMeter,
                                                        new PtsTimestampAdjusterProvider());

                                                // actual stream source
                                                final HlsSampleSource sampleSupplier = new HlsSampleSource(
                                                        chunkSourceProvider, lc,
                                                        videoBufferSegments * bufferSegmentSize,
                                                        null, null, -1, 10);

                                                // video-audio renderrers
                                                final MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                                                        ctx, sampleSupplier, MediaCodecSelector.DEFAULT,
                                                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                                        new Handler(Looper.getMainLooper()), eventListener, 60);
                                                // Both renderers pull from the one HlsSampleSource.
                                                // Only the video renderer reports events, through a
                                                // main-looper Handler, to the listener given to
                                                // newFetchers.
                                                final MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
                                                        sampleSupplier, MediaCodecSelector.DEFAULT);

                                                // The chunk source uses TrackSelectorWithFallback
                                                // around the default selector, so a playlist for
                                                // which the default selector emits nothing still
                                                // yields every variant.
                                                cb.onRenderers(videoRenderer, audioRenderer);
                                            }

                                            @Override
                                            public void onSingleManifestError(IOException e) {
                                                // Fires even after cancel, with the IOException from
                                                // the playlist load.
                                                handler.onError(e);
                                            }
                                        });

                            }

                            @Override
                            public void cancel() {
                                cancelled = true;
                            }
                        };
                    }


                };
            }
        };
    }

    /**
     * Used where the work is already done before the caller gets a handle, so cancel has nothing
     * to undo.
     */
    public static class NotCancelable implements Cancelable {
        @Override
        public void cancel() {
        }
    }


}
