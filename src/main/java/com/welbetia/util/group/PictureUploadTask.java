package com.welbetia.util.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.util.Pair;

import com.zennonix.app.Alaska;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupsProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares pictures in a group chat: for each picture (its path and caption) it makes a thumbnail
 * and sends a picture message with both files and the caption.
 */
public final class PictureUploadTask implements Runnable {

    static final int THUMBNAIL_SIZE = 256;

    private final Context context;
    private final List<Pair<String, String>> attachments;
    private final String groupUri;
    private final String groupConversationUri;

    public PictureUploadTask(Context context, List<Pair<String, String>> attachments, String groupUri, String groupConversationUri) {
        this.context = context.getApplicationContext();
        this.attachments = attachments;
        this.groupUri = groupUri;
        this.groupConversationUri = groupConversationUri;
    }

    /**
     * One entry (path, no caption) for each picture path; none for null.
     */
    public static List<Pair<String, String>> buildEntries(String[] paths) {
        List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();
        if (paths != null) {
            for (String path : paths) {
                entries.add(new Pair<String, String>(path, null));
            }
        }
        return entries;
    }

    /**
     * Gives the entry at index the caption.
     */
    public static void setCaption(List<Pair<String, String>> entries, int index, String caption) {
        entries.set(index, new Pair<String, String>(entries.get(index).first, caption));
    }

    /**
     * One entry (no caption, path) for each picture path, the order in which a chat's picture
     * sends read them (keyed by path); none for null.
     */
    public static List<Pair<String, String>> buildPathPairs(String[] paths) {
        List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();
        for (Pair<String, String> entry : buildEntries(paths)) {
            entries.add(new Pair<String, String>(entry.second, entry.first));
        }
        return entries;
    }

    /**
     * Gives the (caption, path) entry at index the caption.
     */
    public static void setCaptionAt(List<Pair<String, String>> entries, int index, String caption) {
        entries.set(index, new Pair<String, String>(caption, entries.get(index).second));
    }

    /**
     * Writes a square thumbnail of the picture into the cache directory; null when the picture
     * can't be read or written.
     */
    public static String createThumbnail(Context context, String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null) {
            return null;
        }
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(picture, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        File file = new File(context.getCacheDir(), "thumb_" + new File(path).getName() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the thumbnail was written or not; nothing more to do
                }
            }
        }
    }

    @Override
    public void run() {
        ContactStore store = Alaska.getBbidModel();
        for (Pair<String, String> attachment : attachments) {
            String caption = attachment.second == null ? "" : attachment.second;
            try {
                JSONObject picture = new JSONObject();
                picture.put("path", attachment.first);
                picture.put("thumbnailPath", createThumbnail(context, attachment.first));
                picture.put("caption", caption);
                picture.put("groupUri", groupUri);
                store.send(ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, caption)
                        .withType(GroupsProtocol.Requests.GroupMessage.MessageType.Photo).withPayload(picture));
            } catch (JSONException e) {
                // fixed names never fail
            }
        }
    }
}
