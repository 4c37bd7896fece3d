/*
 * Drives the profile screens under Robolectric, starting each activity through AppStart with the
 * extras the app uses, such as user_uri, and then checking either the intent the screen started
 * next or the main model's state. Changes reach the model after the action, so checks that depend
 * on it go through AppStart.await with a condition to wait for, not an immediate assert. The
 * static helpers nameMyself, customPinPrompt and avatarIsSet can be reused by other screen tests.
 * avatarIsSet must follow a flow that started the avatar upload, because it takes the
 * application's started services in order, looking for that upload.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.InviteScreensTest.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.assetssharing.AssetSharingService;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.model.Contact2;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The profile screens, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /** The user names themself on their own profile's name editor. */
    static void nameMyself(String name) throws Exception {
        // The editor is given the local user's own uri, so saving renames the user rather than
        // setting a contact's nickname.
        Intent intent = new Intent(AppStart.application(), EditProfileNameActivity.class).putExtra("user_uri", Alaska.getMainModel().localUri());
        EditProfileNameActivity screen = AppStart.screen(EditProfileNameActivity.class, intent).get();
        ((EditText) screen.findViewById(R.id.profile_display_name)).setText(name);
        // The done button saves what was typed into profile_display_name.
        screen.findViewById(R.id.toolbar_done_button).performClick();
        // The save lands in the model afterwards, so the helper returns only once the user's
        // display name reads back as the given name.
        await(() -> name.equals(Alaska.getMainModel().getMyUser().displayName));
    }

    @Test
    public void viewProfileShowsTheContactAndOpensTheNameEditor() throws Exception {
        Alaska app = AppStart.application();
        // contact, from InviteScreensTest, yields a Contact2 whose uri is passed below as
        // user_uri.
        Contact2 dan = contact("2G000001", "Dan");
        // ViewProfileActivity.start, from a conversation
        Intent intent = new Intent(app, ViewProfileActivity.class).putExtra("user_uri", dan.uri).putExtra("conversation_on_stack", true);
        ViewProfileActivity screen = AppStart.screen(ViewProfileActivity.class, intent).get();
        // The name view is found by the id setIdNama returns; the check is awaited because the
        // name shows only after the screen has started.
        await(() -> "Dan".equals(((TextView) screen.findViewById(id.delta.utils.avatar.Avatar.setIdNama())).getText().toString()));
        screen.findViewById(R.id.profile_description_edit_button).performClick();
        // getNextStartedActivity returns the intent the click started without running that
        // activity, so only its target class and extra are checked.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditProfileNameActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the contact's uri, not the local user's, so it edits Dan's name.
        assertEquals(dan.uri, edit.getStringExtra("user_uri"));
    }

    /** Start chat on a contact's profile opens a chat whose conversation invites that contact. */
    @Test
    public void viewProfileStartChatOpensAConversationWithTheContact() throws Exception {
        Alaska app = AppStart.application();
        Contact2 fay = contact("2G000003", "Fay");
        // ContactClickListener.openContact
        ViewProfileActivity screen = AppStart.screen(ViewProfileActivity.class, new Intent(app, ViewProfileActivity.class).putExtra("user_uri", fay.uri)).get();
        // clickMenuItem runs the options-menu handler directly, without opening the menu.
        shadowOf(screen).clickMenuItem(R.id.menu_start_chat);
        // A one-element array lets the lambda below store the intent it finds, since a local
        // captured by a lambda must be effectively final.
        Intent[] chat = new Intent[1];
        await(() -> (chat[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), chat[0].getComponent().getClassName());
        String uri = chat[0].getStringExtra("conversation_uri");
        // The invitees are read only after the model marks the conversation as existing with
        // TriState.YES.
        await(() -> Alaska.getMainModel().getConversation(uri).exists == com.welbetia.util.TriState.YES);
        String made = Alaska.getMainModel().getConversation(uri).getJson().optJSONArray("invitees").toString();
        // The whole invitees array is the failure message, so a failed check shows who was
        // invited.
        assertTrue(made, made.contains(fay.uri));
    }

    @Test
    public void editProfileNameGivesTheContactANicknameAndRefusesAnEmptyOne() throws Exception {
        Alaska app = AppStart.application();
        Contact2 eve = contact("2G000002", "Eve");
        // A status message is set first so the last check can prove that nicknaming a contact
        // leaves the user's own status alone.
        Alaska.getMainModel().setStatusMessage("Out hiking");
        await(() -> "Out hiking".equals(Alaska.getMainModel().getMyUser().statusMessage));
        Intent intent = new Intent(app, EditProfileNameActivity.class).putExtra("user_uri", eve.uri);
        EditProfileNameActivity screen = AppStart.screen(EditProfileNameActivity.class, intent).get();
        EditText name = (EditText) screen.findViewById(R.id.profile_display_name);
        // Whitespace-only input counts as empty: the click below leaves an error on the field
        // instead of saving.
        name.setText("  ");
        screen.findViewById(R.id.toolbar_done_button).performClick();
        assertNotNull(name.getError());
        name.setText("Evie");
        screen.findViewById(R.id.toolbar_done_button).performClick();
        await(() -> "Evie".equals(Alaska.getMainModel().getContact(eve.uri).nickname));
        // A valid nickname both reaches the contact and finishes the editor.
        assertTrue(screen.isFinishing());
        // ChannelScreensATest.settle runs before the last check, so the status message is compared
        // only after pending work has run.
        ChannelScreensATest.settle();
        assertEquals("Out hiking", Alaska.getMainModel().getMyUser().statusMessage);
    }

    /** The sample pictures that come with the app are listed; the one tapped becomes the user's avatar. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aSamplePictureTappedBecomesTheAvatar() throws Exception {
        // MainActivity serves as the context for the chooser and for avatarIsSet, which reads the
        // services its application started.
        MainActivity main = AppStart.mainScreen();
        // ViewProfileActivity, own avatar clicked
        ProfileIconSourceActivity screen = AppStart.screen(ProfileIconSourceActivity.class, new Intent(main, ProfileIconSourceActivity.class)).get();
        // Row 1 of the source list is the sample pictures; row 0, used in the next test, is the
        // gallery.
        shadowOf((ListView) screen.findViewById(R.id.source_list)).performItemClick(1);
        // The chooser starts the sample screen for a result; that same intent starts a real
        // ProfileDefaultIconActivity below and later routes its result back.
        Intent samples = shadowOf(screen).getNextStartedActivityForResult().intent;
        ProfileDefaultIconActivity pictures = AppStart.screen(ProfileDefaultIconActivity.class, samples).get();
        GridView grid = (GridView) pictures.findViewById(R.id.profile_icons_grid);
        // populateItems makes the grid build its children so they can be counted and inspected.
        shadowOf(grid).populateItems();
        // Four sample pictures are expected, and picture 2 must already have a drawable before it
        // is tapped.
        assertEquals(4, grid.getChildCount());
        assertNotNull(((android.widget.ImageView) grid.getChildAt(2).findViewById(R.id.profile_icon)).getDrawable());
        shadowOf(grid).performItemClick(2);
        // Robolectric does not pass results between activities by itself, so the picture screen's
        // result code and intent are handed to the chooser by hand.
        shadowOf(screen).receiveResult(samples, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
        assertTrue(screen.isFinishing());
        avatarIsSet(main);
    }

    /**
     * A gallery picture first asks for the storage permission; once it is allowed, the app's own
     * picker opens, and the picture picked there becomes the user's avatar.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aGalleryPicturePickedForTheProfileBecomesTheAvatar() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // ViewProfileActivity, own avatar clicked
        ProfileIconSourceActivity screen = AppStart.screen(ProfileIconSourceActivity.class, new Intent(main, ProfileIconSourceActivity.class)).get();
        ListView sources = (ListView) screen.findViewById(R.id.source_list);
        // The first tap on the gallery row, made without the storage permission, only asks for it.
        shadowOf(sources).performItemClick(0);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The request code and the permission asked for are both checked.
        assertEquals(34, asked.requestCode);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting at the application level changes no screen by itself, so the gallery row is
        // tapped a second time to go on.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(sources).performItemClick(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
        // the picture the user picks there, as the gallery returns it
        File picture = new File(main.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's result is built by hand: all_path holds a String array of the picked
        // paths, here one.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {picture.getPath()}));
        assertTrue(screen.isFinishing());
        avatarIsSet(main);
        // the user's own profile shows the picture
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class,
                new Intent(main, ViewProfileActivity.class).putExtra("user_uri", Alaska.getMainModel().localUri())).get();
        com.welbetia.ui.AvatarView avatar = (com.welbetia.ui.AvatarView) profile.findViewById(R.id.profile_avatar);
        // A freshly opened own profile shows the avatar once its AvatarView's image view has a
        // drawable.
        await(() -> avatar.getImageView().getDrawable() != null);
    }

    /** The own profile's custom PIN prompt, once it shows on the screen laid out. */
    static android.view.View customPinPrompt(Activity profile) throws Exception {
        android.view.View[] prompt = new android.view.View[1];
        // The prompt is found by its text, the custom_pin_not_subscribed string, in the laid-out
        // view tree; the array hands the found view out of the lambda.
        await(() -> (prompt[0] = ConversationActivityTest.withText(ConversationActivityTest.laidOut(profile), profile.getString(R.string.custom_pin_not_subscribed))) != null);
        return prompt[0];
    }

    /** From the main screen, the own profile shows the custom PIN prompt; a user not entitled to a custom PIN is taken to the store's custom PIN item. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void theOwnProfilesCustomPinPromptOpensTheStoresCustomPinItem() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // the Me tab's user row
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
        // No extras are given above, so ViewProfileActivity opens with no user_uri, as the Me
        // tab's row opens it.
        android.view.View prompt = customPinPrompt(profile);
        // A width above zero shows the prompt was really laid out, not only present in the tree.
        assertTrue(prompt.getWidth() > 0);
        prompt.performClick();
        Intent[] shop = new Intent[1];
        // Started intents are taken until one has ACTION_VIEW, so other activities started first
        // are skipped.
        await(() -> (shop[0] = shadowOf(profile).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(shop[0].getAction()));
        assertEquals("bbm://shop/item/custom_pin", shop[0].getDataString());
    }

    /** Runs the avatar upload the app started, as the system runs the service, until the core holds the user's new avatar. */
    static void avatarIsSet(Activity from) throws Exception {
        // Started services are taken in order and skipped until the CHANGE_AVATAR one; running out
        // of them fails with the message below.
        Intent upload;
        do {
            upload = shadowOf(from.getApplication()).getNextStartedService();
            assertNotNull("no avatar upload started", upload);
        } while (!"ACTION.CHANGE_AVATAR".equals(upload.getAction()));
        // The upload intent must name an image file that exists on disk.
        assertTrue(new File(upload.getStringExtra("EXTRA.IMAGE_PATH")).isFile());
        // Robolectric only records the service start, so AppStart.startService runs
        // AssetSharingService with that intent.
        AppStart.startService(AssetSharingService.class, upload);
        // The user's hasAvatar turning YES shows the upload reached the model.
        await(() -> Alaska.getMainModel().getMyUser().hasAvatar == TriState.YES);
    }
}
