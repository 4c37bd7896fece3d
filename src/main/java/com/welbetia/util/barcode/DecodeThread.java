package com.welbetia.util.barcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennonix.app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes camera preview frames with ZXing. A "decode" message carries a frame
 * (obj: the YUV bytes, arg1/arg2: width/height); the host's handler then gets "decode_succeeded"
 * with the Result, or "decode_failed". A "quit" message ends the thread.
 */
public final class DecodeThread extends Thread {
    private final CaptureHost host;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * @param decodeFormats the formats to look for; null for QR codes and the 1D product and
     *                      industrial formats
     * @param characterSet  the text encoding of the barcodes; null for ZXing's guess
     */
    public DecodeThread(CaptureHost host, Collection<BarcodeFormat> decodeFormats, String characterSet,
            ResultPointCallback resultPointCallback) {
        this.host = host;
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                    BarcodeFormat.EAN_13, BarcodeFormat.UPC_A);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    /** The handler decode requests go to; waits until the thread has started its loop. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                } else if (message.what == R.id.decode) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result result = null;
        if (data != null && width > 0 && height > 0) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no barcode in this frame
            } finally {
                reader.reset();
            }
        }
        Handler hostHandler = host.getHandler();
        if (hostHandler == null) {
            return;
        }
        if (result != null) {
            Message message = Message.obtain(hostHandler, R.id.decode_succeeded, result);
            message.setData(new Bundle());
            message.sendToTarget();
        } else {
            Message.obtain(hostHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
