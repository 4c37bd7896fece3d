// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Loads a manifest from its URL once, on a thread of its own, and reports on the given looper.
 */
public final class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override public void run() {
                try {
                    // Unchecked exceptions escape here with no callback, where ExoPlayer's loader
                    // reports them as errors.
                    final T manifest = load();
                    handler.post(new Runnable() {
                        @Override public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }

    private T load() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            uriDataSource.open(new DataSpec(Uri.parse(manifestUri)));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = uriDataSource.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            uriDataSource.close();
        }
        // The parser gets the requested URI, not the post-redirect URI ExoPlayer passes.
        return parser.parse(manifestUri, new ByteArrayInputStream(bytes.toByteArray()));
    }
}
