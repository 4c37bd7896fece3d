/*
 * Lets the user set the group administrator password with a password field and a confirmation
 * field. Save stays disabled until the password field holds at least minPasswordLength characters.
 * Both fields are capped at 32 characters. On save, matching fields send SetGroupAdminPassword for
 * groupUri and close the screen; a mismatch shows a toast and keeps it open. Cancel closes the
 * screen without sending anything.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.UiUtils;

/**
 * The GroupAdminPasswordActivity lets a group administrator set and confirm
 * the group's administrator password.
 */
public class GroupAdminPasswordActivity extends GroupUriActivity {
	/**
	 * Checked only against the password field; the confirmation field just has to match it
	 * exactly.
	 */
	private final int minPasswordLength = 4;
	private EditText passwordField;
	private EditText confirmField;
	private ButtonToolbar toolbar;

	private final ContactStore messenger;
	
	public GroupAdminPasswordActivity() {
		// Taken once at construction and used only to send the password request.
		messenger = Alaska.getBbidModel();
		addLifecycleListener(new ActivityPlugin());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_password);

		toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
		toolbar.setTitle(getResources().getString(
				R.string.group_settings_change));
		toolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
		// Stays disabled until the text watcher sees enough characters.
		toolbar.setPositiveButtonEnabled(false);
		toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.logGestureEvent("mButtonToolbar Negative Button Clicked",
						GroupAdminPasswordActivity.class);
				finish();
				
			}
		});

		toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.logGestureEvent("mButtonToolbar Positive Button Clicked",
						GroupAdminPasswordActivity.class);
				String passwordConfirm = confirmField.getText().toString();
				String password = passwordField.getText().toString();
				// The comparison is exact, so "abcd" and "abcd " differ and produce the
				// top-aligned long toast offset 100 pixels down.
				if (passwordConfirm.equals(password)) {
					messenger.send(new SyncScheduler.SyncRequests.SetGroupAdminPassword(groupUri,
							passwordField.getText().toString()));
					finish();
				} else {
					UiUtils.showToast(GroupAdminPasswordActivity.this, getString(R.string.group_settings_password_nomatch), Gravity.TOP,0,100, Toast.LENGTH_LONG);
				}

			}
		});

		setButtonToolbar(toolbar);

		passwordField = (EditText) findViewById(R.id.password_field);
		confirmField = (EditText) findViewById(R.id.password_confirm_field);

		passwordField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				AppLogger.logGestureEvent("password field afterTextChanged",
						GroupAdminPasswordActivity.class);
				// E.g. "abc" (3) keeps save disabled and "abcd" (4) enables it; edits to the
				// confirmation field do not re-run this check.
				toolbar.setPositiveButtonEnabled(passwordField.length() >= minPasswordLength);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		// Both fields are limited to 32 characters.
		MaxLengthWatcher.attachTo(passwordField, 32);
		MaxLengthWatcher.attachTo(confirmField, 32);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
}
