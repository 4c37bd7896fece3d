package com.welbetia.model;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.ChannelCommentList;

import org.json.JSONObject;

import java.util.List;

/**
 * The posts of one channel as the channel screens page through them: the store's posts of the
 * channel (pending until the core has sent them), read by position or by post key.
 */
public final class ChannelPostList implements ChannelCommentList<ChannelPost2> {
    private final ListStore store;
    private final JSONObject criteria;
    private final ListStore.ListResult<ChannelPost2> posts;

    ChannelPostList(ListStore store, JSONObject criteria, ListStore.ListResult<ChannelPost2> posts) {
        this.store = store;
        this.criteria = criteria;
        this.posts = posts;
    }

    @Override
    public int size() {
        return posts.size();
    }

    @Override
    public int getTotalCount() {
        return posts.size();
    }

    @Override
    public boolean isPending() {
        return posts.isPending();
    }

    @Override
    public boolean isLoading() {
        return posts.isPending();
    }

    /**
     * The store reports no errors of a channel's posts; a channel that does not exist has none.
     */
    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String getError() {
        return "";
    }

    @Override
    public List<ChannelPost2> getRange(int from, int to) {
        List<ChannelPost2> all = posts.get();
        // newest first: the store holds the posts in the order they came
        java.util.Collections.reverse(all);
        int end = Math.min(to, all.size());
        return all.subList(Math.min(from, end), end);
    }

    /**
     * The post with this key (see ChannelPost.postKey); one the channel no longer lists is the
     * store's record of it, which exists NO once removed (MAYBE while the core is asked).
     */
    @Override
    public ChannelPost2 get(String key) {
        for (ChannelPost2 post : posts.get()) {
            if (post.getPrimaryKey().equals(key)) {
                return post;
            }
        }
        return (ChannelPost2) store.lookup("channelPost", key);
    }

    @Override
    public boolean needsRequery() {
        return false;
    }

    /** Asks the core for the channel's posts again. */
    @Override
    public void refresh(boolean force) {
        store.refreshList("channelPost", criteria);
    }

    @Override
    public void load(boolean force) {
        refresh(force);
    }

    @Override
    public void addListener(ChangeListener listener) {
        posts.addListener(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        posts.removeListener(listener);
    }
}
