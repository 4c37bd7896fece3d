/*
 * Robolectric tests for the settings screen. Each test builds a fresh SettingsActivity through
 * AppStart. The first test clicks the "delta_main_key" preference, which swaps the content frame
 * to a NestedFragment, and then presses back to restore the list and its toolbar title. The second
 * test stores a "delta_problem_key" value and selects the report menu item. It then checks that
 * the value reaches the ProblemActivity's text view and the text of its share intent.
 */
package id.delta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mod's settings screen (opened from the main screen's drawer) and its problem report screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class DeltaSettingsScreensTest {

    /**
     * Each test gets its own activity, built by AppStart.screen from an explicit intent for
     * SettingsActivity.
     */
    private static SettingsActivity settings() {
        return AppStart.screen(SettingsActivity.class, new Intent(AppStart.application(), SettingsActivity.class)).get();
    }

    @Test
    public void settingsOpensANestedScreenAndBackReturnsToTheList() {
        SettingsActivity settings = settings();
        Fragment list = settings.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(list instanceof SettingsFragment);

        SettingsFragment fragment = (SettingsFragment) list;
        fragment.onPreferenceClick(fragment.findPreference("delta_main_key"));
        // Fragment transactions run later on the main looper, so idling the looper applies the
        // swap before the content frame is read.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.content_frame) instanceof NestedFragment);
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.main_toolbar);
        assertEquals(settings.getString(R.string.title_main), toolbar.getTitle().toString());

        settings.onBackPressed();
        // The back press also runs through the main looper, so the looper is idled before the
        // frame and title are checked again.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        assertEquals(settings.getString(R.string.delta_settings), toolbar.getTitle().toString());
    }

    @Test
    public void reportMenuOpensTheProblemScreenWhichSharesTheStoredProblem() {
        // The value must be stored before the activity exists, since the problem screen reads it
        // when it opens.
        PreferenceManager.getDefaultSharedPreferences(AppStart.application()).edit()
                .putString("delta_problem_key", "crash in chats").commit();
        SettingsActivity settings = settings();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        assertTrue(settings.isFinishing());

        ProblemActivity problem = (ProblemActivity) AppStart.next(settings);
        assertEquals("crash in chats", ((TextView) problem.findViewById(R.id.mProblem)).getText().toString());
        problem.findViewById(R.id.mSend).performClick();
        // The started intent is a chooser, which carries the real ACTION_SEND intent in
        // EXTRA_INTENT, so the test unwraps it first.
        Intent chooser = shadowOf(problem).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("crash in chats", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
