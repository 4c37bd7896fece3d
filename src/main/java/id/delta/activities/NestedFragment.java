/*
 * Shows one of six preference pages inside the settings activity, chosen by an integer key given
 * to newInstance, and wires up that page's behaviour. Depending on the key it adds click handlers
 * for backup, restore and a dialog, shows or hides groups of dependent preferences, and keeps full
 * screen and status bar from both being editable while either is on. Shared preference changes
 * arrive through onSharedPreferenceChanged, which may recreate the activity and calls the host
 * through the Settings interface taken in onAttach. That listener is registered in onResume and
 * removed in onDestroy, together with the avatar ticker.
 */
package id.delta.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.delta.utils.backup.Backup;
import id.delta.utils.chat.Autotext;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;
import id.delta.view.presenter.Settings;

public class NestedFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener{
    
    /**
     * Handles found by key on the loaded page; each is set only by the case that loads the page
     * holding it.
     */
    private Preference dincover,
                       blurcover,
                       covers,
                       avatarType,
                       roundSet,
                       circleSet,
                       grayScale,
                       mFullScreen,
                       mStatusBar,
                       tGeneral,
                       tPrimer,
                       tSecond,
                       tDate,
                       profiletype;
                       
    private Boolean booleanText;
    private Handler mHandler;
    private Runnable mTicker, sTicker, tTicker;
    private String stringAvatarType,
                   stringProfilType;
                   
    private static final String TAG_KEY = "NESTED_KEY";
    private Settings mSettings;

    /**
     * The key is kept in the arguments bundle, which the system restores with the fragment, so
     * onCreate can read it back after a recreation.
     */
    public static NestedFragment newInstance(int key) {
        NestedFragment fragment = new NestedFragment();
        Bundle args = new Bundle();
        args.putInt("NESTED_KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is loaded in onCreate, so all lookups by key run before any view is created.
        preferenceResource();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once if the host cannot receive the fullScreen and navigationBar callbacks used
        // later.
        if(!(activity instanceof Settings)) {
            throw new IllegalStateException("Owner must implement Settings interface");
        }
        mSettings = (Settings) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Tools.intLayout("delta_list_fragment"), container, false);
    }

