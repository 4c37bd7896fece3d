/*
 * Connects ChannelOwnerProfileActivity's annotated view fields to the views in its layout, and
 * clears them again. The constructor looks up each required id in the source view, checks its
 * type, and assigns it to the matching target field. unbind sets every one of those fields to null
 * and can succeed only once.
 */
package com.welbetia.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;

public class ChannelOwnerProfileActivity_ViewBinding<T extends ChannelOwnerProfileActivity> implements Unbinder {
  protected T target;

  /**
   * findRequiredViewAsType throws if an id is absent from the source or the view has a different
   * type. The quoted field name is used in that error message.
   */
  public ChannelOwnerProfileActivity_ViewBinding(T target, View source) 
  {
    this.target = target;
    target.mButtonToolbar = Utils.findRequiredViewAsType(source, R.id.button_toolbar, "field 'mButtonToolbar'", ButtonToolbar.class);
    target.mFullNameEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner_user_name, "field 'mFullNameEditText'", EditText.class);
    target.mCompanyNameEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner_company_name, "field 'mCompanyNameEditText'", EditText.class);
    target.mSecondaryEmailEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__secondary_email, "field 'mSecondaryEmailEditText'", EditText.class);
    target.mPhoneNumberEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__phone_number, "field 'mPhoneNumberEditText'", EditText.class);
    target.mStreetAddressEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__street, "field 'mStreetAddressEditText'", EditText.class);
    target.mCityEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__city, "field 'mCityEditText'", EditText.class);
    target.mStateEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__state, "field 'mStateEditText'", EditText.class);
    target.mZipEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__zip, "field 'mZipEditText'", EditText.class);
    target.mCountryEditText = Utils.findRequiredViewAsType(source, R.id.channel_owner__country, "field 'mCountryEditText'", EditText.class);
    target.mEmailAddressTextView = Utils.findRequiredViewAsType(source, R.id.channel_owner__email, "field 'mEmailAddressTextView'", TextView.class);
  }

  @Override
  public final void unbind() 
  {
    T target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mButtonToolbar = null;
    target.mFullNameEditText = null;
    target.mCompanyNameEditText = null;
    target.mSecondaryEmailEditText = null;
    target.mPhoneNumberEditText = null;
    target.mStreetAddressEditText = null;
    target.mCityEditText = null;
    target.mStateEditText = null;
    target.mZipEditText = null;
    target.mCountryEditText = null;
    target.mEmailAddressTextView = null;
    this.target = null;
  }
}
