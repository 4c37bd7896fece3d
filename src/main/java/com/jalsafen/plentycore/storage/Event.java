/*
 * Immutable row of the Events table. CREATOR wraps a factory that calls the constructor, and
 * MAPPER uses that factory to turn a cursor row into an Event.
 */
package com.jalsafen.plentycore.storage;

public final class Event implements Model {

	public static final Creator<Event> CREATOR = new Creator<>(new EventFactory<Event>() {
		@Override
		public Event create(String uuid, String visitorId, String visitId, String eventName, String time, String json, Long userId) {
			return new Event(uuid, visitorId, visitId, eventName, time, json, userId);
		}
	});

	public static final EventMapper<Event> MAPPER = new EventMapper<>(CREATOR);

	public final String uuid;
	public final String visitorId;
	public final String visitId;
	public final String eventName;
	public final String json;
	public final String time;
	public final Long userId;

	/**
	 * time comes before json here, which matches the column order the mapper reads and passes
	 * through.
	 */
	public Event(String uuid, String visitorId, String visitId, String eventName,
			String time, String json, Long userId) {
		this.uuid = uuid;
		this.visitorId = visitorId;
		this.visitId = visitId;
		this.eventName = eventName;
		this.time = time;
		this.json = json;
		this.userId = userId;
	}
}
