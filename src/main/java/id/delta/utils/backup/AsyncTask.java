/*
 * Copies a file or directory tree from source to target on a background thread, while a
 * non-cancelable horizontal progress dialog counts the files copied. onPreExecute counts entries
 * to set the dialog maximum. doInBackground copies recursively and records success, or the
 * IOException message, in shared fields. onPostExecute then dismisses the dialog, shows a toast
 * and, after a restore, restarts the app. The files passed to execute are ignored; both locations
 * come from the constructor.
 */
package id.delta.utils.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.zennonix.app.Alaska;

import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncTask extends android.os.AsyncTask<File, Integer, Integer> {

    Context ctx;
    /**
     * Set by doInBackground and read by onPostExecute to choose between the done toast and the
     * error message.
     */
    boolean done = false;
    boolean isBackup = false;
    ProgressDialog dialog;
    File sourceLocation;
    File targetLocation;
    /**
     * copied counts only regular files, while max from CountFiles also counts directories. For
     * example, a folder holding two files gives max 3, but copied ends at 2.
     */
    int copied = 0;
    int max = 0;
    String strmsg;
    String strtitle;
    String error = "";

    public AsyncTask(Context ctx, boolean isBackup, File sourceLocation, File targetLocation) {
        this.ctx = ctx;
        this.isBackup = isBackup;
        if (isBackup) {
            this.strmsg = Tools.getString("msg_backup");
            this.strtitle = Tools.getString("title_backup");
        } else {
            this.strmsg = Tools.getString("msg_restore");
            this.strtitle = Tools.getString("title_restore");
        }
        this.dialog = new ProgressDialog(ctx);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setCancelable(false);
        this.dialog.setTitle(strtitle);
        this.dialog.setMessage(strmsg);
        this.sourceLocation = sourceLocation;
        this.targetLocation = targetLocation;
    }

	/**
	 * A recursive count in which every file and every directory, root included, adds one.
	 * listFiles returns null for an unreadable directory, and the NullPointerException that
	 * follows is caught in onPreExecute.
	 */
	void CountFiles(File root){
		if(root.isDirectory()){
			File[] files = root.listFiles();
			
			for(int i=0;i<files.length;i++){
				CountFiles(files[i]);
			}
		}
		
		max++;
	}
	
    /**
     * Every recursive call also tries to create the DELTA folder under external storage; mkdir
     * simply returns false if the folder exists. An existing target directory is passed to
     * Backup.DeleteDirectory before it is recreated with mkdir.
     */
    public void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        File backupPath = Environment.getExternalStorageDirectory();
        StringBuffer allPath = new StringBuffer();
        File mediaStorage = new File(allPath.append(backupPath).append("/DELTA").toString());
        mediaStorage.mkdir();
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            } else {
				Backup.DeleteDirectory(targetLocation);
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                File from = new File(sourceLocation, children[i]);
                File to = new File(targetLocation, children[i]);
                copyDirectory(from, to);
            }

        } else {
            // Streams the file in 1024-byte chunks until read returns -1. The nested finally
            // blocks close the output and then the input, even when a read or write throws.
            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Progress is published only after a whole file has been written, never for
            // directories.
            copied++;
            publishProgress(copied);
        }
    }

    /**
     * Always returns null, because the outcome is passed through the done and error fields
     * instead.
     */
    @Override
    protected Integer doInBackground(File... params) {
        try {
            copyDirectory(sourceLocation, targetLocation);
            done = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            error = ex.getMessage();
            done = false;
        }

        return null;
    }

    /**
     * Runs instead of onPostExecute when onPreExecute cancels the task, so no restart follows a
     * failed count.
     */
    @Override
    protected void onCancelled() {
        Toast.makeText(Alaska.ctx, Tools.getString("backup_error"), Toast.LENGTH_SHORT).show();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        dialog.dismiss();
        if (done) {
            Toast.makeText(Alaska.ctx, Tools.getString("backup_done"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(Alaska.ctx, error, Toast.LENGTH_SHORT).show();
        }

        if (!isBackup) {
            Actions.restartApp();
        }
    }

    /**
     * Runs on the UI thread before doInBackground. If counting throws, the message is saved under
     * the ERROR preference and the task is cancelled, which leads to onCancelled.
     */
    @Override
    protected void onPreExecute() {
        try {
			CountFiles(sourceLocation);
			dialog.setMax(max);
            dialog.show();
        } catch (Exception e) {
			error = e.getMessage();
            Prefs.putString("ERROR", error);
            cancel(true);
        }
    }

    /**
     * values[0] is the running count of copied files sent by publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        dialog.setProgress(values[0]);
    }
}
