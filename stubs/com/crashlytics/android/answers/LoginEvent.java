// Stand-in for Crashlytics Answers (Fabric), an analytics service Maven Central does not serve:
// only the members the project calls. Events are written to the log instead of being sent.
package com.crashlytics.android.answers;

public class LoginEvent {
    private boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override public String toString() {
        return "success=" + success;
    }
}
