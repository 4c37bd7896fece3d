/*
 * Lets the user request administrator rights for a group by entering its admin password. The Enter
 * button is enabled once the field is non-empty. Each press registers an EventListener on
 * messenger.service.events and then sends RequestGroupAdminByPassword for groupUri. The listener
 * waits for a "groupAdminRequestByPasswordResponse" message, unregisters itself, and either
 * finishes the screen or shows an incorrect-password toast. Every listener is also recorded in
 * pendingListeners so onDestroy can detach any that never got a response.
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
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The GroupAdminValidatePasswordActivity lets the user enter the group
 * administrator password to request administrator rights.
 */
public class GroupAdminValidatePasswordActivity extends GroupUriActivity {
	private EditText passwordField;
	private ButtonToolbar toolbar;
	private final ContactStore messenger;
	/**
	 * Holds every listener created by Enter presses; entries are not dropped when a listener
	 * removes itself, so onDestroy may remove some twice.
	 */
	private final List<EventListener> pendingListeners = new ArrayList<EventListener>();

	public GroupAdminValidatePasswordActivity() {
		messenger = Alaska.getBbidModel();
		addLifecycleListener(new ActivityPlugin());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_admin_validate_password);
			toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
			toolbar.setTitle(getResources().getString(R.string.group_settings_password));
			toolbar.setPositiveButtonLabel(getResources().getString(R.string.enter));
			toolbar.setPositiveButtonEnabled(false);
			
			toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogger.logGestureEvent("mButtonToolbar Negative Button Clicked",
								GroupAdminValidatePasswordActivity.class);
						finish();
					}
			});

			toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppLogger.logGestureEvent("mButtonToolbar Positive Button Clicked",
							GroupAdminValidatePasswordActivity.class);
					// Each press builds and registers its own listener.
					EventListener listener = new EventListener() {

						@Override
						public void onEvent(ServiceMessage serviceMessage) {
							// Other message types are ignored and leave the listener registered.
							if (serviceMessage.type.equals("groupAdminRequestByPasswordResponse")) {
								messenger.service.events.removeListener(this);
								// Only a true isPasswordAccepted flag closes the screen; any other
								// value shows the toast and keeps the user here to retry.
								if (serviceMessage.data.optBoolean("isPasswordAccepted")) {
									finish();
								}else{
									UiUtils.showToast(GroupAdminValidatePasswordActivity.this, getString(R.string.group_settings_password_incorrect), Gravity.TOP,0,100, Toast.LENGTH_LONG);
								}
							}
						}

						@Override
						public void onResync() {
						}

					};

					// Recorded before the request goes out so onDestroy can detach it even if no
					// response ever arrives.
					pendingListeners.add(listener);
					// Registered before sending so a response cannot arrive before anything is
					// listening.
					messenger.service.events.addListener(listener);
					messenger.send(new SyncScheduler.SyncRequests.RequestGroupAdminByPassword(groupUri,
							passwordField.getText().toString()));
				

				}
			});

			setButtonToolbar(toolbar);

			passwordField = (EditText) findViewById(R.id.password_field);

			passwordField.addTextChangedListener(new TextWatcher() {
	
				public void afterTextChanged(Editable s) {
					AppLogger.logGestureEvent("password field afterTextChanged",
							GroupAdminPasswordActivity.class);
					// Any non-empty text enables Enter; no minimum length applies here.
					toolbar.setPositiveButtonEnabled(passwordField.length() > 0);
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
	
				}
	
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
	
				}
	
			});

			// Input is limited to 32 characters.
			MaxLengthWatcher.attachTo(passwordField, 32);

	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		// Detaches listeners still waiting, so none finish or toast this screen after it is
		// destroyed.
		for (EventListener pending : pendingListeners) {
			messenger.service.events.removeListener(pending);
		}
		pendingListeners.clear();
		super.onDestroy();
	}
}
