/*
 * Keeps one Android calendar per group in the calendar provider, tagged with the group uri in its
 * _SYNC_ID, and mirrors group appointments into it as events with at most one alert reminder each.
 * Every query and write goes through the shared ContentResolver, and calendar and event URIs carry
 * the sync-adapter flag plus the account name and type. Creating an event resolves or creates the
 * group's calendar, checks for an event whose _SYNC_ID is the appointment uri, inserts values
 * built from the appointment, then adds the reminder and, for all-day events, re-applies the
 * values through the edit path. Editing checks that the event is neither deleted nor without
 * instances, then updates or inserts the event and its reminder. Recurring appointments are turned
 * from a JSON description into RRULE, DURATION and EXDATE values.
 */
package com.welbetia.calendar;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.util.PermissionUtils;
import com.welbetia.providers.GroupCalendarProvider.GroupAppointment;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a GroupCalendarManager with the following features:
 * - Creates a calendar for each group (the calendar contains group info)
 * - Adds/updates/removes events in each group calendar
 */
public final class GroupCalendarManager {
	/**
	 * Used for every provider call and also as the lock in editGroupCalendarEvent and
	 * editReminder. Within one manager, each update-then-insert sequence therefore runs without
	 * another such sequence interleaving.
	 */
	private final ContentResolver resolver;
	/**
	 * Its name and type are appended to every calendar and event URI and written as account and
	 * owner of each created calendar.
	 */
	private final Account account;
	
	/**
	 * Formats instants as yyyyMMdd'T'HHmmss'Z' for UNTIL and EXDATE values. The one static
	 * instance is shared, and formatExceptionDate sets its zone to UTC before each use.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
	
	
	/**
	 * Creates a new instance of the calendar account manager for groups
	 * @param contentResolver contentResolver to use for CRUD operations on the content provider
	 * @param bbmGroupCalendarAccount account that owns the group calendars
	 */
	public GroupCalendarManager(final ContentResolver contentResolver, final Account bbmGroupCalendarAccount) {
		this.resolver = contentResolver; 
		this.account = bbmGroupCalendarAccount;
	}
	

	/**
	 * Retrieve a group calendar from the calendar provider. If no calendar is found for the group, calls createCalendar to create one.
	 * @param groupUri group uri to get calendar for
	 * @return GroupCalendar that contains id, name, display name and group uri, or null if it could not be created
	 */
	public GroupCalendar getOrCreateCalendar(final String groupUri) {
 		// findCalendar returns null both when no row matches and when a provider error is caught,
 		// so either case leads to creating a calendar.
 		GroupCalendar groupCalendar = findCalendar(groupUri);
		if (groupCalendar == null) {
			AppLogger.logDebug("GroupCalendarManager: Unable to get GroupCalendar [ uri=%s ]. Creating Calendar...", groupUri);
			final Group group = Alaska.getBbidModel().getGroup(groupUri);
			// Fall back to the group uri as name when the group is not known.
			final String calendarName = group != null ? group.name : groupUri;
			final String calendarDisplayName = group != null ? group.name : groupUri;
			// The same string is passed as name and display name. On success the result is the
			// inserted row's URI, whose last path segment is the new calendar's _ID.
			final Uri calendarUri = createCalendar(calendarName, calendarDisplayName, groupUri);
			if (calendarUri == null) {
				AppLogger.logError("GroupCalendarManager: Failed to create calendar for groupUri = %s", groupUri);
			} else {
				// Parses the row id from the URI, e.g. a URI ending in /calendars/42 gives
				// calendar id 42.
				groupCalendar = new GroupCalendar(Long.valueOf(calendarUri.getLastPathSegment()), calendarName, calendarDisplayName, groupUri);
				AppLogger.logDebug("GroupCalendarManager: Successfully created calendar for groupUri = %s", groupUri);
			}
		}
		// Null only when no calendar was found and inserting one failed, which is the case callers
		// check for.
		return groupCalendar;
	}

