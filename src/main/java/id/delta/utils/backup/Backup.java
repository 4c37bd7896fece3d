/*
 * Copies the app's data directory and its default preferences file to and from a DELTA folder at
 * the root of external storage, and measures, formats and deletes files. Data copies go through
 * this package's AsyncTask, given a direction flag, the source and the target. The preferences
 * copy runs on the calling thread, shows a toast, and restarts the app after a restore.
 */
package id.delta.utils.backup;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import id.delta.utils.tool.Actions;
import id.delta.utils.tool.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Backup and restore of the app data and of the settings (themes) file, to and from the DELTA
 * folder on external storage.
 */
public class Backup {

    static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DELTA");
    }

    static File dataBackup(Context ctx) {
        return new File(backupFolder(), ctx.getPackageName());
    }

    static File themesFile() {
        Context ctx = Tools.getContext();
        // The app's default SharedPreferences file, named after the package.
        return new File(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"),
                ctx.getPackageName() + "_preferences.xml");
    }

    static File themesBackup() {
        return new File(backupFolder(), Tools.getContext().getPackageName() + "_preferences.xml");
    }

    public static void backupData(Context ctx) {
        // The true flag marks a backup; restoreData passes false with source and target swapped.
        new AsyncTask(ctx, true, new File(ctx.getApplicationInfo().dataDir), dataBackup(ctx)).execute();
    }

    // The copy reports a missing backup itself: its error message is shown when it ends.
    public static void restoreData(Context ctx) {
        new AsyncTask(ctx, false, dataBackup(ctx), new File(ctx.getApplicationInfo().dataDir)).execute();
    }

    public static void backupThemes() {
        // The DELTA folder is made first, since FileOutputStream cannot create a missing parent
        // folder.
        backupFolder().mkdirs();
        copyThemes(themesFile(), themesBackup(), false);
    }

    public static void restoreThemes() {
        copyThemes(themesBackup(), themesFile(), true);
    }

    private static void copyThemes(File from, File to, boolean restore) {
        try {
            copyFile(from, to);
            Toast.makeText(Tools.getContext(), Tools.getString("backup_done"), Toast.LENGTH_SHORT).show();
            // The restart comes only after a successful copy; a failure shows the exception's
            // message instead.
            if (restore) {
                Actions.restartApp();
            }
        } catch (IOException e) {
            Toast.makeText(Tools.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the file, which ends the loop; each pass writes
                // only the len bytes just read. The nested finally blocks close the output before
                // the input, even when the copy fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean DeleteDirectory(File dir) {
        // Children go first, depth first, because File.delete fails on a directory that is not
        // empty; the result tells only whether dir itself was deleted.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                DeleteDirectory(new File(dir, children[i]));
            }
        }
        return dir != null && dir.delete();
    }

    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A plain file counts its length; a directory adds up its contents recursively, and one
        // whose listing fails counts 0.
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += getDirSize(file);
            }
        }
        return size;
    }

    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        // The number of whole 1024 steps in size picks the unit. Example: 1536 gives a log ratio
        // of 1.06, so 1 group, and 1536/1024 = 1.5 shows as "1.5 KB"; 1023 gives 0 groups and
        // "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void deleteCache() {
        Context ctx = Tools.getContext();
        File[] dirs = new File[] {ctx.getCacheDir(), ctx.getExternalCacheDir()};
        for (File dir : dirs) {
            // The external cache folder is null when external storage is not available. Only the
            // children are deleted, so both cache folders stay in place.
            if (dir != null && dir.isDirectory()) {
                for (String child : dir.list()) {
                    DeleteDirectory(new File(dir, child));
                }
            }
        }
    }
}
