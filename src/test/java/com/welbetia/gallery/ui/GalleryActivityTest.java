/*
 * Launches GalleryActivity through AppStart with an intent from createIntent. It checks that back
 * at the album list finishes the activity, and that without storage permissions the activity
 * requests WRITE_EXTERNAL_STORAGE and stays open. It also checks that a stored cache-clear version
 * string is replaced once the screen starts.
 */
package com.welbetia.gallery.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The gallery hosts its fragment; back at the album list goes to the fragment, which closes the picker. */
    @Test
    public void backAtTheTopClosesThePicker() {
        Alaska app = AppStart.application();
        // Both storage permissions are granted, so the gallery goes on to host its fragment
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The calling activity is only built, not set up, because it serves only as the context
        // for createIntent.
        Activity chat = Robolectric.buildActivity(Activity.class).get();
        // as the chat's "attach picture" builds it
        GalleryActivity gallery = AppStart.screen(GalleryActivity.class,
                GalleryActivity.createIntent(chat, new GalleryActivity.IntentOptions(true, false))).get();
        assertNotNull(gallery.getSupportFragmentManager().findFragmentById(com.zennonix.app.R.id.gallery_container));
        // Back is handled by the hosted fragment; idling the main looper runs the work that
        // follows, after which the activity is finishing.
        gallery.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(gallery.isFinishing());
    }

    /** Without storage permission the picker asks for it and stays open for the answer. */
    @Test
    public void withoutPermissionThePickerAsksAndStaysOpen() {
        // This test grants no permissions.
        Activity chat = Robolectric.buildActivity(Activity.class).get();
        GalleryActivity gallery = AppStart.screen(GalleryActivity.class,
                GalleryActivity.createIntent(chat, new GalleryActivity.IntentOptions(true, false))).get();
        // Only the write permission is requested; the read permission is not.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        assertFalse(gallery.isFinishing());
    }

    /** The first screen after an update clears the picture caches and marks that done for this version. */
    @Test
    public void theCacheClearAfterAnUpdateIsMarkedDone() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds the preference with a version string different from the one the test expects, so
        // the clear has something to replace.
        prefs.edit().putString("last_version_clear_glide_cache", "3.3.7.96").commit();
        Activity chat = Robolectric.buildActivity(Activity.class).get();
        AppStart.screen(GalleryActivity.class, GalleryActivity.createIntent(chat, new GalleryActivity.IntentOptions(true, false)));
        // The preference is not updated at once, so the test waits until it holds the expected
        // string.
        AppStart.await(() -> "3.3.7.97".equals(prefs.getString("last_version_clear_glide_cache", null)));
    }
}
