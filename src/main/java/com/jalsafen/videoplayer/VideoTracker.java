/*
 * Records analytics events and uploads them on a single background thread, so send returns right
 * away. Each queued task first stores the event's properties as JSON through PlentyCore. It then
 * sends the current visit when that visit is not active, and finally asks the Uploader to send
 * stored events. Each of the three steps has its own try block, so a failure is logged and the
 * next step still runs.
 */
package com.jalsafen.videoplayer;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.PlentyEvent;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.plentycore.storage.Visit;
import com.jalsafen.plentycore.sync.Uploader;

import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoTracker {

    private final Context context;
    private final PlentyApi api;
    private final Gson gson;
    private final PlentyCore core;

    /**
     * One worker thread runs the tasks one at a time, in the order send was called. The blocking
     * get() calls below hold only that thread, never the caller.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public VideoTracker(Context context, PlentyApi api, Gson gson) {
        this.context = context;
        this.api = api;
        this.gson = gson;
        this.core = PlentyCore.getInstance(context.getApplicationContext());
    }

    public void send(final PlentyEvent event) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // serialize the properties as JSON; missing properties become JSON null
                    Map properties = event.properties;
                    String json;
                    // A null property map is written as the JSON literal null, not as an empty
                    // object.
                    if (properties == null) {
                        StringWriter writer = new StringWriter();
                        gson.toJson(JsonNull.INSTANCE, writer);
                        json = writer.toString();
                    } else {
                        StringWriter writer = new StringWriter();
                        // Passing the map's runtime class lets Gson serialize it as its actual
                        // type rather than a raw Map.
                        gson.toJson(properties, properties.getClass(), writer);
                        json = writer.toString();
                    }
                    // Waiting on get() makes sure the new event is stored before the upload steps
                    // below run, so that event can be part of this upload.
                    core.insertEvent(
                            event.name,
                            json
                    ).get();
                } catch (InterruptedException e) {
                    Log.w("SEND", "EKSEPSI Insert Event 1", e);
                } catch (ExecutionException e) {
                    Log.w("SEND", "EKSEPSI Insert Event 2", e);
                }

                try {
                    // The future is untyped, so its result is cast to Visit. A visit is uploaded
                    // only when its active flag is false.
                    boolean active = ((Visit) core.getVisit().get()).active;
                    if (!active) {
                        Uploader.sendVisit(context, core, api).get();
                    }
                } catch (Exception e) {
                    Log.w("SEND", "EKSEPSI Visit", e);

                }

                try {
                    // The value 5 is passed on to Uploader.sendEvents as given. An exception here
                    // only logs and ends this task.
                    Uploader.sendEvents(core, api, 5).get();
                } catch (Exception e) {
                    Log.w("SEND", "EKSEPSI Event", e);
                }
            }
        });
    }
}