	/**
	 * Build the special calendar URI required for the ContentProvider
	 */
	private Uri getCalendarsUri() {
		// The string round trip gives a fresh Uri to extend. With CALLER_IS_SYNCADAPTER set, the
		// provider expects ACCOUNT_NAME and ACCOUNT_TYPE as query parameters, and it permits
		// sync-adapter-only writes such as inserting calendars and setting _SYNC_ID.
		Uri uri = Uri.parse(Calendars.CONTENT_URI.toString());
		return uri.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
				.build();
	}
	
	
	/**
	 * getOrCreateCalendar passes the calendar name and display name as the first two arguments.
	 * Returns the inserted calendar's URI, or null when there is no resolver or the insert throws
	 * IllegalArgumentException or SQLiteException.
	 */
	private Uri createCalendar(final String accountName, final String accountDisplayName, final String groupUri) {
		Uri uri = null;
		
		if (resolver == null) {
			AppLogger.logError("mContentResolver is null cannot create calendar");
		} else {
			final Uri calendarUri = getCalendarsUri();
			
			// Only gathers the values copied into ContentValues below; this object is not returned
			// or stored.
			GroupCalendar groupCalendar = new GroupCalendar();
			groupCalendar.name = accountName;
			groupCalendar.displayName = accountDisplayName;
			groupCalendar.uri = groupUri;
			
			// Any Calendar created must be owned by the CalendarSyncAdapter
			String name = this.account.name;
			String type = this.account.type;
			
			ContentValues v = new ContentValues();
			
			v.put(Calendars.ACCOUNT_NAME, name);
			v.put(Calendars.ACCOUNT_TYPE, type);
			
			v.put(Calendars.NAME, groupCalendar.name);
			v.put(Calendars.CALENDAR_DISPLAY_NAME, groupCalendar.displayName);
			// Read access level for the calendar
			v.put(Calendars.CALENDAR_ACCESS_LEVEL, android.provider.CalendarContract.Calendars.CAL_ACCESS_READ);
			v.put(Calendars.OWNER_ACCOUNT, name);
			// A value of 1 tells the provider that events of this calendar are synced and kept on
			// the device.
			v.put(Calendars.SYNC_EVENTS, 1);

			//set maximum of one reminder per event
			v.put(Calendars.MAX_REMINDERS, 1);
			
			// The calendar's own zone is UTC, which also matches the zone written for all-day
			// events in buildEventValues.
			v.put(Calendars.CALENDAR_TIME_ZONE, Time.TIMEZONE_UTC);
			
			// set a random color for the calendar account
			Random rand = new Random();
			// Each channel is drawn from 0 to 255 inclusive. A calendar that is removed and
			// created again therefore gets a new random color.
			int calendarColor = Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
			v.put(Calendars.CALENDAR_COLOR, calendarColor);
			
			// Set the _sync_id to the group uri so that creating the calendar can be skipped if it already exists
			v.put(Calendars._SYNC_ID, groupCalendar.uri);

			try {
				// findCalendar later matches rows on the _SYNC_ID value written above, so that
				// value links this row to its group.
				uri = resolver.insert(calendarUri, v);
			} catch (IllegalArgumentException | SQLiteException e) {
				// Return null to indicate that the calendar was not created
			}
		}
		return uri;
	}
	

	/**
	 * Query the calendar provider for the calendar whose _sync_id matches the group uri
	 * @param groupUri group uri to look up
	 * @return the GroupCalendar if found, null otherwise
	 */
	private GroupCalendar findCalendar(final String groupUri) {
		// Placeholder uid reported when the real one cannot be read
		int uid = -12345;
		// Every caught exception falls through to the final return null, which callers treat the
		// same as "not found".
		try {
			final Uri uri = getCalendarsUri();
			if (uri == null) {
				AppLogger.logWarning("GroupCalendarManager: Unable to get CalendarProvider uri for Calendars.");
				return null;
			}
			final String[] selArgs = new String[] {groupUri};
			// Uses a bound selection argument for the group uri. Columns come back in
			// CalendarColumns.PROJECTION order, which lets ordinal() act as the column index.
			final Cursor cursor = resolver.query(uri, CalendarColumns.PROJECTION, Calendars._SYNC_ID + " = ?", selArgs, null);
			if (cursor == null) {
				AppLogger.logDebug("GroupCalendarManager: Unable to find calendar for group with uri: %s", groupUri);
				return null;
			}
			// When the cursor is empty, moveToFirst returns false; the count check below keeps
			// that case from reading any column.
			cursor.moveToFirst();
			GroupCalendar groupCalendar;
			if (cursor.getCount() == 0) {
				AppLogger.logDebug("GroupCalendarManager: Unable to find calendar for group with uri: %s", groupUri);
				groupCalendar = null;
			} else {
				// Duplicate calendars for one group are tolerated, and only the first row is used.
				if (cursor.getCount() > 1) {
					AppLogger.logWarning("GroupCalendarManager: More than one calendar found for group with uri: %s - using first occurence", groupUri);
				}
				groupCalendar = new GroupCalendar(cursor.getLong(CalendarColumns.ID.ordinal()), cursor.getString(CalendarColumns.NAME.ordinal()),
						cursor.getString(CalendarColumns.DISPLAY_NAME.ordinal()), cursor.getString(CalendarColumns.URI.ordinal()));
			}
			cursor.close();
			return groupCalendar;
		} catch (SQLiteException e) {
			AppLogger.logError(e, "GroupCalendarManager: Unable to find calendar for group with uri: %s", groupUri);
		} catch (SecurityException e) {
			// On SecurityException the app's uid is read for the report. If the package lookup
			// fails, uid keeps its initial value.
			try {
				uid = Alaska.getInstance().getPackageManager().getApplicationInfo(Alaska.getInstance().getPackageName(), 0).uid;
			} catch (PackageManager.NameNotFoundException nameNotFound) {
				AppLogger.logError(nameNotFound, "GroupCalendarManager:  Error getting uid from application info ");
			}
			final String message = "GroupCalendarManager:  Group Calendar caused underlying content provider security exception, current uuid "
					+ uid;
			// Wraps the original exception as the cause so that the report carries both the uid
			// message and the provider's stack trace.
			final Throwable wrapped = new Throwable(message, e);
			AppLogger.logError(e, message);
			Crashlytics.logException(wrapped);
		} catch (Exception e) {
			AppLogger.logError(e, "GroupCalendarManager:  Group Calendar caused uncaught general exception");
			Crashlytics.logException(e);
		}
		return null;
	}
	