    private void preferenceResource() {
        // Keys outside 1 to 6 match no case and leave the page empty.
        int key = getArguments().getInt("NESTED_KEY");
        switch(key){
            case 1:
                addPreferencesFromResource(Tools.intXml("delta_main_message"));
                Preference mPrefs = findPreference("delta_bomtext_key");
                mPrefs.setOnPreferenceClickListener(this);
            break;
            
            
            case 2:
                addPreferencesFromResource(Tools.intXml("delta_main_text"));
                contentText();
            break;
                          
            
            case 3:
                addPreferencesFromResource(Tools.intXml("delta_main_notifikasi"));
            break;
            
            
            case 4:
                addPreferencesFromResource(Tools.intXml("delta_main_avatar"));
                contentAvatar();
            break;
            
            
            case 5:
                addPreferencesFromResource(Tools.intXml("delta_main_home"));
            break;
            
            
            case 6:
                addPreferencesFromResource(Tools.intXml("delta_main_other"));
                mFullScreen = findPreference("delta_fullscreen_key");
                mStatusBar = findPreference("delta_statusbar_key");
                
                // With full screen on, the status bar setting is disabled and the other way round;
                // with both off, both stay editable.
                if(Prefs.getBoolean("delta_fullscreen_key", false)) {
                    mStatusBar.setEnabled(false);
                } else {
                    mStatusBar.setEnabled(true);
                }
                
                if(Prefs.getBoolean("delta_statusbar_key", false)) {
                    mFullScreen.setEnabled(false);
                } else {
                    mFullScreen.setEnabled(true);
                }
                final Preference mCache = findPreference("delta_clearcache_key");
                // The summary is the combined size of the internal and external cache directories,
                // formatted by Backup.readableFileSize.
                long size = 0;
                size += Backup.getDirSize(getActivity().getCacheDir());
                size += Backup.getDirSize(getActivity().getExternalCacheDir());
                mCache.setSummary(Backup.readableFileSize(size));
                
                mCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference mPrefs) {
                        Backup.deleteCache();
                        // After deleting, the summary shows 0 rather than a recomputed size;
                        // returning false leaves default click handling in place.
                        mCache.setSummary(String.valueOf(0));
                        return false;
                    }
                });
                
                Preference prefs = findPreference("delta_backupxml_key");
                prefs.setOnPreferenceClickListener(this);
                Preference mRestoTema = findPreference("delta_restorexml_key");
                mRestoTema.setOnPreferenceClickListener(this);
                Preference mBackData = findPreference("delta_backupdata_key");
                mBackData.setOnPreferenceClickListener(this);
                Preference mRestoData = findPreference("delta_restoredata_key");
                mRestoData.setOnPreferenceClickListener(this);
                
            break;
            
        }
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
    	// Each key is tested in its own if; the keys differ, so a click runs only the action for
    	// its own key, and false lets default click handling run too.
    	if (preference.getKey().equals("delta_bomtext_key")) {
		 	Autotext.showDialogBom(getActivity(), 0);
        } if (preference.getKey().equals("delta_backupxml_key")) {			
			Backup.backupThemes();
		}if (preference.getKey().equals("delta_restorexml_key")) {
			Backup.restoreThemes();
		}if (preference.getKey().equals("delta_backupdata_key")) {
			Backup.backupData(preference.getContext());
		}if (preference.getKey().equals("delta_restoredata_key")) {
			Backup.restoreData(preference.getContext());
		}
        return false;
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
        // The activity is recreated before the paired switch is updated; each of these two
        // branches disables the other setting while its own is on.
        if(key.equals("delta_statusbar_key")) {
            getActivity().recreate();
            if(sPrefs.getBoolean("delta_statusbar_key", true)) {
                mFullScreen.setEnabled(false);
            } else {
                mFullScreen.setEnabled(true);
            }
        } else if(key.equals("delta_fullscreen_key")) {
            getActivity().recreate();
            // The host is told the new full screen state through the Settings callback.
            mSettings.fullScreen(sPrefs.getBoolean("delta_fullscreen_key", false));
            if(sPrefs.getBoolean("delta_fullscreen_key", true)) {
                mStatusBar.setEnabled(false);
            } else {
                mStatusBar.setEnabled(true);
            }
        } else if (key.equals("delta_navigationbar_key")) {
        	// Navigation bar changes only recolour the bar through the host, with no recreation.
        	mSettings.navigationBar(sPrefs.getBoolean("delta_navigationbar_key", false));
        } else if (key.equals("delta_textcolor_key")) {
        	getActivity().recreate();
        }
    }      
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so changes made on this page reach
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The handler exists only on the avatar page; removing mTicker stops its once-a-second
        // reposting.
        if (mHandler != null) {
            mHandler.removeCallbacks(mTicker);
        }
    }
    
    private void contentText() {
        tGeneral = findPreference("delta_generaltext_key");
        tPrimer = findPreference("delta_primertext_key");
        tSecond = findPreference("delta_secondtext_key");
        tDate = findPreference("delta_datetext_key");
       
        // The four text colour preferences are shown only while custom text colour is on; this
        // runs once when the page loads, and a later toggle recreates the activity through
        // onSharedPreferenceChanged.
        if(Prefs.getBoolean("delta_textcolor_key", false)){
            PreferenceScreen mPrefs = getPreferenceScreen();
            mPrefs.addPreference(tGeneral);
            mPrefs.addPreference(tPrimer);
            mPrefs.addPreference(tSecond);
            mPrefs.addPreference(tDate);
        } else {
            PreferenceScreen mPrefs = getPreferenceScreen();
            mPrefs.removePreference(tGeneral);
            mPrefs.removePreference(tPrimer);
            mPrefs.removePreference(tSecond);
            mPrefs.removePreference(tDate);
        }
    }
    
    private void contentAvatar() {
        avatarType = findPreference("delta_avatartype_key");
        roundSet = findPreference("delta_roundedset_key");
        circleSet = findPreference("delta_circleview_key");
        grayScale = findPreference("delta_grayscale_key");
        mHandler = new Handler();  
        // Re-reads the stored avatar type and reposts itself, so it keeps running once a second
        // until onDestroy removes it.
        mTicker = new Runnable() {
            public void run() {
                stringAvatarType = Prefs.getString("delta_avatartype_key", "0");
                long now = SystemClock.uptimeMillis();
                // Next run at the start of the next full second
                long next = now + (1000L - now % 1000L);
                mHandler.postAtTime(mTicker, next);
            }
        };
        // Run directly once so stringAvatarType is set before it is tested below.
        mTicker.run();
        // Type "0" hides the rounded, circle and grayscale options; any other value shows them.
        if(stringAvatarType.equals("0")) {
            PreferenceScreen prefscreen = getPreferenceScreen();
            prefscreen.removePreference(roundSet);
            prefscreen.removePreference(circleSet);
            prefscreen.removePreference(grayScale);
        } else {
            PreferenceScreen prefscreen = getPreferenceScreen();
            prefscreen.addPreference(roundSet);
            prefscreen.addPreference(circleSet);
            prefscreen.addPreference(grayScale);
        }
        // Applies the same rule to the value being chosen, before it is saved; returning true lets
        // the new value be stored.
        avatarType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue.toString().equals("0")) {
                    PreferenceScreen prefscreen = getPreferenceScreen();
                    prefscreen.removePreference(roundSet);
                    prefscreen.removePreference(circleSet);
                    prefscreen.removePreference(grayScale);
                } else  {
                    PreferenceScreen prefscreen = getPreferenceScreen();
                    prefscreen.addPreference(roundSet);
                    prefscreen.addPreference(circleSet);
                    prefscreen.addPreference(grayScale);
                }
                return true;
            }
        });
    }
}
