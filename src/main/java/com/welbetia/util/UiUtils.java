package com.welbetia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.welbetia.model.Message2;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.zennonix.app.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Bidi;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Helpers of the screens: toasts and snackbars, the keyboard, the clipboard, the camera and picture
 * pickers, checks of what an activity was started with, and what the device and its version allow.
 */
public final class UiUtils {

    private static final String TAG = "UiUtils";

    /** The interval, in milliseconds, at which state is polled by default. */
    public static final long DEFAULT_INTERVAL = 1000L;

    /** Request code under which the picture pickers open the documents UI. */
    private static final int PICKER_REQUEST = 5;

    private static Context appContext;
    private static Toast currentToast;
    private static Snackbar currentSnackbar;
    private static Snackbar currentNotice;
    private static Dialog currentDialog;
    private static boolean ephemeralActive;
    private static boolean editing;
    private static final WeakHashMap<Activity, Boolean> displayStates = new WeakHashMap<Activity, Boolean>();
    private static final WeakHashMap<Activity, Boolean> activityFlags = new WeakHashMap<Activity, Boolean>();
    private static final Executor ASYNC = Executors.newSingleThreadExecutor();

    private UiUtils() {
    }

    public static void remember(Context context) {
        if (context != null && appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    // ---- Toasts, snackbars and dialogs

    /** Shows message in a short toast, replacing the one shown before. */
    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /** Shows message in a toast; a duration other than {@link Toast#LENGTH_LONG} is short. */
    public static void showToast(Context context, String message, int duration) {
        remember(context);
        if (context == null) {
            return;
        }
        cancelToast();
        currentToast = Toast.makeText(context, message, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        currentToast.show();
    }

    /** Shows message in a toast placed with gravity and the offsets. */
    public static void showToast(Context context, String message, int gravity, int xOffset, int yOffset, int duration) {
        remember(context);
        if (context == null) {
            return;
        }
        cancelToast();
        currentToast = Toast.makeText(context, message, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        currentToast.setGravity(gravity, xOffset, yOffset);
        currentToast.show();
    }

    /** Shows message with the application's context. */
    public static void showToast(String message) {
        showToast(appContext, message);
    }

    /** Shows the string resource messageId with the application's context. */
    public static void showToast(int messageId) {
        if (appContext != null) {
            showToast(appContext, appContext.getString(messageId));
        }
    }

    public static void showErrorToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /** Hides the toast shown last, if any. */
    public static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    private static View contentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Shows message in a snackbar with an action button, replacing the snackbar shown before. */
    public static Snackbar showActionToast(Activity activity, String message, String action, View.OnClickListener listener) {
        if (activity == null || contentView(activity) == null) {
            return null;
        }
        dismissSnackbar();
        currentSnackbar = Snackbar.make(contentView(activity), message, Snackbar.LENGTH_LONG).setAction(action, listener);
        currentSnackbar.show();
        return currentSnackbar;
    }

    /** Shows message in a short snackbar. */
    public static Snackbar showSnackbar(Activity activity, String message) {
        return showSnackbar(activity, message, Snackbar.LENGTH_SHORT);
    }

    /** Shows message in a snackbar of the given duration ({@link Snackbar#LENGTH_INDEFINITE} stays). */
    public static Snackbar showSnackbar(Activity activity, String message, int duration) {
        if (activity == null || contentView(activity) == null) {
            return null;
        }
        dismissSnackbar();
        currentSnackbar = Snackbar.make(contentView(activity), message, duration);
        currentSnackbar.show();
        return currentSnackbar;
    }

    /** Shows message in a short snackbar that tells callback when it is shown and dismissed. */
    public static Snackbar showSnackbar(Activity activity, String message, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        Snackbar snackbar = showSnackbar(activity, message, Snackbar.LENGTH_SHORT);
        if (snackbar != null && callback != null) {
            snackbar.addCallback(callback);
        }
        return snackbar;
    }

    public static void dismissSnackbar() {
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
            currentSnackbar = null;
        }
    }

    /** Shows message in a snackbar that stays until {@link #hideNotice()}. */
    public static void showNotice(Activity activity, String message, int unused) {
        hideNotice();
        if (activity != null && contentView(activity) != null) {
            currentNotice = Snackbar.make(contentView(activity), message, Snackbar.LENGTH_INDEFINITE);
            currentNotice.show();
        }
    }

    public static void hideNotice() {
        if (currentNotice != null) {
            currentNotice.dismiss();
            currentNotice = null;
        }
    }

    /** Dismisses the toast, snackbars and dialog shown through these helpers. */
    public static void dismissPopups() {
        cancelToast();
        dismissSnackbar();
        hideNotice();
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    private static AlertDialog showDialog(Context context, String message, String positive, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (listener != null) {
            builder.setPositiveButton(positive, listener).setNegativeButton(android.R.string.cancel, listener);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        AlertDialog dialog = builder.show();
        currentDialog = dialog;
        return dialog;
    }

    /** Shows message in a dialog with an OK button. */
    public static AlertDialog showDialog(Activity activity, String message) {
        return showDialog(activity, message, null, null);
    }

    /** Asks to confirm; listener hears the button clicked (BUTTON_POSITIVE confirms). */
    public static AlertDialog showConfirmDialog(Activity activity, DialogInterface.OnClickListener listener) {
        return showDialog(activity, activity.getString(android.R.string.dialog_alert_title), activity.getString(android.R.string.ok), listener);
    }

    // ---- Checks of what a screen was started with

    /**
     * Returns true if condition failed: then message is logged and activity finished. Callers return
     * at once in that case.
     */
    public static boolean checkFailed(Activity activity, boolean condition, String message) {
        if (condition) {
            return false;
        }
        Log.e(TAG, message);
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    /** Returns true if condition failed, logging message. */
    public static boolean checkFails(boolean condition, String message) {
        if (condition) {
            return false;
        }
        Log.e(TAG, message);
        return true;
    }

    /**
     * Whether a message may be edited or retracted: only while the chat is enabled, and retracting
     * only when every message of the chat can be recalled. A refusal is shown as a toast.
     */
    public static boolean canEditOrRetract(Activity activity, boolean enabled, boolean recallable) {
        if (enabled || recallable) {
            return true;
        }
        showToast(activity, activity.getString(android.R.string.dialog_alert_title));
        return false;
    }

    /** Throws if not called on the main thread. */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    // ---- The keyboard

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, false);
    }

    /** Hides the soft keyboard; with clearFocus the focused view also loses the focus. */
    public static void hideKeyboard(Activity activity, boolean clearFocus) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (clearFocus && focus != null) {
            focus.clearFocus();
        }
    }

    /** Shows the soft keyboard for the activity's focused view. */
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /** Focuses input and shows the keyboard for it, if condition holds. */
    public static void showSoftKeyboard(Activity activity, EditText input, boolean condition) {
        if (!condition || activity == null || input == null) {
            return;
        }
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shows the keyboard for input when empty holds; whether it was shown. */
    public static boolean showKeyboardIfEmpty(Activity activity, EditText input, boolean empty) {
        showSoftKeyboard(activity, input, empty);
        return empty && activity != null && input != null;
    }

    /** Whether a hardware keyboard is attached and open. */
    public static boolean hasHardKeyboard(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /** Whether Enter inserts a new line in input rather than sending. */
    public static boolean isEnterKeyNewLine(EditText input) {
        return (input.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
                && (input.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION) != android.view.inputmethod.EditorInfo.IME_ACTION_SEND;
    }

    /** Locks (or unlocks) the activity against touches while work is running. */
    public static void setInputLocked(Activity activity, boolean locked) {
        if (activity == null) {
            return;
        }
        if (locked) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public static boolean isEmpty(EditText input) {
        return input == null || input.getText() == null || TextUtils.isEmpty(input.getText().toString().trim());
    }

    // ---- The clipboard

    public static void copyToClipboard(Context context, ClipData clip) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /** Copies text as plain text. */
    public static void copyToClipboard(Context context, String text) {
        copyToClipboard(context, ClipData.newPlainText("text", text));
    }

    // ---- The camera and the picture pickers

    /** Whether the device has a camera. */
    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private static Uri newMediaFile(String prefix, String suffix) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
        return Uri.fromFile(new File(dir, name));
    }

    private static Uri startCapture(Activity activity, String action, Uri output, int requestCode) {
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        if (activity.getPackageManager() != null && intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w(TAG, "No activity handles " + action);
            return null;
        }
        activity.startActivityForResult(intent, requestCode);
        return output;
    }

    /**
     * Opens the camera for a picture that is written to a new file; returns that file's Uri, or null
     * if there is no camera app.
     */
    public static Uri capturePhoto(Activity activity, int requestCode) {
        return startCapture(activity, MediaStore.ACTION_IMAGE_CAPTURE, newMediaFile("IMG_", ".jpg"), requestCode);
    }

    /** Opens the camera for a video written to a new file; returns its Uri, or null. */
    public static Uri captureVideo(Activity activity, int requestCode) {
        return startCapture(activity, MediaStore.ACTION_VIDEO_CAPTURE, newMediaFile("VID_", ".mp4"), requestCode);
    }

    /** An intent that picks pictures from the app's gallery, which returns their paths as "all_path". */
    public static Intent createImagePickerIntent(Activity activity) {
        return com.welbetia.gallery.ui.GalleryActivity.createIntent(activity, new com.welbetia.gallery.ui.GalleryActivity.IntentOptions(false, false));
    }

    /**
     * Opens a picture picker: the documents UI under documentsRequest where there is one (KitKat on),
     * else the gallery under galleryRequest.
     */
    public static void startImagePicker(Activity activity, int galleryRequest, int documentsRequest) {
        if (isKitKatOrLater()) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, documentsRequest);
        } else {
            activity.startActivityForResult(createImagePickerIntent(activity), galleryRequest);
        }
    }

    /** Opens the gallery picker for fragment. */
    public static void startImagePicker(Fragment fragment) {
        fragment.startActivityForResult(createImagePickerIntent(fragment.getActivity()), PICKER_REQUEST);
    }

    /** The picture a picker or camera returned: the result's data, else fallback (the camera's file). */
    public static Uri getImageUri(Intent data, Uri fallback) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return fallback;
    }

    public static Uri getImageUri(Intent data) {
        return getImageUri(data, null);
    }

    /** Whether uri names something: not null and with a scheme or path. */
    public static boolean isValidUri(Uri uri) {
        return uri != null && !Uri.EMPTY.equals(uri) && !TextUtils.isEmpty(uri.toString());
    }

    /**
     * Opens the crop screen for source through AvatarSetter.CropActivity, which shares the cropped
     * picture with text (the intent's text) as the user's update; the activity gets the crop's
     * result code with requestCode.
     */
    public static void cropImage(Activity activity, Uri source, int requestCode, String text) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(new Intent(activity, com.welbetia.ui.AvatarSetter.CropActivity.class).putExtra("crop", intent), requestCode);
    }

    /** Shares the picture at imageUri with text through the chooser. */
    public static void startImageShare(Activity activity, Uri imageUri, int requestCode, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    // ---- Screens, layout direction and display

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The rotation of the activity's display (a Surface.ROTATION_ value). */
    public static int getDisplayRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The activity's requested screen orientation (an ActivityInfo.SCREEN_ORIENTATION_ value). */
    public static int getRotation(Activity activity) {
        return activity.getRequestedOrientation();
    }

    public static boolean isLandscape(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether the device's smallest width is a tablet's (600dp and more). */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the screen is large or extra large. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeScreen() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the device's menu key is a hardware key (no on-screen overflow needed). */
    public static boolean usesHardwareMenu(Configuration config) {
        return config.navigation == Configuration.NAVIGATION_DPAD || config.keyboard == Configuration.KEYBOARD_QWERTY;
    }

    /** Whether the default locale is written right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl(Configuration config) {
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Whether text starts (its first strong character) right to left. */
    public static boolean isRtlText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight() == false;
    }

    /** Whether a label showing text must be aligned on the baseline (mixed directions). */
    public static boolean needsBaselineAlignment(String text) {
        return !TextUtils.isEmpty(text) && isRtlText(text) != isRtl();
    }

    /** A locale as language_COUNTRY ("en_US"), or just the language when there is no country. */
    public static String localeToString(Locale locale) {
        if (locale == null) {
            return "";
        }
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The view drawn into a bitmap drawable. */
    public static Drawable viewToDrawable(Context context, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The overflow menu icon. */
    public static Drawable getAlertMenuIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.ic_menu_more);
    }

    /** Gives the tabs fixed mode and full width. */
    public static void styleTabLayout(TabLayout tabs) {
        if (tabs != null) {
            tabs.setTabMode(TabLayout.MODE_FIXED);
            tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }

    /** Closes activity with a fade. */
    public static void finishAnimated(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Whether the activity has been shown (set when it was paused once). */
    public static boolean isDisplayStateSet(Activity activity) {
        Boolean state = displayStates.get(activity);
        return state != null && state;
    }

    public static void setDisplayState(Activity activity, boolean state) {
        displayStates.put(activity, state);
    }

    /** Runs task off the main thread. */
    public static void runAsync(Context context, Runnable task) {
        remember(context);
        ASYNC.execute(task);
    }

    // ---- Numbers and text

    /** value, but no more than max. */
    public static long bound(long value, long max) {
        return Math.min(value, max);
    }

    /** -1, 0 or 1 as the difference is negative, zero or positive (a comparator's result). */
    public static int signum(long difference) {
        return Long.signum(difference);
    }

    /** Whether period milliseconds have passed since the time since (in milliseconds). */
    public static boolean hasPeriodElapsed(long period, long since) {
        return System.currentTimeMillis() - since >= period;
    }

    /** A count as text, in a builder that callers can append to. */
    public static StringBuilder formatCount(int count) {
        return new StringBuilder(String.format(Locale.getDefault(), "%d", count));
    }

    /** A duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }

    // ---- What the device and its version allow

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canCheckDestroyed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean supportsBitmapReuse() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsRemoteInput() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isDirectShareSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsOsNotificationSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsAppNotificationSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsAppDetailsSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean supportsForegroundReceiverFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsRemoveAccountExplicitly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean supportsOpenLinksExternally() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean supportsVideoPlayback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isVideoSharingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isStatusBarTinted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isStatusBarTranslucent() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    /** The old (pre-ICS) theme is used only before Android 4. */
    public static boolean isJellyBeanTheme() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** LG devices up to Jelly Bean crash on the menu key with an app-compat toolbar. */
    public static boolean hasMenuKeyQuirk() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Whether all-caps text must be turned off (pre-ICS can't transform it). */
    public static boolean shouldDisableAllCaps() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Whether external storage in state can be written. */
    public static boolean isStorageAvailable(String state) {
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** Whether the device is managed by a device or profile owner. */
    public static boolean isManagedDevice(Context context) {
        android.app.admin.DevicePolicyManager dpm =
                (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null || dpm.getActiveAdmins() == null) {
            return false;
        }
        for (android.content.ComponentName admin : dpm.getActiveAdmins()) {
            if (dpm.isDeviceOwnerApp(admin.getPackageName()) || dpm.isProfileOwnerApp(admin.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the InMobi ad SDK is part of the app (in this build, its stand-in). */
    public static boolean isInMobiAvailable() {
        try {
            Class.forName("com.inmobi.sdk.InMobiSdk");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ---- The application context and the ephemeral viewer

    /** Keeps the application's context for the helpers that are called without one. */
    public static void initStorage(Context context) {
        appContext = null;
        remember(context);
    }

    public static void onActivityPause(Activity activity) {
        hideKeyboard(activity);
        dismissPopups();
    }

    public static void clearCaches() {
        dismissPopups();
        displayStates.clear();
    }

    /** Whether an ephemeral message is being viewed. */
    public static boolean isEphemeralActive() {
        return ephemeralActive;
    }

    /** Whether a message of the current chat is being edited. */
    public static void clearEditing() {
        editing = false;
    }

    public static void clearCurrentChat() {
        editing = false;
        dismissPopups();
    }
    // ---- Feature switches of this build

    public static boolean isCalendarEnabled() {
        return true;
    }

    public static boolean isGroupChatEnabled() {
        return true;
    }

    public static boolean isUiAvailable() {
        return true;
    }

    public static boolean isUiEnabled() {
        return true;
    }

    public static boolean isNotificationWarningEnabled() {
        return true;
    }

    public static boolean isPermissionRecheckEnabled() {
        return true;
    }

    public static boolean isVideoAutoPlayEnabled() {
        return true;
    }

    public static boolean isLightTheme() {
        return true;
    }

    public static boolean isAccountTabEnabled() {
        return false;
    }

    public static boolean isAdsDisabled() {
        return false;
    }

    public static boolean isBbidWebRefreshNeeded() {
        return false;
    }

    public static boolean isCacheDirCheckSkipped() {
        return false;
    }

    public static boolean isDumpLoggingEnabled() {
        return false;
    }

    public static boolean isThemingEnabled() {
        return false;
    }

    public static boolean isWebViewDeferred() {
        return false;
    }

    // ---- Hooks the screens call at some points; nothing of this build hangs on them

    public static void trackEvent() {
    }

    public static void checkAutoRenew() {
    }

    public static void initSearchView() {
    }

    /** Forgets that the start-chat tip was shown, so it is shown again. */
    public static void clearStartChatTip() {
        if (appContext != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("start_chat_tip_shown").apply();
        }
    }

    /** Marks activity (for instance: replies are off in it). */
    public static void setActivityFlag(Activity activity, boolean flag) {
        activityFlags.put(activity, flag);
    }

    /** Puts the activity's input back: keyboard hidden, nothing being edited. */
    public static void resetView(Activity activity) {
        editing = false;
        hideKeyboard(activity);
    }
    // ---- References to screens that may be gone

    public static <T> WeakReference<T> weakRef(T referent) {
        return new WeakReference<T>(referent);
    }

    public static <T> T deref(WeakReference<T> reference) {
        return reference == null ? null : reference.get();
    }

    /** Gives action what reference holds, if it still holds it; what action throws is logged. */
    public static <T> void ifAlive(WeakReference<T> reference, Consumer<T> action) {
        T referent = deref(reference);
        if (referent == null) {
            return;
        }
        if (referent instanceof Activity && ((Activity) referent).isFinishing()) {
            return;
        }
        try {
            action.accept(referent);
        } catch (Exception e) {
            Log.w(TAG, "Action on " + referent + " failed", e);
        }
    }

    /** Runs task on activity's main thread, unless activity is finishing. */
    public static void runOnActivity(Activity activity, Runnable task) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(task);
        }
    }

    /** Asks where a picture comes from: the gallery or the camera; the choice's callback is told. */
    public static AlertDialog showImageSourceDialog(Activity activity, final ConfirmDialog.Builder.Callback gallery,
                                                    final ConfirmDialog.Builder.Callback camera) {
        String[] items = hasCamera(activity)
                ? new String[] {activity.getString(R.string.image_source_gallery), activity.getString(R.string.image_source_camera)}
                : new String[] {activity.getString(R.string.image_source_gallery)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            gallery.onSelected();
                        } else {
                            camera.onSelected();
                        }
                    }
                })
                .show();
        currentDialog = dialog;
        return dialog;
    }
    /** Whether message can be retracted: one of the user's own, not deleted, not recalled yet. */
    public static boolean canRetract(Message2 message) {
        return message != null && !message.incoming && !message.deleted
                && message.recallState != Message2.MessageState.Recalled
                && message.recallState != Message2.MessageState.Pending;
    }

    /**
     * What the application does for prefetchPostAds: it asks its ads model for the feed's post
     * ads.
     */
    public interface PostAdsPrefetcher {
        void prefetchPostAds(boolean force);
    }

    /**
     * Asks for the feed's post ads ahead of the feed being opened, through the application.
     */
    public static void prefetchPostAds(Context context, boolean force) {
        Context application = context == null ? null : context.getApplicationContext();
        if (application instanceof PostAdsPrefetcher) {
            ((PostAdsPrefetcher) application).prefetchPostAds(force);
        }
    }

    /** Asks whether the picture comes from the gallery or the camera (PhotoSourceDialog). */
    public static void showImagePicker(Context context,
            com.welbetia.ui.dialogs.PhotoSourceDialog.Options.OnSelectedListener gallery,
            com.welbetia.ui.dialogs.PhotoSourceDialog.Options.OnSelectedListener camera) {
        com.welbetia.ui.dialogs.PhotoSourceDialog.show(context, gallery, camera);
    }

    /** Shows the string resource messageId under the title titleId, with the application's context. */
    public static void showMessage(int messageId, int titleId) {
        if (appContext != null) {
            showToast(appContext, appContext.getString(titleId) + "\n" + appContext.getString(messageId));
        }
    }
    /**
     * Asks the core to recall (retract) the user's own message from the conversation: the
     * message's recall state becomes Pending until the core answers. A message that can't be
     * retracted (see canRetract) is left as it is. A message of a group chat is recalled in the
     * groups store, as Edit recalls it there.
     */
    public static void retractMessage(Message2 message, String conversationUri) {
        com.welbetia.model.DataStore store = com.welbetia.model.DataStore.getRunning();
        if (store == null || !canRetract(message) || conversationUri == null) {
            return;
        }
        com.welbetia.bbid.BbidModel groups = com.zennonix.app.Alaska.getBbidModel();
        if (groups.getGroupConversation(conversationUri).exists == TriState.YES) {
            groups.send(com.welbetia.calendar.ContactStore.GroupRequestBuilder.recallMessage(
                    com.zennonix.app.Alaska.getInstance().getString(R.string.conversation_message_recalled), conversationUri, message.messageKey));
            return;
        }
        java.util.List<org.json.JSONObject> elements = new java.util.ArrayList<org.json.JSONObject>();
        try {
            elements.add(new org.json.JSONObject()
                    .put("conversationUri", conversationUri)
                    .put("messageId", message.messageId)
                    .put("recall", Message2.MessageState.Pending.name()));
        } catch (org.json.JSONException e) {
            return;
        }
        store.send(com.welbetia.model.DataStore.Requests.listChange(elements, "message"));
    }

    /** Shows the string resource messageId with the application's context. */
    public static void showMessage(int messageId) {
        if (appContext != null) {
            showToast(appContext, appContext.getString(messageId));
        }
    }
}
