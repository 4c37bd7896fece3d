/*
 * Adds common screen behaviour to BaliWatchedActivity. It registers the layout animation state and
 * a setup-check listener as lifecycle listeners. The home button finishes the screen when an
 * activity class was given, and popups and the current toast are dismissed when the user leaves or
 * the screen is destroyed. Two BackgroundTasks are started in onResume and stopped in onPause. One
 * closes the screen when isReadyToFinish reports false. The other opens ProtectedStateActivity
 * whenever the main model holds a protected state.
 */
package com.welbetia.bali.ui.main.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore.ProtectedState;
import com.welbetia.setup.SetupActivityLifeCycleListener;
import com.welbetia.ui.LayoutState;
import com.welbetia.ui.activities.ProtectedStateActivity;
import com.welbetia.util.PackageUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;

import java.lang.reflect.Method;

public abstract class BaseActivity extends BaliWatchedActivity {

    /**
     * When null, the home button does nothing but is still reported as handled.
     */
    protected Class<? extends Activity> activityClass;
    protected final LayoutState layoutState;

    public BaseActivity(Class<? extends Activity> activityKlass) {
        activityClass = activityKlass;
        // Added after the NfcBeamSetup listener that BaliWatchedActivity's constructor registered.
        layoutState = new LayoutState();
        addLifecycleListener(layoutState);
    }

    public BaseActivity() {
        this(null);
    }

    public void finishOnBack() throws TaskException {
        // The step backPressGuard runs when isReadyToFinish returns false. Subclasses can override
        // it to do more than finish.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finishIfClassSet();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
        UiUtils.dismissPopups();
        super.onUserLeaveHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageUtils.setPackageName(getPackageName());

        boolean addLifecycleListenerForSetup = true;
        boolean setAnimations = true;
        if (getIntent() != null) {
            // Both extras default to true, so a plain intent gets the setup check and the default
            // enter animation. A caller passes false to skip either one.
            addLifecycleListenerForSetup = getIntent().getBooleanExtra(SetupActivityLifeCycleListener.CHECK_SETUP_ACTION, true);
            setAnimations = getIntent().getBooleanExtra("com.welbetia.bali.ui.main.base.BaliChildActivity.show_default_animation", true);
        }

        if (addLifecycleListenerForSetup) {
            addLifecycleListener(new SetupActivityLifeCycleListener(this));
        }

        if (setAnimations) {
            // Only records DEFAULT as the enter animation in layoutState.
            setEnterAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiUtils.dismissPopups();
        // The toast is cancelled so it does not outlive the screen.
        dismissToast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        backPressGuard.stop();
        protectedStateGuard.stop();
    }

    @Override
    protected void onResume() {
        PackageUtils.setPackageName(getApplication().getPackageName());
        // The guards start before super.onResume, so they are already running when lifecycle
        // listeners hear onResume.
        backPressGuard.start();
        protectedStateGuard.start();
        super.onResume();
    }

    /**
     * Show Icons on the Action Bar overflow menu
     **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the support MenuBuilder is touched. setOptionalIconsVisible is not public, so it is
        // called through reflection, and any failure is logged while the menu is still built.
        if (menu instanceof android.support.v7.view.menu.MenuBuilder) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                AppLogger.logError(e, "onMenuOpened");
            } catch (Exception e) {
                AppLogger.logError(e);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Makes a call to the {@link Activity#finish()} method of the configured Activity. However, if
     * no Activity class was specified, doesn't do anything.
     */
    public final void finishIfClassSet() {
        if (activityClass != null) {
            finish();
        }
    }

    public final void setEnterAnimation() {
        layoutState.enterAnimation = LayoutState.Mode.DEFAULT;
    }

    public final void setExitAnimation() {
        layoutState.exitAnimation = LayoutState.Mode.DEFAULT;
    }

    private Toast toast;

    protected final void showToast(String text) {
        // Only one toast is kept at a time; the previous one is cancelled first.
        dismissToast();

        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    private void dismissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * With this default of true, backPressGuard never closes the screen unless a subclass
     * overrides it.
     */
    protected boolean isReadyToFinish() throws TaskException {
        return true;
    }

    /**
     * True between onAttachedToWindow and onDetachedFromWindow. isActivityAlive reads it when
     * isDestroyed cannot be used.
     */
    private boolean attached;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    public final boolean isActivityAlive() {
        return UiUtils.canCheckDestroyed() ? isDestroyed() : !attached;
    }

    /**
     * Whenever this task runs, a screen that is not ready to finish is closed through
     * finishOnBack.
     */
    protected BackgroundTask backPressGuard = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            if (isReadyToFinish()) {
                return;
            }
            finishOnBack();
        }
    };

    private final BackgroundTask protectedStateGuard = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Alaska.getAppModels();
            ProtectedState protectedState = Alaska.getMainModel().protectedStateHolder.get();
            // NULL means there is no protected state. ProtectedStateActivity itself is skipped so
            // it does not start another copy of itself.
            if (ProtectedState.NULL != protectedState && !(BaseActivity.this instanceof ProtectedStateActivity)) {
                // The passphrase is locked before the protected state screen opens.
                PassphraseUtil.lock();
                // Show the protected state activity
                Intent intent = new Intent(BaseActivity.this, ProtectedStateActivity.class);
                // The state is passed as its toString form under initializeProtectedState.
                intent.putExtra("initializeProtectedState", protectedState.toString());
                // Goes through BaliWatchedActivity.startActivity; this is not a VIEW intent, so no
                // redirect applies.
                startActivity(intent);
            }
        }
    };

    /**
     * Whether the screen is busy elsewhere (not in front and running): work for what it shows,
     * such as loading previews, can wait.
     */
    public boolean isBusy() {
        // True in every state below RESUMED, for example STARTED after onPause.
        return !getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED);
    }

    /**
     * Called by a screen before it adds its plugins and is created; nothing to prepare here.
     */
    protected void initActivity() {
    }
}
