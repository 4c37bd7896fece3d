/*
 * Robolectric tests of a group's pictures, all run with ShadowPlatform as a shadow. pictureFile
 * writes a small solid-green PNG into the app's cache. uploadPicture sends that file through
 * GroupPictureUploadActivity with a caption and polls the store until a picture with that caption
 * is listed. Tests then open the picture grid, a picture's comments, the group chat and the group
 * profile, and tell a loaded picture from a placeholder by checking that pixel (0, 0) is green.
 * The chat tests lean on ConversationActivityTest helpers to attach gallery and camera pictures
 * and to lay out the message list before its rows are read.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.GroupScreensTest.clickDone;
import static com.welbetia.ui.activities.GroupScreensTest.defaultChat;
import static com.welbetia.ui.activities.GroupScreensTest.finishing;
import static com.welbetia.ui.activities.GroupScreensTest.groupIntent;
import static com.welbetia.ui.activities.GroupScreensTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.calendar.GroupComment;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.util.TimeFormatter;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The screens of a group's pictures: the pictures, adding one, and a picture's comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class GroupPictureScreensTest {

    /** A picture file as a gallery picker hands it over. */
    static String pictureFile() throws Exception {
        // Each call writes the same cache file, so every call returns the same path and overwrites
        // the previous picture.
        File file = new File(Alaska.getInstance().getCacheDir(), "summit.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap erased to green; PNG is lossless, so the quality argument has no
            // effect and pixel (0, 0) decodes back as exactly Color.GREEN.
            Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GREEN);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Adds a captioned picture through GroupPictureUploadActivity; returns the stored picture. */
    static GroupConversation uploadPicture(final String groupUri, final String caption) throws Exception {
        GroupPictureUploadActivity upload = AppStart.screen(GroupPictureUploadActivity.class,
                groupIntent(GroupPictureUploadActivity.class, groupUri).putExtra("picturePath", pictureFile())
                        .putExtra("conversationUri", defaultChat(groupUri).uri)).get();
        ((EditText) upload.findViewById(R.id.groupImageCaption)).setText(caption);
        // The toolbar Done starts the upload; unlike the list screens, this one finishes some time
        // after the click, so it is awaited.
        clickDone(upload);
        await(finishing(upload));
        final GroupConversation[] added = new GroupConversation[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every listed picture is scanned and the last one whose caption matches is kept,
                // so with two pictures of the same caption the one listed later is returned.
                for (GroupConversation picture : Alaska.getBbidModel().getGroupPictures(groupUri).get()) {
                    added[0] = caption.equals(picture.caption) ? picture : added[0];
                }
                return added[0] != null;
            }
        });
        return added[0];
    }

    @Test
    public void groupPictureUploadAddsTheCaptionedPicture() throws Exception {
        String groupUri = newGroup("Hikers");
        assertEquals("At the top", uploadPicture(groupUri, "At the top").caption);
    }

    /** Cancel tapped twice on the upload screen just closes it. */
    @Test
    public void groupPictureUploadCancelTappedTwiceCloses() throws Exception {
        String groupUri = newGroup("Hikers");
        GroupPictureUploadActivity upload = AppStart.screen(GroupPictureUploadActivity.class,
                groupIntent(GroupPictureUploadActivity.class, groupUri).putExtra("picturePath", pictureFile())).get();
        // The cancel button is looked up inside the toolbar view; this screen is started without a
        // "conversationUri".
        View cancel = upload.findViewById(R.id.button_toolbar).findViewById(R.id.toolbar_cancel_button);
        cancel.performClick();
        // The second tap comes after the screen is already finishing; the test needs only that it
        // does not throw and that the screen ends finishing.
        cancel.performClick();
        assertTrue(upload.isFinishing());
    }

    @Test
    public void groupPictureHandsAPickedPictureToTheUploadScreen() throws Exception {
        String groupUri = newGroup("Hikers");
        String chatUri = defaultChat(groupUri).uri;
        GroupPictureActivity screen = AppStart.screen(GroupPictureActivity.class, groupIntent(GroupPictureActivity.class, groupUri)).get();
        shadowOf(screen).clickMenuItem(R.id.group_picture_menu_add_picture);
        // The gallery start is taken with its request so the answer below can be matched to it.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // the app's gallery, which returns the picked pictures' paths
        assertEquals(com.welbetia.gallery.ui.GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        String path = pictureFile();
        // receiveResult delivers RESULT_OK and an "all_path" string array, the form the gallery
        // answers with, to the screen's onActivityResult for that request.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {path}));
        final GroupPictureActivity pictures = screen;
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Handing the picture on may happen after the result returns, so the started
                // intent is polled for.
                started[0] = shadowOf(pictures).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(GroupPictureUploadActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(path, started[0].getStringExtra("picturePath"));
        // The upload screen is given the group's first chat as the conversation the picture goes
        // into.
        assertEquals(chatUri, started[0].getStringExtra("conversationUri"));
    }

    /** The comments screen opened from the grid shows the picture and its caption. */
    @Test
    public void groupPictureShowsThePicturesAndOpensTheirComments() throws Exception {
        AppStart.mainScreen();
        String groupUri = newGroup("Hikers");
        GroupConversation picture = uploadPicture(groupUri, "At the top");
        GroupPictureActivity screen = AppStart.screen(GroupPictureActivity.class, groupIntent(GroupPictureActivity.class, groupUri)).get();
        final AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.pictures_grid);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() > 0;
            }
        });
        // Draining the started intents leaves the queue empty, so the next one can only come from
        // a grid tap.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the permission requests the screen made on start
        }
        // the grid's sticky headers take positions too: the picture is the item that opens
        for (int i = 0; i < grid.getCount() && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            grid.performItemClick(null, i, 0);
        }
        Activity comments = AppStart.next(screen);
        assertTrue(comments instanceof GroupPictureCommentsActivity);
        assertEquals(picture.uri, comments.getIntent().getStringExtra("pictureUri"));
        TextView caption = (TextView) comments.findViewById(R.id.pic_caption_text);
        ImageView photo = (ImageView) comments.findViewById(R.id.pic_to_comment);
        // Caption and picture load separately, so both are polled: the image must be a
        // BitmapDrawable whose first pixel is the green from pictureFile.
        await(() -> "At the top".equals(caption.getText().toString()) && photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == Color.GREEN);
    }

    @Test
    public void twoUploadedPicturesShowAsThumbnailsUnderAllPictures() throws Exception {
        AppStart.mainScreen();
        String groupUri = newGroup("Hikers");
        uploadPicture(groupUri, "At the top");
        uploadPicture(groupUri, "On the way down");
        GroupPictureActivity screen = AppStart.screen(GroupPictureActivity.class, groupIntent(GroupPictureActivity.class, groupUri)).get();
        final ViewGroup grid = (ViewGroup) screen.findViewById(R.id.pictures_grid);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the grid's current children are counted, each one a thumbnail whose
                // bitmap's first pixel is green; exactly two must show.
                int shown = 0;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.group_pic);
                    // the picture itself, not the placeholder
                    shown += thumbnail != null && thumbnail.getDrawable() instanceof BitmapDrawable
                            && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == Color.GREEN ? 1 : 0;
                }
                return shown == 2;
            }
        });
    }

    /**
     * From the main screen, a new group's chat: two pictures from the gallery and one taken with the
     * camera, each sent from the preview, show in the chat as pictures, each opens its comments, and
     * the group's profile counts the three.
     */
    @Test
    public void picturesSentInAGroupChatShowOpenAndCountInItsPictures() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        // Storage and camera are granted up front so attaching does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Intent open = GroupScreensTest.openedChat(GroupScreensTest.createGroup("Hikers"));
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, open).get();
        File hill = ConversationActivityTest.file(app, "hill.jpg");
        ConversationActivityTest.tapShown(chat, R.id.attach_picture);
        // The gallery start is answered with two file paths, then the preview sends them.
        ConversationActivityTest.preview(chat, ConversationActivityTest.answer(chat, 3,
                new Intent().putExtra("all_path", new String[] {hill.getPath(), ConversationActivityTest.file(app, "lake.jpg").getPath()})));
        ConversationActivityTest.hostCamera(app);
        ConversationActivityTest.tapShown(chat, R.id.attach_camera);
        // The camera's output file is filled with hill's bytes before the camera start is answered
        // with an empty intent, so the sent picture is read from that file.
        java.nio.file.Files.copy(hill.toPath(), new File(chat.cameraFileUri.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ConversationActivityTest.preview(chat, ConversationActivityTest.answer(chat, 4, new Intent()));
        // Two gallery pictures and one camera picture make the three pictures awaited.
        java.util.List<View> pictures = shownPictures(chat, 3);
        String groupUri = open.getStringExtra("groupUri");
        java.util.Set<String> opened = new java.util.HashSet<String>();
        for (View picture : pictures) {
            picture.performClick();
            Intent[] comments = new Intent[1];
            // Starts other than GroupPictureCommentsActivity are passed over; each passed intent
            // is removed from the queue.
            await(() -> (comments[0] = shadowOf(chat).getNextStartedActivity()) != null && comments[0].getComponent() != null
                    && GroupPictureCommentsActivity.class.getName().equals(comments[0].getComponent().getClassName()));
            opened.add(comments[0].getStringExtra("pictureUri"));
        }
        // Three different picture uris show that each picture opened its own comments.
        assertEquals(3, opened.size());
        ViewGroupProfileActivity profile = AppStart.screen(ViewGroupProfileActivity.class, groupIntent(ViewGroupProfileActivity.class, groupUri)).get();
        TextView count = (TextView) profile.findViewById(R.id.mpc_picture_cardview_number_textfield);
        // The profile's picture card counts all three once its data loads.
        await(() -> "3".equals(count.getText().toString()));
    }

    /** From the main screen, a group chat: a picture a member shared, once downloaded, opens in the picture viewer on a tap. */
    @Test
    public void aDownloadedPictureAMemberSharedOpensOnATap() throws Exception {
        AppStart.mainScreen();
        Intent open = GroupScreensTest.openedChat(GroupScreensTest.createGroup("Hikers"));
        String path = pictureFile();
        // what the member shared, as the core lists it once its picture is downloaded
        Alaska.getBbidModel().send(com.welbetia.calendar.ContactStore.GroupRequestBuilder.create(java.util.Collections.singletonList(new org.json.JSONObject()
                .put("conversationUri", open.getStringExtra("groupConversationUri")).put("senderUri", "bbmpim://user/alice").put("incoming", true)
                .put("contentType", "AssetImage").put("transfer", new org.json.JSONObject().put("state", "Success").put("fullPath", path))), "groupChat"));
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, open).get();
        View[] picture = new View[1];
        // laidOut lays the chat out at 480 by 2000 so the message rows exist; the thumbnail must
        // be found and shown.
        await(() -> (picture[0] = ConversationActivityTest.laidOut(chat, 480, 2000).findViewById(R.id.chat_image_thumbnail)) != null && picture[0].isShown());
        // Intents the chat started on opening are drained so the tap's start is the next one.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // what the chat opened on start
        }
        picture[0].performClick();
        // Read without waiting: the tap starts the viewer at once.
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the stored file's path under "extra_image_path".
        assertEquals(path, viewer.getStringExtra("extra_image_path"));
    }

    /** The pictures the group chat shows, once it shows this many. */
    static java.util.List<View> shownPictures(GroupConversationActivity chat, int count) throws Exception {
        ViewGroup list = (ViewGroup) chat.findViewById(R.id.list_messages);
        java.util.List<View> pictures = new java.util.ArrayList<View>();
        // Each poll lays the chat out again and rebuilds the list from scratch, so the pictures
        // returned are those of the last poll.
        await(() -> {
            ConversationActivityTest.laidOut(chat, 480, 2000);
            pictures.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView picture = (ImageView) list.getChildAt(i).findViewById(R.id.message_picture);
                // Only shown pictures with a drawable are counted; a row without message_picture
                // is skipped.
                if (picture != null && picture.isShown() && picture.getDrawable() != null) {
                    pictures.add(picture);
                }
            }
            return pictures.size() == count;
        });
        return pictures;
    }

    /**
     * Two pictures sent in a group chat each offer Save picture, Set as display picture and Share
     * on a long press; Save writes the picture to the user's pictures.
     */
    @Test
    public void picturesSentInAGroupChatOfferSaveSetAsDisplayPictureAndShare() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        // Only storage is granted; the gallery path needs no camera.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class,
                GroupScreensTest.openedChat(GroupScreensTest.createGroup("Hikers"))).get();
        File hill = ConversationActivityTest.file(app, "hill.jpg");
        ConversationActivityTest.tapShown(chat, R.id.attach_picture);
        ConversationActivityTest.preview(chat, ConversationActivityTest.answer(chat, 3,
                new Intent().putExtra("all_path", new String[] {hill.getPath(), ConversationActivityTest.file(app, "lake.jpg").getPath()})));
        for (View picture : shownPictures(chat, 2)) {
            picture.performLongClick();
            // The long press opens an AlertDialog whose list view holds the menu's option labels.
            ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
            java.util.List<String> items = new java.util.ArrayList<String>();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                items.add(menu.getAdapter().getItem(i).toString());
            }
            // The expected labels are read from the app's string resources, and all three must be
            // among the menu's items.
            assertTrue(items.toString(), items.containsAll(java.util.Arrays.asList(chat.getString(R.string.context_menu_option_save_picture),
                    chat.getString(R.string.slide_menu_set_as_bbm_display), chat.getString(R.string.slide_menu_share))));
            // Save is tapped by its position in the list, found by its label.
            menu.performItemClick(null, items.indexOf(chat.getString(R.string.context_menu_option_save_picture)), 0);
        }
        // Saved pictures go to a folder inside the shared Pictures directory.
        File[] saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "BBM").listFiles();
        assertTrue(saved.length > 0);
        // The first saved file must have hill.jpg's bytes unchanged.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(hill.toPath()), java.nio.file.Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void groupPictureCommentsPostsACommentShownWithItsWriterAndTime() throws Exception {
        // Seconds since the epoch, so the comment's timestamp, in the same unit, must be at or
        // after it.
        long before = System.currentTimeMillis() / 1000;
        AppStart.mainScreen();
        String groupUri = newGroup("Hikers");
        final GroupConversation picture = uploadPicture(groupUri, "At the top");
        GroupPictureCommentsActivity screen = AppStart.screen(GroupPictureCommentsActivity.class,
                groupIntent(GroupPictureCommentsActivity.class, groupUri).putExtra("pictureUri", picture.uri)).get();
        // the header names the user, who added the picture
        final String me = MessageFormatter.displayName(Alaska.getMainModel().getMyUser());
        final TextView added = (TextView) screen.findViewById(R.id.pic_date_added_text);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added.getText().toString().endsWith(" by " + me);
            }
        });
        ((EditText) screen.findViewById(R.id.message_input_text)).setText("What a view");
        screen.findViewById(R.id.send_button).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The stored comments are counted first, then the screen's adapter is waited on.
                return Alaska.getBbidModel().getPictureComments(picture.uri).get().size() == 1;
            }
        });
        final ListView comments = (ListView) screen.findViewById(R.id.pic_comment_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comments.getAdapter().getCount() == 1;
            }
        });
        // The adapter's items are GroupComment.
        GroupComment comment = (GroupComment) comments.getAdapter().getItem(0);
        assertTrue(comment.timestamp >= before);
        View row = comments.getAdapter().getView(0, null, comments);
        // The date text is computed with the same formatter from the stored timestamp, and the
        // writer must be the user.
        assertEquals(TimeFormatter.formatRelative(screen, comment.timestamp), ((TextView) row.findViewById(R.id.comment_date)).getText().toString());
        assertEquals(me, ((TextView) row.findViewById(R.id.comment_name)).getText().toString());
    }

    /** Two pictures shared into a group chat are sent once, though the chat is recreated (turned) after. */
    @Test
    public void twoPicturesSharedIntoAGroupChatAreSentOnceThoughTheChatIsRecreated() throws Exception {
        String groupUri = newGroup("Hikers");
        final String chatUri = defaultChat(groupUri).uri;
        String path = pictureFile();
        // The controller is kept, not just the activity, so the chat can be recreated;
        // "pictureBatchPaths" lists the same file twice.
        org.robolectric.android.controller.ActivityController<GroupConversationActivity> chat = AppStart.screen(GroupConversationActivity.class,
                groupIntent(GroupConversationActivity.class, groupUri).putExtra("groupConversationUri", chatUri)
                        .putExtra("pictureBatchPaths", new String[] {path, path}));
        // Message ids in these chats count up from "1" in send order, as the text and sticker
        // tests show, so id "2" existing means both pictures went out.
        await(() -> Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chatUri, "2")).exists == com.welbetia.util.TriState.YES);
        chat.recreate();
        // About a second of idling the main looper with short sleeps gives a repeated send time to
        // be stored before the check.
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A third message must not exist; any value of exists other than YES passes.
        assertTrue(Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chatUri, "3")).exists != com.welbetia.util.TriState.YES);
    }
}
