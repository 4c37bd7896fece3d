package com.welbetia.models;

/**
 * A file shared as a link, as a message context carries it (read with Gson).
 */
public final class SharedUrlJson {
    public String caption;
    public long size;
    public String url;
    public String filename;
}
