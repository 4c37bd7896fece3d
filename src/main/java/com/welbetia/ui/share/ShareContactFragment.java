/*
 * Shows a directory list of contacts in the share flow and sends the pending share payload to the
 * contact the user picks. onCreateView reads the share type and payload from the fragment
 * arguments and sets up a DirectoryAdapter whose row taps come back through onItemClick. Search
 * text arrives from the host activity through onQueryChanged and is kept as the starting query of
 * a later cloud directory search. Coworker items open EnterpriseContactSearchActivity for a
 * result, and onActivityResult turns the first returned directory user into a ContactItem. Both
 * paths end in shareToContact, which asks for confirmation for forwarded messages (types 101 and
 * 102) and otherwise sends at once and finishes the host activity.
 */
package com.welbetia.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.zennonix.app.PYK.ContactItem;
import com.welbetia.ui.SearchEditText;
import com.welbetia.ui.activities.EnterpriseContactSearchActivity;
import com.welbetia.ui.adapters.DirectoryAdapter;
import com.welbetia.ui.decoration.ListDividerDecoration;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.ShareLauncher;
import com.welbetia.util.directory.DirectoryUser;
import com.welbetia.util.directory.DirectoryUsers;

import java.util.List;

/**
 * Page for choosing a contact to share with
 */
public final class ShareContactFragment extends Fragment implements SearchEditText.QueryListener, DirectoryAdapter.DirectoryItemClickListener {

    /**
     * Created in onCreateView; onDestroyView stops its data observer and disposes its admins list
     * when the view goes away.
     */
    private DirectoryAdapter contactAdapter;
    private int shareType;
    /**
     * Payload read from the arguments through ShareLauncher; its runtime type depends on
     * shareType, and it is handed unchanged to ShareLauncher.sendToContact.
     */
    private Object shareData;
    /**
     * Confirmation dialog shown for forward shares, kept so that onDestroyView can dismiss it
     * together with the view.
     */
    private InfoDialog progressDialog;
    /**
     * Last text passed to onQueryChanged, possibly null; onItemClick reuses it as the initial
     * query of the cloud directory search.
     */
    private String pendingSearchText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        View v = inflater.inflate(R.layout.fragment_single_entry_share_with_contact, container, false);

        Bundle args = getArguments();

        // Inside the share activity these arguments are built by getShareArguments, so the type
        // and payload stay fixed for the life of the fragment.
        shareType = ShareLauncher.getShareType(args);
        shareData = ShareLauncher.getShareData(args);

        RecyclerView contactsList = (RecyclerView) v.findViewById(R.id.contacts_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactsList.setLayoutManager(layoutManager);
        contactsList.addItemDecoration(new ListDividerDecoration(context));
        contactAdapter = new DirectoryAdapter(context, contactsList);
        // Registering this fragment sends row taps back to onItemClick.
        contactAdapter.listener = this;
        contactsList.setAdapter(contactAdapter);

        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (contactAdapter != null) {
            contactAdapter.dataObserver.stop();
            contactAdapter.admins.dispose();
        }
    }

    @Override
    public final void onItemClick(final ContactItem contact) {

        if (contact != null) {
            // Coworker entries are not shared to directly: a cloud directory search picks the real
            // user, and its result comes back to onActivityResult under request code 1.
            if (PassphraseUtil.isCoworkerItem(contact)) {
                
                // Null search text becomes an empty query, so the search_text extra always holds a
                // string.
                String query = "";
                if (pendingSearchText != null) {
                    query = pendingSearchText;
                }
                Intent intent = new Intent(getActivity(),
                        EnterpriseContactSearchActivity.class);
                intent.putExtra("search_text", query);
                intent.putExtra("search_mode",
                        EnterpriseContactSearchActivity.SearchMode.CLOUD_DS_SEARCH.toString());
                intent.putExtra("include_non_activated_users", false);
                startActivityForResult(intent, 1);

            } else {

                shareToContact(contact);
            }
        }
    }

    @Override
    public final void onQueryChanged(String newText) {
        if (contactAdapter != null) {
            DirectoryAdapter adapter = contactAdapter;
            // Filtering happens only once the adapter's admins list exists; the text is still
            // stored below either way, so a later coworker search can use it.
            if (adapter.admins != null) {
                String query = newText == null ? "" : newText;
                adapter.admins.setQuery(query);
                adapter.notifyDataSetChanged();
            }
        }
        pendingSearchText = newText;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the search started from onItemClick uses request code 1; cancelled and unrelated
        // results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                String jsonResults = extras.getString("com.welbetia.selectedCloudDSUsers");

                List<DirectoryUser> candidates = DirectoryUsers.toList(DirectoryUsers.parse(jsonResults));

                ContactItem newContact = null;

                // Only the first selected user receives the share; an empty list leaves newContact
                // null, and nothing is sent.
                if (candidates.size() > 0) {
                    DirectoryUser selectedUser = candidates.get(0);
                    // A directory user already linked to a local contact is wrapped from that
                    // contact; otherwise the directory record itself is wrapped.
                    if (selectedUser.contact != null) {
                        newContact = new ContactItem(selectedUser.contact);
                    } else {
                        newContact = new ContactItem(selectedUser);
                    }
                }

                if (newContact != null) {
                    shareToContact(newContact);
                }
            }

        }
    }

    private void shareToContact(final ContactItem contact) {

        final Activity activity = getActivity();

        // Forwarded messages (types 101 and 102) need the user to confirm in a dialog that names
        // the contact before anything is sent.
        if ((shareType == 101)
                ||(shareType == 102)) {
            final String message = String.format(getString(R.string.forward_messages_confirmation), contact.getDisplayName());
            progressDialog = ShareLauncher.showConfirmationDialog(getContext(), message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            {
                                // The activity was captured when the dialog was built; if it was
                                // null then, confirming sends nothing.
                                if (activity != null) {
                                    ShareLauncher.sendToContact(activity, shareType, shareData, contact);
                                    activity.finish();
                                }
                            }
                        }
                    });

        } else {

            // Other share types go out right away, and finishing the host activity closes the
            // whole share flow.
            if (activity != null) {
                ShareLauncher.sendToContact(activity, shareType, shareData, contact);
                activity.finish();
            }

        }
    }
}
