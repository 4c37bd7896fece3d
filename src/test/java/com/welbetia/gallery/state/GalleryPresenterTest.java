/*
 * Registers a ContentProvider under the MediaStore authority that serves fixed picture rows, then
 * points a GalleryPresenter at a fragment attached to a live activity. It checks that loadAlbums
 * groups the pictures into one album per folder, with the newest picture as the album's path. It
 * also checks that resolveSelectedFiles keeps only files that exist on disk, marks them selected
 * and records them in the presenter's selectedFiles.
 */
package com.welbetia.gallery.state;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welbetia.gallery.model.GalleryItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryPresenterTest {
    /**
     * TemporaryFolder gives each test a directory that is deleted afterwards; it holds the files
     * that must really exist on disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A media store holding a few pictures, newest first, answering the gallery's queries. */
    public static class PictureStore extends ContentProvider {
        /**
         * Each row holds an id, a path and an album name. The field is static because the
         * framework creates the provider instance, so tests assign it before any query runs.
         */
        public static String[][] rows = new String[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // A null selection returns every row; otherwise the first selection argument is
                // compared with the path, so a query for one file gets only that file's row.
                if (selection == null || row[1].equals(args[0])) {
                    // Values go in as id, path, image media type and album name whatever the
                    // projection names, so the cursor fits only a projection of four columns in
                    // that order.
                    cursor.addRow(new Object[]{Long.parseLong(row[0]), row[1], MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, row[2]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private GalleryPresenter attachedPresenter() {
        // The provider is registered before the activity is built, so the presenter's media
        // queries reach it.
        Robolectric.setupContentProvider(PictureStore.class, MediaStore.AUTHORITY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "gallery").commitNow();
        // The presenter is created with null, and its fragment reference is then set by hand.
        GalleryPresenter presenter = new GalleryPresenter(null);
        // commitNow has already attached the fragment by the time the presenter uses this
        // reference.
        presenter.fragmentRef = new WeakReference<>(fragment);
        return presenter;
    }

    @Test
    public void picturesAreGroupedInAlbumsByFolder() {
        // Rows are listed newest first by id: c is 3, b is 2 and a is 1.
        PictureStore.rows = new String[][]{
                {"3", "/sdcard/DCIM/Camera/c.jpg", "Camera"},
                {"2", "/sdcard/Pictures/Screenshots/b.png", "Screenshots"},
                {"1", "/sdcard/DCIM/Camera/a.jpg", "Camera"}};
        // Two folders give two albums; Camera holds c and a and comes first, and Screenshots comes
        // second.
        List<GalleryItem.AlbumItem> albums = attachedPresenter().loadAlbums(false);
        assertEquals(2, albums.size());
        assertEquals("Camera", albums.get(0).name);
        assertEquals(2, albums.get(0).mediaItems.size());
        // The album shows its newest picture.
        assertEquals("/sdcard/DCIM/Camera/c.jpg", albums.get(0).path);
        assertEquals("Screenshots", albums.get(1).name);
    }

    @Test
    public void preselectedFilesThatAreGoneAreLeftOut() throws Exception {
        File kept = folder.newFile("kept.jpg");
        // Only kept.jpg has a media row, with id 7.
        PictureStore.rows = new String[][]{{"7", kept.getPath(), "Pictures"}};
        GalleryPresenter presenter = attachedPresenter();
        // gone.jpg is never created, so it is dropped and one item is left.
        List<GalleryItem.MediaItem> items = presenter.resolveSelectedFiles(
                new String[]{kept.getPath(), new File(folder.getRoot(), "gone.jpg").getPath()});
        assertEquals(1, items.size());
        assertEquals(7, items.get(0).id);
        assertTrue(items.get(0).selected);
        // The presenter's own selectedFiles also holds only the file that exists.
        assertEquals(1, presenter.selectedFiles.size());
    }
}
