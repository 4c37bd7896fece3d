/*
 * Feeds an ExpandableListView with one group that holds every system message in the public
 * messages list. With two or more messages, the group row summarises them: a count in the title, a
 * multiple-messages icon, a chevron that tracks expansion, and a bold title if any message is
 * unread. Each message then also gets its own child row. With exactly one message, the group row
 * shows that message directly and has no children. Observers added through registerDataSetObserver
 * are told about changes only when a caller invokes notifyChanged after editing messages.
 */
package com.welbetia.ui.messages;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.SystemMessage;
import com.welbetia.util.SystemMessageUtil;

import java.util.ArrayList;
import java.util.List;

public final class SystemMessageAdapter implements ExpandableListAdapter {
    /**
     * Its length (one) is the group count, and index 0 gives group id 0.
     */
    public final static int[] groupIds = {0};

    /**
     * Kept free of nulls and duplicates, and called in insertion order by notifyChanged.
     */
    private List<DataSetObserver> observers = new ArrayList<>();
    /**
     * Every row is drawn from this list. Callers change it directly and must then call
     * notifyChanged so the list view refreshes.
     */
    public List<SystemMessage> messages = new ArrayList<>();

    /**
     * Null observers and observers already in the list are ignored, so each observer gets at most
     * one onChanged per notifyChanged.
     */
    public final void registerDataSetObserver(DataSetObserver observer) {
        if(observer != null) {
            if(!observers.contains(observer)) { observers.add(observer); }
        }
    }

    public final void unregisterDataSetObserver(DataSetObserver observer) {
        if(observer != null) {
            if(observers.contains(observer)) { observers.remove(observer); }
        }
    }

    /**
     * No other method in the adapter calls onChanged, so changes to messages are only picked up
     * after this runs.
     */
    public final void notifyChanged() {
        for(android.database.DataSetObserver observer : this.observers) {
            observer.onChanged();
        }
    }

    public final int getGroupCount() {
        return groupIds.length;
    }

    /**
     * An unknown group position gives a null group and so 0 children. Otherwise three messages
     * give three children, while one or zero give none.
     */
    public final int getChildrenCount(int groupPosition) {
        List<SystemMessage> sysMessages = (List<SystemMessage>) getGroup(groupPosition);
        if(sysMessages == null) { return 0; }
        // A single message is shown in the group row itself.
        if(sysMessages.size() <= 1) { return 0; }
        return sysMessages.size();
    }

    /**
     * Only position 0 exists, and it returns the messages field itself, so callers see later edits
     * to that list.
     */
    public final Object getGroup(int groupPosition) {
        if (groupPosition == 0) {
            return messages;
        } else {
            return null;
        }
    }
    
    public final Object getChild(int groupPosition, int childPosition) {
        List<SystemMessage> data = (List<SystemMessage>)getGroup(groupPosition);
        return data != null && childPosition < data.size() ? data.get(childPosition) : 0;
    }

    /**
     * Any position past the end of groupIds gives -1.
     */
    public final long getGroupId(int groupPosition) {
        return (groupPosition < groupIds.length) ? groupIds[groupPosition] : -1;
    }

    /**
     * The id is the hash of the message's own id, so a row keeps its id when messages shift
     * position, which matches hasStableIds returning true.
     */
    public final long getChildId(int groupPosition, int childPosition) {
        List<SystemMessage> data = (List<SystemMessage>)getGroup(groupPosition);
        if (data == null) {
            return -1;
        }

        SystemMessage msg = data.get(childPosition);
        return msg == null ? -1 : msg.id.hashCode();
    }

    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Reuses convertView when one is supplied, otherwise inflates list_item_system_message. Child
     * rows use the same layout.
     */
    public final View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.list_item_system_message, null);
        }

        Resources resources = parent.getContext().getResources();
        TextView titleTextView = (TextView) convertView.findViewById(R.id.system_message_title);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.system_message_avatar);
        ImageView chevron = (ImageView) convertView.findViewById(R.id.system_message_chevron);

        // Summary mode: the title is a format string filled with the message count, using one
        // string when expanded and another that invites a tap when collapsed.
        if (messages.size() > 1) {

            if (isExpanded) {
                titleTextView.setText(
                        String.format(
                                resources.getString(R.string.system_message_new_bbm_system_message_title),
                                messages.size()
                                )
                        );
            } else {
                titleTextView.setText(
                        String.format(
                                resources.getString(R.string.system_message_new_bbm_system_message_tap_to_view),
                                messages.size()
                                )
                        );
            }

            avatar.setImageResource(R.drawable.system_message_multiple_messages);
            chevron.setVisibility(View.VISIBLE);
            chevron.setActivated(isExpanded);

            // The scan stops at the first unread message. One unread message among many is enough
            // to make the summary title bold.
            boolean unread = false;
            for (SystemMessage msg : messages) {
                if (!msg.read) {
                    unread = true;
                    break;
                }
            }

            if (unread) {
                titleTextView.setTypeface(null, Typeface.BOLD);
            } else {
                titleTextView.setTypeface(null, Typeface.NORMAL);
            }

        } else {
            // For a single message the row shows that message's own title, icon and read state.
            // With no messages, only the chevron below is changed.
            if (messages.size() > 0) {

                SystemMessage sysMsg = messages.get(0);
                titleTextView.setText(SystemMessageUtil.getTitle(sysMsg, true));

                // Any exception from loading the icon leaves the default partner icon in place
                // instead.
                try {
                    SystemMessageUtil.loadIcon(sysMsg, avatar);
                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.system_message_default_partner_icon);
                }

                if (sysMsg.read) {
                    titleTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    titleTextView.setTypeface(null, Typeface.BOLD);
                }
            }

            // The chevron is hidden whenever there is nothing to expand.
            chevron.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The child is taken from messages by childPosition alone; groupPosition is not consulted,
     * since there is only one group.
     */
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.list_item_system_message, null);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.system_message_title);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.system_message_avatar);

        SystemMessage sysMsg = messages.get(childPosition);
        Resources resources = parent.getContext().getResources();
            
        titleTextView.setText(SystemMessageUtil.getTitle(sysMsg, true));

        try {
            SystemMessageUtil.loadIcon(sysMsg, avatar);
        } catch (Exception e) {
            avatar.setImageResource(R.drawable.system_message_default_partner_icon);
        }

        if (sysMsg.read) {
            titleTextView.setTypeface(null, Typeface.NORMAL);
        } else {
            titleTextView.setTypeface(null, Typeface.BOLD);
        }

        return convertView;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
    public final boolean areAllItemsEnabled() { return true; }
    public final void onGroupExpanded(int groupPosition) {}
    public final void onGroupCollapsed(int groupPosition) {}
    /**
     * Hashes the decimal strings joined together. For example, group 0 and child 12 hash the
     * string "012".
     */
    public final long getCombinedChildId(long groupId, long childId) { return ("" + groupId + childId).hashCode(); }
    public final long getCombinedGroupId(long groupId) { return groupId; }
    /**
     * Reports empty when there are no messages, even though getGroupCount still returns 1.
     */
    public final boolean isEmpty() { return messages.isEmpty(); }
}
