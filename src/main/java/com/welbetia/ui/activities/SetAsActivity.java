/*
 * Shows a list of targets for one image and applies the chosen one: the user's own avatar through
 * AvatarSetter, the system wallpaper, or a contact's photo. onCreate sets imagePath from one of
 * two sources. An incoming intent with both mimeType and data starts a crop at once into a freshly
 * generated path in the picture directory; otherwise the path comes from the extra_image_path
 * extra. onCreate then builds the items list that ItemAdapter shows, and itemClickListener
 * dispatches a click by the item's type. The contact route passes a WRITE_CONTACTS check and a
 * contact picker, then onActivityResult scales and compresses the image and writes it to the
 * contact's photo data row. Request codes 1 (crop), 2 (contact pick) and 25 (permission) tie these
 * callbacks together.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.DataStore;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SetAsActivity extends BaseActivity
{
    /**
     * Entries in display order, filled once in onCreate and read by ItemAdapter, so its size is
     * the list's row count.
     */
    private final List<Item>   items         = new ArrayList<Item>();

    private ItemAdapter        adapter;

    /**
     * Absolute path of the image that every action reads. It stays null when neither the intent
     * extra nor the crop branch supplied one, and the click handlers report that as
     * file-not-found.
     */
    private String             imagePath;

    /**
     * Used only to generate a unique file name for the cropped image in onCreate.
     */
    private final DataStore    account       = Alaska.getMainModel();

    /**
     * Dispatches on Item.type rather than on position, because the contact row is added only on
     * some devices and the list therefore has either 2 or 3 entries.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            final Item item = adapter.getItemAt(position);

            switch (item.type)
            {
                case Item.TYPE_BBM:
                    UiLogger.logGestureEvent("set as bbm pic OnItemClick", SetAsActivity.class);
                    try
                    {
                        // A null or empty path shows the not-found toast and closes. Otherwise the
                        // file URI goes to the crop flow with request code 1, the code that
                        // onActivityResult handles as a crop result.
                        if (!TextUtils.isEmpty(imagePath))
                        {
                            final Uri uri = Uri.fromFile(new File(imagePath));
                            if (AvatarSetter.startAvatarCrop(SetAsActivity.this, 1, uri,
                                    false))
                            {
                                // Closes only when the crop reports it started; on false the list
                                // stays open for another choice.
                                finish();
                            }
                        }
                        else
                        {
                            UiUtils.showToast(getApplicationContext(), getResources().getString(R.string.filetransfer_abort_filenotfound), Toast.LENGTH_SHORT);
                            finish();
                        }
                    }
                    catch (final IOException e)
                    {
                        // An IOException while starting the crop means the file cannot be used as
                        // an avatar; the activity stays open after the toast.
                        UiUtils.showToast(getApplicationContext(), getResources()
                                .getString(R.string.avatar_file_not_support), Toast.LENGTH_SHORT);
                        UiLogger.logError(e);
                    }
                    break;
                case Item.TYPE_WALLPAPER:
                    try
                    {
                        UiLogger.logGestureEvent("set as wallpaper OnItemClick", SetAsActivity.class);

                        if (!TextUtils.isEmpty(imagePath))
                        {
                            final WallpaperManager manager = WallpaperManager.getInstance(SetAsActivity.this);
                            final File file = new File(imagePath);
                            // The stream is closed in finally, so a failing setStream still
                            // releases the file handle. Any IOException from opening the file or
                            // setting the wallpaper lands in the catch below.
                            final InputStream in = new FileInputStream(file);
                            try
                            {
                                manager.setStream(in);
                            }
                            finally
                            {
                                in.close();
                            }
                            UiUtils.showToast(SetAsActivity.this, SetAsActivity.this.getString(R.string.setas_activity_picture_set_as_wallpaper));
                        }
                        else
                        {
                            UiUtils.showToast(SetAsActivity.this, SetAsActivity.this.getString(R.string.filetransfer_abort_filenotfound), Toast.LENGTH_SHORT);
                        }
                        // Runs after both the success toast and the missing-path toast, so the
                        // activity closes either way.
                        finish();
                    }
                    catch (final IOException e1)
                    {
                        UiLogger.logDebug("Unable to set as wallpaper");
                        UiUtils.showToast(SetAsActivity.this, SetAsActivity.this.getString(R.string.filetransfer_abort_filenotfound), Toast.LENGTH_SHORT);
                        finish();
                    }
                    break;
                case Item.TYPE_CONTACT:
                    UiLogger.logGestureEvent("set contact picture onClick", SetAsActivity.class);
                    // Returns true only when WRITE_CONTACTS is already held. Otherwise a request
                    // is made with code 25, and the picker is launched later from
                    // onRequestPermissionsResult.
                    final boolean hasPermission = PermissionUtils.checkOrRequestPermission(SetAsActivity.this, Manifest.permission.WRITE_CONTACTS, 25, R.string.rationale_write_contacts_image);
                    if (hasPermission)
                    {
                        pickContact();
                    }
                    break;
                default:
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_as);

        final Intent intent = getIntent();
        // An intent carrying both mimeType and data is treated as a shared image. It is cropped
        // first into a newly generated .jpg path, and that path is what the later actions use.
        if ((intent != null) && (intent.getStringExtra("mimeType") != null) && (intent.getData() != null))
        {
            imagePath = StorageUtil.getPictureDirectory(this) + File.separator + account.generateId() + ".jpg";
            try
            {
                // Request code 1 matches the crop branch of onActivityResult. When the crop
                // starts, onCreate returns before the toolbar and list are set up.
                if (AvatarSetter.startAvatarCrop(this, 1, intent.getData(), true))
                    return;
            }
            catch (final IOException e)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.avatar_file_not_support), Toast.LENGTH_SHORT).show();
                UiLogger.logError(e);
            }
        }
        else
        {
            // Other callers pass the path directly. It may be null, which the click handlers
            // report as file-not-found.
            imagePath = getIntent().getStringExtra("extra_image_path");
        }

        if (imagePath != null)
        {
            if (imagePath.startsWith("file://") && imagePath.length() > "file://".length())
            {
                UiLogger.logDebug("SetAsActivity.onCreate: removing file:// prefix from mImagePath=" + imagePath);
                imagePath = imagePath.substring("file://".length());
            }
        }

        UiLogger.logDebug("SetAsActivity.onCreate: mImagePath=" + imagePath);

        final ButtonToolbar buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(R.string.setas_activity_title));
        buttonToolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        // Back cancels with RESULT_CANCELED, and the same listener is passed on for toolbar
        // navigation below.
        buttonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UiLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", SetAsActivity.class);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setupToolbarNavigation(buttonToolbar, buttonToolbar.getDisplayOption() == ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY,
                buttonToolbar.getNegativeButtonOnClickListener());

        items.add(new Item(Item.TYPE_BBM, R.drawable.ic_set_as_bbm_picture, R.string.setas_activity_item_bbm_picture));

        // The contact item is added only if some activity answers a contact ACTION_PICK, so
        // pickContact has a target. pickContact builds the same intent again.
        final Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        final List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activityList != null && activityList.size() > 0)
        {
            items.add(new Item(Item.TYPE_CONTACT, R.drawable.ic_set_as_contact_picture, R.string.setas_activity_item_contact_picture));
        }

        items.add(new Item(Item.TYPE_WALLPAPER, R.drawable.ic_set_as_wallpaper, R.string.setas_activity_item_wallpaper));

        adapter = new ItemAdapter(this);
        final ListView list = (ListView) findViewById(R.id.activity_set_as_list);
        // Footer views are added before setAdapter, as older platform versions require; ListView
        // then wraps the adapter to show the footer.
        list.addFooterView(new View(this));
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        UiLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // ignore results that carry neither permissions nor grant results
        if (permissions.length == 0 && grantResults.length == 0)
        {
            UiLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // 25 is the code sent with the WRITE_CONTACTS request from the contact item. A grant
        // continues straight into the picker, and a denial shows the rationale dialog under the
        // same code.
        if (requestCode == 25)
        {
            if (PermissionUtils.allGranted(grantResults))
            {
                //permission granted
                pickContact();
            }
            else
            {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_CONTACTS, R.string.rationale_write_contacts_image, 25);
            }
        }
    }

    /**
     * Launches the contact picker with request code 2, and the chosen contact comes back through
     * onActivityResult. If no picker exists, the error is only logged and the activity stays open.
     */
    private void pickContact()
    {
        try
        {
            final Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(pickIntent, 2);
        }
        catch (final ActivityNotFoundException e)
        {
            UiLogger.logError(e, "No contacts app installed");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled or data-less result ends the activity, including a cancelled crop or
        // contact pick.
        if (resultCode != RESULT_OK)
        {
            finish();
            return;
        }

        if (data == null)
        {
            finish();
            return;
        }
        else if (requestCode == 1)
        {
            // Crop result (code 1): the cropped Bitmap is read from the data extra and applied as
            // the avatar. A failure is only logged, and the activity closes either way.
            final Bundle extras = data.getExtras();
            if (extras != null)
            {
                final Bitmap bitmap = extras.getParcelable("data");
                try
                {
                    AvatarSetter.setAvatar(this, bitmap);
                }
                catch (final Exception e)
                {
                    UiLogger.logError(e);
                }
            }
            finish();
        }
        else if (requestCode == 2)
        {
            // Without WRITE_CONTACTS the method returns and leaves the activity open.
            if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CONTACTS))
            {
                UiLogger.logWarning("BBM does not have permission to modify Contacts");
                return;
            }

            final Uri contactUri = data.getData();
            // These options are shared by every decode below. ARGB_4444 uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888 when ImageUtil enables it.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (ImageUtil.isArgb4444Enabled())
            {
                opts = ImageUtil.setArgb4444Config(opts);
            }

            UiLogger.logDebug("SetAsActivity.onActivityResult: mImagePath=" + imagePath);
            // A non-positive width or height means the file's dimensions could not be read, so
            // nothing is written.
            BitmapFactory.Options bounds = ImageUtil.getImageBounds(imagePath);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            if (width<=0 || height<=0)
            {
                UiLogger.logError("Failed to decode " + imagePath + " width=" + width + " height=" + height);
                finish();
                return;
            }

            Context context = this.getApplicationContext();
            Bitmap bitmap = null;
            final int contactPhotoSize = ImageUtil.getContactPhotoMaxSizePixels(context);

            // First a quick check if we have to try to resize and re-compress it :
            if( (width > contactPhotoSize) || (height > contactPhotoSize) )
            {
                int newWidth;
                int newHeight;
                // The shorter side is set to contactPhotoSize and the other side is scaled in
                // proportion with integer division. For example, 4000x3000 with a limit of 720
                // gives newHeight 720 and newWidth 4000*720/3000 = 960.
                if (width<height)
                {
                    newWidth = contactPhotoSize;
                    newHeight = (height * newWidth / width);
                }
                else
                {
                    newHeight = contactPhotoSize;
                    newWidth = (width * newHeight / height);
                }
                // The sample size is derived from the original size and the target size computed
                // above.
                opts.inSampleSize = ImageUtil.calculateInSampleSize( new Point(width, height), new Point(newWidth, newHeight) );
                int maxtries = 5;
                // Makes up to five decode attempts and breaks out on the first success. Each
                // OutOfMemoryError raises inSampleSize by one, so the next try decodes a smaller
                // image. After five failures bitmap stays null.
                for( int i=0; i<maxtries; i++ )
                {
                    UiLogger.logDebug("SetAsActivity.onActivityResult: about to scale. i=" + i + " opts.inSampleSize=" + opts.inSampleSize + " width=" + width + " newWidth=" + newWidth + " height=" + height + " newHeight=" + newHeight + " contactPhotoSize=" + contactPhotoSize);
                    try
                    {
                        bitmap = BitmapFactory.decodeFile(imagePath, opts);
                        break;
                    }
                    catch( java.lang.OutOfMemoryError ex )
                    {
                        bitmap = null;
                        UiLogger.logDebug(ex, "Failed to decode i=" + i + " opts.inSampleSize=" + opts.inSampleSize + " width=" + width + " newWidth=" + newWidth + " height=" + height + " newHeight=" + newHeight + " contactPhotoSize=" + contactPhotoSize);
                        opts.inSampleSize++; // In case that still didn't work.
                    }
                }
            }
            else
            {
                // Images within the limit on both sides are decoded without resizing.
                bitmap = BitmapFactory.decodeFile(imagePath, opts);
            }
            // A null bitmap returns without calling finish, so the list stays on screen.
            if (bitmap == null)
            {
                UiLogger.logWarning("Failed to decode opts.inSampleSize=" + opts.inSampleSize + " width=" + width + " height=" + height + " contactPhotoSize=" + contactPhotoSize);
                return;
            }

            UiLogger.logDebug("SetAsActivity.onActivityResult: about to compress. height=" + bitmap.getHeight() + " width=" + bitmap.getWidth() + " byteCount=" + bitmap.getByteCount() );
            byte [] byteArray = null;
            try
            {
                // The compressed JPEG bytes are what the photo column receives. A null or empty
                // array stops before any contact lookup.
                byteArray = ImageUtil.compressJpegToByteArray( context, bitmap );
                if( (byteArray == null) || (byteArray.length == 0) )
                {
                    UiLogger.logWarning("Failed to compress image");
                    return;
                }
                UiLogger.logDebug("SetAsActivity.onActivityResult: compressed to bytes len=" + byteArray.length);
            }
            catch( IOException ex )
            {
                UiLogger.logWarning(ex, "Failed to compress image");
                return;
            }

            // Three lookups follow: the picked contact's _ID, then the first raw contact belonging
            // to it, then that raw contact's photo data row.
            final Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null)
            {
                // An empty result for the picked URI closes the cursor and ends without writing.
                if (!cursor.moveToFirst())
                {
                    cursor.close();
                    finish();
                    return;
                }
                final int contactIdIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                long contactId = cursor.getLong(contactIdIdx);
                cursor.close();

                // Only the first raw contact of the aggregated contact receives the photo.
                final Cursor rawCursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId)}, null);
                if (rawCursor != null)
                {
                    rawCursor.moveToFirst();
                    final int rawContactIdx = rawCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                    final long rawContactId = rawCursor.getLong(rawContactIdx);
                    rawCursor.close();

                    final Cursor dataCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String []
                    {   String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
                    if (dataCursor != null)
                    {
                        final int photoIdIdx = dataCursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
                        int photoId = -1;
                        long rowId = -1;
                        // photoId stays -1 when the raw contact has no photo row yet, which
                        // selects an insert below instead of an update.
                        if (dataCursor.moveToFirst())
                        {
                            photoId = dataCursor.getInt(photoIdIdx);
                            rowId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
                        }
                        dataCursor.close();

                        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                        // The update rewrites the existing photo row by its _ID. The insert adds a
                        // new photo row for the raw contact and marks it IS_SUPER_PRIMARY, so it
                        // becomes the contact's primary photo.
                        if (photoId >= 0)
                        {
                            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data._ID + "=?", new String[]
                            { String.valueOf(rowId) }).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray).build());
                        }
                        else
                        {
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId).withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build());
                        }

                        try
                        {
                            // A batch failure is only logged, and the activity still finishes
                            // below.
                            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                        }
                        catch (final Exception e)
                        {
                            UiLogger.logWarning(e, "Unable to save to Database");
                        }

                    }
                }
            }

            finish();
        }
    }

    /**
     * Immutable row description: type selects the action in itemClickListener, while iconRes and
     * labelRes are resource ids bound by ItemAdapter. The TYPE_ constants are action codes, not
     * list positions.
     */
    public final class Item
    {
        final int               type;
        final int               iconRes;
        final int               labelRes;

        static final int        TYPE_BBM      = 1;
        static final int        TYPE_CONTACT  = 2;
        static final int        TYPE_WALLPAPER   = 3;

        public Item(final int type, final int iconRes, final int labelRes)
        {
            this.type = type;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * Adapts the activity's items list to ListView rows. getItemAt lets the click listener map a
     * clicked position back to its Item.
     */
    public final class ItemAdapter extends BaseAdapter implements ListAdapter
    {
        private final LayoutInflater inflater;

        /**
         * Caches a row's icon and label views so a recycled row needs no lookups.
         */
        private final class ViewHolder
        {
            ImageView icon;
            TextView  label;

            private ViewHolder()
            {
            }
        }

        public ItemAdapter(final Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount()
        {
            return items.size();
        }

        public final Item getItemAt(final int position)
        {
            return items.get(position);
        }

        @Override
        public final Object getItem(final int position)
        {
            return getItemAt(position);
        }

        @Override
        public final long getItemId(final int position)
        {
            // Rows have no stable identity, so the position doubles as the id.
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent)
        {
            final ViewHolder holder;
            // A recycled view already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_set_as, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.list_item_set_as_icon);
                holder.label = (TextView) convertView.findViewById(R.id.list_item_set_as_option);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final Item item = getItemAt(position);
            holder.icon.setImageDrawable(getResources().getDrawable(item.iconRes));
            holder.label.setText(getResources().getString(item.labelRes));

            return convertView;
        }
    }
}
