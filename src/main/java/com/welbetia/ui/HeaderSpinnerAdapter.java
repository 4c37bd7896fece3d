package com.welbetia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;

import id.delta.utils.color.Warna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter that exposes two different views to Android spinners: The anchor view (header) and the drop-down list view.
 */
public final class HeaderSpinnerAdapter extends ArrayAdapter<String> {

    private boolean enabled = true;
    private final String headerText;
    private final LayoutInflater inflater;
    /**
     * Updated only by SelectionListener.onItemSelected. selectItem and onNothingSelected leave it
     * unchanged.
     */
    public int previousPosition;
    /**
     * Starts out of range. getView clamps any position outside 0..getCount()-1 to 0.
     */
    public int selectedPosition = Integer.MIN_VALUE;
    /**
     * Positions that containsItemIgnoreCase skips. Replaced only by reorderWithPinned, and only
     * when its list is non-empty.
     */
    private List<Integer> pinnedPositions = new ArrayList<>();

    /**
     * The interface implemented by a class that wants to know of user-initiated selection changes in the drop-down list.
     */
    public interface SelectionCallback {

        /**
         * Callback that is invoked whenever the user changes his selection by selecting a different value in the drop-down list.
         * @param newPosition the selected position
         */
        void onPositionSelected(int newPosition);

    }

    /**
     * A listener that is attached to the drop-down list. It monitors the current selection and notifies the adapter of any current
     * selection. The adapter exposes the current selection to different callers without needing to read the selection from the spinner
     * control.
     */
    public static final class SelectionListener implements AdapterView.OnItemSelectedListener {

        private final HeaderSpinnerAdapter adapter;
        private final SelectionCallback callback;

        /**
         * Construct a new SelectionListener and associate it with the specified adapter.
         * @param adapter the adapter the listener will associate with
         */
        public SelectionListener(final HeaderSpinnerAdapter adapter, final SelectionCallback callback) {
            this.adapter = adapter;
            this.callback = callback;
        }

        /**
         * Tell the adapter to select a new position. This method can be called by the Android framework.
         */
        @Override
        public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
            // The old value must be saved before it is overwritten. Redrawing refreshes both the
            // header text and the drop-down check marks.
            adapter.previousPosition = adapter.selectedPosition;
            adapter.selectedPosition = position;
            adapter.notifyDataSetChanged();
            if (callback != null) {
                callback.onPositionSelected(position);
            }
        }

