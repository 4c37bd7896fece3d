/*
 * Binds the views of the NewChannelActivity layout into the activity's fields and connects their
 * events to its handler methods, then undoes all of it in unbind. The constructor finds each view
 * by id in source, casts it to the field's type and stores it on the target. Views that also carry
 * a handler are kept in private fields as well, so unbind can detach those listeners after the
 * target's fields are cleared. unbind clears the fields, removes each listener the constructor
 * added, and throws IllegalStateException if it is called a second time.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.ui.ObservingImageView;

/**
 * Typed on T so the same binding serves any subclass of NewChannelActivity; the constructor and
 * unbind both work through target.
 */
public class NewChannelActivity_ViewBinding<T extends NewChannelActivity> implements Unbinder {
  /**
   * Set by the constructor and nulled at the end of unbind, which is how a repeated unbind is
   * detected.
   */
  protected T target;

  /**
   * Views with a listener are kept here apart from the target's fields, so unbind can still reach
   * them once those fields are nulled.
   */
  private View channelIconButton;

  private View channelIconCropButton;

  /**
   * The same watcher instance must be handed to removeTextChangedListener in unbind; a newly built
   * watcher would not match the one registered.
   */
  private TextWatcher channelNameTextWatcher;

  private View channelName;

  private View dropDownButton;

  private View countryDropDown;

  private View privateChannelSwitch;

  private View categoryLayout;

