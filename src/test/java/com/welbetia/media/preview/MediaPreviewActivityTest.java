/*
 * Robolectric tests drive the media preview screen with intents carrying file paths and a
 * conversation URI, then read the result it finishes with. Pictures are small JPEGs written into
 * the app's files directory. Videos come from the video helper, which writes placeholder bytes and
 * registers a track and duration with Robolectric's media extractor and metadata retriever
 * shadows, so the screen reads a video of a chosen length. Sending runs through posted work, so
 * the send tests idle the main looper in a loop until the screen finishes or about four seconds
 * pass.
 */
package com.welbetia.media.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {

    /** Send returns the compressed picture and the typed caption to the chat. */
    @Test
    public void sendReturnsThePictureAndTheCaption() throws Exception {
        Alaska app = AppStart.application();
        // Kept in the app's own files directory so the screen can open it by plain path.
        File picture = new File(app.getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 40 by 30 bitmap saved as JPEG at quality 90 gives a real decodable image for
            // the screen to compress.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the extras startPreview puts
        Intent intent = new Intent(app, MediaPreviewActivity.class)
                .putExtra("all_path_data", new String[] {picture.getPath()})
                .putExtra("video.for.conversation", "bbmpim://conversation/m1")
                .putExtra("allow_video", true);
        MediaPreviewActivity screen = AppStart.screen(MediaPreviewActivity.class, intent).get();
        ((TextView) screen.findViewById(R.id.message_input_text)).setText("at the beach");
        screen.findViewById(R.id.send_button).performClick();
        // Up to 200 rounds of 20 ms, about 4 s in all; each round idles the main looper so work
        // posted by the send can run, and the loop ends early once the screen is finishing.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails here if the loop ran out of rounds before the screen finished.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("at the beach", result.getStringExtra("extra_caption"));
        // One MediaEntry per path passed in all_path_data, so one picture gives a list of one.
        ArrayList<MediaEntry> items = result.getParcelableArrayListExtra("pictureBatchPathsAfterPreview");
        assertEquals(1, items.size());
        assertEquals(picture.getPath(), items.get(0).originalPath);
        // The compressed copy is a separate file from the original and must exist on disk.
        assertTrue(new File(items.get(0).getCompressedPath()).exists());
    }

    /** The gallery opened from the preview and left with nothing picked: the preview stays open. */
    @Test
    public void aGalleryPickOfNothingKeepsThePreviewOpen() throws Exception {
        Alaska app = AppStart.application();
        File picture = new File(app.getFilesDir(), "hill.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaPreviewActivity screen = AppStart.screen(MediaPreviewActivity.class, new Intent(app, MediaPreviewActivity.class)
                .putExtra("all_path_data", new String[] {picture.getPath()}).putExtra("video.for.conversation", "bbmpim://conversation/m3")).get();
        // Add more opens the gallery for a result, which the shadow records instead of launching.
        screen.findViewById(R.id.btn_add_more).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_OK with an empty all_path array is a pick of nothing; receiveResult routes it
        // back to the screen as the gallery's answer.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[0]));
        assertTrue(!screen.isFinishing());
    }

    /** Without media the preview closes at once with an empty result. */
    @Test
    public void withoutMediaItClosesWithAnEmptyResult() {
        Alaska app = AppStart.application();
        // No all_path_data extra at all, only the conversation.
        MediaPreviewActivity screen = AppStart.screen(MediaPreviewActivity.class,
                new Intent(app, MediaPreviewActivity.class).putExtra("video.for.conversation", "bbmpim://conversation/m2")).get();
        // The screen finishes during creation, with no tap needed.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A result intent is set but carries neither the picture batch nor a compressed video
        // path.
        assertTrue(!shadowOf(screen).getResultIntent().hasExtra("pictureBatchPathsAfterPreview"));
        assertTrue(!shadowOf(screen).getResultIntent().hasExtra("compressed_video_path"));
    }

    /** A video picked with one that can't be read, to be deleted when rejected: the unreadable one is deleted, the other kept. */
    @Test
    public void aRejectedVideoIsDeletedAndTheVideoBeforeItKept() throws Exception {
        Alaska app = AppStart.application();
        // The 4500 ms video comes first so it is read before the broken one is met.
        File walk = video(app, "walk.mp4", 4500);
        File broken = video(app, "broken.mp4", 3000);
        // the device can't read the second one's details
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        AppStart.screen(MediaPreviewActivity.class, new Intent(app, MediaPreviewActivity.class)
                .putExtra("all_path_data", new String[] {walk.getPath(), broken.getPath()})
                .putExtra("video.for.conversation", "bbmpim://conversation/m4").putExtra("delete_original_video", true)).get();
        assertTrue(walk.exists());
        // Only the unreadable file is gone; the readable one before it stays.
        assertTrue(!broken.exists());
    }

    /** A 4.5 s video sent untrimmed is cut at its end rounded up: 5 s. */
    @Test
    public void aVideoSentWholeKeepsItsLastPartOfASecond() throws Exception {
        Alaska app = AppStart.application();
        File walk = video(app, "walk.mp4", 4500);
        // No trim is set, so the whole 4500 ms video is sent.
        MediaPreviewActivity screen = AppStart.screen(MediaPreviewActivity.class, new Intent(app, MediaPreviewActivity.class)
                .putExtra("all_path_data", new String[] {walk.getPath()}).putExtra("video.for.conversation", "bbmpim://conversation/m5")).get();
        screen.findViewById(R.id.send_button).performClick();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // 4500 ms rounded up to whole seconds gives 5; 0 is the default if the extra is missing.
        assertEquals(5, shadowOf(screen).getResultIntent().getIntExtra("compressed_video_duration", 0));
    }

    /** A video file of the given length, as the device's media framework reads it. */
    static File video(Alaska app, String name, int millis) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes only; the file need not be a real video because the shadows registered
            // below supply its details.
            out.write(new byte[] {0, 0, 0, 24});
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        // MediaFormat durations are in microseconds: 4500 ms becomes 4,500,000 µs.
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        // The track is registered under the file's data source, so an extractor opened on this
        // path finds one AVC track; the three sample bytes are placeholders.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[] {1, 2, 3});
        // The retriever reports duration as a string of milliseconds, the same length as the track
        // above.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        return file;
    }
}
