package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalsafen.videoplayer.Video;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private static File picture(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture a contact sent in the chat shows in the viewer; "set as" hands its file on. */
    @Test
    public void conversationPictureViewerShowsTheChatsPicture() throws Exception {
        Alaska app = AppStart.application();
        File file = picture(app.getFilesDir(), "sent-to-me.png");
        String chat = "bbmpim://conversation/pics1";
        // what the core lists for a received picture: its transfer and its message
        com.welbetia.model.DataStore store = Alaska.getMainModel();
        store.send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new org.json.JSONObject().put("id", "ft1").put("path", file.getPath())), "fileTransfer"));
        store.send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new org.json.JSONObject().put("conversationUri", chat).put("contentType", "Photo").put("fileTransferId", "ft1")
                        .put("incoming", true).put("senderUri", "bbmpim://user/id/31")), "message"));
        com.welbetia.model.Message2 message = store.getMessage(chat, "1");
        for (int i = 0; i < 100 && message.exists != com.welbetia.util.TriState.YES; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // as the chat's picture bubble opens it
        Intent intent = new Intent(app, ConversationPictureViewerActivity.class).putExtra("groupUri", chat)
                .putExtra("pictureKey", message.getPrimaryKey()).putExtra("readOnly", false).putExtra("disableShare", false);
        ConversationPictureViewerActivity viewer = AppStart.screen(ConversationPictureViewerActivity.class, intent).get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
        for (int i = 0; i < 100 && pager.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, pager.getAdapter().getCount());
        shadowOf(viewer).clickMenuItem(R.id.picture_set_as_menu);
        Intent setAs = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SetAsActivity.class.getName(), setAs.getComponent().getClassName());
        assertEquals(file.getPath(), setAs.getStringExtra("extra_image_path"));
    }

    /** The chat's Glympse viewer follows a chat that shares locations: its selector offers everyone's; the user's own share can be modified. */
    @Test
    public void glympseViewerOpensOnTheChatsSharedLocations() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        String chat = "bbmpim://conversation/where1";
        com.welbetia.model.DataStore store = Alaska.getMainModel();
        store.send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new org.json.JSONObject().put("conversationUri", chat).put("realtimeLocationEnabled", true)), "conversation"));
        // the chat runs the location sharing platform (the location is allowed); its Glympse menu item opens the viewer
        AppStart.screen(ConversationActivity.class, new Intent(app, ConversationActivity.class).putExtra("conversation_uri", chat));
        GlympseViewerActivity viewer = AppStart.screen(GlympseViewerActivity.class,
                new Intent(app, GlympseViewerActivity.class).putExtra("EXTRA_CONV_URI", chat)).get();
        android.view.ViewGroup selector = (android.view.ViewGroup) viewer.findViewById(R.id.glympse_viewer_selector);
        for (int i = 0; i < 100 && selector.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.glympse_selector_all), ((android.widget.TextView) selector.getChildAt(0)).getText().toString());
        // the platform reports the user's own running ticket: the menu offers to modify it
        com.glympse.android.a.n session = com.zennonix.app.GlympseManager.getInstance().session;
        viewer.a(session, 1, 0x400000, new com.glympse.android.a.an(session.v().a(),
                new com.glympse.android.a.af("AB12-CD34", System.currentTimeMillis() + 600000L)));
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(viewer);
        viewer.getMenuInflater().inflate(R.menu.menu_glympse_view, menu);
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.glympse_modify).isVisible());
        assertFalse(menu.findItem(R.id.glympse_reply).isVisible());
    }

    /** A received picture shows larger; "set as" hands it to the set-as screen. */
    @Test
    public void imageViewerShowsThePictureAndOffersSetAs() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = picture(app.getFilesDir(), "received.png");
        // as a file transfer bubble opens it
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("extra_image_path", file.getPath())
                .putExtra("extra_mime_type", "image/png").putExtra("extra_suggested_filename", "received.png");
        ImageViewerActivity viewer = AppStart.screen(ImageViewerActivity.class, intent).get();
        for (int i = 0; i < 100 && ((ImageView) viewer.findViewById(R.id.show_larger_image)).getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(((ImageView) viewer.findViewById(R.id.show_larger_image)).getDrawable());
        shadowOf(viewer).clickMenuItem(R.id.slide_menu_item_options_set_as_bbm_display);
        Intent setAs = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SetAsActivity.class.getName(), setAs.getComponent().getClassName());
        assertTrue(new File(setAs.getStringExtra("extra_image_path")).exists());
    }

    /**
     * Set as, Profile picture: the set-as screen closes at once, and the picture the crop screen
     * answers with becomes the user's avatar.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void setAsProfilePictureSetsTheCroppedPictureAsTheAvatar() throws Exception {
        MainActivity main = AppStart.mainScreen();
        File file = picture(main.getFilesDir(), "mine.png");
        // as the picture viewers build it
        SetAsActivity setAs = AppStart.screen(SetAsActivity.class,
                new Intent(main, SetAsActivity.class).putExtra("extra_image_path", file.getPath())).get();
        ListView list = (ListView) setAs.findViewById(R.id.activity_set_as_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(setAs.isFinishing());
        Activity cropping = AppStart.next(setAs);
        Intent crop = shadowOf(cropping).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(file), crop.getData());
        // the crop screen's answer: the cropped picture
        shadowOf(cropping).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        assertTrue(cropping.isFinishing());
        ProfileScreensTest.avatarIsSet(main);
    }

    /**
     * From the main screen, a chat's picture button: the gallery lists the device's album though
     * the media store has no thumbnail of its picture, and nothing crashes.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void theChatsGalleryShowsWhenAThumbnailIsMissing() throws Exception {
        MainActivity main = AppStart.mainScreen();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ConversationActivity chat = ConversationActivityTest.chatWith(main, InviteScreensTest.contact("2D00000B", "Cy"));
        // the device's media store: one picture, of which it has no thumbnail
        ConversationActivityTest.MediaScan.rows = new String[][] {{"7", picture(main.getFilesDir(), "pond.png").getPath(), "Pond"}};
        org.robolectric.Robolectric.setupContentProvider(ConversationActivityTest.MediaScan.class, android.provider.MediaStore.AUTHORITY);
        AppStart.await(() -> chat.findViewById(R.id.attach_picture).isShown());
        chat.findViewById(R.id.attach_picture).performClick();
        Activity gallery = AppStart.screen(com.welbetia.gallery.ui.GalleryActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).get();
        AppStart.await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(gallery), "Pond"));
        // the thumbnail loads, run one after the other, are over once a load started after them is
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
        // no crash screen
        for (Intent opened; (opened = shadowOf(gallery).getNextStartedActivity()) != null; ) {
            assertFalse(opened.toString(), opened.getComponent() != null && opened.getComponent().getClassName().endsWith("ProblemActivity"));
        }
    }

    /** Picking a file of the storage returns its path to the chat. */
    @Test
    public void filePickerReturnsThePickedFile() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = picture(Environment.getExternalStorageDirectory(), "notes.png");
        // as the chat's "attach file" builds it
        Intent intent = new Intent(app, FilePickerActivity.class).putExtra("extra_save_mode", false)
                .putExtra("extra_conversation_uri", "bbmpim://conversation/f1").putExtra("extra_allow_video", true);
        FilePickerActivity picker = AppStart.screen(FilePickerActivity.class, intent).get();
        GridView grid = (GridView) picker.findViewById(R.id.files);
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (file.equals(grid.getAdapter().getItem(i))) {
                at = i;
            }
        }
        assertTrue("the file is listed", at >= 0);
        grid.performItemClick(null, at, at);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(file.getPath(), shadowOf(picker).getResultIntent().getStringExtra("extra_selected_file_path"));
    }

    /** The video plays full screen: the bars hide shortly after it opens. */
    @Test
    public void fullscreenVideoHidesTheBars() {
        Alaska app = AppStart.application();
        Video video = new Video(Video.Type.VOD_HLS, 1L, "https://video.invalid/v1.m3u8", null, 60000);
        // as a channel's video post builds it
        Intent intent = new Intent(app, FullscreenVideoActivity.class).putExtra(".uri", "https://video.invalid/v1.m3u8")
                .putExtra(".duration", 60).putExtra(".position", 0L).putExtra(".width", 1280).putExtra(".height", 720)
                .putExtra(".video_parcel", video).putExtra(".video_id", "v1");
        FullscreenVideoActivity screen = AppStart.screen(FullscreenVideoActivity.class, intent).get();
        assertTrue(!screen.isFinishing());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        int flags = screen.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