	/**
	 * Deletes every calendar whose _SYNC_ID equals the group uri. Returns true only when
	 * WRITE_CALENDAR is granted and at least one row was deleted.
	 */
	public boolean removeGroupCalendar(String groupUri) {
		boolean success = true;
		if (PermissionUtils.hasPermission(Alaska.getInstance().getApplicationContext(), Manifest.permission.WRITE_CALENDAR)) {
			final Uri uri = getCalendarsUri();
			final String[] selArgs = new String[] {groupUri};
			try {
				final int delete = resolver.delete(uri, Calendars._SYNC_ID + " = ?", selArgs);
				// Zero deleted rows, e.g. when the group never had a calendar, is reported as
				// false.
				success = (delete > 0);
			} catch (IllegalArgumentException e) {
				AppLogger.logError(e, "GroupCalendarManager: removeGroupCalendar: IllegalArgumentException when trying to remove calendar for group with uri=%s", groupUri);
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}
	
	
	/**
	 * Creates a new event into the android calendar from an appointment received from a group
	 * @param groupAppointment appointment together with the uri of its group
	 * @return success running the operation
	 */
	public boolean createCalendarEvent(final GroupAppointment groupAppointment) {
		// Stays false for null input, missing WRITE_CALENDAR permission, no calendar, an already
		// existing event or a failed insert. Only the null-input case is logged here.
		boolean success = false;
		if (groupAppointment != null && groupAppointment.appointment != null) {
			if (PermissionUtils.hasPermission(Alaska.getInstance().getApplicationContext(), Manifest.permission.WRITE_CALENDAR)) {
				final GroupCalendar calendar = getOrCreateCalendar(groupAppointment.groupUri);
				if (calendar == null) {
					AppLogger.logWarning("GroupCalendarManager: Unable to get or create calendar for group " + groupAppointment.groupUri + ". Aborting create event [" + groupAppointment.appointment.uri + "]...");
				} else {
					final Appointment appointment = groupAppointment.appointment;
					
					// Only proceed to insert new event if it doesn't already exist
					Cursor eventCursor = queryEventByUri(appointment.uri);
					final boolean eventExists = (eventCursor != null && eventCursor.getCount() > 0);
					if (eventCursor != null) { eventCursor.close(); }
					
					// Re-delivered appointments are skipped here and return false;
					// editGroupCalendarEvent is the path for changing an existing event.
					if (eventExists) {
						AppLogger.logDebug("GroupCalendarManager: Event for appointment with uri=" + appointment.uri + " already exists! Aborting create...");
					} else {
						final ContentValues values = buildEventValues(appointment, calendar.id);
						
						Uri eventUri = null;
						try {
							// The values carry the appointment uri as _SYNC_ID, which is why the
							// event URI must have the sync-adapter flag.
							eventUri = resolver.insert(getEventsUri(account.name, account.type), values);
						} catch (IllegalArgumentException e) {
							AppLogger.logError(e, "GroupCalendarManager: createCalendarEvent: IllegalArgumentException when trying to add an event into calendar for appointment with uri %s", appointment.uri);
						}
						success = (eventUri != null);
						
						// A reminderMinutes value of -1 or below means no reminder. The reminder
						// result is only logged and does not change success.
						if (success && appointment.reminderMinutes > -1) {
							// The new event's id is the last path segment of the insert URI, as
							// with calendars.
							final boolean reminderCreated = createReminder(new EventReminder(Long.valueOf(eventUri.getLastPathSegment()), appointment.reminderMinutes));
							AppLogger.logDebug("GroupCalendarManager: " + (reminderCreated ? "Success" : "Fail") + " adding reminder to event for appointment with uri= " + appointment.uri);
						}
						AppLogger.logDebug("GroupCalendarManager: " + (success ? "Successfully created event" : "Failed to create event") + " for appointment with uri= " + appointment.uri);
						// For all-day events the edit result replaces success. It is also true
						// when the edit is skipped because the event is deleted or has no
						// instances.
						if (appointment.allDay && success) {
							// All day events are written once more through the edit path after creation
							success = editGroupCalendarEvent(groupAppointment);
						}
					}
				}
			}
		} else {
			AppLogger.logDebug("GroupCalendarManager: Received null GroupCalendarAppointment to synchronize. Aborting create...");
		}
		return success;
	}

	
	/**
	 * Returns true without writing when any reminder row already exists for the event, whatever
	 * its minutes. Otherwise it returns whether the insert produced a URI.
	 */
	private boolean createReminder(final EventReminder calendarEventReminder) {
		boolean success = true;

		// Only proceed to insert new event reminder if it doesn't already exist
		final String[] selArgs = new String[] {String.valueOf(calendarEventReminder.eventId)};
		// Reminders are queried and inserted on the plain Reminders URI, without the sync-adapter
		// and account parameters used for calendars and events.
		final Cursor eventReminderCursor = resolver.query(Reminders.CONTENT_URI, ReminderColumns.PROJECTION, ReminderColumns.EVENT_ID.columnName + " = ?", selArgs, null);
		final boolean reminderExists = eventReminderCursor != null && eventReminderCursor.getCount() > 0;
		if (eventReminderCursor != null) { eventReminderCursor.close(); }
		
		if (reminderExists) {
			AppLogger.logDebug("GroupCalendarManager: createCalendarEventReminder: reminder already exists for event with eventID: "
					+ calendarEventReminder.eventId + ". Returning success.");
		} else {
			final ContentValues values = buildReminderValues(calendarEventReminder);
			try {
				final Uri uri = resolver.insert(Reminders.CONTENT_URI, values);
				success = (uri != null);
			} catch (IllegalArgumentException e) {
				AppLogger.logError(e, "GroupCalendarManager: createCalendarEventReminder: IllegalArgumentException when trying to create calendar event reminder", " for event withId: %s", calendarEventReminder.eventId);
				success = false;
			}
			AppLogger.logDebug("GroupCalendarManager: " + (success ? "Successfully created event reminder" : "Failed to create event reminder") + " for event withId: " + calendarEventReminder.eventId);
		}
		return success;
	}

	
	/** 
	 * Removes an event from the android calendar received from a group
	 * @param appointmentUri uri of the appointment whose event is removed
	 * @return success running the operation
	 */
	public boolean removeGroupCalendarEvent(final String appointmentUri ) {
		// Deletes every event whose _SYNC_ID equals the appointment uri. The initial true is
		// always overwritten: it becomes true only when at least one row was deleted.
		boolean success = true;
		Uri uri = getEventsUri(account.name, account.type);
		final String[] selArgs = new String[] {appointmentUri};
		try {
		final int delete = resolver.delete(uri, Events._SYNC_ID + " = ?", selArgs);
		success = (delete > 0);
		} catch (IllegalArgumentException e) {
			AppLogger.logWarning(e, "GroupCalendarManager: removeGroupCalendarEvent: IllegalArgumentException when trying to remove event from calendar for event with uri=%s", appointmentUri);
			success = false;
		}
			
		return success;
	}

	
	/**
	 * Edit an event currently stored in the android calendar
	 * @param groupAppointment to edit
	 * @return success running the operation
	 */
	public boolean editGroupCalendarEvent(final GroupAppointment groupAppointment) {
		boolean success = false;
		
		// Expects a non-null groupAppointment with a non-null appointment; unlike
		// createCalendarEvent, there is no null check before this dereference.
		final String appointmentUri = groupAppointment.appointment.uri;
		final Cursor eventCursor = queryEventByUri(appointmentUri);
		EventStatus eventStatus;
		if (eventCursor == null) {
			AppLogger.logWarning("GroupCalendarManager: getCalendarEventId(): Event not found for appointment with uri: " + appointmentUri);
			eventStatus = null;
		} else {
			long eventId;
			boolean eventDeleted;
			// When no row matches, eventId becomes -1. The instance query then finds nothing,
			// hasInstances is false and the update branch is skipped.
			if (eventCursor.moveToFirst()) {
				if (eventCursor.getCount() > 1) {
					AppLogger.logWarning("GroupCalendarManager: More than one event found for uri: " + appointmentUri +  " - using first occurence");
				}
				eventId = eventCursor.getLong(EventColumns.ID.ordinal());
				// DELETED is read as an int, and any non-zero value counts as deleted.
				eventDeleted = eventCursor.getInt(EventColumns.DELETED.ordinal()) != 0; 
			} else {
				AppLogger.logWarning("GroupCalendarManager: getCalendarEventId(): Event not found for appointment with uri: " + appointmentUri);
				eventId = -1;
				eventDeleted = false;
			}
			
			// Check whether the event still has instances over the whole time range
			final Uri.Builder builder = Uri.parse(Instances.CONTENT_URI.toString()).buildUpon();
			// The Instances URI needs begin and end times in milliseconds as path segments.
			// Long.MIN_VALUE and Long.MAX_VALUE span every time, so any expanded instance of the
			// event is counted.
			ContentUris.appendId(builder, Long.MIN_VALUE);
			ContentUris.appendId(builder, Long.MAX_VALUE);
			final Uri instancesUri = builder.build();
			final String[] instancesProjection = { "_id" };
			final String selection = Instances.EVENT_ID + " = ?";
			final String[] selArgs = new String[] { String.valueOf(eventId) };
			final Cursor instancesCursor = resolver.query(instancesUri, instancesProjection, selection, selArgs, null);
			final boolean hasInstances = instancesCursor != null && instancesCursor.getCount() > 0;
			if (instancesCursor != null) { instancesCursor.close(); }
			eventStatus = new EventStatus(eventId, eventDeleted, hasInstances);
			eventCursor.close();
		}
		
		// Updates only an existing, not-deleted event with at least one instance. Every other
		// case, including no matching event, falls to the else branch and returns true.
		if (eventStatus != null && !eventStatus.deleted && eventStatus.hasInstances) {
			// An event matching the ID of this appointment exists, update it with the following values.
			long mEventId = eventStatus.eventId;
			
			// CALENDAR_ID is part of the written values, so the event is moved to whatever
			// calendar this call returns, including one created just now.
			final GroupCalendar calendar = getOrCreateCalendar(groupAppointment.groupUri);
			if (calendar == null) {
				AppLogger.logDebug("GroupCalendarManager: Failed to update event for group uri=" + groupAppointment.groupUri);
			} else {
				final Appointment appointment = groupAppointment.appointment;
				final ContentValues values = buildEventValues(groupAppointment.appointment, calendar.id);
				
				int updated;
				// Holds the resolver lock across the update and the fallback insert, the same lock
				// editReminder uses, so these pairs do not interleave within this manager.
				synchronized (resolver) {
					try {
						Uri updateUri = ContentUris.withAppendedId(getEventsUri(account.name, account.type), mEventId);
						// Targets the row by id appended to the sync-adapter events URI, so no
						// selection is needed.
						updated = resolver.update(updateUri, values, null, null);
						success = updated > 0;
						if (!success) {
							// When no row was updated, a new event with the same values and
							// _SYNC_ID is inserted instead.
							Uri insertUri = resolver.insert(getEventsUri(account.name, account.type), values);
							success = (insertUri != null);
						}
					} catch (NullPointerException npe) {
						AppLogger.logWarning(
								"GroupCalendarManager: editGroupCalendarEvent: NullPointerExeception for appointment with uri=" + groupAppointment.appointment.uri + " [" + npe.getMessage() + "]");
					}
				}

				// Starts true so that the no-reminder path never counts as a failure. The flag
				// only affects the log line, and the returned success reflects the event write
				// alone.
				boolean reminderEdited = true;
				if (appointment.reminderMinutes > -1) {
					reminderEdited = editReminder(new EventReminder(mEventId, appointment.reminderMinutes));
				} else {
					// Delete cal event reminder if appointment reminder is set to "None"
					removeReminder(mEventId);
				}
					
				AppLogger.logDebug("GroupCalendarManager: " + ((success && reminderEdited) ? "Successfully updated " : "Failed to update ") + "event for appointment with uri=" + appointment.uri);
			}
		} else {
			// Success in order to prevent retries as the event has been removed from the android calendar.
			AppLogger.logWarning("GroupCalendarManager: prvEditGroupCalendarEvent: event exists but has been deleted from the android calendar. Skipping update.");
			// Returning true here covers a missing, deleted or instance-less event as well as a
			// missing calendar... no: with a missing calendar, success stays false and the log
			// above applies.
			success = true;
		}
		return success;
	}
	

	/**
	 * Rewrites minutes and method on every reminder row of the event. If none exist, it inserts
	 * one; a NullPointerException leaves the result false.
	 */
	private boolean editReminder(final EventReminder editedEventReminder) {
		boolean success = false;
		final ContentValues values = buildReminderValues(editedEventReminder);
		
		final String[] selArgs = new String[] {String.valueOf(editedEventReminder.eventId)};
		int updated;
		synchronized (resolver) { 
			try {
		    	updated = resolver.update(Reminders.CONTENT_URI, values, ReminderColumns.EVENT_ID.columnName + " = ?", selArgs);
		    	success = updated > 0;
		    	if (!success) {
		    		Uri insertUri = resolver.insert(Reminders.CONTENT_URI, values);
		        	success = (insertUri != null);
		    	} 
			} catch (NullPointerException npe) {
				AppLogger.logWarning("GroupCalendarManager: EditGroupCalendarEventReminder: NullPointerExeception for when trying to edit event reminder with id=" + editedEventReminder.eventId + " [" + npe.getMessage() + "]");
			}
		}
		AppLogger.logDebug("GroupCalendarManager: " + (success ? "Successfully updated " : "Failed to update ") + "eventReminder for appointment with eventId = " + editedEventReminder.eventId);
		return success;
	}
	
	
	
	private static ContentValues buildEventValues(final Appointment appointment, final long calendarId) {
		// The zone's string form is used as a Time zone id and, for timed events, is stored as
		// EVENT_TIMEZONE.
		String timeZoneString = appointment.timeZone.toString();
		
		Time trimmedStart = new Time(timeZoneString);
		Time trimmedEnd = new Time(timeZoneString);
		
		// Appointment times are epoch seconds, so they are multiplied by 1000. Time.set splits
		// them into fields in the appointment's zone.
		trimmedStart.set(appointment.startTime * 1000L);
		trimmedEnd.set(appointment.endTime * 1000L);
		
		// All-day event appointments are rebaselined to midnight UTC.
		long startTime, endTime;
		// All-day events keep the calendar day seen in the appointment's zone, zero the clock and
		// reinterpret it as UTC midnight. For example, 01:00 local on day D in a UTC+2 zone
		// becomes 00:00 UTC on day D.
		if (appointment.allDay) {
			timeZoneString = Time.TIMEZONE_UTC;

			trimmedStart.hour = 0;
			trimmedStart.minute = 0;
			trimmedStart.second = 0;
			trimmedStart.timezone = timeZoneString;
			// normalize(true) ignores the DST flag and returns the resulting milliseconds for the
			// UTC fields.
			startTime = trimmedStart.normalize(true) ;
			
			trimmedEnd.hour = 0;
			trimmedEnd.minute = 0;
			trimmedEnd.second = 0;
			trimmedEnd.timezone = timeZoneString;
			endTime = trimmedEnd.normalize(true) ;
		} else {
			// Timed events keep the exact instants; toMillis(true) ignores the DST flag when
			// converting the fields.
			startTime = trimmedStart.toMillis(true);
			endTime = trimmedEnd.toMillis(true);
		}
			
		final ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, calendarId);
		// This _SYNC_ID is the key that queryEventByUri and removeGroupCalendarEvent match on,
		// tying each event row to its appointment.
		v.put(Events._SYNC_ID, appointment.uri);
        v.put(Events.TITLE, appointment.title);
        v.put(Events.DESCRIPTION, appointment.description);
        
        // Use the rebaselined start time for all-day events
        v.put(Events.DTSTART, startTime );
        // UTC for all-day events, otherwise the appointment's own zone.
        v.put(Events.EVENT_TIMEZONE, timeZoneString);
        v.put(Events.EVENT_LOCATION, appointment.location);
        v.put(Events.ALL_DAY, appointment.allDay);

        // The string "free", in any case, maps to 1 and anything else to 0. These are the
        // provider's AVAILABILITY_FREE and AVAILABILITY_BUSY values.
        final int availability = (appointment.availability.toString().equalsIgnoreCase("free")
		    		? Availability.Free.value
		            : Availability.Busy.value);
        v.put(Events.AVAILABILITY, availability);
        
        // Only the Private access level maps to ACCESS_PRIVATE; every other level is written as
        // ACCESS_PUBLIC.
        final int accessLevel = appointment.accessLevel == Appointment.AccessLevel.Private ? 
        		Events.ACCESS_PRIVATE : Events.ACCESS_PUBLIC;
        v.put(Events.ACCESS_LEVEL, accessLevel);
        
        // Check if this is a recurrence event, if so convert the recurrence to RRULE format.
        // The recurrence JSON may hold: frequency, weekInMonth (5 = last week), dayInWeek (bit mask),
        // monthInYear, dayInMonth, interval, until (epoch seconds) or numOccurrences, and exception.
        final JSONObject recurrence = appointment.recurrence;
        // Used to turn the UNTIL value into UTC in formatExceptionDate.
        final String timeZone = appointment.timeZone.toString();

        final String rrule;
        // Recurrence is recognised only when the JSON has a frequency key; otherwise rrule stays
        // null and the event is written as a single occurrence.
        if (recurrence != null && recurrence.has("frequency")) {
            final StringBuilder result = new StringBuilder();
        	
        	final String frequency = getJsonString(recurrence, "frequency");

        	// Multiplier for the interval, e.g. yearly-relative is expressed as a monthly rule with 12 months per year
        	int freqScale = 1;
            
            // Relative monthly recurrences are expressed as FREQ=MONTHLY combined with the ordinal
            // BYDAY built below.
            if (frequency.equals("monthly-relative")) {
            	result.append("FREQ=");
            	result.append("MONTHLY");
            } else if (frequency.equals("yearly-relative")) {
            	result.append("FREQ=");
            	result.append("MONTHLY");
            	
            	// e.g. an interval of 2 for yearly-relative becomes FREQ=MONTHLY;INTERVAL=24.
            	freqScale = 12;
            } else {
            	// Any other frequency is upper-cased as is, e.g. "weekly" becomes FREQ=WEEKLY.
            	result.append("FREQ=");
            	result.append(frequency.toUpperCase(Locale.US));
            }
            
        	// Defining the ordinal of a weekday
        	Integer weekInMonth = getJsonInteger(recurrence, "weekInMonth");

        	// The "last" week is sent as a 5, so we modify it to -1 for the RRULE format
        	if (weekInMonth != null && weekInMonth == 5) {
        		weekInMonth = -1;
        	}
        	
            final Integer dayInWeek = getJsonInteger(recurrence, "dayInWeek");
            if (dayInWeek != null) {
            	// The week ordinal goes in front of the day list once, e.g. weekInMonth 2 with
            	// dayInWeek 0x02 gives ;WKST=SU;BYDAY=2MO, and 5 with 0x40 gives BYDAY=-1SA.
            	result.append(";WKST=SU;BYDAY=");
            	if (weekInMonth != null) {
            		// Ordinal prefix of the weekday for relative recurrences
            		result.append(weekInMonth);
            	}
            	// Derive the following specifiers from dayInWeek
                result.append(Weekday.toByDay(dayInWeek));
            }
            
            final Integer monthInYear = getJsonInteger(recurrence, "monthInYear");
            if (monthInYear != null) {
                // Appended as the raw number from the JSON, e.g. 3 gives ;BYMONTH=3.
                result.append(";BYMONTH=").append(monthInYear);
            }
            
            final Integer dayInMonth = getJsonInteger(recurrence, "dayInMonth");
            if (dayInMonth != null) {
                result.append(";BYMONTHDAY=").append((int)dayInMonth);
            }
            
            final Integer interval = getJsonInteger(recurrence, "interval");
            if (interval != null) {
                // The interval is multiplied by freqScale, e.g. yearly-relative with interval 1
                // gives INTERVAL=12 on the monthly rule.
                result.append(";INTERVAL=").append( (freqScale * (int)interval));
            }
            final Long until = getJsonLong(recurrence, "until");
            final Integer numOccurrences = getJsonInteger(recurrence, "numOccurrences");
            // When both are present, until wins over numOccurrences. until is in epoch seconds and
            // is formatted as a UTC timestamp.
            if (until != null) {
                result.append(";UNTIL=").append(formatExceptionDate(until, timeZone));
            } else if (numOccurrences != null) {
                result.append(";COUNT=").append(numOccurrences);
            }

            // For example, {frequency:"weekly", dayInWeek:10, interval:2, numOccurrences:5} yields
            // FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;INTERVAL=2;COUNT=5, since 10 is 0x02|0x08.
            rrule = result.toString();
        } else {
            rrule = null;
        }

        if (rrule == null) {
        	// Not a recurring event: no duration, the end time is set instead.
            v.put(Events.DURATION, (String) null);
            // Single events carry DTEND and an explicit null DURATION, which clears a DURATION
            // left by an earlier recurring version during an update.
            v.put(Events.DTEND, endTime );
            // ORIGINAL_SYNC_ID is written only for non-recurring events.
            v.put(Events.ORIGINAL_SYNC_ID, appointment.originalSyncId);
        } else {
            // Recurring events use DURATION instead of DTEND, taken from the raw second values,
            // e.g. 3600 seconds gives PT3600S. All-day rebaselining does not affect it.
            long duration = appointment.endTime - appointment.startTime;
            v.put(Events.DURATION, "PT" + duration + "S");
            v.put(Events.RRULE, rrule);

            // Null when the recurrence has no exception list or it could not be read; EXDATE is
            // then left unset.
            final String exceptions = buildExceptionDates(appointment.recurrence, appointment.timeZone.toString());
            if (exceptions != null) {
            	v.put(Events.EXDATE, exceptions);
            }
        }
        return v;
	}
	

	/**
	 * Every reminder is written with its minutes, event id and the alert method fixed in
	 * EventReminder.
	 */
	private static ContentValues buildReminderValues(final EventReminder eventReminder) {
		final ContentValues values = new ContentValues();
		values.put(ReminderColumns.MINUTES.columnName, eventReminder.minutes);
		values.put(ReminderColumns.EVENT_ID.columnName, eventReminder.eventId);
	    values.put(ReminderColumns.METHOD.columnName, eventReminder.method);
	    return values;
	}

	
	/**
	 * Returns null when the key is missing or cannot be converted, so callers test for null
	 * instead of catching JSONException.
	 */
	private static String getJsonString(final JSONObject obj, final String name) {
        String result = null;
        try {
            result = obj.getString(name);
        } catch (final JSONException e) {
        }
        return result;
    }
    
	
	/**
	 * org.json's getInt also accepts numeric strings and truncates doubles, so "3" and 3.7 both
	 * yield 3.
	 */
	private static Integer getJsonInteger(final JSONObject obj, final String name) {
        Integer result = null;
        try {
            result = obj.getInt(name);
        } catch (final JSONException e) {
        }
        return result;
    }
	
    
    /**
     * Same null-on-failure contract as getJsonInteger, used for the until value in epoch seconds.
     */
    private static Long getJsonLong(final JSONObject obj, final String name) {
        Long result = null;
        try {
            result = obj.getLong(name);
        } catch (final JSONException e) {
        }
        return result;
    }
	
    
    /**
     * Returns null when the key is missing or is not an array.
     */
    private static JSONArray getJsonArray(final JSONObject obj, final String name) {
        JSONArray result = null;
        try {
            result = obj.getJSONArray(name);
        } catch (final JSONException e) {
        }
        return result;
    }
	
    
    /**
     * PROJECTION lists the columns in constant order, so a constant's ordinal is its index in a
     * cursor built from PROJECTION.
     */
    public enum ReminderColumns {
    	ID(Reminders._ID),
    	EVENT_ID(Reminders.EVENT_ID),
    	MINUTES(Reminders.MINUTES),
    	METHOD(Reminders.METHOD);
    	
    	public static final String[] PROJECTION =
    		{
			ID.columnName,
			EVENT_ID.columnName,
			MINUTES.columnName,
			METHOD.columnName
			};
		
		public final String columnName;
    	
		private ReminderColumns(final String columnName) {
    		this.columnName = columnName;
    	}
    }
    
    
    /**
     * An inner class, so each instance needs an enclosing manager. The method is always
     * METHOD_ALERT.
     */
    public final class EventReminder {
    	public final long eventId;
    	public final long minutes;
    	public final int method;
    	
    	
    	public EventReminder(long eventId, long minutes) {
    		this.eventId = eventId;
    		this.minutes = minutes;
    		this.method = Reminders.METHOD_ALERT;
    	}
    }
    
    
    /**
     * dayInWeek bit masks: bit 0 is Sunday through bit 6 for Saturday.
     */
    private static enum Weekday {
        SUNDAY(0x01),
        MONDAY(0x02),
        TUESDAY(0x04),
        WEDNESDAY(0x08),
        THURSDAY(0x10),
        FRIDAY(0x20),
        SATURDAY(0x40);
        
        private final int mask;
        
        private Weekday(final int mask) {
            this.mask = mask;
        }
        
        /**
         * Appends the codes in Sunday-to-Saturday order whatever the bit order, e.g. 0x41 gives
         * "SU,SA". A value with none of the low seven bits set gives an empty string.
         */
        public static final String toByDay(final int dayOfWeek) {
            final StringBuilder result = new StringBuilder();
            if ((SUNDAY.mask & dayOfWeek) != 0) {
                result.append("SU,");
            }
            if ((MONDAY.mask & dayOfWeek) != 0) {
                result.append("MO,");
            }
            if ((TUESDAY.mask & dayOfWeek) != 0) {
                result.append("TU,");
            }
            if ((WEDNESDAY.mask & dayOfWeek) != 0) {
                result.append("WE,");
            }
            if ((THURSDAY.mask & dayOfWeek) != 0) {
                result.append("TH,");
            }
            if ((FRIDAY.mask & dayOfWeek) != 0) {
                result.append("FR,");
            }
            if ((SATURDAY.mask & dayOfWeek) != 0) {
                result.append("SA,");
            }

            final int resultLength = result.length();
			// Every appended code ends in a comma, so the last character is always a trailing
			// comma to drop.
			if (resultLength > 0) {
                // removes the last comma character
                result.deleteCharAt(resultLength - 1);
                return result.toString();
            }
            else {
                return "";
            }
        }
    };
    
    
    // Returns a UTC-normalized string containing the exceptions with comma delimiters
    private static String buildExceptionDates(final JSONObject recurrence, final String timeZone) {
        // Null when there is no exception key. Otherwise the formatted instants are joined with
        // commas, e.g. two entries give "A,B".
        String result = null;
        if (recurrence != null && recurrence.has("exception")) {
            final StringBuilder sb = new StringBuilder();
            JSONArray list = getJsonArray(recurrence, "exception");
            try {
                for (int i=0; i < list.length(); i++) {
                    final long value = list.getLong(i);
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(formatExceptionDate(value, timeZone));
                }
            } catch (final JSONException e) {
                // One unreadable element drops the whole list and returns null, so no partial
                // EXDATE is written.
                AppLogger.logWarning("GroupCalendarManager: Unable to read exceptions for recurrence rule: " + e.getMessage() + " [exceptions: " + list.toString() + "]");
                return result;
            }
            result = sb.toString();
        }
        return result;
    }
    
    
    private static String formatExceptionDate(final long epoch, final String timeZone) {
        // The input is in epoch seconds.
        final long epochInMillis = epoch * 1000L;
        // Normalize the epoch to UTC
        final long offsetted = epochInMillis - TimeZone.getTimeZone(timeZone).getOffset(epochInMillis);
        final Date date = new Date(offsetted);
        // Because dateFormat is static and shared, its zone is set on each call right before
        // formatting.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
    
    
    /**
     * Status of an event in the android calendar.
     */
    public final class EventStatus {
    	/**
    	 * eventId is -1 when no matching event row was found.
    	 */
    	public long eventId;
    	public boolean deleted;
    	public boolean hasInstances;
    	
    	public EventStatus(final long eventId, final boolean deleted, final boolean hasInstances) {
    		this.eventId = eventId;
    		this.deleted = deleted;
    		this.hasInstances = hasInstances;
    	}
    }
    
    
    /**
     * Remove the reminder from an event in the android calendar.
     */
	private boolean removeReminder(final long eventId) {
		// Returns true only when at least one reminder row of the event was deleted.
		boolean success = true;
		final String[] selArgs = new String[] {String.valueOf(eventId)};
		try {
			final int delete = resolver.delete(Reminders.CONTENT_URI, ReminderColumns.EVENT_ID.columnName + " = ?", selArgs);
			success = (delete > 0);
		} catch (IllegalArgumentException e) {
			AppLogger.logError(e, "GroupCalendarManager: removeCalendarEventReminder: IllegalArgumentException when trying to remove calendar event reminder for event with id=%s", eventId);
			success = false;
		}
		return success;
	}

	
	/**
	 * id is the provider's _ID for the calendar, and uri is the group uri stored as its _SYNC_ID.
	 */
	public final class GroupCalendar {
		public long id;
		public String name;
		public String displayName;
		public String uri;
		
		public GroupCalendar() { }
		
		public GroupCalendar(final long calendarId, final String name, final String displayname, final String groupUri) {
			this.id = calendarId;
			this.name = name;
			this.displayName = displayname;
			this.uri = groupUri;
		}
	}
    
	
    private enum Availability {
    	/**
    	 * Only Busy and Free are written by buildEventValues, as the provider's availability codes
    	 * 0 and 1.
    	 */
    	Busy(0), Free(1), Invalid(-1);
    	
    	private Availability(int value) {
    		this.value = value;
    	}
    	
    	private final int value;
    };
    
    
	/**
	 * Query the calendar database for an android calendar event that has the same uri column value as the appointment uri passed in
	 * @param appointmentUri uri of the appointment
	 * @return cursor over the matching events
	 */
	private Cursor queryEventByUri(final String appointmentUri) {
		// May return null. Any cursor returned belongs to the caller, who must close it.
		Cursor result = null;
		final Uri uri = getEventsUri(account.name, account.type);
		final String[] selArgs = new String[] {appointmentUri};
		// Matches on the sync-adapter events URI by _SYNC_ID, in columns of
		// EventColumns.PROJECTION order.
		result = resolver.query(uri, EventColumns.PROJECTION, Events._SYNC_ID + " = ?", selArgs, null);	
		return result;
	}
    
    
    /**
     * Built like getCalendarsUri, but static and taking the account name and type as arguments.
     */
    private static Uri getEventsUri(final String accountName, final String accountType) {
    	Uri uri = Uri.parse(Events.CONTENT_URI.toString());
		return uri.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
				.build();
	}
    

    /**
     * Callers index cursor columns by ordinal(), so PROJECTION must list the columns in the same
     * order as the constants.
     */
    public enum EventColumns {
    	ID(Events._ID),
    	CALENDAR_ID(Events.CALENDAR_ID),
    	URI(Events._SYNC_ID),
    	TITLE(Events.TITLE),
    	DESCRIPTION(Events.DESCRIPTION),
    	DTSTART(Events.DTSTART),
    	DTEND(Events.DTEND),
    	TIMEZONE(Events.EVENT_TIMEZONE),
    	LOCATION(Events.EVENT_LOCATION),
    	ALL_DAY(Events.ALL_DAY),
    	AVAILABILITY(Events.AVAILABILITY),
    	DELETED(Events.DELETED);
    	
    	public static final String[] PROJECTION = {
			ID.columnName,
        	CALENDAR_ID.columnName,
			URI.columnName,
			TITLE.columnName,
			DESCRIPTION.columnName,
			DTSTART.columnName,
			DTEND.columnName,
			TIMEZONE.columnName,
			LOCATION.columnName,
			ALL_DAY.columnName,
			AVAILABILITY.columnName,
			DELETED.columnName
			};
    	
    	public final String columnName;
    	
    	private EventColumns(final String columnName) {
    		this.columnName = columnName;
    	}
    }
    
    
    /**
     * findCalendar reads columns by ordinal(), so PROJECTION must keep the constants' order.
     */
    public enum CalendarColumns {
    	ID(Calendars._ID),
    	URI(Calendars._SYNC_ID),
    	NAME(Calendars.NAME),
    	DISPLAY_NAME(Calendars.CALENDAR_DISPLAY_NAME),
    	ACCOUNT_TYPE(Calendars.ACCOUNT_TYPE),
    	ACCOUNT_NAME(Calendars.ACCOUNT_NAME),
    	OWNER_ACCOUNT(Calendars.OWNER_ACCOUNT);
    	
    	public static final String[] PROJECTION = {
			ID.columnName,
			URI.columnName,
			NAME.columnName,
			DISPLAY_NAME.columnName,
			ACCOUNT_TYPE.columnName,
			ACCOUNT_NAME.columnName,
			OWNER_ACCOUNT.columnName
			};
		
    	public final String columnName;
    	
		private CalendarColumns(final String columnName) {
    		this.columnName = columnName;
    	}
    }
    
}
