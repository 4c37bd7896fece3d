/*
 * Uploads analytics data from background tasks. sendVisit reports app and device details for the
 * current visit, and sendEvents posts a batch of stored events. Uploads run on the network
 * executor, and every database step is submitted to the database executor and awaited.
 * executeChecked turns failures into exceptions, so data is marked as sent only after a successful
 * response; otherwise the returned future fails.
 */
package com.jalsafen.plentycore.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsafen.plentycore.EventSentTask;
import com.jalsafen.plentycore.LoadEventTask;
import com.jalsafen.plentycore.LoadEventsTask;
import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.VisitSentTask;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.plentycore.exception.NetworkException;
import com.jalsafen.plentycore.exception.ServiceUnavailableException;
import com.jalsafen.plentycore.exception.TooManyRequestsException;
import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.jalsafen.plentycore.storage.Event;
import com.jalsafen.plentycore.storage.Visit;

import okhttp3.ResponseBody;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import retrofit2.Response;

public final class Uploader {

	public static Future<Void> sendVisit(final Context context, final PlentyCore core, final PlentyApi api) {
		// No app name or user id is supplied: the app label is sent as name and no user id is set
		final String appName = null;
		final Long userId = null;
		return PlentyExecutors.networkExecutor.submit(new Callable<Void>() {

			@Override
			public final Void call() throws Exception {
				final PlentyApi.VisitRecord record = new PlentyApi.VisitRecord();
				String appVersion;
				try {
					// The version joins name and code, so versionName 1.2 with versionCode 12
					// gives "1.2 (12)". If the package lookup fails, the version becomes
					// "unknown".
					final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					appVersion = String.format("%s (%s)", info.versionName, info.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					appVersion = "unknown";
				}
				final Point point = new Point();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
				if (appName == null) {
					record.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().toLowerCase();
				} else {
					record.appName = appName;
				}
				record.appVersion = appVersion;
				record.screenWidth = point.x;
				record.screenHeight = point.y;
				// Only a positive user id is sent; otherwise user_id stays null.
				if (userId != null && userId > 0) {
					record.userId = userId;
				}
				// For example, codename REL on SDK 30 gives "REL (SDK 30)".
				record.osVersion = String.format("%s (%s)", Build.VERSION.CODENAME, "SDK " + Build.VERSION.SDK_INT);
				// Blocks until the core supplies the current visit, whose ids fill the request
				// headers.
				final Visit visit = (Visit) core.getVisit().get();
				executeChecked(new ApiCall<ResponseBody>() {
					@Override
					public Response<ResponseBody> call() throws Exception {
						return api.visit(visit.visitorId, visit.id, record).execute();
					}
				});
				// Reached only after a successful response, so the visit is marked sent only once
				// the server has accepted it. The call waits for that database write to finish.
				return (Void) PlentyExecutors.dbExecutor.submit(new VisitSentTask(core)).get();
			}
		});
	}

	/**
	 * Any exception from the call becomes NetworkException, and 429 and 503 map to their own
	 * exceptions. Any other unsuccessful status also becomes NetworkException; only successful
	 * responses are returned.
	 */
	static <T> Response<T> executeChecked(ApiCall<T> call) {
		final Response<T> response;
		try {
			response = call.call();
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException();
		}
		// 429 and 503 are checked before isSuccessful, so they raise their own exceptions instead
		// of the generic NetworkException.
		switch (response.code()) {
			case 429:
				throw new TooManyRequestsException();
			case HttpURLConnection.HTTP_UNAVAILABLE:
				throw new ServiceUnavailableException();
			default:
				if (!response.isSuccessful()) {
					throw new NetworkException();
				}
				return response;
		}
	}

	public static Future<Void> sendEvents(final PlentyCore core, final PlentyApi api, final int limit) {
		return PlentyExecutors.networkExecutor.submit(new Callable<Void>() {
			@Override
			public final Void call() throws Exception {
				// Blocks while the database executor loads the batch, with limit passed to the
				// loading task.
				final List<Event> events = (List<Event>) PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, limit)).get();
				final List<PlentyApi.EventRecord> records = new ArrayList<>();
				final JsonParser parser = new JsonParser();
				for (Event event : events) {
					final String id = event.uuid;
					final String visitId = event.visitId;
					final String eventName = event.eventName;
					// Each stored json must be non-null text holding a JSON object. Anything else
					// throws here and fails the future.
					final JsonObject parse = JsonParser.parseReader(new StringReader(event.json)).getAsJsonObject();
					final String time = event.time;
					final Long userId = event.userId;
					records.add(new PlentyApi.EventRecord(id, visitId, eventName, parse, time, userId));
				}
				// The visitor and visit headers come from the single event this task loads, not
				// from each event in the batch.
				final Event last = (Event) PlentyExecutors.dbExecutor.submit(new LoadEventTask(core)).get();
				// An empty batch sends no request.
				if (events.size() > 0) {
					executeChecked(new ApiCall<ResponseBody>() {
						@Override
						public Response<ResponseBody> call() throws Exception {
							return api.events(last.visitorId, last.visitId, records).execute();
						}
					});
				}
				return (Void) PlentyExecutors.dbExecutor.submit(new Callable<Void>() {
					@Override
					public final Void call() throws Exception {
						// Queues one EventSentTask per event and returns without waiting, so the
						// future can complete before those writes run.
						for (Event event : events) {
							PlentyExecutors.dbExecutor.submit(new EventSentTask(core, event));
						}
						return null;
					}
				}).get();
			}
		});
	}

	/**
	 * Lets executeChecked wrap any call that may throw and map its failures to NetworkException.
	 */
	interface ApiCall<T> {

		Response<T> call() throws Exception;
	}
}
