/*
 * Declares the Retrofit interface for an analytics server and the Gson body types for a visit and
 * a batch of events. Both endpoints send the visitor and visit ids as the Ahoy-Visitor and
 * Ahoy-Visit headers. ApiFactory builds a client whose converter serialises these records under
 * their SerializedName keys.
 */
package com.jalsafen.plentycore.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.jalsafen.json.GsonHolder;

import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface PlentyApi {

	/**
	 * Posts the whole batch as one JSON array. The leading slash makes the path absolute, so it
	 * resolves against the host root and ignores any path in the base URL.
	 */
	@POST("/events") Call<ResponseBody> events(@Header("Ahoy-Visitor") String visitor, @Header("Ahoy-Visit") String visit,
			@Body List<EventRecord> eventRecords);

	/**
	 * Same header pair as events, but the body is a single visit object.
	 */
	@POST("/ahoy/visits") Call<ResponseBody> visit(@Header("Ahoy-Visitor") String visitor, @Header("Ahoy-Visit") String visit,
			@Body VisitRecord visitRecord);

	/**
	 * platform, os and device_type start with fixed values. The int screen sizes stay 0 unless the
	 * caller sets them.
	 */
	final class VisitRecord {
		@SerializedName("user_id") public Long userId;
		@SerializedName("app_version") public String appVersion;
		@SerializedName("app_name") public String appName;
		@SerializedName("platform") public String platform = "app-android";
		@SerializedName("os_version") public String osVersion;
		@SerializedName("os") public String os = "Android";
		@SerializedName("screen_height") public int screenHeight;
		@SerializedName("screen_width") public int screenWidth;
		@SerializedName("device_type") public String deviceType = "mobile";
	}

	/**
	 * Immutable wire form of one stored event. properties is sent as a nested JSON object, not as
	 * a string.
	 */
	final class EventRecord {
		@SerializedName("id") public final String id;
		@SerializedName("visit_id") public final String visitId;
		@SerializedName("name") public final String name;
		@SerializedName("properties") public final JsonObject properties;
		@SerializedName("time") public final String time;
		@SerializedName("user_id") public final Long userId;

		public EventRecord(String id, String visitId, String name, JsonObject properties, String time, Long userId) {
			this.id = id;
			this.visitId = visitId;
			this.name = name;
			this.properties = properties;
			this.time = time;
			this.userId = userId;
		}
	}

	final class ApiFactory {

		/**
		 * The shared Gson from GsonHolder converts both request bodies and responses. The server is
		 * the setting plenty.base_url, by default the analytics server on this machine.
		 */
		public static PlentyApi create() {
			return new Retrofit.Builder().baseUrl(System.getProperty("plenty.base_url", "http://localhost:8733/")).addConverterFactory(
					GsonConverterFactory.create(GsonHolder.gson)).build().create(PlentyApi.class);
		}

	}
}
