// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a playlist: #EXT-X-STREAM-INF lines (BANDWIDTH, RESOLUTION) and the URI after each make a
 * master playlist; any other playlist is a media playlist. A text not starting with #EXTM3U is
 * refused.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    @Override public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        List<Variant> variants = new ArrayList<>();
        String streamInf = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = line;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                Matcher bandwidth = BANDWIDTH.matcher(streamInf);
                Matcher resolution = RESOLUTION.matcher(streamInf);
                boolean sized = resolution.find();
                variants.add(new Variant(resolve(connectionUrl, line),
                        bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : -1,
                        sized ? Integer.parseInt(resolution.group(1)) : -1,
                        sized ? Integer.parseInt(resolution.group(2)) : -1));
                streamInf = null;
            }
        }
        return variants.isEmpty() ? new HlsMediaPlaylist(connectionUrl) : new HlsMasterPlaylist(connectionUrl, variants);
    }

    private static String resolve(String base, String url) {
        return java.net.URI.create(base).resolve(url).toString();
    }
}
