/*
 * Hosts a conversation screen and three helpers that act on it: a task runner that posts a contact
 * or user suggestion into the conversation, an async task that reverse-geocodes a location and
 * sends it as a "location" list-add request, and a text action that copies conversation text to
 * the clipboard. All of them use the activity's dataStore and conversationUri, and the suggestion
 * runner also reads conversationSource, so these must be set before any helper runs. The
 * suggestion runner returns false while it must wait and true once it has sent, finished or given
 * up.
 */
package com.welbetia.ui.activities;
import android.content.ClipData;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.AsyncResult;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.Avatar;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.BaseView;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.suggest.ContactSuggestion;
import com.google.common.base.Optional;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {

    /**
     * Posts the chosen contact, or else the chosen user, as a suggestion message, but only once
     * that contact and the conversation's first participant both report TriState.YES for exists.
     */
    public final class AttachmentLauncher extends TaskRunner {
        Contact2 contact = null;
        com.zennonix.app.PYK.Contact2 user = null;
        boolean sent = false;

        @Override
        protected final boolean run() throws TaskException {
            // With neither contact nor user set there is nothing to send, so the runner logs and
            // reports itself done.
            if (this.contact != null || this.user != null) {
                if (this.contact != null && this.contact.exists != TriState.YES) {
                    // Wait until the selected contact exists
                    return false;
                } else {
                    // Only the first participant is checked, and its capabilities shape the
                    // message built below.
                    final List<String> participants = conversationSource.get().participants;
                    if (participants.isEmpty()) {
                        AppLogger.logWarning("Suggestion not sent no conversation participants");
                        return true;
                    } else {
                        final String participantUri = participants.get(0);
                        final Contact2 participantContact = dataStore.getContact(participantUri);
                        if (participantContact.exists == TriState.YES) {
                            // The sent flag keeps a later run from posting a second copy; that run
                            // finishes the activity instead.
                            if (this.sent) {
                                // Suggestion already sent
                                finish();
                            } else {
                                final String content;
                                final String email;
                                final AsyncResult<Avatar> avatar;
                                if (contact != null) {
                                    content = MessageFormatter.getDisplayName(contact);
                                    email = MessageFormatter.getEmail(contact);
                                    avatar = Alaska.getMainModel().getContactAvatar(contact);
                                } else if (user != null) {
                                    // An invalid user still produces a message, with null content,
                                    // email and avatar passed to the builder.
                                    if (user.isValid()) {
                                        content = user.name;
                                        email = user.emails.get(0);
                                        avatar = Alaska.getMainModel().getUserAvatar(user);
                                    } else {
                                        content = null;
                                        email = null;
                                        avatar = null;
                                    }
                                } else {
                                    AppLogger.logWarning("Suggestion not sent, no selected contact or user set");
                                    return true;
                                }
                                final String message = ContactSuggestion.buildMessage(StorageUtil.getStorage(ConversationActivity.this), content, email, avatar, participantContact.capabilities);

                                // The message goes to the single URI of this conversation, with an
                                // empty first argument and false as the last.
                                dataStore.sendMessage("", message, com.google.common.collect.Lists.newArrayList(new String[] { conversationUri }), false);

                                this.sent = true;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                AppLogger.logWarning("Suggestion not sent, no selected contact or user set");
                return true;
            }
        }
    }

    /**
     * Runs the geocoder off the main thread, then on the main thread sends the location with any
     * address it found.
     */
    private final class ReverseGeocodeTask extends AsyncTask<Location, Void, Address> {

        private final Context context;

        /**
         * Set in geocode and read in onPostExecute, so the background step must run first; with no
         * Location passed, params[0] throws before it is set.
         */
        private Location location;
        
        public ReverseGeocodeTask(final Context context) {
            // We add a reference the the current activity's 
            // context to be used to allocate a Geocoder
            // instance.
            this.context = context;
        }


        /**
         * Asks for at most one result and returns it, or null when the lookup fails or finds
         * nothing. An IOException is logged, while an IllegalArgumentException such as an
         * out-of-range latitude is dropped silently.
         */
        private Address geocode(final Location... params) {
            Address address = null;

            final Geocoder geocoder =
                    new Geocoder(this.context, Locale.getDefault());
            location = params[0];
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException e) {
                AppLogger.logError(e);
                return address;
            } catch (IllegalArgumentException e) {
                return address;
            }
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
            return address;
        }


        @Override
        protected final Address doInBackground(final Location... params) {
            return geocode(params);
        }


        @Override
        protected final void onPostExecute(final Address address) {
            // Builds a per-location id from the URI and fix, e.g. URI c1, latitude 10.5, longitude
            // 20.25 and accuracy 3.0 give "c1#10.5:20.25:3.0", and sends it below as uiId.
            pendingUiId = conversationUri + "#" + location.getLatitude() + ":" + location.getLongitude() + ":" + location.getAccuracy();

            dataStore.events.listAdd.addListener(listAddListener);
            final JSONObject param = new JSONObject();
            final List<JSONObject> params = new LinkedList<JSONObject>();
            try {
                dataStore.events.listAdd.addListener(listAddListener);
                // All numbers are sent as strings, and accuracy is cut to an int first, so 3.7
                // becomes "3".
                param.put("altitude", String.valueOf(location.getAltitude()))
                        .put("horizontalAccuracy", String.valueOf((int)location.getAccuracy()))
                        .put("latitude", String.valueOf(location.getLatitude()))
                        .put("longitude", String.valueOf(location.getLongitude()))
                                .put("uiId", pendingUiId);
                // Without an address, only the coordinates, accuracy and uiId are sent.
                if (address != null) {
                    // The street is filled only when the address has at least one line
                    // (getMaxAddressLineIndex() is 0 or above).
                    param.put("name", String.format("%s, %s, %s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "", (address.getLocality() != null ? address.getLocality() : ""), address.getCountryName()))
                            .put("street", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "")
                            .put("city", address.getLocality())
                            .put("country", address.getCountryName())
                            .put("postalCode", address.getPostalCode());
                }
                // The request always carries a list of exactly one entry.
                params.add(param);
                dataStore.send(DataStore.AppRequestFactory.createListAdd(params, "location"));
            } catch (JSONException e) {
                // A JSON failure is logged and no request is sent.
                AppLogger.logError(e);
            }
        }
    }

    /**
     * Copies the gathered text as plain text and confirms it with a centred toast.
     */
    private final class CopyTextAction extends ConversationTextAction {
	@Override
	protected final boolean handleText(final StringBuilder text)
		throws TaskException {
	    final ClipData clipData = ClipData.newPlainText("simple text", text.toString());
	    UiUtils.copyToClipboard(ConversationActivity.this, clipData);
	    UiUtils.showToast(ConversationActivity.this, getString(com.zennonix.app.R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
	    // Returning true tells the caller the text was handled.
	    return true;
	}
    }

    public interface Callback {
    	void onComplete();
    }

    /**
     * Supplies the conversation whose participant list the suggestion runner reads.
     */
    Loader<Conversation> conversationSource;

    /**
     * The target of sent suggestions and the prefix of each location uiId.
     */
    String conversationUri;

    /**
     * Holds the uiId of the latest location request; it is overwritten on every send.
     */
    private String pendingUiId;

    /**
     * Starts absent until a header view is supplied.
     */
    final private ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<Optional<BaseView>>(Optional.<BaseView>absent());

    RemoteConfig remoteConfig;

    /**
     * Created with this activity as its argument, as the activity is constructed.
     */
    final Handler handler = new TpaInvokeHandler(this);

    DataStore dataStore;
}
