package com.zennonix.app.PYK;

import android.os.Handler;
import android.os.Looper;

import com.welbetia.contacts.LocalContacts;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the device's contacts for PYK matching: upload() sends, on a thread of its own, the name
 * and phone numbers of each contact of the address book to the PYK service (the setting
 * pyk.base_url, by default this machine), and the people it answers with (name, the number or
 * address matched, and the registration id of those on the messenger) become the suggestions.
 * A failed upload keeps the suggestions held.
 */
public class PykUploader {
    private final PykConfig config;

    public PykUploader(PykConfig config) {
        this.config = config;
    }

    public void upload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Contact2> found = send();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            config.setItems(found);
                        }
                    });
                } catch (IOException | JSONException e) {
                    AppLogger.logError(e, "PYK upload failed");
                }
            }
        }, "PykUploader").start();
    }

    private static List<Contact2> send() throws IOException, JSONException {
        JSONArray contacts = new JSONArray();
        for (LocalContact local : LocalContacts.read(Alaska.getInstance())) {
            contacts.put(new JSONObject().put("name", local.name).put("phoneNumbers", new JSONArray(local.phoneNumbers)));
        }
        Request request = new Request.Builder().url(System.getProperty("pyk.base_url", "http://localhost:8734/pyk/") + "upload")
                .post(RequestBody.create(MediaType.parse("application/json"), new JSONObject().put("contacts", contacts).toString()))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("PYK service answered " + response.code());
            }
            JSONArray people = new JSONObject(response.body().string()).getJSONArray("people");
            List<Contact2> found = new ArrayList<Contact2>();
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                Contact2 contact = new Contact2();
                contact.name = person.optString("name");
                contact.address = person.optString("address");
                contact.addresses.add(contact.address);
                contact.regId = person.optLong("regId");
                found.add(contact);
            }
            return found;
        }
    }
}
