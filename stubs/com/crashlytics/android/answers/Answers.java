// Stand-in for Crashlytics Answers (Fabric), an analytics service Maven Central does not serve:
// only the members the project calls. Events are written to the log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers extends io.fabric.sdk.android.Kit {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "custom " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", "login " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", "signUp " + event);
    }
}
