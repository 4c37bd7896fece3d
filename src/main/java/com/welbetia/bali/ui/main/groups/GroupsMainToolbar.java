/*
 * Fills a toolbar with a group's avatar, name, description and member count from the bbid model.
 * Callers set the group uri, and optionally the group conversation uri, then run groupUpdater,
 * which is also exposed as stateTask and observer. That task reads the group and writes into the
 * child views found by onFinishInflate, using the memberCount loader for the counter text. release
 * drops the view references, disposes the loader and stops the task.
 */
package com.welbetia.bali.ui.main.groups;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.TriState;

import id.delta.ui.primary.PrimaryToolbar;

/**
 * Toolbar showing a group's icon, name, description and member count.
 */
public final class GroupsMainToolbar extends PrimaryToolbar {
    private AvatarView avatar;
    private InlineImageTextView name, description;
    private TextView count;
    private LinearLayout container;
    private LinearLayout nameView;

    /**
     * When true, groupUpdater does not write the group description, so the description view keeps
     * whatever text it already has.
     */
    private boolean inConversation = false;
    /**
     * Cleared by setup; once false, tapping the container no longer opens the group profile, and
     * nothing here sets it back to true.
     */
    private boolean groupClickable = true;

    /**
     * Read by the click listener, memberCount and groupUpdater each time they run, so each of them
     * uses the most recently set uri.
     */
    private ObservableValue<String> groupUri = new ObservableValue<String>("");
    private ObservableValue<String> groupConversationUri = new ObservableValue<String>("");

    public GroupsMainToolbar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    public GroupsMainToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public GroupsMainToolbar(final Context context) {
        super(context);
    }

    public final void setIsInConversation(final boolean inConversation) {
        this.inConversation = inConversation;
    }

    public final InlineImageTextView getBarGroupDescription() { return description; }
    public final AvatarView getBarGroupIcon() { return avatar; }

    /**
     * @param group uri of the group to show details for
     */
    public final void setGroupUri(final String group){
        this.groupUri.set(group);
    }

    /**
     * Sets the group uri and disables opening the group on click.
     */
    public final void setup(final String groupUri){
        setGroupUri(groupUri);
        groupClickable = false;
    }

    /**
     * @param groupConverstationUri if nonempty and the conversation exists, the avatar is drawn with its status
     */
    public final void setGroupConversationUri(final String groupConverstationUri){
        this.groupConversationUri.set(groupConverstationUri);
    }

    /**
     * groupUpdater sets this to true only after decorating a protected group's name; nothing here
     * resets it to false.
     */
    public ObservableValue<Boolean> inlineImagesLoaded = new ObservableValue<>(false);

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        avatar      = (AvatarView) findViewById(R.id.actionbar_group_icon);
        name        = (InlineImageTextView) findViewById(R.id.actionbar_group_name);
        description = (InlineImageTextView) findViewById(R.id.actionbar_group_description);
        count       = (TextView) findViewById(R.id.actionbar_group_count);
        container = (LinearLayout) findViewById(R.id.group_toolbar_container);
        // The container may be absent from the layout; in that case no click handling is attached.
        if(container != null) {
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (groupClickable) {
                        // groupUri is read at click time, so the profile opened matches the most
                        // recently set uri.
                        ChatLogUtils.openGroupProfile(getContext(), groupUri.get());
                    }
                }
            });
        }
        nameView = (LinearLayout) findViewById(R.id.id_group_name_view);
    }

    /**
     * Tears down in order: clears and detaches the avatar, then nulls the text views so a later
     * groupUpdater run skips them. It then removes the click listener, disposes memberCount, stops
     * groupUpdater and removes the child views. container is used without a null check, so this
     * expects onFinishInflate to have found it.
     */
    public final void release() {
        if (avatar != null) {
            avatar.clear();
            avatar.removeAllViewsInLayout();
            avatar = null;
        }
        name = null;
        description = null;
        count = null;
        container.setOnClickListener(null);
        memberCount.dispose();
        groupUpdater.stop();
        container.removeAllViewsInLayout();
        removeAllViewsInLayout();
    }

    private Loader<Integer> memberCount = new Loader<Integer>() {
        @Override
        protected Integer compute() throws TaskException {
            // An empty uri gives 0 without touching the model, so the counter shows zero members.
            if(!TextUtils.isEmpty(GroupsMainToolbar.this.groupUri.get())){
                return Alaska.getBbidModel().getGroupMembers(GroupsMainToolbar.this.groupUri.get()).get().size();
            } else {
                return 0;
            }
        }
    };

    public final BackgroundTask groupUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            // The group is looked up even when groupUri is empty; everything below runs only when
            // it exists with TriState.YES.
            final Group group = Alaska.getBbidModel().getGroup(GroupsMainToolbar.this.groupUri.get());
            if (group.exists == TriState.YES) {
                if (avatar != null) {
                    // The conversation record is always fetched, but its status is drawn only when
                    // the conversation uri is nonempty and the record exists; otherwise the plain
                    // group avatar is shown.
                    final ContactRecord record = Alaska.getBbidModel().getGroupConversation(
                            GroupsMainToolbar.this.groupConversationUri.get()
                    );
                    if(!TextUtils.isEmpty(GroupsMainToolbar.this.groupConversationUri.get())
                            && record.exists == TriState.YES) {
                        avatar.setContentWithStatus(group, record.status);
                    } else {
                        avatar.setContent(group);
                    }
                }
                if (count != null) {
                    // Formats the value from memberCount into the group_header_counter string; for
                    // example, five members substitute 5 into that resource.
                    count.setText(getContext().getString(R.string.group_header_counter, GroupsMainToolbar.this.memberCount.get()));
                }
                if (name != null) {
                    // Whether the name row uses baseline alignment follows
                    // UiUtils.needsBaselineAlignment for the group name.
                    if (UiUtils.needsBaselineAlignment(group.name)) {
                        nameView.setBaselineAligned(true);
                    } else {
                        nameView.setBaselineAligned(false);
                    }
                    name.setText(group.name);
                    // Runs after setText, and only for protected groups; this is the only place
                    // inlineImagesLoaded becomes true.
                    if (PassphraseUtil.isProtectedGroup(group)) {
                        PassphraseUtil.decorate(getContext(), name);
                        inlineImagesLoaded.set(true);
                    }
                }
                if (description != null) {
                    // An empty description, or a toolbar shown inside a conversation, leaves the
                    // earlier text in place.
                    if (!TextUtils.isEmpty(group.description) && !inConversation) {
                        description.setText(group.description);
                    }
                    // Visibility follows the view's current text rather than group.description. So
                    // text set by an earlier run stays visible even if the group now has no
                    // description.
                    description.setVisibility(TextUtils.isEmpty(description.getText()) ? View.GONE : View.VISIBLE);
                }
            }
        }
    };

    /**
     * The same task as groupUpdater, by the name the conversation screen starts it.
     */
    public final BackgroundTask stateTask = groupUpdater;

    /**
     * The same task as groupUpdater, by the name the group chats screen activates it.
     */
    public final BackgroundTask observer = groupUpdater;
}
