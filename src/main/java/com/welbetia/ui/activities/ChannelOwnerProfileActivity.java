/*
 * Edits the channel owner's profile and saves it as the global "channelOwnerProfile" metadata
 * entry. After binding its views, onCreate sets up a save button that stays disabled until the
 * full name is non-empty. Each field is capped at 64 characters. onCreate also creates two
 * background tasks, which onResume starts and onPause stops. One task fills the fields from the
 * stored profile, once per activity instance. The other shows the account's email address. Saving
 * builds a nested JSON value from the trimmed field texts, sends it to the data store, sets
 * RESULT_OK and finishes.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.AdSetting;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOwnerProfileActivity extends BaliWatchedActivity {
    /**
     * The main data store. The load task reads the stored profile from it.
     */
    final DataStore repository;
    private final String nameKey = "name";
    private final String businessNameKey = "businessName";
    private final String secondaryEmailKey = "secondaryEmailAddress";
    private final String phoneNumberKey = "phoneNumber";
    private final String addressKey = "address";
    private final String streetKey = "street";
    private final String cityKey = "city";
    private final String regionKey = "region";
    private final String postalCodeKey = "postalCode";
    private final String countryKey = "country";

    @BindView(R.id.button_toolbar) ButtonToolbar mButtonToolbar;
    @BindView(R.id.channel_owner_user_name) EditText mFullNameEditText;
    @BindView(R.id.channel_owner_company_name) EditText mCompanyNameEditText;
    @BindView(R.id.channel_owner__secondary_email) EditText mSecondaryEmailEditText;
    @BindView(R.id.channel_owner__phone_number) EditText mPhoneNumberEditText;
    @BindView(R.id.channel_owner__street) EditText mStreetAddressEditText;
    @BindView(R.id.channel_owner__city) EditText mCityEditText;
    @BindView(R.id.channel_owner__state) EditText mStateEditText;
    @BindView(R.id.channel_owner__zip) EditText mZipEditText;
    @BindView(R.id.channel_owner__country) EditText mCountryEditText;
    @BindView(R.id.channel_owner__email) TextView mEmailAddressTextView;
    private BackgroundTask loadTask;
    /**
     * Set as soon as a stored profile is found. After that, later resumes skip reloading, so the
     * user's unsaved edits are not overwritten.
     */
    private boolean profileLoaded;
    private BackgroundTask emailTask;

    public ChannelOwnerProfileActivity() {
        Alaska.getAppModels();
        this.repository = Alaska.getMainModel();
        this.addLifecycleListener(new ActivityPlugin());
        this.addLifecycleListener(new VoicePlugin());
    }

    /**
     * These hold the last values read from the stored profile. They are written by the load task
     * and not read elsewhere in this class.
     */
    String fullName;
    String businessName;
    String secondaryEmail;
    String phoneNumber;
    String street;
    String city;
    String region;
    String postalCode;
    String country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_owner_profile);
        ButterKnife.bind(this); //MUST BIND AFTER SETTING CONTENT
        //Set ButtonToolbar Buttons
        mButtonToolbar.setTitle(this.getResources().getString(R.string.title_channel_owner_profile));
        mButtonToolbar.setPositiveButtonLabel(this.getResources().getString(R.string.save));
        // Disabled until the full-name watcher below sees a non-empty name.
        mButtonToolbar.setPositiveButtonEnabled(false);
        mButtonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without setting a result or sending anything.
                finish();
            }
        });
        mButtonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Produces {"name":"channelOwnerProfile","value":{name, businessName,
                // secondaryEmailAddress, phoneNumber, address:{street, city, region, postalCode,
                // country}}}, with each text trimmed. The load task reads this same shape back.
                try {
                    // create metaData elements
                    JSONObject value = new JSONObject();
                    List<JSONObject> entries = new LinkedList<JSONObject>();
                    // Add Name/Alias
                    value.put(nameKey, mFullNameEditText.getText().toString().trim());
                    value.put(businessNameKey, mCompanyNameEditText.getText().toString().trim());
                    value.put(secondaryEmailKey, mSecondaryEmailEditText.getText().toString().trim());
                    value.put(phoneNumberKey, mPhoneNumberEditText.getText().toString().trim());

                    JSONObject address = new JSONObject();
                    address.put(streetKey,mStreetAddressEditText.getText().toString().trim());
                    address.put(cityKey,mCityEditText.getText().toString().trim());
                    address.put(regionKey, mStateEditText.getText().toString().trim());
                    address.put(postalCodeKey, mZipEditText.getText().toString().trim());
                    address.put(countryKey, mCountryEditText.getText().toString().trim());
                    value.put(addressKey, address);
                    // Wrap the profile in a single metadata entry
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("name", "channelOwnerProfile").put("value", value);
                    entries.add(dataObject);
                    // update metaData
                    Alaska.getMainModel().send(DataStore.Requests.listChange(entries, "global"));
                    // Return to new Channel Activity
                    Intent intent = new Intent(ChannelOwnerProfileActivity.this, NewChannelActivity.class);
                    // The result is set only if building and sending succeeded. On an exception
                    // the activity still finishes, without a result being set.
                    ChannelOwnerProfileActivity.this.setResult(RESULT_OK, intent);
                }
                catch (Exception e) {
                    AppLogger.logError(e);
                }
                // This runs whether the save succeeded or failed, so the keyboard is always
                // dismissed before the activity closes.
                UiUtils.hideKeyboard(ChannelOwnerProfileActivity.this);
                finish();
            }
        });

        //Add buttonToolbar
        this.setupToolbar(mButtonToolbar);

        //Support Strings of Maximum Length 64
        MaxLengthWatcher.attachTo(mFullNameEditText, 64);

        //User must have alias name
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the current full-name text, not the changed span. Clearing the name
                // therefore disables save again.
                mButtonToolbar.setPositiveButtonEnabled(!StringUtils.isEmpty(mFullNameEditText.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mFullNameEditText.addTextChangedListener(tw);
        MaxLengthWatcher.attachTo(mCompanyNameEditText, 64);
        MaxLengthWatcher.attachTo(mSecondaryEmailEditText, 64);
        MaxLengthWatcher.attachTo(mPhoneNumberEditText, 64);
        MaxLengthWatcher.attachTo(mStreetAddressEditText, 64);
        MaxLengthWatcher.attachTo(mCityEditText, 64);
        MaxLengthWatcher.attachTo(mStateEditText, 64);
        MaxLengthWatcher.attachTo(mZipEditText, 64);
        MaxLengthWatcher.attachTo(mCountryEditText, 64);

        // Started in onResume and stopped in onPause. It fills the fields once, when the stored
        // setting exists and has a "value" object, so edits survive a pause.
        this.loadTask = new BackgroundTask((byte) 0) {
            @Override
            protected void run() throws TaskException {
                if (profileLoaded) {
                    return;
                }
                try {
                    AdSetting adSetting = repository.getGlobal("channelOwnerProfile");
                    if(adSetting.exists == TriState.YES){
                        profileLoaded = true;
                        JSONObject value = adSetting.json.optJSONObject("value");
                        if(value!=null) {
                            // getString throws when "name" is missing. The exception is logged, no
                            // fields are filled, and profileLoaded is already true, so later
                            // resumes do not retry.
                            fullName = value.getString(nameKey);
                            mFullNameEditText.setText(fullName);
                            if (!StringUtils.isEmpty(fullName)) {
                                // Moves the cursor to the end of the loaded name.
                                mFullNameEditText.setSelection(fullName.length());
                            }
                            businessName = value.optString(businessNameKey);
                            mCompanyNameEditText.setText(businessName);
                            secondaryEmail = value.optString(secondaryEmailKey);
                            mSecondaryEmailEditText.setText(secondaryEmail);
                            phoneNumber = value.optString(phoneNumberKey);
                            mPhoneNumberEditText.setText(phoneNumber);
                            // getJSONObject throws when "address" is missing or not an object. The
                            // exception is logged after the name, company, email and phone fields
                            // have been filled.
                            if(value.getJSONObject(addressKey)!=null){
                                JSONObject addressObject = value.getJSONObject(addressKey);
                                street = addressObject.optString(streetKey);
                                mStreetAddressEditText.setText(street);
                                city = addressObject.optString(cityKey);
                                mCityEditText.setText(city);
                                region = addressObject.optString(regionKey);
                                mStateEditText.setText(region);
                                postalCode = addressObject.optString(postalCodeKey);
                                mZipEditText.setText(postalCode);
                                country = addressObject.optString(countryKey);
                                mCountryEditText.setText(country);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        };

        // Runs on every resume. It shows the account's email, trimmed, only when the identity is
        // valid and has a non-empty address. Otherwise the text view keeps its current text.
        emailTask = new BackgroundTask((byte) 0) {
            @Override
            protected void run() throws TaskException {
                AccountState.IdentityState accountState = Alaska.getIdentityState();
                if (accountState.isValid() && !TextUtils.isEmpty(accountState.emailAddress)) {
                    mEmailAddressTextView.setText(accountState.emailAddress.trim());
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both tasks are stopped here and started again in onResume.
        this.loadTask.stop();
        this.emailTask.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadTask.start();
        this.emailTask.start();
    }
}