  public NewChannelActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has the wrong
    // type; the quoted text only names the member in that error.
    target.mButtonToolbar = Utils.findRequiredViewAsType(source, R.id.button_toolbar, "field 'mButtonToolbar'", ButtonToolbar.class);
    View view;
    // The view is looked up once and shared by the field cast and the listener below, so both
    // refer to the same instance.
    view = Utils.findRequiredView(source, R.id.channel_icon_button, "field 'mChannelIconRegularButton' and method 'selectChannelAvatar'");
    target.mChannelIconRegularButton = Utils.castView(view, R.id.channel_icon_button, "field 'mChannelIconRegularButton'", ObservingImageView.class);
    channelIconButton = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the previous one has been
    // handled, so a quick double tap calls selectChannelAvatar once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View clicked) {
        target.selectChannelAvatar();
      }
    });
    view = Utils.findRequiredView(source, R.id.channel_icon_crop_button, "field 'mChannelIconCropButton' and method 'cropAvatar'");
    target.mChannelIconCropButton = Utils.castView(view, R.id.channel_icon_crop_button, "field 'mChannelIconCropButton'", ImageButton.class);
    channelIconCropButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View clicked) {
        target.cropAvatar();
      }
    });
    // channel_name gets three bindings: the EditText field, a focus listener and a text watcher.
    view = Utils.findRequiredView(source, R.id.channel_name, "field 'mChannelName', method 'channelNameFocusChange', and method 'channelDescriptionTextChanged'");
    target.mChannelName = Utils.castView(view, R.id.channel_name, "field 'mChannelName'", EditText.class);
    channelName = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public final void onFocusChange(View focused,boolean hasFocus) {
        target.channelNameFocusChange(focused,hasFocus);
      }
    });
    // Only onTextChanged forwards to the target, passing s, start and before but not count; the
    // other two callbacks are required by TextWatcher and do nothing.
    channelNameTextWatcher = new TextWatcher() {
      @Override
      public final void onTextChanged(CharSequence s,int start,int before,int count) {
        target.channelDescriptionTextChanged(s,start,before);
      }
  
      @Override
      public final void beforeTextChanged(CharSequence s,int start,int count,int after) {
      }
  
      @Override
      public final void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(channelNameTextWatcher);
    // Fields with no handler need no private reference; unbind only nulls them on the target.
    target.mChannelDescription = Utils.findRequiredViewAsType(source, R.id.channel_description, "field 'mChannelDescription'", EditText.class);
    target.mCategorySelection = Utils.findRequiredViewAsType(source, R.id.category_selection, "field 'mCategorySelection'", TextView.class);
    view = Utils.findRequiredView(source, R.id.drop_down_button, "field 'mDropDownButton' and method 'onDropdownButtonClick'");
    target.mDropDownButton = Utils.castView(view, R.id.drop_down_button, "field 'mDropDownButton'", ImageButton.class);
    dropDownButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View clicked) {
        target.onDropdownButtonClick();
      }
    });
    target.mPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'mPhoneNumber'", TextView.class);
    target.mPhoneNumberBox = Utils.findRequiredViewAsType(source, R.id.phone_number_box, "field 'mPhoneNumberBox'", EditText.class);
    target.mEmailAddress = Utils.findRequiredViewAsType(source, R.id.email_addresss, "field 'mEmailAddress'", TextView.class);
    target.mEmailAddressBox = Utils.findRequiredViewAsType(source, R.id.email_addresss_box, "field 'mEmailAddressBox'", EditText.class);
    target.mWebsite = Utils.findRequiredViewAsType(source, R.id.website, "field 'mWebsite'", TextView.class);
    target.mWebsiteBox = Utils.findRequiredViewAsType(source, R.id.website_box, "field 'mWebsiteBox'", EditText.class);
    // The country spinner is wired to focus changes rather than item selection, so
    // openCountryDropdownList sees every focus gain and loss.
    view = Utils.findRequiredView(source, R.id.country_drop_down, "field 'mCountryDropDownList' and method 'openCountryDropdownList'");
    target.mCountryDropDownList = Utils.castView(view, R.id.country_drop_down, "field 'mCountryDropDownList'", Spinner.class);
    countryDropDown = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public final void onFocusChange(View focused,boolean hasFocus) {
        target.openCountryDropdownList(focused,hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.private_channel_switch, "field 'mPrivateChannelSwitch' and method 'privateChannelCheckedChanged'");
    target.mPrivateChannelSwitch = Utils.castView(view, R.id.private_channel_switch, "field 'mPrivateChannelSwitch'", SwitchCompat.class);
    // SwitchCompat is a CompoundButton, so the cast for the checked-change listener holds once
    // castView has accepted the view.
    privateChannelSwitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton button,boolean isChecked) {
        target.privateChannelCheckedChanged(button,isChecked);
      }
    });
    target.mAllowChatWithYouSwitch = Utils.findRequiredViewAsType(source, R.id.allow_chats_with_you, "field 'mAllowChatWithYouSwitch'", SwitchCompat.class);
    target.mChannelAllowCommentSwitch = Utils.findRequiredViewAsType(source, R.id.channel_allow_comment_switch, "field 'mChannelAllowCommentSwitch'", SwitchCompat.class);
    target.mChannelSearchSwitch = Utils.findRequiredViewAsType(source, R.id.channel_search_switch, "field 'mChannelSearchSwitch'", SwitchCompat.class);
    target.pBar = Utils.findRequiredViewAsType(source, R.id.new_channel_progress_bar, "field 'pBar'", ProgressBar.class);
    // category_layout has no target field and is bound only for its click handler; the private
    // reference is what lets unbind detach it.
    view = Utils.findRequiredView(source, R.id.category_layout, "method 'selectChannelCategory'");
    categoryLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View clicked) {
        target.selectChannelCategory();
      }
    });
  }

  @Override
  public final void unbind() {
    // Reads target into a local so the null check and the clearing below act on one value.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the target's fields drops the activity's references to the bound views.
    target.mButtonToolbar = null;
    target.mChannelIconRegularButton = null;
    target.mChannelIconCropButton = null;
    target.mChannelName = null;
    target.mChannelDescription = null;
    target.mCategorySelection = null;
    target.mDropDownButton = null;
    target.mPhoneNumber = null;
    target.mPhoneNumberBox = null;
    target.mEmailAddress = null;
    target.mEmailAddressBox = null;
    target.mWebsite = null;
    target.mWebsiteBox = null;
    target.mCountryDropDownList = null;
    target.mPrivateChannelSwitch = null;
    target.mAllowChatWithYouSwitch = null;
    target.mChannelAllowCommentSwitch = null;
    target.mChannelSearchSwitch = null;
    target.pBar = null;

    // Listeners are detached through the private references because the target fields were nulled
    // above, and category_layout never had one.
    channelIconButton.setOnClickListener(null);
    channelIconButton = null;
    channelIconCropButton.setOnClickListener(null);
    channelIconCropButton = null;
    channelName.setOnFocusChangeListener(null);
    ((TextView) channelName).removeTextChangedListener(channelNameTextWatcher);
    channelNameTextWatcher = null;
    channelName = null;
    dropDownButton.setOnClickListener(null);
    dropDownButton = null;
    countryDropDown.setOnFocusChangeListener(null);
    countryDropDown = null;
    ((CompoundButton) privateChannelSwitch).setOnCheckedChangeListener(null);
    privateChannelSwitch = null;
    categoryLayout.setOnClickListener(null);
    categoryLayout = null;

    // Cleared last, so any later unbind fails the null check at the top.
    this.target = null;
  }
}
