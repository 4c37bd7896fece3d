/*
 * Drives a form for creating a channel: the user picks an avatar, enters a name, chooses a
 * category and can fill in contact details, a country and four switches, and then the save button
 * builds and sends a create-channel request. Save stays disabled until updateSaveButton sees three
 * flags set: avatarLoaded from loadAvatar, hasName from the name field, and categorySelected from
 * the category screen or from restored state. Choosing an avatar, cropping it, choosing a category
 * and filling the owner profile each happen in another activity, and onActivityResult uses the
 * request code to send each result to loadAvatar, the category fields or createChannel. Before
 * creating, the save handler checks the stored channel owner profile and sends the user to fill it
 * in first when it has no name. categoryId, subCategoryId and imagePath survive recreation through
 * the instance state bundle.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.channel.ImageLoadTask;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.ChannelCategory;
import com.welbetia.model.ChannelSubcategory;
import com.welbetia.model.DataStore;
import com.welbetia.model.request.outgoing.CreateChannelRequest;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.AdSetting;
import com.welbetia.util.CountryUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.cropimage.CropImageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewChannelActivity extends BaliWatchedActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * which screen has returned.
     */
    private static final int GET_SET_CHANNEL_AVATAR = 1;
    private static final int GET_SET_CHANNEL_CREATE_TYPE = 2;
    private static final int GET_SET_CHANNEL_CROP_DATA = 3;
    private static final int GET_CHANNEL_OWNER_PROFILE = 4;

    /**
     * Limits handed to MaxLengthWatcher for the name, for the description, and for each of the
     * phone, email and website boxes.
     */
    private static final int MAX_CHARACTER_NAME_LENGTH = 64;
    private static final int MAX_CHARACTER_DESCRIPTION_LENGTH = 128;
    private static final int MAX_CHARACTER_ADDITIONAL_INFO_LENGTH = 64;
    /**
     * Passed to the crop screen as its maxFileSize.
     */
    private static final int MAX_CROP_IMAGE_FILE_SIZE = 204800;

    /**
     * Positions in the lists returned by dataStore, not server ids; -1 means nothing is chosen,
     * which onRestoreInstanceState checks before looking up a label. subCategoryId is a position
     * within the chosen category's subcategory list.
     */
    private int categoryId = -1;
    private int subCategoryId = -1;
    /**
     * Copies of the form values taken in createChannel just before the request is built; nothing
     * else reads them.
     */
    private String channelName;
    private String channelDescription;
    private String phoneNumber;
    private String emailAddress;
    private String website;
    private boolean isPrivate;
    private boolean allowChatWithYou;
    private boolean allowComment;
    private boolean channelSearch;
    /**
     * Path of the avatar that last loaded successfully, empty until then; it is handed to the
     * avatar screen, the crop screen and the request.
     */
    private String imagePath = "";
    /**
     * The three flags that updateSaveButton combines with AND to enable save.
     */
    private boolean hasName;
    private boolean avatarLoaded;
    private boolean categorySelected;
    /**
     * Holds the builder of the last crop started from cropAvatar.
     */
    private CropImageBuilder cropImageBuilder;
    /**
     * One object shared by every call to createChannel; each call overwrites its country entry
     * instead of adding another.
     */
    private final JSONObject extras = new JSONObject();

    @BindView(R.id.button_toolbar)
    ButtonToolbar mButtonToolbar;

    @BindView(R.id.new_channel_progress_bar)
    ProgressBar pBar;

    @BindView(R.id.channel_icon_crop_button)
    ImageButton mChannelIconCropButton;

    @BindView(R.id.channel_icon_button)
    ObservingImageView mChannelIconRegularButton;

    @BindView(R.id.channel_name)
    EditText mChannelName;

    @BindView(R.id.channel_description)
    EditText mChannelDescription;

    @BindView(R.id.category_selection)
    TextView mCategorySelection;

    @BindView(R.id.phone_number)
    TextView mPhoneNumber;

    @BindView(R.id.phone_number_box)
    EditText mPhoneNumberBox;

    @BindView(R.id.email_addresss)
    TextView mEmailAddress;

    @BindView(R.id.email_addresss_box)
    EditText mEmailAddressBox;

    @BindView(R.id.website)
    TextView mWebsite;

    @BindView(R.id.website_box)
    EditText mWebsiteBox;

    @BindView(R.id.country_drop_down)
    Spinner mCountryDropDownList;

    @BindView(R.id.channel_search_switch)
    SwitchCompat mChannelSearchSwitch;

    @BindView(R.id.private_channel_switch)
    SwitchCompat mPrivateChannelSwitch;

    @BindView(R.id.allow_chats_with_you)
    SwitchCompat mAllowChatWithYouSwitch;

    @BindView(R.id.channel_allow_comment_switch)
    SwitchCompat mChannelAllowCommentSwitch;

    @BindView(R.id.drop_down_button)
    ImageButton mDropDownButton;


    /**
     * Main model used for the settings lookup, the category queries and sending the request; it is
     * set once in the constructor.
     */
    final DataStore dataStore;

    /**
     * Copied from the image loader's fromCache flag; while it is true, cropAvatar refuses to crop.
     */
    private boolean iconFromCache = false;
    private final String countryKey = "country";

    /**
     * Fetches the data store and registers the two lifecycle plugins before onCreate runs.
     */
    public NewChannelActivity() {
        Alaska.getAppModels();
        dataStore = Alaska.getMainModel();
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_channel);
        // Binding must come after setContentView so the annotated views resolve; every use of the
        // bound fields below depends on it.
        ButterKnife.bind(this);

        mButtonToolbar.setTitle(getResources().getString(R.string.create));
        mButtonToolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
        // Save starts disabled; after this, only updateSaveButton and loadAvatar change its state.
        mButtonToolbar.setPositiveButtonEnabled(false);
        mButtonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mButtonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Private channels need an extra confirmation; both branches then run the same
                // owner-profile check.
                if (mPrivateChannelSwitch.isChecked()) {
                    final InfoDialog dialog = InfoDialog.newInstance(true);
                    dialog.setTitleRes(R.string.private_channel).setFirstInfoText(getResources().getString(R.string.creating_private_channel_confirmation)).setNegativeTextRes(R.string.cancel).setPositiveText(getResources().getString(R.string.make_private_button));
                    dialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    };
                    dialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            TaskRunner.run(new Task2() {
                                @Override
                                public boolean run() throws TaskException {
                                    // A MAYBE state means the owner profile setting is not yet
                                    // known, so the task returns false and does nothing else.
                                    final AdSetting setting = dataStore.getGlobal("channelOwnerProfile");
                                    if (setting.state == TriState.MAYBE) {
                                        return false;
                                    } else {
                                        final JSONObject tempValue = setting.json.optJSONObject("value");
                                        // A missing value object or an empty name sends the user
                                        // to the owner profile screen, and a RESULT_OK from that
                                        // screen calls createChannel from onActivityResult;
                                        // otherwise the channel is created straight away.
                                        if (tempValue == null || StringUtils.isEmpty(tempValue.optString("name"))) {
                                            final Intent channelOwnerProfileIntent = new Intent(NewChannelActivity.this, ChannelOwnerProfileActivity.class);
                                            startActivityForResult(channelOwnerProfileIntent, GET_CHANNEL_OWNER_PROFILE);
                                        } else {
                                            createChannel();
                                        }
                                        return true;
                                    }
                                }
                            });

                        }
                    };
                    dialog.showDialog(NewChannelActivity.this);
                } else {
                    // Same check as the confirmed private path, but without the dialog.
                    TaskRunner.run(new Task2() {
                        @Override
                        public boolean run() throws TaskException {
                            final AdSetting setting = dataStore.getGlobal("channelOwnerProfile");
                            if (setting.state == TriState.MAYBE) {
                                return false;
                            } else {
                                final JSONObject tempValue = setting.json.optJSONObject("value");
                                if (tempValue == null || StringUtils.isEmpty(tempValue.optString("name"))) {
                                    final Intent channelOwnerProfileIntent = new Intent(NewChannelActivity.this, ChannelOwnerProfileActivity.class);
                                    startActivityForResult(channelOwnerProfileIntent, GET_CHANNEL_OWNER_PROFILE);
                                } else {
                                    createChannel();
                                }
                                return true;
                            }
                        }
                    });
                }
            }
        });
        setupToolbar(mButtonToolbar);
        // Cropping is offered only after an avatar has loaded; loadAvatar shows this button on
        // success.
        mChannelIconCropButton.setVisibility(View.GONE);

        MaxLengthWatcher.attachTo(mChannelName, MAX_CHARACTER_NAME_LENGTH);
        MaxLengthWatcher.attachTo(mChannelDescription, MAX_CHARACTER_DESCRIPTION_LENGTH);
        // Placeholder label until a category is chosen.
        mCategorySelection.setText(R.string.group_add_list_category_none);

        //On tablets, reposition the category label, the asterisk and the selected category.
        if (UiUtils.isTablet()) {
            final TextView additionalInfoTextView = (TextView) findViewById(R.id.category_string_label);
            final TextView asteriskTextView = (TextView) findViewById(R.id.asterisk);

            final RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Always align to the right of the activity.
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            additionalInfoTextView.setLayoutParams(labelParams);

            final RelativeLayout.LayoutParams asteriskParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Align to the left of the category string label.
            asteriskParams.addRule(RelativeLayout.LEFT_OF, R.id.category_string_label);
            asteriskTextView.setLayoutParams(asteriskParams);

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Always align to the left of the activity.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mCategorySelection.setLayoutParams(params);
        }

        // Phone, email, website and the country spinner stay hidden until onDropdownButtonClick
        // reveals them; their length limits are attached now so the limits already apply once the
        // fields are shown.
        mPhoneNumber.setVisibility(View.GONE);
        mPhoneNumberBox.setVisibility(View.GONE);
        MaxLengthWatcher.attachTo(mPhoneNumberBox, MAX_CHARACTER_ADDITIONAL_INFO_LENGTH);

        mEmailAddress.setVisibility(View.GONE);
        mEmailAddressBox.setVisibility(View.GONE);
        MaxLengthWatcher.attachTo(mEmailAddressBox, MAX_CHARACTER_ADDITIONAL_INFO_LENGTH);

        mWebsite.setVisibility(View.GONE);
        mWebsiteBox.setVisibility(View.GONE);
        MaxLengthWatcher.attachTo(mWebsiteBox, MAX_CHARACTER_ADDITIONAL_INFO_LENGTH);

        final String[] countryNameList = getResources().getStringArray(R.array.country_names);
        final ArrayList<String> arrayAdapter = new ArrayList<String>(Arrays.asList(countryNameList));

        final HeaderSpinnerAdapter adapter = new HeaderSpinnerAdapter(this, getString(R.string.channel_location), arrayAdapter);

        mCountryDropDownList.setAdapter(adapter);
        final HeaderSpinnerAdapter.SelectionListener listener = new HeaderSpinnerAdapter.SelectionListener(adapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(final int i) {
                // The selected country is read when the channel is created.
            }
        });

        mCountryDropDownList.setOnItemSelectedListener(listener);

        // Preselects the spinner at the position CountryUtils gives for the model's current
        // country code. createChannel later maps the selected position back to a code, so the
        // order of R.array.country_names and the positions CountryUtils uses have to agree.
        final String currentCountry = Alaska.getMainModel().countryInfo.getCountryCode(true);
        final int initPosition = CountryUtils.getCountryPosition(currentCountry);
        mCountryDropDownList.setSelection(initPosition);
        // Being focusable in touch mode lets a tap give the spinner focus, and
        // openCountryDropdownList turns that focus into opening it.
        mCountryDropDownList.setFocusable(true);
        mCountryDropDownList.setFocusableInTouchMode(true);
        mCountryDropDownList.setVisibility(View.GONE);

        // Chats with the owner start off; the other switches keep their layout defaults.
        mAllowChatWithYouSwitch.setChecked(false);
    }

    /**
     * Reads the whole form, builds one CreateChannelRequest, sends it through the data store, then
     * finishes with RESULT_OK and the extra open_my_channels set to true. Called from the save
     * handler's task or after the owner profile screen returns OK; it indexes the category lists
     * with categoryId, so it relies on a category having been chosen, which the save button's
     * flags ensure.
     */
    final void createChannel() {
        // Collect data
        channelName = mChannelName.getText().toString();
        channelDescription = mChannelDescription.getText().toString();
        phoneNumber = mPhoneNumberBox.getText().toString();
        emailAddress = mEmailAddressBox.getText().toString();
        website = mWebsiteBox.getText().toString();
        try {
            // The code comes from the spinner position even if the spinner was never revealed; in
            // that case it is the position preset in onCreate. A JSONException is only logged, and
            // the request is still sent.
            extras.put(countryKey, CountryUtils.getCountryCode(mCountryDropDownList.getSelectedItemPosition()));
        } catch (final JSONException jsonException) {
            AppLogger.logError(jsonException);
        }
        isPrivate = mPrivateChannelSwitch.isChecked();
        allowChatWithYou = mAllowChatWithYouSwitch.isChecked();
        allowComment = mChannelAllowCommentSwitch.isChecked();
        channelSearch = mChannelSearchSwitch.isChecked();

        // Create the channel, filed under the server id of the chosen subcategory, or of the
        // category when it has none
        final ChannelCategory category = dataStore.getChannelCategories().get().get(categoryId);
        final List<ChannelSubcategory> subcategories = dataStore.getChannelSubcategories(category.id).get();
        // For example, categoryId 2 with an empty subcategory list files the channel under the
        // third category's own id; if that category has subcategories, subCategoryId 1 files it
        // under the second subcategory's id instead.
        final int serverCategoryId = subcategories.isEmpty() ? category.id : subcategories.get(subCategoryId).id;
        // The name, avatar path, privacy and three of the switches go in at construction; the
        // optional fields below are added only when non-empty, so empty boxes are left off the
        // request.
        final CreateChannelRequest createChannelRequest = DataStore.AppRequestFactory.createChannelRequest(String.valueOf(serverCategoryId), allowChatWithYou, allowComment, channelName, imagePath, isPrivate, channelSearch, false);
        createChannelRequest.setExtras(extras);
        if (!StringUtils.isEmpty(channelDescription)) {
            createChannelRequest.setDescription(channelDescription);
        }
        if (!StringUtils.isEmpty(phoneNumber)) {
            createChannelRequest.setPhoneNumber(phoneNumber);
        }
        if (!StringUtils.isEmpty(emailAddress)) {
            createChannelRequest.setEmail(emailAddress);
        }
        if (!StringUtils.isEmpty(website)) {
            createChannelRequest.setWebsite(website);
        }
        // The request is sent before the activity finishes; the toast after finish only reports
        // that creation is under way.
        dataStore.send(createChannelRequest);

        final Intent myChannelShareIntent = new Intent();
        myChannelShareIntent.putExtra("open_my_channels", true);
        setResult(RESULT_OK, myChannelShareIntent);
        finish();

        UiUtils.showToast(this, getResources().getString(R.string.creating_channel_toast_string), Toast.LENGTH_SHORT);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the selection positions and the avatar path are saved; text fields and switches
        // depend on their views' own saved state, and the three save flags are rebuilt on restore.
        savedInstanceState.putInt("mCategoryIdAttribute", categoryId);
        savedInstanceState.putInt("mSubCategoryIdAttribute", subCategoryId);
        savedInstanceState.putString("mImagePathAttribute", imagePath);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // With no saved category these read back -1, the value saved from the unselected state.
        categoryId = savedInstanceState.getInt("mCategoryIdAttribute");
        subCategoryId = savedInstanceState.getInt("mSubCategoryIdAttribute");

        // Restore the label of the selected category or subcategory
        if (categoryId != -1) {
            // categorySelected is set only after both queries succeed, so a failed lookup leaves
            // save disabled after recreation.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    final QueryResult<ChannelCategory> categories = dataStore.getChannelCategories();
                    if (categories.isError()) {
                        return false;
                    }
                    final ChannelCategory channelCategory = categories.get().get(categoryId);
                    final QueryResult<ChannelSubcategory> subcategories = dataStore.getChannelSubcategories(channelCategory.id);
                    if (subcategories.isError()) {
                        return false;
                    }
                    if (subcategories.get().size() > 0) {
                        mCategorySelection.setText(subcategories.get().get(subCategoryId).name);
                    } else {
                        mCategorySelection.setText(channelCategory.name);
                    }
                    categorySelected = true;
                    updateSaveButton();
                    return true;
                }

            });
        }

        // Restore the selected avatar
        imagePath = savedInstanceState.getString("mImagePathAttribute");
        // Reloading the avatar is what sets avatarLoaded again; an empty path leaves it false.
        if (!StringUtils.isEmpty(imagePath)) {
            loadAvatar(imagePath);
        }
        // super.onRestoreInstanceState has already given the name field its text back, so hasName
        // can be worked out from it.
        hasName = !StringUtils.isEmpty(mChannelName.getText().toString());
        updateSaveButton();
    }

    @OnClick
    public void selectChannelAvatar() {
        // Opens the avatar screen with the current path; a result code of 10 carrying an imageUrl
        // extra comes back to loadAvatar.
        final Intent intent = new Intent(this, SetChannelAvatarActivity.class);
        intent.putExtra("imageUrl", imagePath);
        startActivityForResult(intent, GET_SET_CHANNEL_AVATAR);

    }

    @OnClick
    public void cropAvatar() {
        // Crops the current avatar in a circle, writing to the same URI it reads from, and the
        // crop screen's path extra then goes back through loadAvatar. An image that came from the
        // cache gets only a toast, and with no avatar path nothing happens.
        if (iconFromCache) {
            UiUtils.showToast(this, getString(R.string.can_not_crop), Toast.LENGTH_SHORT);

        } else {
            if (!StringUtils.isEmpty(imagePath)) {

                final Uri uri = Uri.parse(imagePath);
                final CropImageBuilder builder = new CropImageBuilder(uri, (byte) 0);
                builder.outputUri = uri;
                builder.circleCrop = true;
                builder.fixedAspect = false;
                builder.returnData = false;
                builder.allowRotate = false;
                builder.scale = true;
                builder.maxFileSize = MAX_CROP_IMAGE_FILE_SIZE;
                cropImageBuilder = builder;
                startActivityForResult(cropImageBuilder.buildIntent(this), GET_SET_CHANNEL_CROP_DATA);
            }
        }

    }

    @OnTextChanged
    public void channelDescriptionTextChanged(final CharSequence s, final int start, final int before) {
        // Despite the method's name and parameters, this only checks again whether the channel
        // name is non-empty and refreshes the save button.
        hasName = !StringUtils.isEmpty(mChannelName.getText().toString());
        updateSaveButton();
    }

    @OnFocusChange
    public void channelNameFocusChange(final View view, final boolean hasFocus) {
        // On losing focus with an empty name, the field is marked as empty; on gaining focus, the
        // normal background comes back.
        if (!hasFocus) {
            if (StringUtils.isEmpty(mChannelName.getText().toString())) {
                // Setting the text to empty makes the hint visible.
                mChannelName.setText("");
                mChannelName.setHint(getResources().getString(R.string.empty_channel_name));
                mChannelName.setBackgroundResource(R.drawable.edit_background_empty);
                // Changing the background can replace the padding with the drawable's own, so the
                // padding is set again after each change.
                mChannelName.setPadding(10, 10, 10, 10);
            }
        } else {
            mChannelName.setBackgroundResource(R.drawable.edit_background);
            mChannelName.setPadding(10, 10, 10, 10);
        }
    }

    @OnClick
    public void selectChannelCategory() {
        final Intent intent = new Intent(this, NewChannelCategoryActivity.class);
        // Passes the current positions, -1 when nothing is chosen, to the category screen; a
        // result code of 700 with category and subcategory extras comes back to onActivityResult.
        intent.putExtra("subcategory", subCategoryId);
        intent.putExtra("category", categoryId);
        startActivityForResult(intent, GET_SET_CHANNEL_CREATE_TYPE);
    }

    @OnFocusChange
    public void openCountryDropdownList(final View view, final boolean hasFocus) {
        // Opens the country list as soon as the spinner gains focus, so one tap both focuses and
        // opens it.
        if (hasFocus) {
            mCountryDropDownList.performClick();
        }
    }

    @OnCheckedChanged
    public void privateChannelCheckedChanged(final CompoundButton view, final boolean isChecked) {

        // Private channels cannot be searchable: turning private on forces search off and locks
        // the switch, while turning it off unlocks search and always turns it back on, whatever it
        // was before.
        if (mPrivateChannelSwitch.isChecked()) {
            mChannelSearchSwitch.setChecked(false);
            mChannelSearchSwitch.setEnabled(false);
        } else {
            mChannelSearchSwitch.setEnabled(true);
            mChannelSearchSwitch.setChecked(true);
        }

    }

    protected final void updateSaveButton() {
        // Save needs all three: a loaded avatar, a non-empty name and a chosen category.
        mButtonToolbar.setPositiveButtonEnabled(avatarLoaded && hasName && categorySelected);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each returning screen is handled by its request code; a result that matches no branch,
        // such as a cancel, changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 counts as a chosen avatar, and a null imageUrl is ignored.
        if ((requestCode == GET_SET_CHANNEL_AVATAR) && (resultCode == 10)) {
            final String imageUrl = data.getStringExtra("imageUrl");
            if (imageUrl != null) {
                loadAvatar(imageUrl);
            }
        }
        if (requestCode == GET_SET_CHANNEL_CROP_DATA && resultCode == RESULT_OK) {
            final String imageUrl = data.getExtras().getString("path");
            loadAvatar(imageUrl);
        }
        if (requestCode == GET_SET_CHANNEL_CREATE_TYPE && resultCode == 700) {
            // Missing extras default to position 0, the first entry.
            final int categoryId = data.getIntExtra("category", 0);
            final int subCategoryId = data.getIntExtra("subcategory", 0);
            // The task only updates the label; the positions and categorySelected are stored right
            // after it is started, so save can become enabled even when the label lookup fails.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    final QueryResult<ChannelCategory> categories = dataStore.getChannelCategories();
                    if (categories.isError()) {
                        return false;
                    }
                    final ChannelCategory channelCategory = categories.get().get(categoryId);
                    final QueryResult<ChannelSubcategory> subcategories = dataStore.getChannelSubcategories(channelCategory.id);
                    if (subcategories.isError()) {
                        return false;
                    }
                    if (subcategories.get().size() > 0) {
                        mCategorySelection.setText(subcategories.get().get(subCategoryId).name);
                    } else {
                        mCategorySelection.setText(channelCategory.name);
                    }
                    return true;
                }
            });
            // The locals shadow the fields, so the fields are set through this.
            this.categoryId = categoryId;
            this.subCategoryId = subCategoryId;
            categorySelected = true;
            updateSaveButton();
        }
        //if the user has gone through the channel owner activity
        if (requestCode == GET_CHANNEL_OWNER_PROFILE && resultCode == RESULT_OK) {
            createChannel();
        }
    }

    private void loadAvatar(final String path) {

        // Starts an ImageLoadTask for path on the avatar view and shows a progress bar in place of
        // the avatar while it runs; save stays disabled until displayImage calls updateSaveButton.
        final ImageLoadTask loadTask = new ImageLoadTask(this, mChannelIconRegularButton, path) {
            @Override
            protected final void onPostExecute(final AvatarContent loadResult) {
                // The result goes straight to displayImage below.
                displayImage((AvatarContent) loadResult);
            }

            @Override
            protected final void displayImage(final AvatarContent avatarContent) {
                pBar.setVisibility(View.GONE);
                // A null displayPath means the image could not be used; imagePath and avatarLoaded
                // then keep their earlier values, and the crop button stays hidden from the start
                // of the load.
                if (displayPath != null) {
                    iconFromCache = fromCache;
                    NewChannelActivity.this.imagePath = displayPath;
                    avatarLoaded = true;
                    mChannelIconCropButton.setVisibility(View.VISIBLE);
                } else {
                    UiUtils.showErrorToast(NewChannelActivity.this, NewChannelActivity.this.getResources().getString(R.string.avatar_file_not_support));
                }
                mChannelIconRegularButton.setVisibility(View.VISIBLE);

                // The base displayImage runs once the state above is updated, and updateSaveButton
                // comes last so it sees the new avatarLoaded.
                super.displayImage(avatarContent);
                updateSaveButton();
            }
        };
        loadTask.execute(new String[0]);

        // Save is disabled and the crop button hidden while loading; displayImage hides the
        // progress bar and shows the icon again.
        mButtonToolbar.setPositiveButtonEnabled(false);
        mChannelIconRegularButton.setVisibility(View.GONE);
        pBar.setVisibility(View.VISIBLE);
        mChannelIconCropButton.setVisibility(View.GONE);
    }

    @OnClick
    public void onDropdownButtonClick() {
        // Reveals the contact fields and the country spinner and hides its own button; nothing in
        // this activity hides them again.
        mDropDownButton.setVisibility(View.GONE);
        mPhoneNumber.setVisibility(View.VISIBLE);
        mPhoneNumberBox.setVisibility(View.VISIBLE);
        mEmailAddress.setVisibility(View.VISIBLE);
        mEmailAddressBox.setVisibility(View.VISIBLE);
        mWebsite.setVisibility(View.VISIBLE);
        mWebsiteBox.setVisibility(View.VISIBLE);
        mCountryDropDownList.setVisibility(View.VISIBLE);

    }

}
