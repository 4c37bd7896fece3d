/*
 * Lists the policies that apply to the signed-in user under a turned-on header and a turned-off
 * header. While the activity is resumed, refreshTask reads each policy's state from the main
 * model, server settings, toggles, channel status and call services, and stores it through
 * setPolicy in the policies map. It then calls rebuildEntries, which filters the policies by the
 * current mode, splits them by isChangeable, sorts them by enum order and rewrites entries.
 * PolicyAdapter renders entries as header rows and policy rows. Admin users get a toolbar spinner
 * that switches between the default mode and mode 1; other users get a fixed mode and no spinner.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.SpinnerToolbar;
import com.welbetia.call.CallManager;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.rim.bbm.BbmMediaCallService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ProtectedPolicyActivity extends BaseActivity {
    /**
     * Declaration order matters: policyComparator sorts by ordinal, so rows within each section
     * appear in this order.
     */
    public enum PolicyType {
        PROTECTED,
        AUTOPASSPHRASE,
        PROTECTED_PLUS,
        ARCHIVING,
        VOICE_CALL,
        VIDEO_CALL,
        SECURE_CALL,
        CLOUD_DS,
        ACTIVE_DIRECTORY,
        TEAM_CHAT,
        MESSAGE_EXPIRY,
        DISABLE_COPY,
        DISABLE_CHANNELS,
        DISABLE_SHOP,
        DISABLE_EPHEMERAL,
        DISABLE_PRIVATE_CHAT,
        DISABLE_RECALL,
        DISABLE_SHRED,
    }

    /**
     * Holds one policy's state; there is a single instance per type in the policies map, and
     * setPolicy updates it in place, so list entries that point to it see later changes.
     */
    public final class PolicyItem {
        PolicyType type;
        boolean enabled;

        public PolicyItem(PolicyType type, boolean enabled) {
            this.type = type;
            this.enabled = enabled;
        }

        // link to a description page for the policy, if any
        public final String getInfoUrl() {
            // Only PROTECTED has a link; every other type returns null, which hides the row's info
            // icon in getView.
            String url = null;
            switch (type) {
                case PROTECTED:
                    url = "http://web.example/enterprise/products/messenger-protected.html";
                    break;
            }
            return url;
        }

        // decides whether the policy is listed under the turned-off features
        public final boolean isChangeable() {
            // A true result puts the policy in the turned-off section and false puts it in the
            // turned-on one. The call and autopassphrase types follow their flag: an enabled
            // VOICE_CALL returns false (turned on) and a disabled one returns true (turned off).
            // Every DISABLE_ type always returns true, and the remaining types always return false
            // whatever their flag.
            boolean result = true;
            switch (type) {
                case AUTOPASSPHRASE:
                case SECURE_CALL:
                case VOICE_CALL:
                case VIDEO_CALL:
                    if (enabled) return false;
                    break;
                case DISABLE_COPY:
                case DISABLE_EPHEMERAL:
                case DISABLE_PRIVATE_CHAT:
                case DISABLE_RECALL:
                case DISABLE_SHRED:
                case DISABLE_CHANNELS:
                case DISABLE_SHOP:
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // call and autopassphrase policies always count; the others only when enabled
        public final boolean isEnforced() {
            // Used by the mode 2 and mode 3 filters and by the grey styling in mode 1. Because the
            // four listed types are always enforced, they appear in mode 2 whether or not they are
            // enabled, under turned on or turned off as isChangeable decides.
            boolean result;
            switch (type) {
                case AUTOPASSPHRASE:
                case SECURE_CALL:
                case VOICE_CALL:
                case VIDEO_CALL:
                    result = true;
                    break;
                default:
                    result = enabled;
                    break;
            }
            return result;
        }
    }

    /**
     * Orders by enum ordinal, so VOICE_CALL (ordinal 4) sorts before DISABLE_COPY (ordinal 11),
     * and equal types compare as 0.
     */
    Comparator<PolicyItem> policyComparator = new Comparator<PolicyItem>() {
        @Override
        public int compare(PolicyItem lhs, PolicyItem rhs) {
            int l = lhs.type.ordinal();
            int r = rhs.type.ordinal();
            return (l==r) ? 0 : (l<r) ? -1 : 1;
        }
    };

    // values for display content
    public static final class ItemKind {
        protected ItemKind() { };

        /**
         * ITEM marks a policy row; the two header kinds choose the section label text in
         * PolicyAdapter.getView.
         */
        public static final int ITEM = 1;
        public static final int HEADER_ON = 2;
        public static final int HEADER_OFF = 3;

        private static final int[] VALUES = new int[] { ITEM, HEADER_ON, HEADER_OFF };
    }

    /**
     * Holds one row of the list: either a header that carries only a kind and a null policy, or a
     * policy row whose kind is ITEM.
     */
    public final class ListEntry {
        public int kind = ItemKind.ITEM;
        public PolicyItem policy;

        public ListEntry(PolicyItem policy) {
            this.policy = policy;
        }

        public ListEntry(int kind) {
            this.kind = kind;
            this.policy = null;
        }

        /**
         * Any kind other than ITEM counts as a header, which sets the view type and makes clicks
         * skip the row.
         */
        public final boolean isHeader() {
            return (kind != ItemKind.ITEM);
        }
    }

    // =================================================================
    // States and lists
    // =================================================================

    // modes: 1 = all policies, 2 = enforced policies, 3 = enforced protected features
    int defaultMode = 2;
    /**
     * Filter read by rebuildEntries. onCreate resets defaultMode and mode to 2 for admins or 3
     * otherwise, and the spinner then switches mode between defaultMode and 1.
     */
    int mode = defaultMode;
    /**
     * Keyed by type, so repeated refreshes update the same PolicyItem instead of adding
     * duplicates.
     */
    HashMap<PolicyType, PolicyItem> policies = new HashMap<PolicyType, PolicyItem>();
    /**
     * Backing list for PolicyAdapter; only rebuildEntries rebuilds it from the policies map.
     */
    ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
    /**
     * Set by every setPolicy call and by each mode change; rebuildEntries does nothing while it is
     * false and clears it afterwards.
     */
    boolean dirty = false;

    /**
     * Creates the PolicyItem the first time a type is seen and otherwise flips its enabled flag in
     * place. It marks the list dirty even when nothing changed, so each refresh pass ends in a
     * rebuild.
     */
    private boolean setPolicy(PolicyType type, boolean enabled) {
        // returns whether the stored value changed
        boolean changed = false;
        if (!policies.containsKey(type)) {
            policies.put(type, new PolicyItem(type, enabled));
            changed = true;
        } else if (policies.get(type).enabled != enabled) {
            policies.get(type).enabled = enabled;
            changed = true;
        }
        markDirty();

        return changed;
    }

    /**
     * Always returns true; the callers shown use it only for the side effect.
     */
    private boolean markDirty() {
        dirty = true;
        return dirty;
    }

    /**
     * Turns the policies map into header and policy entries for the adapter. Only policies that
     * pass the mode filter are kept, and isChangeable then sends each one to the on list or the
     * off list. Example in mode 2: an enabled VOICE_CALL is enforced and not changeable, so it
     * goes under turned on. A disabled VOICE_CALL is enforced and changeable, so it goes under
     * turned off. DISABLE_COPY with enabled false is not enforced and is dropped, though mode 1
     * would list it under turned off.
     */
    private void rebuildEntries() {
        if (dirty) {
            // divide into enabled and disabled categories
            ArrayList<PolicyItem> on = new ArrayList<PolicyItem>();
            ArrayList<PolicyItem> off = new ArrayList<PolicyItem>();
            for (PolicyItem policy : policies.values()) {
                boolean match = false;
                switch (mode) {
                    case 1:
                        match = true;
                        break;
                    case 2:
                        if (policy.isEnforced()) match = true;
                        break;
                    case 3:
                        if (policy.isEnforced()) {
                            // only the protected feature set
                            switch (policy.type) {
                                case PROTECTED:
                                case PROTECTED_PLUS:
                                case CLOUD_DS:
                                case ARCHIVING:
                                case SECURE_CALL:
                                case TEAM_CHAT:
                                    match = true;
                                    break;
                            }
                        }
                        break;
                }
                if (match) {
                    if (policy.isChangeable()) {
                        off.add(policy);
                    } else {
                        on.add(policy);
                    }


                }
            }
            // sort each category by policy type and add headers
            Collections.sort(on, policyComparator);
            Collections.sort(off, policyComparator);
            // Entries are cleared only after both lists are built, and a header is added only for
            // a non-empty section, so an empty result gives an empty list with no headers.
            entries.clear();
            if (on.size() > 0) {
                entries.add(new ListEntry(ItemKind.HEADER_ON));
                for (PolicyItem policy : on) {
                    entries.add(new ListEntry(policy));
                }
            }
            if (off.size() > 0) {
                entries.add(new ListEntry(ItemKind.HEADER_OFF));
                for (PolicyItem policy : off) {
                    entries.add(new ListEntry(policy));
                }
            }
            // update ui
            adapter.notifyDataSetChanged();
        }

        // Cleared on every call, including calls that rebuilt nothing.
        dirty = false;
    }

    /**
     * Created at the end of onCreate; rebuildEntries first reaches it through the refresh task,
     * which onResume starts after onCreate.
     */
    PolicyAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
            // Header rows are skipped. For a policy row, the URL from getInfoUrl, which only
            // PROTECTED supplies, is opened in BrowserActivity.
            ListEntry entry = (ListEntry) parent.getAdapter().getItem(position);
            if (!entry.isHeader()) {
                String info = null;
                String url = entry.policy.getInfoUrl();
                if (!StringUtils.isBlank(info)) {
                    new AlertDialog.Builder(ProtectedPolicyActivity.this, R.style.BBMAppTheme_dialog)
                            .setMessage(info)
                            .setPositiveButton(R.string.button_ok, null)
                            .create()
                            .show();
                } else if (!StringUtils.isBlank(url)) {
                    BrowserActivity.openUrl(url, ProtectedPolicyActivity.this);
                }
            }
        }
    };

    // =================================================================
    // Refresh task -- reads the policies from the main model
    // =================================================================

    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // Each value is stored through setPolicy, so the map holds one item per type set here,
            // and the rebuildEntries call at the end applies all results in a single pass.
            DataStore models = Alaska.getMainModel();
            Contact2 self = models.getMyUser();
            setPolicy(PolicyType.PROTECTED, PassphraseUtil.isProtected(self));
            setPolicy(PolicyType.AUTOPASSPHRASE, PassphraseUtil.isAutoPassphrase(self));
            setPolicy(PolicyType.PROTECTED_PLUS, PassphraseUtil.isProtectedPlus(self));
            // server settings
            JSONObject serverSettings = models.serverSettings.get();
            boolean advancedDirectory = PassphraseUtil.isCloudDirectory(serverSettings);
            // Active directory counts only when the cloud directory setting is on; with that
            // setting off, ACTIVE_DIRECTORY is stored as false whatever the user's directory info
            // says.
            boolean adirectory = advancedDirectory && PassphraseUtil.isActiveDirectory(self.directoryInfo);
            setPolicy(PolicyType.CLOUD_DS, advancedDirectory);
            setPolicy(PolicyType.ACTIVE_DIRECTORY, adirectory);
            setPolicy(PolicyType.TEAM_CHAT, PassphraseUtil.isTeamChat(serverSettings));
            setPolicy(PolicyType.DISABLE_COPY, PassphraseUtil.isCopyDisabled(serverSettings));
            setPolicy(PolicyType.DISABLE_SHOP, PassphraseUtil.isShopDisabled(serverSettings));
            setPolicy(PolicyType.MESSAGE_EXPIRY, PassphraseUtil.isMessageExpiry(serverSettings));
            // entitlements
            DataStore.Toggle recall = models.recallToggle.get();
            setPolicy(PolicyType.DISABLE_RECALL, recall.enabled);
            DataStore.Toggle privateChat = models.privateChatToggle.get();
            setPolicy(PolicyType.DISABLE_PRIVATE_CHAT, privateChat.enabled);
            DataStore.Toggle ephemeral = models.ephemeralToggle.get();
            setPolicy(PolicyType.DISABLE_EPHEMERAL, ephemeral.enabled);
            DataStore.Toggle shred = models.shredToggle.get();
            setPolicy(PolicyType.DISABLE_SHRED, shred.enabled);
            // channels
            ChannelUtils.JoinStatus joinStatus = models.channelJoinStatus.get();
            // Channels are marked only when the join status is STATUS_BLOCKED_BY_POLICY; any other
            // status stores false.
            setPolicy(PolicyType.DISABLE_CHANNELS, (joinStatus == ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY));
            // secure call | voice call | video call
            BbmMediaCallService avs = BbmMediaCallService.getInstance();
            // SECURE_CALL comes from CallManager's voice-call flag, not from the media call
            // service used for the next two types.
            setPolicy(PolicyType.SECURE_CALL, CallManager.getInstance(ProtectedPolicyActivity.this).isVoiceCallEnabled());
            // Both flags are the negation of isPolicyEnabled, with argument 0 used for VOICE_CALL
            // and 1 for VIDEO_CALL.
            setPolicy(PolicyType.VOICE_CALL, !avs.isPolicyEnabled(0));
            setPolicy(PolicyType.VIDEO_CALL, !avs.isPolicyEnabled(1));

            rebuildEntries();
        }
    };

    // =================================================================
    // Lifecycle
    // =================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protected_policies);

        ListView listView = (ListView) findViewById(R.id.policy_listView);

        // Admins get the mode switch and start in mode 2; other users stay in mode 3 and the
        // spinner is hidden.
        boolean admin = PassphraseUtil.hasModeSwitch();
        defaultMode = admin ? 2 : 3;
        mode = defaultMode;

        toolbar = (SpinnerToolbar) findViewById(R.id.counts_toolbar);
        setToolbar(toolbar, getResourceString(R.string.title_applied_policies), true, false);

        spinner = toolbar.getSpinner();
        if (admin) {
            List<String> items = new ArrayList<String>();
            items.add(getResourceString(R.string.policy_category_applied));
            items.add(getResourceString(R.string.update_all));
            // The collapsed spinner shows blank text because getView clears text1, while the
            // dropdown rows keep their labels; the toolbar title remains the visible heading.
            final ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.nav_spinner_item, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView hideTitle = (TextView) view.findViewById(android.R.id.text1);
                    hideTitle.setText("");
                    return view;
                }
            };

            adapter.setDropDownViewResource(R.layout.nav_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Position 0 maps to defaultMode, which equals mode at start, so the first
                    // selection callback triggers no rebuild.
                    int newMode = (position == 0) ? defaultMode : 1;
                    if (mode != newMode) {
                        mode = newMode;
                        resetToolbarTitle();
                        // The dirty flag must be set first, because rebuildEntries returns without
                        // rebuilding while it is false.
                        markDirty();
                        rebuildEntries();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // do nothing
                }
            });
        } else {
            toolbar.setTitle(getResourceString(R.string.title_applied_policies));
            spinner.setVisibility(View.GONE);
        }

        resetToolbarTitle();
        // Assigns the field; the ArrayAdapter above is a local variable with the same name, used
        // only for the spinner.
        adapter = new PolicyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private Spinner spinner;

    private String getResourceString(int id) {
        return getResources().getString(id);
    }

    private SpinnerToolbar toolbar;

    final void resetToolbarTitle() {
        toolbar.setTitle(getResourceString(R.string.title_applied_policies));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and stop are paired with resume and pause, so the policies are read again each
        // time the screen returns.
        refreshTask.start();
    }

    @Override
    public void onPause() {
        refreshTask.stop();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // =================================================================
    // List Adapter for policy items
    // =================================================================

    private final class PolicyAdapter extends BaseAdapter {
        /**
         * Obtained once in the constructor from the activity's system services and reused for
         * every inflate.
         */
        private LayoutInflater inflater;

        public PolicyAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getViewTypeCount() {
            return 2; // How many different layout types we have
        }

        @Override
        public final int getItemViewType(int position) {
            // Headers use view type 0 and policy rows use 1, matching the two cases in getView, so
            // a recycled view is only reused for its own layout.
            return getEntry(position).isHeader() ? 0 : 1;
        }

        private ListEntry getEntry(int position) {
            return (ListEntry) ProtectedPolicyActivity.this.entries.get(position);
        }

        @Override
        public final int getCount() {
            return ProtectedPolicyActivity.this.entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position serves as the id, since entries carry no stable ids and are rebuilt as
            // a whole.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    TextView categoryView;
                    boolean on = (getEntry(position).kind == ItemKind.HEADER_ON);

                    // A holder is created only with a new view; a recycled view already has one of
                    // the same kind in its tag, because getItemViewType keeps the layouts apart.
                    if (convertView == null) {
                        CategoryHolder viewHolder = new CategoryHolder();
                        convertView = inflater.inflate(R.layout.list_item_protected_policy_category, parent, false);
                        viewHolder.categoryView = (TextView) convertView.findViewById(R.id.category);
                        convertView.setTag(viewHolder);
                    }

                    CategoryHolder holder = (CategoryHolder) convertView.getTag();
                    categoryView = holder.categoryView;
                    // Header rows are disabled and lose any click listener, so they do not act as
                    // tappable items.
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    categoryView.setText(getResourceString(on ? R.string.features_turned_on : R.string.features_turned_off));
                    break;

                case 1:
                    if (convertView == null) {
                        final ItemHolder viewHolder = new ItemHolder();
                        convertView = inflater.inflate(R.layout.list_item_protected_policy, parent, false);
                        viewHolder.entitlementView = (TextView) convertView.findViewById(R.id.entitlement);
                        viewHolder.infoView = (ImageView) convertView.findViewById(R.id.info);
                        convertView.setTag(viewHolder);
                    }

                    ListEntry item = getEntry(position);
                    final ItemHolder holder2 = (ItemHolder) convertView.getTag();
                    PolicyItem policy = item.policy;
                    // The empty default stays only for a type without a case below; every current
                    // type has one.
                    String title = "";

                    switch (policy.type) {
                        case PROTECTED:
                            title = getResourceString(R.string.policy_protected);
                            break;
                        case PROTECTED_PLUS:
                            title = getResourceString(R.string.policy_protected_plus);
                            break;
                        case ARCHIVING:
                            title = getResourceString(R.string.policy_message_logging);
                            break;
                        case AUTOPASSPHRASE:
                            title = getResourceString(R.string.policy_autopassphrase);
                            break;
                        case VOICE_CALL:
                            title = getResourceString(R.string.policy_voice);
                            break;
                        case VIDEO_CALL:
                            title = getResourceString(R.string.policy_video);
                            break;
                        case SECURE_CALL:
                            title = getResourceString(R.string.policy_protected_voice);
                            break;
                        case CLOUD_DS:
                            title = getResourceString(R.string.policy_cloud_directory_service);
                            break;
                        case ACTIVE_DIRECTORY:
                            title = getResourceString(R.string.policy_active_directory);
                            break;
                        case TEAM_CHAT:
                            title = getResourceString(R.string.policy_team_chat);
                            break;
                        case MESSAGE_EXPIRY:
                            title = getResourceString(R.string.policy_message_expiry);
                            break;
                        case DISABLE_COPY:
                            title = getResourceString(R.string.policy_disable_copy);
                            break;
                        case DISABLE_CHANNELS:
                            title = getResourceString(R.string.policy_disable_channels);
                            break;
                        case DISABLE_SHOP:
                            title = getResourceString(R.string.policy_disable_shop);
                            break;
                        case DISABLE_EPHEMERAL:
                            title = getResourceString(R.string.entitlement_ephemeral);
                            break;
                        case DISABLE_PRIVATE_CHAT:
                            title = getResourceString(R.string.entitlement_private_chat);
                            break;
                        case DISABLE_RECALL:
                            title = getResourceString(R.string.entitlement_recall);
                            break;
                        case DISABLE_SHRED:
                            title = getResourceString(R.string.entitlement_shred);
                            break;
                    }

                    holder2.entitlementView.setText(title);

                    // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether
                    // or not a link exists.
                    holder2.infoView.setVisibility((policy.getInfoUrl() != null) ? View.VISIBLE : View.INVISIBLE);

                    // Only mode 1 lists policies that are not enforced, so only there do rows need
                    // the grey italic style. The else branch resets both colour and typeface
                    // because the view may be recycled from a grey row.
                    if (mode == 1 && !policy.isEnforced()) {
                        // not enforced, so show greyed and italic
                        holder2.entitlementView.setTextColor(ProtectedPolicyActivity.this.getResources().getColor(R.color.profile_header_field_desc_color));
                        holder2.entitlementView.setTypeface(null, Typeface.ITALIC);
                    } else {
                        holder2.entitlementView.setTextColor(ProtectedPolicyActivity.this.getResources().getColor(R.color.black));
                        holder2.entitlementView.setTypeface(null, Typeface.NORMAL);
                    }

                    break;
            }

            return convertView;
        }

        public final class CategoryHolder {
            TextView categoryView;
        }

        public final class ItemHolder {
            TextView entitlementView;
            ImageView infoView;
        }
    }
}
