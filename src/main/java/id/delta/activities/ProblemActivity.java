/*
 * Shows the problem text passed in the intent under delta_problem_key and lets the user share it
 * with the floating button. The toolbar takes its colour from Warna.setWarnaPrimer, and its
 * navigation button acts like back, which opens MainActivity and closes this screen. The menu's
 * restart item opens the clear dialog.
 */
package id.delta.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.activities.MainActivity;

import id.delta.ui.primary.PrimaryFloatingActionButton;
import id.delta.utils.color.Warna;
import id.delta.utils.dialog.Dialogs;
import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;

public class ProblemActivity extends BaliWatchedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Tools.intLayout("delta_problem_activity"));
        final Toolbar mToolbar = (Toolbar) findViewById(Tools.intId("main_toolbar"));
        TextView mProblem = (TextView) findViewById(Tools.intId("mProblem"));
        PrimaryFloatingActionButton mSend = (PrimaryFloatingActionButton)
        findViewById(Tools.intId("mSend"));

        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(Warna.setWarnaPrimer());

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        // A missing extra gives null, which the TextView shows as empty text.
        mProblem.setText(getIntent().getStringExtra("delta_problem_key"));
        mSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// The text is read again from the intent at click time, not from the TextView.
                	Actions.deltaShare(
						ProblemActivity.this, getIntent().getStringExtra("delta_problem_key"));
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the screen that opened this one; it starts MainActivity and
        // finishes this activity.
        Actions.startActivity(this, MainActivity.class);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Tools.getID("delta_menu_report", "menu"), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Item ids are looked up by name through Tools.intId, so they are compared with if rather
        // than a switch on constants.
        if (id == Tools.intId("restart")) {
            Dialogs.showDialogClear(this);
            return true;
        }
        return  super.onOptionsItemSelected(item);
    }
}
