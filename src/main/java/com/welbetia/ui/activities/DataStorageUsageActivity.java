package com.welbetia.ui.activities;

import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbetia.bali.ui.main.base.BaseActivity;
import com.zennonix.app.R;

import java.io.File;

/**
 * How much of the device's storage the app uses, opened from the general settings: its files and
 * its cache.
 */
public final class DataStorageUsageActivity extends BaseActivity {

    /** The bytes of the files under dir (0 for a missing directory). */
    static long sizeOf(File dir) {
        if (dir == null || !dir.exists()) {
            return 0L;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long total = 0L;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.data_storage_usage_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView files = new TextView(this);
        files.setText(getString(R.string.data_storage_usage_files, Formatter.formatFileSize(this, sizeOf(getFilesDir()))));
        TextView cache = new TextView(this);
        cache.setText(getString(R.string.data_storage_usage_cache, Formatter.formatFileSize(this, sizeOf(getCacheDir()))));
        layout.addView(files);
        layout.addView(cache);
        setContentView(layout);
    }
}
