/*
 * Shows a QR code and hands scans back to its caller. onCreate either starts the scanner at once
 * in scan mode, or renders barcodeContents as text and as a QR bitmap. The scan button starts the
 * same scanner from the shown screen. onActivityResult turns a successful scan into this
 * activity's own OK result and copies the group extras when a group was given. The PIN comes from
 * the injected DataStore, or from the main model when none was injected.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.DataStore;
import com.welbetia.util.ShareHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the barcode of the user's PIN, of a group or of a channel ("barcode_mode" "show") and
 * scans another one with the camera screen ("scan", or the scan button). What was scanned goes
 * back to the caller as "SCAN_RESULT", with the group extras the caller gave.
 */
public class CaptureBarcodeActivity extends BaliWatchedActivity {

    /**
     * The request code onActivityResult uses to pick out the scanner's result.
     */
    private static final int SCAN_REQUEST = 1;
    /**
     * Width and height in pixels asked of the QR writer.
     */
    private static final int BARCODE_SIZE = 480;

    ShareHelper shareHelper;
    DataStore userRepository;
    ContactStore requestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        setContentView(R.layout.activity_capture_barcode);
        findViewById(R.id.capture_barcode_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        // Runs only on first creation, so a recreated screen does not open a second scanner.
        if (savedInstanceState == null && "scan".equals(getIntent().getStringExtra("barcode_mode"))) {
            startScan();
            return;
        }
        String contents = barcodeContents();
        ((TextView) findViewById(R.id.capture_barcode_text)).setText(contents);
        if (!TextUtils.isEmpty(contents)) {
            try {
                ((ImageView) findViewById(R.id.capture_barcode_image)).setImageBitmap(encode(contents));
            } catch (WriterException e) {
                AppLogger.logError(e, "barcode not made");
            }
        }
    }

    /**
     * A group's barcode holds its link, a channel's its id, the user's own the PIN.
     */
    final String barcodeContents() {
        Intent intent = getIntent();
        if (intent.hasExtra("group_uri")) {
            // The group's uri with "group/" in front, so group_uri "abc" gives "group/abc". A
            // group takes precedence over a channel when both extras are present.
            return "group/" + intent.getStringExtra("group_uri");
        }
        if (intent.hasExtra("bbm_channel_uri")) {
            return intent.getStringExtra("bbm_channel_uri");
        }
        DataStore store = userRepository != null ? userRepository : Alaska.getMainModel();
        return store.getLocalPin();
    }

    static Bitmap encode(String contents) throws WriterException {
        // The matrix dimensions are read back below instead of being assumed to equal
        // BARCODE_SIZE.
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, BARCODE_SIZE, BARCODE_SIZE);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major fill: cell (x, y) lands at y * width + x, so with width 480 cell (2,
                // 1) is index 482. Set cells are black and the rest white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void startScan() {
        // as TeamChatSetupActivity starts it: the scan action, and the barcode to show beside the camera
        startActivityForResult(new Intent(this, TeamChatBarcodeActivity.class).setAction("com.google.zxing.client.android.SCAN")
                .putExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS", barcodeContents()), SCAN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST) {
            return;
        }
        // A successful scan with data becomes this screen's OK result carrying the scanned text,
        // and the screen closes.
        if (resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("SCAN_RESULT", data.getStringExtra("SCAN_RESULT"));
            if (getIntent().hasExtra("group_uri")) {
                result.putExtra("group_invite", true);
                result.putExtra("group_uri", getIntent().getStringExtra("group_uri"));
                result.putExtra("group_name", getIntent().getStringExtra("group_name"));
            }
            setResult(RESULT_OK, result);
            finish();
        } else if ("scan".equals(getIntent().getStringExtra("barcode_mode"))) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
