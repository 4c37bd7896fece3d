package com.welbetia.network;

import android.os.AsyncTask;

import com.zennonix.ap.Platform;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This class executes 4 requests (2 DNS requests and 2 HTTPS requests) on a background
 * thread.
 */
public final class NetworkTestTask extends AsyncTask<Void, Void, Void> {

    // Default value used when the public IP isn't available
    volatile String publicIp = "Device has no public IP";

    // Callback when all the requests are completed
    ResultCallback listener;

    // An integer describing the connection error code returned by the Platform framework.
    int errorCode;

    /**
     * Constructor
     * @param errorCode Integer describing the connection error code returned by the Platform
     *                  framework.
     */
    public NetworkTestTask(final int errorCode) {
        super();
        this.errorCode = errorCode;
        // The public IP is fetched asynchronously from construction onward; if the reply arrives
        // after the timer fires, the default text is reported.
        Platform.getPublicIp(new Platform.PublicIpCallback() {
            @Override
            public void onComplete(String s) {
                // A null reply keeps the default text, so publicIp never becomes null here.
                if (s != null) {
                    publicIp = s;
                }
            }
        });
    }

    /**
     * The actual method that is executed on a background thread.
     * @param voids Void
     * @return Void
     */
    @Override
    protected Void doInBackground(final Void... voids) {

        // DNS resolve for the SIP host
        final HostnameResolver sipResolver = new HostnameResolver("sip.messaging.example");
        // All four requests run on their own threads at once, and doInBackground does not wait for
        // any of them.
        sipResolver.resolve();

        // DNS resolve for www.google.com
        final HostnameResolver googleResolver = new HostnameResolver("www.google.com");
        googleResolver.resolve();

        // HTTPS request to virtual goods
        final HttpsRequester vgRequester = new HttpsRequester("https://goods.messaging.example/" +
                "goods/v3/virtualgoods?platform=android&country=ca&collectionId=app_services");
        vgRequester.start2();

        // HTTPS request to the app's website
        final HttpsRequester bbmRequester = new HttpsRequester("https://www.messaging.example/appinfo/ver/iOS.json");
        bbmRequester.start2();

        // Max timeout that the network requests have
        long timeoutMillis = TimeUnit.SECONDS.toMillis(60);

        // The requests are executed in separate background threads, so after 60 seconds we
        // assume that all of the requests are finished
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This one-shot timer is no longer needed; its thread ends after this task.
                timer.cancel();
                // Each field holds its finished value or its default, so a request still running
                // at 60 seconds reports its timeout text.
                String sipDnsResult = sipResolver.result;
                String googleDnsResult = googleResolver.result;
                String testHttpResult = vgRequester.result;
                String bbmHttpResult = bbmRequester.result;
                // Only the HTTPS durations are compared; DNS time is not measured. A request still
                // running keeps its 60-second default, which wins here.
                float maxDuration = Math
                        .max(vgRequester.durationSeconds, bbmRequester.durationSeconds);

                // listener must be set before execute. It is called on the Timer thread, not the
                // UI thread.
                listener.onResult(errorCode, sipDnsResult, googleDnsResult, testHttpResult,
                        bbmHttpResult, maxDuration, publicIp);
            }
        }, timeoutMillis);
        // The AsyncTask completes here, well before the results are delivered.
        return null;
    }
}
