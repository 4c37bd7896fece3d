/*
 * Feeds a media player's HTTP loads through a given OkHttp client. open() makes one blocking
 * request and keeps its response and body stream, read() pulls bytes from that stream, and close()
 * releases the response. The three share the response, stream and dataSpec fields, so open must
 * come before read. When a listener is given, it hears the start, each read's byte count and the
 * end.
 */
package datasource;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HttpDataSource that loads through an OkHttp client, sending the user agent and the cache
 * control with every request. A status outside 2xx fails with InvalidResponseCodeException, any
 * other failure with HttpDataSourceException; the listener hears each transfer.
 */
public final class HttpClientDataSource implements HttpDataSource {
    private final OkHttpClient client;
    private final String userAgent;
    private final TransferListener listener;
    private final CacheControl cacheControl;
    private Response response;
    private InputStream stream;
    private DataSpec dataSpec;

    public HttpClientDataSource(OkHttpClient client, String userAgent, TransferListener listener, CacheControl cacheControl) {
        this.client = client;
        this.userAgent = userAgent;
        this.listener = listener;
        this.cacheControl = cacheControl;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Kept so that a failure in read is reported against the same DataSpec.
        this.dataSpec = dataSpec;
        final Request request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent)
                .cacheControl(cacheControl).build();
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (!response.isSuccessful()) {
            final int code = response.code();
            // The failed response is closed and cleared here, so a later close() finds nothing
            // open, and the listener, never told of a start, is not told of an end.
            response.close();
            response = null;
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        stream = response.body().byteStream();
        if (listener != null) {
            listener.onTransferStart();
        }
        // OkHttp gives -1 when the server sends no length.
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        final int read;
        try {
            read = stream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        // The end of the stream reads as -1 and is passed back as is; only positive counts reach
        // the listener.
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // Guarded by response, so a second close, or one after a failed open, does nothing.
        if (response != null) {
            response.close();
            response = null;
            stream = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }

    @Override
    public String getUri() {
        // The URL of the request that produced the response, which after redirects is the final
        // one; null while nothing is open.
        return response == null ? null : response.request().url().toString();
    }
}
