/*
 * Lists the settings categories in a vertical RecyclerView and opens the matching settings screen
 * when a row is tapped. The rows come from Category.values(), so the list order is the enum's
 * declaration order, and each row's text and icon come from its constant. Groups takes two steps:
 * handleGroupResult(null) opens SelectGroupActivity under request code 3, and onActivityResult
 * passes a RESULT_OK reply back into handleGroupResult. That second call opens
 * GroupSettingsActivity for the first selected group.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.decoration.ListDividerDecoration;

import java.util.Arrays;
import java.util.List;

public final class SettingsCategoriesActivity extends BaseActivity {
    /**
     * Constants used for category views
     */
    enum Category {
        /**
         * Moving a constant here moves its row in the list.
         */
        Account(R.string.account, R.drawable.ic_settings_account),
        General(R.string.general, R.drawable.ic_settings_general),
        Chats(R.string.chats, R.drawable.ic_settings_chats),
        Notifications(R.string.pref_notifications, R.drawable.ic_settings_notifications),
        Groups(R.string.groups, R.drawable.ic_settings_groups),
        Contacts(R.string.contacts, R.drawable.ic_settings_contacts),
        Legal(R.string.settings_activity_legal, R.drawable.ic_settings_legal),
        /**
         * Version has no case in the click handler, so tapping its row does nothing. Its label is
         * built from the version format string and the app's version name rather than from
         * labelRes.
         */
        Version(R.string.version, R.drawable.pin_share_bbm_logo) {
            @Override
            public String toString() {
                return Alaska.getInstance().getResources().getString(R.string.version, Alaska.getInstance().getVersionName());
            }
        };

        /**
         * labelRes is read only through toString, while onBindViewHolder reads iconRes directly.
         */
        protected final int labelRes;
        public final int iconRes;

        Category(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }

        /**
         * Looks up the label through the application context on every call. If the resource is
         * missing, the error is logged and null goes on to setText.
         */
        public String toString() {
            String result = null;
            try {
                result = Alaska.getInstance().getApplicationContext().getResources().getString(labelRes);
            } catch (Resources.NotFoundException ex) {
                // It is very uncommon that String isn't found.
                AppLogger.logError(ex, "It is very uncommon that App is not able to find a specific string resource.");
            }
            return result;
        }
    }

    /**
     * This is a raw RecyclerView.Adapter, so onBindViewHolder casts the holder it gets. The cast
     * holds because onCreateViewHolder only ever creates CategoryViewHolder instances.
     */
    private final class CategoryAdapter extends RecyclerView.Adapter {
        /**
         * Fixed-size list backed by the array passed in; nothing here changes it after
         * construction.
         */
        List<Category> categories;

        /**
         * Click listener to respond to category clicks. 
         */
        public final class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * The category icon image view
             */
            protected ImageView icon;

            /**
             * The category name text view
             */
            protected TextView name;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                // The whole row is the click target, with the holder itself as the listener.
                itemView.setOnClickListener(this);

                icon = (ImageView) itemView.findViewById(R.id.setting_category_image);
                name = (TextView) itemView.findViewById(R.id.setting_category_name);
            }

            @Override
            public void onClick(View view) {
            	// getAdapterPosition maps the tapped row back to its Category, so the cases follow
            	// the list order without index constants.
            	switch(categories.get(getAdapterPosition())) {
            	case Account:
            		startActivity(new Intent(SettingsCategoriesActivity.this, SettingsAccountActivity.class));
            		break;
            	case General:
            		startActivity(new Intent(SettingsCategoriesActivity.this, SettingsGeneralActivity.class));
            		break;
            	case Chats:
            		startActivity(new Intent(SettingsCategoriesActivity.this, SettingsChatsActivity.class));
            		break;
            	case Notifications:
            		startActivity(new Intent(SettingsCategoriesActivity.this, SettingsNotificationsActivity.class));
            		break;
            	case Contacts:
            		startActivity(new Intent(SettingsCategoriesActivity.this, SettingsContactsActivity.class));
            		break;
            	case Legal:
            		startActivity(new Intent(SettingsCategoriesActivity.this, LegalActivity.class));
            		break;
            	case Groups:
            		// Passing null tells handleGroupResult to open the group picker first.
            		handleGroupResult(null);
            		break;
            	default:
            		break;
            	}
            }                                                         
        }

        /**
         * Set up the categories
         * @param categories The categories to use
         */
        public CategoryAdapter(Category categories[]) {
            this.categories = Arrays.asList(categories);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
            final CategoryViewHolder viewHolder = (CategoryViewHolder) w;

            final Category category = categories.get(i);
            // toString supplies the localized label, or the formatted version text for Version.
            viewHolder.name.setText(category.toString());
            viewHolder.icon.setImageResource(category.iconRes);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_setting_category,
                    viewGroup, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_categories);
        getComponent3().inject(this);

        // Set up the categories list
        final RecyclerView categoriesList = (RecyclerView) findViewById(R.id.setting_categories);
        final LinearLayoutManager categoriesLayout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // If the layout has no setting_categories view, the list setup is skipped and only the
        // toolbar title is set.
        if (null != categoriesList) {
            categoriesList.setLayoutManager(categoriesLayout);
            categoriesList.addItemDecoration(new ListDividerDecoration(this, R.drawable.settings_category_divider));
            categoriesList.setAdapter(new CategoryAdapter(Category.values()));
        }

        // Provide the activity's main toolbar with an appropriate title
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.settings));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                AppLogger.logInfo("SettingsActivity: group selected. resultCode = " + resultCode);
                // Only a RESULT_OK reply is forwarded; a cancelled picker leaves this screen
                // unchanged.
                if (resultCode == RESULT_OK) {
                    handleGroupResult(data);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Handle group intent result
     *
     * @param data Intent
     */
    private void handleGroupResult(Intent data) {
        // A null intent means the picker has not run yet. It is opened for a single group, tagged
        // TargetType.Setting, under request code 3.
        if (data == null) {
            final Intent intent = new Intent(this, SelectGroupActivity.class);
            intent.putExtra("com.welbetia.onlyone", true);
            intent.putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Setting);
            startActivityForResult(intent, 3);
        } else {
            List<String> selectedGroupUriList = data
                        .getStringArrayListExtra("com.welbetia.selectedgroupuri");
            // Only the first URI is used, and an empty list opens nothing. For a reply with one
            // group URI, GroupSettingsActivity starts with it in the groupUri extra.
            if (!selectedGroupUriList.isEmpty()) {
                String groupUri = selectedGroupUriList.get(0); // only one group
                final Intent intent = new Intent(this, GroupSettingsActivity.class);
                intent.putExtra("groupUri", groupUri);
                startActivity(intent);
            }
        }
    }
}
