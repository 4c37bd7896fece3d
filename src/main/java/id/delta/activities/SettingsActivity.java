/*
 * Hosts the settings screens: a top-level SettingsFragment, plus a NestedFragment for each
 * sub-page picked through onNestedPreferenceSelected, stacked on the fragment back stack. Back
 * pops one sub-page and resets the title, or from the top level returns to MainActivity. The
 * activity also implements the Settings callbacks that nested pages use to change the full-screen
 * flag and navigation bar colour, and handles the about, report, share, restart and restore menu
 * items.
 */
package id.delta.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.activities.MainActivity;

import id.delta.utils.color.Warna;
import id.delta.utils.dialog.Dialogs;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;
import id.delta.view.presenter.Settings;

public class SettingsActivity extends BaliWatchedActivity implements SettingsFragment.Callback, Settings
{
	private static final String TAG_NESTED = "TAG_NESTED";
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Tools.intLayout("delta_settings_activity"));
		setupToolbar();
		// The settings dialog is shown on every create, including after recreate.
		Dialogs.showDialogSettings(this);
		// After a recreation the fragment manager restores the existing fragment, so adding it
		// only on a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			getFragmentManager()
				.beginTransaction()
				.add(Tools.intId("content_frame"), new SettingsFragment())
				.commit();
		}
	}

	private void setupToolbar() {
		mToolbar = (Toolbar) findViewById(Tools.intId("main_toolbar"));
		setSupportActionBar(mToolbar);
		mToolbar.setBackgroundColor(Warna.setWarnaPrimer());
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
	}

	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			// With no sub-page on the stack, back leaves settings by starting MainActivity and
			// finishing.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			getFragmentManager().popBackStack();
			// The title is reset because sub-pages can change it through titleToolbar.
			mToolbar.setTitle(Tools.getString("delta_settings"));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Tools.getID("delta_menu_settings", "menu"), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == Tools.intId("about")) {
			Dialogs.showDialogAbout(this);
			return true;
		}

		if (id == Tools.intId("report")) {
			// An empty string is passed when no problem text is stored, and this activity finishes
			// after starting the report screen.
			startActivity(new Intent(this, ProblemActivity.class)
				.putExtra("delta_problem_key", Prefs.getString("delta_problem_key", "")));
			finish();
			return true;
		}

		if (id == Tools.intId("share")) {
			Actions.deltaShare(this, Tools.getString("share_content"));
			return true;
		}
		
		if (id == Tools.intId("restart")) {
			Actions.restartApp();
			return true;
		}
		
		if (id == Tools.intId("restore")) {
			Dialogs.showDialogClear(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNestedPreferenceSelected(int key) {
		getFragmentManager()
			.beginTransaction()
			.replace(Tools.intId("content_frame"), NestedFragment.newInstance(key), TAG_NESTED)
			.addToBackStack(TAG_NESTED)
			.commit();
	}

	@Override
	public void titleToolbar(String title) {
		mToolbar.setTitle(title);
	}

	@Override
	public void navigationBar(boolean navigationbar) {
		// The navigation bar colour can only be set from Lollipop on; off gives black and on gives
		// the primary colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!navigationbar) {
				getWindow().setNavigationBarColor(Color.BLACK);
			} else {
				getWindow().setNavigationBarColor(Warna.setWarnaPrimer());
			}
		}
	}

	@Override
	public void fullScreen(boolean fullscreen) {
		if (fullscreen) {
			// Value and mask are the same flag, so only that flag is set; the opposite flag from
			// an earlier call stays as it was.
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
	}
}
