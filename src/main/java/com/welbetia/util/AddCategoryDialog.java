package com.welbetia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The dialog that makes a new category of contacts from the name the user types, and the category
 * requests the category screens send (a new id, deleting a category).
 */
public final class AddCategoryDialog {
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Hears the category the dialog made.
     */
    public interface CategoryNameListener {
        void onCategoryCreated(String categoryName, long categoryId);
    }

    private AddCategoryDialog() {
    }

    /**
     * A name that is blank, or longer than a category name may be, makes no category.
     */
    public static boolean isInvalidName(String name) {
        return name == null || name.trim().isEmpty() || name.trim().length() > MAX_NAME_LENGTH;
    }

    /**
     * An id for a new category, made on the device (the time it is made, in milliseconds).
     */
    public static long generateId() {
        return System.currentTimeMillis();
    }

    public static void deleteCategory(long categoryId) {
        JSONObject element = new JSONObject();
        try {
            element.put("id", categoryId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        Alaska.getMainModel().send(DataStore.Requests.listRemove(Collections.singletonList(element), "category"));
    }

    /**
     * Asks for the new category's name; a valid name makes the category (a deletable category of
     * that name with a new id) and tells the listener. onDismiss hears the dialog close either way.
     */
    public static void show(final Activity activity, DialogInterface.OnDismissListener onDismiss,
                            final CategoryNameListener listener) {
        final EditText nameInput = new EditText(activity);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setHint(R.string.category_name_hint);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.category_add_screen_title)
                .setView(nameInput)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String name = nameInput.getText().toString().trim();
                        if (isInvalidName(name)) {
                            return;
                        }
                        long categoryId = generateId();
                        JSONObject category = new JSONObject();
                        try {
                            category.put("name", name).put("canDelete", true).put("id", categoryId);
                        } catch (JSONException e) {
                            // fixed names never fail
                        }
                        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(category), "category"));
                        if (listener != null) {
                            listener.onCategoryCreated(name, categoryId);
                        }
                    }
                })
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * Asks for a new name of the category; a valid name renames it (the
     * contacts tab's rename action). onDismiss hears the dialog close either way.
     */
    public static void showRename(final Activity activity, final com.welbetia.model.Category category,
                                  DialogInterface.OnDismissListener onDismiss) {
        final EditText nameInput = new EditText(activity);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setHint(R.string.category_name_hint);
        nameInput.setText(category.name);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.category_edit_screen_title)
                .setView(nameInput)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String name = nameInput.getText().toString().trim();
                        if (isInvalidName(name) || name.equals(category.name)) {
                            return;
                        }
                        JSONObject change = new JSONObject();
                        try {
                            change.put("id", category.id).put("name", name);
                        } catch (JSONException e) {
                            // fixed names never fail
                        }
                        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(change), "category"));
                    }
                })
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
