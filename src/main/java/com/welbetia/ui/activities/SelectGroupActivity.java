/*
 * Shows the user's groups in a list and sends the chosen group uris back to the caller, in one of
 * two modes picked by the "onlyone" extra. In single mode a tap ends the activity at once; in
 * multi mode taps toggle a selection and the toolbar's send button (SendGroupsClickListener)
 * returns it. selectedGroupUris is the selection state shared by the item listener, the adapter's
 * bindView and the send listener. The caller's contact uris and pins are copied in onCreate, kept
 * across state saves when non-empty, and echoed back only when non-empty.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.voice.VoicePlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one group or several and returns their uris under
 * "com.welbetia.selectedgroupuri". Any contact uris and pins the caller passed in are handed back
 * unchanged.
 */
public class SelectGroupActivity extends BaliWatchedActivity {

    private ListView targetList;

    /**
     * Package-visible so SendGroupsClickListener can read them; onCreate replaces the nulls with
     * lists copied from the intent.
     */
    ArrayList<String> selectedUris = null;
    ArrayList<String> selectedPins = null;
    /**
     * Final so the adapter and both listeners always see the same list instance.
     */
    final ArrayList<String> selectedGroupUris = new ArrayList<String>();

    ContactStore groupStore;

    private GroupAdapter adapter;
    private View emptyLayout;

    private ButtonToolbar toolbar;

    /**
     * Added as a lifecycle listener in the constructor; onCreate may remove it or override its
     * animation ids.
     */
    private ActivityPlugin animations = new ActivityPlugin();

    public SelectGroupActivity() {
        this.addLifecycleListener(this.animations);
        this.addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Animation setup runs before super.onCreate, so the plugin is already removed or
        // configured when the base create step runs.
        if (this.getIntent() != null) {
            if (this.getIntent().getBooleanExtra("com.welbetia.usedefaultanim", false)) {
                this.removeLifecycleListener(this.animations);
            } else {
                // custom transition animations passed in by the caller
                int enterCreateAnim = getIntent().getIntExtra("com.welbetia.entercreateanim", -1);
                int enterFinishAnim = getIntent().getIntExtra("com.welbetia.enterfinishanim", -1);
                int exitCreateAnim = getIntent().getIntExtra("com.welbetia.exitcreateanim", -1);
                int exitFinishAnim = getIntent().getIntExtra("com.welbetia.exitfinishanim", -1);
                // -1 means the extra was absent, and the plugin keeps its own value; e.g. passing
                // only entercreateanim changes that one field and leaves the other three as they
                // were.
                if (enterCreateAnim != -1) {
                    animations.enterCreateAnim = enterCreateAnim;
                }
                if (enterFinishAnim != -1) {
                    animations.enterFinishAnim = enterFinishAnim;
                }
                if (exitCreateAnim != -1) {
                    animations.exitCreateAnim = exitCreateAnim;
                }
                if (exitFinishAnim != -1) {
                    animations.exitFinishAnim = exitFinishAnim;
                }
            }
        }
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_share);

        emptyLayout = findViewById(R.id.groups_empty_layout);

        // Runs before groupStore is read when the adapter is built below.
        getComponent3().inject(this);