        /**
         * Change to position zero. This method can be called by the Android framework.
         */
        @Override
        public void onNothingSelected(final AdapterView<?> parentView) {
            // The callback is not invoked here, and previousPosition keeps its value.
            adapter.selectedPosition = 0;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Construct a new empty adapter.
     */
    public HeaderSpinnerAdapter(final Context context, final String headerText) {
        super(context, R.layout.list_item_spinner_head);
        this.headerText = headerText;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Construct a new adapter with an array that will be displayed as the drop-down list items.
     */
    public HeaderSpinnerAdapter(final Context context, final String headerText, final List<String> objects) {
        super(context, R.layout.list_item_spinner_head, objects);
        this.headerText = headerText;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps pinned items at their positions and sorts the other items after them
     * @param rawList the original list
     * @param pinned the pinned positions
     */
    public final void reorderWithPinned(final List<String> rawList, List<Integer> pinned) {
        // Changes the caller's rawList: pinned values are removed from it and the rest is sorted
        // in place. An empty rawList changes nothing, not even the stored pinned positions.
        final List<String> reorderedList = new ArrayList<>();
        if (!rawList.isEmpty()) {
            this.pinnedPositions = pinned;
            List<String> temp = new ArrayList<>(rawList);
            // Each pinned position must be at most the number of items placed so far, so pinned
            // must read 0, 1, 2... in order. A gap such as [0, 2] makes add throw
            // IndexOutOfBoundsException.
            for (Integer pos :pinned) {
                reorderedList.add(pos, temp.get(pos));

                if (!rawList.isEmpty()) {
                    rawList.remove(temp.get(pos));
                }
            }
            // Example: rawList ["Zed", "Me", "bob", "Al"] with pinned [0, 1] gives ["Zed", "Me",
            // "Al", "bob"]. Unpinned items sort ignoring case.
            Collections.sort(rawList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
                }
            });
            reorderedList.addAll(rawList);
            this.replaceItems((ArrayList<String>)reorderedList);
        }
    }

    public final void replaceItems(ArrayList<String> s) {
        super.clear();
        super.addAll(s);
    }

    /**
     * Adds the item, sorts it with the unpinned items and keeps the pinned items at their positions
     * @param toPin item to add
     * @param pinnedPos the pinned positions
     */
    public final void pinItem(final String toPin, final ArrayList<Integer> pinnedPos) {
        final List<String> reorderedList = new ArrayList<>();
        // The duplicate check uses the adapter's stored pinnedPositions, not pinnedPos. Null or
        // empty values are never added.
        if (!containsItemIgnoreCase(toPin) && !TextUtils.isEmpty(toPin)) {
            reorderedList.add(toPin);

            for (int i = 0; i < getCount(); i++) {
                // Indices refer to the current adapter contents, which stay unchanged until
                // replaceItems below.
                if (!pinnedPos.contains(i)) {
                    reorderedList.add(getItem(i));
                }
            }
            Collections.sort(reorderedList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
                }
            });

            // Pinned items go back in ascending order at their old indices. Example: items ["Zed",
            // "Me", "bob"], pinned [0, 1] and toPin "al" give ["Zed", "Me", "al", "bob"].
            for (Integer pos :pinnedPos) {
                reorderedList.add(pos, getItem(pos));
            }
            this.replaceItems((ArrayList<String>)reorderedList);
        }
    }

    /**
     * Render and display the anchor view that the user will click to bring down the drop-down list. This is a widget displaying the
     * currently selected value with the header text behind it. The content is mapped on every call, because the selected index might
     * vary between calls.
     * @param position the position of the item in the adapter list, incremented from zero. When displaying the header view, the position
     *            is not used.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final HeadHolder holder;
        final View answer;

        if (convertView == null) {
            answer = inflater.inflate(R.layout.list_item_spinner_head, parent, false);
            holder = new HeadHolder();
            holder.valueView = (InlineImageTextView) answer.findViewById(R.id.spinner_head_current_value);
            holder.labelView = (TextView) answer.findViewById(R.id.spinner_head_label);
            answer.setTag(holder);
        } else {
            answer = convertView;
            holder = (HeadHolder) answer.getTag();
        }

        // Rendering writes the clamped value back into selectedPosition. At least one item is
        // required, since getItem(0) is read even when the adapter is empty.
        if (selectedPosition >= getCount() || selectedPosition < 0) {
            // Fall back to the first position
            selectedPosition = 0;
        }
        final String selectedValue = this.getItem(selectedPosition);

        if (enabled) {
            holder.valueView.setTextColor(Warna.setPrimerSolid());
            holder.labelView.setTextColor(Warna.setPrimerSolid());
        } else {
            holder.valueView.setTextColor(getContext().getResources().getColor(R.color.cascades_spinner_text_color_disabled));
            holder.labelView.setTextColor(getContext().getResources().getColor(R.color.primaryBackground));
        }
        holder.valueView.setText(selectedValue);
        holder.labelView.setText(headerText);
        return answer;
    }

    /**
     * @param desiredValue Select the specified string
     */
    public final void selectItem(final String desiredValue) {
        // Exact, case-sensitive match. Scanning from the end makes the last duplicate win. No
        // match leaves the selection unchanged, and nothing is redrawn here.
        for (int position = getCount() - 1; position >= 0; --position) {
            if (TextUtils.equals(getItem(position), desiredValue)) {
                selectedPosition = position;
                break;
            }
        }
    }

    /**
     * @param t Check if the adapter contains a value similar to the specified
     * @return true if the adapter contains an item that matches the specified case insensitively, ignoring pinned positions.
     */
    public final boolean containsItemIgnoreCase(String t) {
        boolean containsItem = false;
        // Null or empty input returns false. Case folding uses toLowerCase() with the default
        // locale.
        if (!TextUtils.isEmpty(t)) {
            for (int position = 0; position < getCount(); ++position) {
                if (pinnedPositions.contains(position)) {
                    continue;
                }
                if (TextUtils.equals(getItem(position).toLowerCase(), t.toLowerCase())) {
                    containsItem = true;
                    break;
                }
            }

        }
        return containsItem;
    }

    /**
     * Render and display an item in the drop-down list. Recycled views are reused through their holder.
     * @param position the position of the item in the adapter list, incremented from zero.
     * @param convertView a view that has been previously inflated, this is the recycled buffered view.
     * @param parent the wrapper view that will receive this item.
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        final ItemHolder holder;
        final View answer;
        // Compared with the raw field, which getView may already have clamped.
        final boolean selected = selectedPosition == position;

        if (convertView == null) {
            answer = inflater.inflate(R.layout.list_item_spinner_item, parent, false);
            holder = new ItemHolder();
            holder.itemLabelView = (InlineImageTextView) answer.findViewById(R.id.spinner_item_label);
            holder.selectedIndicator = (ImageView) answer.findViewById(R.id.spinner_item_image);
            answer.setTag(holder);
        } else {
            answer = convertView;
            holder = (ItemHolder) answer.getTag();
        }
        final String item = this.getItem(position);
        holder.itemLabelView.setText(item);
        // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift when the
        // selection changes.
        holder.selectedIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Set in both states because a recycled row may carry the previous row's state.
        answer.setActivated(selected);
        return answer;
    }

    /**
     * Temporary holder to buffer an anchor view.
     */
    final class HeadHolder {

        InlineImageTextView valueView;
        TextView labelView;
    }

    /**
     * Temporary holder to buffer an item in a drop-down list.
     */
    final class ItemHolder {

        InlineImageTextView itemLabelView;
        ImageView selectedIndicator;
    }
}
