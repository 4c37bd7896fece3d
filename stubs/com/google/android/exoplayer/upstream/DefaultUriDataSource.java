// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads file: URIs itself and gives every other URI to the HTTP data source: the one passed in,
 * or a plain HttpURLConnection one with the user agent.
 */
public final class DefaultUriDataSource implements UriDataSource {
    private final TransferListener listener;
    private final UriDataSource httpDataSource;
    private final String userAgent;
    private UriDataSource opened;
    private InputStream fileStream;
    private boolean transferring;
    private String uri;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
        this.userAgent = userAgent;
        this.httpDataSource = null;
    }

    public DefaultUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource) {
        this.listener = listener;
        this.userAgent = null;
        this.httpDataSource = httpDataSource;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri.toString();
        // Only file and schemeless URIs are read locally; asset and content URIs, which
        // ExoPlayer's class handles, go to HTTP here.
        if ("file".equals(dataSpec.uri.getScheme()) || dataSpec.uri.getScheme() == null) {
            fileStream = new FileInputStream(dataSpec.uri.getPath());
            // This returns -1 (unbounded) where ExoPlayer's file source returns the file's length,
            // and file reads here never notify the listener.
            return -1;
        }
        if (httpDataSource != null) {
            opened = httpDataSource;
            return opened.open(dataSpec);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new HttpDataSource.InvalidResponseCodeException(code, dataSpec);
            }
            fileStream = connection.getInputStream();
        } catch (HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e, dataSpec);
        }
        transferring = listener != null;
        if (transferring) {
            listener.onTransferStart();
        }
        // HTTP opens also return -1, where ExoPlayer's gives the content length when known.
        return -1;
    }

    @Override public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (opened != null) {
            return opened.read(buffer, offset, readLength);
        }
        int read = fileStream.read(buffer, offset, readLength);
        if (read > 0 && transferring) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override public void close() throws IOException {
        if (opened != null) {
            opened.close();
            opened = null;
        } else if (fileStream != null) {
            fileStream.close();
            fileStream = null;
            if (transferring) {
                transferring = false;
                listener.onTransferEnd();
            }
        }
    }

    @Override public String getUri() {
        return uri;
    }
}