        final boolean onlyOne = getIntent().getBooleanExtra("com.welbetia.onlyone", false);
        getIntent().getSerializableExtra("com.welbetia.source");
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getTitle().toString());
        // Single mode gets a back-only toolbar with no send button, because a tap on a row returns
        // the result itself.
        if (onlyOne) {
            toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        } else {
            toolbar.setPositiveButtonLabel(getResources().getString(R.string.send));
            // Disabled until the first group is selected; the item listener toggles it as the
            // selection changes.
            toolbar.setPositiveButtonEnabled(false);
            toolbar.setPositiveButtonOnClickListener(new SendGroupsClickListener(this));
        }
        toolbar.setNegativeButtonOnClickListener(new CancelSelectionClickListener(this));
        setupToolbarNavigation(toolbar, toolbar.getDisplayOption() == ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY, toolbar
                .getNegativeButtonOnClickListener());

        // Copies the caller's lists so a missing extra becomes an empty list rather than null.
        this.selectedUris = new ArrayList<String>();
        ArrayList<String> uris = getIntent().getStringArrayListExtra("com.welbetia.selecteduris");
        if (uris != null) {
            selectedUris.addAll(uris);
        }
        this.selectedPins = new ArrayList<String>();
        ArrayList<String> pins = getIntent().getStringArrayListExtra("com.welbetia.selectedpins");
        if (pins != null) {
            selectedPins.addAll(pins);
        }

        targetList = (ListView) findViewById(R.id.startchat_target_list);

        // With the filter extra set, the adapter reads through InvitableGroupFilter instead of the
        // full group list.
        if (getIntent().getBooleanExtra("com.welbetia.filterInviteAllowedGroups", false)) {
            this.adapter = new GroupAdapter(new InvitableGroupFilter(this, groupStore.getGroups()));
        } else {
            this.adapter = new GroupAdapter(groupStore.getGroups());
        }

        targetList.setAdapter(this.adapter);
        targetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group m = (Group) SelectGroupActivity.this.adapter.getItem(position);
                if (onlyOne) {
                    // In single mode the result carries the tapped group's uri, and the activity
                    // finishes right after setting RESULT_OK.
                    selectedGroupUris.add(m.uri);
                    Intent result = new Intent();
                    result.putStringArrayListExtra("com.welbetia.selectedgroupuri", selectedGroupUris);
                    // The caller's lists are passed back only if non-empty, the same rule
                    // SendGroupsClickListener applies.
                    if (SelectGroupActivity.this.selectedUris != null && SelectGroupActivity.this.selectedUris.size() > 0) {
                        result.putStringArrayListExtra("com.welbetia.selecteduris", SelectGroupActivity.this.selectedUris);
                    }
                    if (SelectGroupActivity.this.selectedPins != null && SelectGroupActivity.this.selectedPins.size() > 0) {
                        result.putStringArrayListExtra("com.welbetia.selectedpins", SelectGroupActivity.this.selectedPins);
                    }
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    // The row's activated state is the toggle: tapping an unselected row activates
                    // it and adds its uri, tapping it again deactivates it and removes the uri.
                    final boolean activated = !view.isActivated();
                    view.setActivated(activated);

                    if (activated) {
                        selectedGroupUris.add(m.uri);
                    } else {
                        selectedGroupUris.remove(m.uri);
                    }
                    // The current selection count is the format argument; e.g. selecting two
                    // groups passes 2, and removing both passes 0 and disables send.
                    toolbar.setTitle(MessageFormat.format(getResources().getString(R.string.select_group_activity_title),
                            selectedGroupUris.size()));
                    toolbar.setPositiveButtonEnabled(!selectedGroupUris.isEmpty());
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Empty lists are not saved, so on restore the lists built from the intent in onCreate
        // stay in place.
        if (selectedUris.size() > 0) {
            outState.putStringArrayList("com.welbetia.selecteduris", selectedUris);
        }
        if (selectedPins.size() > 0) {
            outState.putStringArrayList("com.welbetia.selectedpins", selectedPins);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Runs after onCreate, so a saved list replaces the copy made from the intent.
        if (bundle.containsKey("com.welbetia.selecteduris")) {
            selectedUris = bundle.getStringArrayList("com.welbetia.selecteduris");
        }

        if (bundle.containsKey("com.welbetia.selectedpins")) {
            selectedPins = bundle.getStringArrayList("com.welbetia.selectedpins");
        }
    }

    public enum TargetType {
        Setting, Contact
    }

    protected final class ItemViewHolder {
        AvatarView avatar;
        TextView username;
    }

    public final class GroupAdapter extends BaseListAdapter {

        public GroupAdapter(Result<List<Group>> m) {
            super(m);
        }

        @Override
        protected final Object getItemKey(Object obj) {
            // Rows are identified by group uri, the same value stored in selectedGroupUris.
            return ((Group) obj).uri;
        }

        /**
         * Each new row stores an ItemViewHolder as its tag; bindView relies on that tag to reach
         * the avatar and name views.
         */
        @Override
        protected final View newView(int i, View convertView, ViewGroup parent) {

            // a new view
            View v = LayoutInflater.from(SelectGroupActivity.this.getApplicationContext()).inflate(R.layout.list_item_admin, parent, false);

            // hold references to the subviews
            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.avatar = (AvatarView) v.findViewById(R.id.admin_photo);
            viewHolder.username = (TextView) v.findViewById(R.id.admin_username);

            // attach the viewHolder to the new view
            v.setTag(viewHolder);
            return v;
        }

        @Override
        protected final void bindView(View v, Object obj) throws TaskException {
            Group m = (Group) obj;
            ItemViewHolder viewHolder = (ItemViewHolder) v.getTag();
            String title = m.name;
            try {
                viewHolder.avatar.setContent(m);
                viewHolder.username.setText(title);
                // Activation is derived from selectedGroupUris on every bind, so a recycled row
                // shows the selection of the group it now holds, not of the one it held before.
                v.setActivated(selectedGroupUris.contains(m.uri));
                final TextView textView = viewHolder.username;
            } catch (NullPointerException e) {
                SelectGroupActivity.this.finish();
            }
        }

        @Override
        public final int getCount() {
            // Besides counting rows, this shows the empty layout when there are no groups and
            // hides it otherwise, every time the list asks for the count.
            int rowCount = getItems().size();
            if (SelectGroupActivity.this.emptyLayout != null) {
                SelectGroupActivity.this.emptyLayout.setVisibility(rowCount == 0 ? View.VISIBLE : View.GONE);
            }
            return rowCount;
        }
    }
}
