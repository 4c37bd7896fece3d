/*
 * Builds the main settings screen from an XML preference resource and routes taps on its entries
 * to the hosting activity. onAttach requires the host to implement both Callback and Settings.
 * onPreferenceClick then sends a numeric sub-screen id to Callback and a toolbar title to
 * Settings, or opens a dialog or a browser. On create, the stored theme value chooses which one of
 * three theme-specific entries stays on screen. From onResume until onDestroy the fragment watches
 * theme and colour keys and restarts the settings screen when any of them changes.
 */
package id.delta.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.delta.utils.color.Warna;
import id.delta.utils.dialog.Dialogs;
import id.delta.utils.pref.Keys;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;
import id.delta.view.presenter.Settings;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Implemented by the host activity, which receives the id of the nested preference screen to
     * open; onPreferenceClick sends ids 1 to 6.
     */
    public interface Callback {
        void onNestedPreferenceSelected(int key);
    }

    /**
     * The three theme entries are looked up in contentTransFilter, and at most one of them is left
     * on the screen.
     */
    Preference tDark;
    Preference tLight;
    Preference tTrans;
    private Callback mCallback;
    private Settings mSettings;
    private Handler mHandler;
    private Runnable mRunnable;
    int mFilter;
    /**
     * The theme choice parsed from delta_theme_key: 0 keeps the entry under delta_lighttheme_key,
     * 1 keeps the dark one and 2 keeps the translucent one.
     */
    int mTheme;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both interfaces are checked here, so a host that lacks either one fails at attach time
        // instead of on the first click.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Owner must "
                    + "implement URLCallback interface");
        }
        mCallback = (Callback) activity;

        if (!(activity instanceof Settings)) {
            throw new IllegalStateException("Owner must "
                    + "implement Settings interface");
        }
        mSettings = (Settings) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflates the layout that Tools.intLayout finds by name, without attaching it, because
        // the fragment framework adds the returned view to the container itself.
        return inflater.inflate(Tools.intLayout("delta_list_fragment"), container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(Tools.intXml("delta_main_setting"));

        // The about entry shows the app version as its summary; if the version lookup throws
        // NameNotFoundException, the summary stays as the XML defines it.
        Preference prefs = findPreference("delta_about_key");
        prefs.setOnPreferenceClickListener(this);
        try {
            prefs.setSummary("Base v" + Keys.APP_VERSION());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // All of these entries share this fragment as their click listener, and onPreferenceClick
        // tells them apart by key.
        findPreference("delta_message_mod").setOnPreferenceClickListener(this);
        findPreference("delta_text_mod").setOnPreferenceClickListener(this);
        findPreference("delta_avatar_key").setOnPreferenceClickListener(this);
        findPreference("delta_notification_mod").setOnPreferenceClickListener(this);

        findPreference("delta_main_key").setOnPreferenceClickListener(this);
        findPreference("delta_other_key").setOnPreferenceClickListener(this);

        findPreference("delta_channel_key").setOnPreferenceClickListener(this);
        findPreference("delta_reset_key").setOnPreferenceClickListener(this);
        findPreference("delta_update_key").setOnPreferenceClickListener(this);

        // This must run after addPreferencesFromResource, because it finds and removes entries on
        // the screen that call inflates.
        contentTransFilter();
    }


    private void contentTransFilter() {
        tTrans = findPreference("delta_transtheme_key");
        tLight = findPreference("delta_lighttheme_key");
        tDark = findPreference("delta_darktheme_key");
        // The theme is stored as a string, and "0" is used when it is absent; a value other than
        // 0, 1 or 2 matches no branch below, so all three entries stay.
        mTheme = Integer.parseInt(Prefs.getString("delta_theme_key", "0"));

        if (mTheme == 0) {
            PreferenceScreen ps = this.getPreferenceScreen();
            ps.removePreference(tDark);
            ps.removePreference(tTrans);
            ps.addPreference(tLight);
        }
        // Example: a stored "1" gives mTheme 1, so the light and translucent entries are removed
        // and only the dark entry remains.
        if (mTheme == 1) {
            PreferenceScreen ps = this.getPreferenceScreen();
            ps.removePreference(tLight);
            ps.removePreference(tTrans);
            ps.addPreference(tDark);
        }
        if (mTheme == 2) {
            PreferenceScreen ps = this.getPreferenceScreen();
            ps.removePreference(tDark);
            ps.removePreference(tLight);
            ps.addPreference(tTrans);
            // In translucent mode with delta_feedstrans_key on, the primary colour is overwritten
            // with Warna.transPrimer(). This runs in onCreate, before onResume registers this
            // fragment's listener, so this write does not trigger this fragment's own restart.
            if (Prefs.getBoolean("delta_feedstrans_key", false)) {
                Prefs.putInt("delta_primer_key", Warna.transPrimer());
            }

        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the theme choice, the primary or accent colour, or any of the three theme
        // entries restarts the settings activity through Actions.restartSettings; changes to other
        // keys are ignored.
        if (key.equals("delta_theme_key")) {
            Actions.restartSettings(getActivity());
        } else if (key.equals("delta_primer_key")) {
            Actions.restartSettings(getActivity());
        } else if (key.equals("delta_accent_key")) {
            Actions.restartSettings(getActivity());
        } else
        if (key.equals("delta_transtheme_key")) {
            Actions.restartSettings(getActivity());
        } else if (key.equals("delta_darktheme_key")) {
            Actions.restartSettings(getActivity());
        } else if (key.equals("delta_lighttheme_key")) {
            Actions.restartSettings(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here but removed only in onDestroy, so it stays active while
        // the fragment is paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each key is tested on its own, and an entry's key matches at most one branch. Nested
        // screens map as message 1, text 2, notification 3, avatar 4, main 5 and other 6, and the
        // toolbar title is set right after the switch.
        if (preference.getKey().equals("delta_message_mod")) {
            mCallback.onNestedPreferenceSelected(1);
            mSettings.titleToolbar(Tools.getString("title_message_mod"));
        }
        if (preference.getKey().equals("delta_text_mod")) {
            mCallback.onNestedPreferenceSelected(2);
            mSettings.titleToolbar(Tools.getString("title_textmod"));
        }
        if (preference.getKey().equals("delta_avatar_key")) {
            mCallback.onNestedPreferenceSelected(4);
            mSettings.titleToolbar(Tools.getString("title_avatar"));
        }
        if (preference.getKey().equals("delta_notification_mod")) {
            mCallback.onNestedPreferenceSelected(3);
            mSettings.titleToolbar(Tools.getString("title_notifikasi"));
        }
        if (preference.getKey().equals("delta_main_key")) {
            mCallback.onNestedPreferenceSelected(5);
            mSettings.titleToolbar(Tools.getString("title_main"));
        }
        if (preference.getKey().equals("delta_other_key")) {
            mCallback.onNestedPreferenceSelected(6);
            mSettings.titleToolbar(Tools.getString("title_other"));
        }
        if (preference.getKey().equals("delta_about_key")) {
            Dialogs.showDialogAbout(getActivity());
        }
        if (preference.getKey().equals("delta_channel_key")) {
            Actions.startBrowserIntent(Keys.STR_URL_CHANNEL, getActivity());
        }
        if (preference.getKey().equals("delta_reset_key")) {
            Dialogs.showDialogClear(getActivity());
        }
        if (preference.getKey().equals("delta_update_key")) {
            Actions.startBrowserIntent(Keys.STR_URL_UPDATE, getActivity());
        }

        // Returning false marks the click as not consumed, so the preference's default click
        // handling still runs after these actions.
        return false;
    }



    @Override
    public void onPause() {
        super.onPause();
    }

}
