package com.welbetia.model;

import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main model. It is made before the service is bound: its link to the core's main
 * channel takes the service's broker when the service connects (see NativeModel).
 */
public class MainModelImpl extends MainModel {

    /**
     * Messages the main model posts to the core.
     */
    public static final class Messages {
        private Messages() {
        }

        /**
         * Tells the core the id under which this installation names its user.
         */
        public static final class UserNameChange extends ServiceMessage {
            public UserNameChange(String uuid) {
                super("userNameChange", data(uuid));
            }

            private static JSONObject data(String uuid) {
                JSONObject data = new JSONObject();
                try {
                    data.put("uuid", uuid);
                } catch (JSONException e) {
                    // a fixed name never fails
                }
                return data;
            }
        }
    }

    public MainModelImpl() {
        super(new NativeModel());
    }
}
