package id.delta.utils.error;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import id.delta.activities.ProblemActivity;
import id.delta.utils.pref.Keys;

/**
 * The app's handler of a crash: the crash report is stored ("delta_problem_key", which the
 * settings' Report shows) and the problem screen opens with it, then the handler that was there
 * before handles the crash.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Activity activity;
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionHandler(Activity activity) {
		this.activity = activity;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A handler put in place by an earlier screen is skipped, so they don't chain.
		this.previous = current instanceof ExceptionHandler ? ((ExceptionHandler) current).previous : current;
	}

	/** The report the problem screen shows: the stack trace of the crash. */
	static String report(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			String report = report(throwable);
			// Stored at once (commit), as the process ends next: the settings' Report reads it.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString(Keys.KEY_PROBLEM, report).commit();
			Intent intent = new Intent(activity, ProblemActivity.class);
			intent.putExtra("delta_problem_key", report);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		} finally {
			if (previous != null) {
				previous.uncaughtException(thread, throwable);
			}
		}
	}
}
