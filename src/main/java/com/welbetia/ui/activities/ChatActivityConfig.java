/*
 * Hands each key one of ten rotating bubble styles and keeps that choice for as long as the
 * instance lives, then turns the chosen style into an HTML font template in its header colour.
 * styleFor picks a starting point from the first new key's hash, stores each key's style in a map,
 * and advances a shared cursor through BubbleSide.next(), which cycles from MPC_0 to MPC_9.
 * getStyle goes through styleFor, so calling either one assigns the key a style. styleFor never
 * hands out INCOMING or OUTGOING.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Assigns each key a {@link BubbleSide} consistently for each instance of the
 * application. Each newly encountered key gets the next participant
 * {@link BubbleSide}; after the last one it starts over at the beginning.
 */
public final class ChatActivityConfig {
	/**
	 * Maps keys to {@link BubbleSide}s
	 */
	private final Map<String, BubbleSide> stylesByKey = new HashMap<String, BubbleSide>();
	/**
	 * Style that {@link ChatActivityConfig#styleFor(java.lang.String) styleFor}
	 * hands to the next new key.
	 */
	private BubbleSide currentStyle;

	/**
	 * @param bbPin
	 *            Key to use for identifying the style.
	 * @return The style assigned to the key.
	 */
	public final BubbleSide styleFor(final String bbPin) {
		BubbleSide style;
        // A key seen before gets its stored style back, so the same key always maps to the same
        // style within this instance.
        if (this.stylesByKey.containsKey(bbPin)) {
			style = this.stylesByKey.get(bbPin);

        } else {
			// Only the first new key seeds the cursor; later keys just continue the rotation.
			if (this.currentStyle == null) {
				// INCOMING.ordinal() is 10, the number of MPC styles, so the remainder lies in
				// -9..9 and abs makes it 0..9. For example, a hash of -17 gives -7, then 7, so the
				// first new key starts at MPC_7.
				int index = Math.abs(bbPin.hashCode() % BubbleSide.INCOMING.ordinal());
				if (index < BubbleSide.values().length) {
					this.currentStyle = BubbleSide.values()[index];
				} else {
					this.currentStyle = BubbleSide.MPC_0;
				}
			}
			style = this.currentStyle;
			// The cursor moves on after each assignment: with the cursor at MPC_9, this key gets
			// MPC_9 and the next new key gets MPC_0.
			this.currentStyle = this.currentStyle.next();

			// Storing the style sends any repeat call down the map branch; with ten styles, the
			// eleventh distinct key gets the same style as the first.
			this.stylesByKey.put(bbPin, style);

		}
		return style;
	}

	/**
	 * Each constant bundles the drawable and colour resource ids for one bubble look. The ten MPC
	 * constants rotate, while INCOMING and OUTGOING return themselves from next().
	 */
	public static enum BubbleSide {
		MPC_0(R.drawable.incoming_message_background_0, R.drawable.glympse_marker_incoming_0, R.color.chat_bubble_incoming_0,
				R.color.chat_bubble_header_incoming_0, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_1(R.drawable.incoming_message_background_1, R.drawable.glympse_marker_incoming_1, R.color.chat_bubble_incoming_1,
				R.color.chat_bubble_header_incoming_1, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_2(R.drawable.incoming_message_background_2, R.drawable.glympse_marker_incoming_2, R.color.chat_bubble_incoming_2,
				R.color.chat_bubble_header_incoming_2, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_3(R.drawable.incoming_message_background_3, R.drawable.glympse_marker_incoming_3, R.color.chat_bubble_incoming_3,
				R.color.chat_bubble_header_incoming_3, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_4(R.drawable.incoming_message_background_4, R.drawable.glympse_marker_incoming_4, R.color.chat_bubble_incoming_4,
				R.color.chat_bubble_header_incoming_4, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_5(R.drawable.incoming_message_background_5, R.drawable.glympse_marker_incoming_5, R.color.chat_bubble_incoming_5,
				R.color.chat_bubble_header_incoming_5, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_6(R.drawable.incoming_message_background_6, R.drawable.glympse_marker_incoming_6, R.color.chat_bubble_incoming_6,
				R.color.chat_bubble_header_incoming_6, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_7(R.drawable.incoming_message_background_7, R.drawable.glympse_marker_incoming_7, R.color.chat_bubble_incoming_7,
				R.color.chat_bubble_header_incoming_7, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_8(R.drawable.incoming_message_background_8, R.drawable.glympse_marker_incoming_8, R.color.chat_bubble_incoming_8,
				R.color.chat_bubble_header_incoming_8, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming),
		MPC_9(R.drawable.incoming_message_background_9, R.drawable.glympse_marker_incoming_9, R.color.chat_bubble_incoming_9,
				R.color.chat_bubble_header_incoming_9, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming) {
			// Wraps the rotation from the last MPC style back to MPC_0 instead of stepping onto
			// INCOMING.
			@Override
			public final BubbleSide next() {
				return values()[0];

			}
		},
		INCOMING(R.drawable.incoming_message_background, R.drawable.glympse_marker_incoming, R.color.chat_bubble_incoming,
				R.color.chat_bubble_text_incoming, R.color.chat_bubble_text_incoming,
				R.color.chat_bubble_highlight_incoming, R.color.chat_bubble_status_incoming, R.color.chat_bubble_error_incoming,
				R.color.chat_bubble_alert_text_incoming) {
			@Override
			public final BubbleSide next() {
				return INCOMING;
			}
		},
		OUTGOING(R.drawable.outgoing_message_background, R.drawable.glympse_marker_outgoing, R.color.chat_bubble_outgoing,
				R.color.chat_bubble_text_incoming, R.color.chat_bubble_text_outgoing,
				R.color.chat_bubble_highlight_outgoing, R.color.chat_bubble_status_outgoing, R.color.chat_bubble_error_outgoing,
				R.color.chat_bubble_alert_text_outgoing) {
			@Override
			public final BubbleSide next() {
				return OUTGOING;
			}
		};

		public final int backgroundRes;
		public final int glympseMarkerRes;
		public final int bubbleColorRes;
		public final int headerColorRes;
		public final int textColorRes;
		public final int highlightColorRes;
		public final int statusColorRes;
		public final int errorColorRes;
		public final int alertTextColorRes;

		private BubbleSide(final int backgroundRes, final int glympseMarkerRes, final int bubbleColorRes, final int headerColorRes,
				final int textColorRes, final int highlightColorRes, final int statusColorRes, final int errorColorRes,
				final int alertTextColorRes) {
			this.backgroundRes = backgroundRes;
			this.glympseMarkerRes = glympseMarkerRes;
			this.bubbleColorRes = bubbleColorRes;
			this.headerColorRes = headerColorRes;
			this.textColorRes = textColorRes;
			this.highlightColorRes = highlightColorRes;
			this.statusColorRes = statusColorRes;
			this.errorColorRes = errorColorRes;
			this.alertTextColorRes = alertTextColorRes;

		}

		/**
		 * Steps to the constant declared right after this one. Only MPC_0 to MPC_8 reach it,
		 * because the other three override it, so the index never runs past the end of values().
		 */
		public BubbleSide next() {
			return values()[ordinal() + 1];
		}
	}

	/** How a participant is written in the chat's texts: in the colour of their bubbles' header. */
	public static final class Style {
		/**
		 * The style chosen for the key, kept alongside the format so callers can still read its
		 * other resource ids.
		 */
		public final BubbleSide side;
		/** HTML with "%s" where the (encoded) name goes. */
		public final String nameFormat;

		/**
		 * Package-private, so other classes in this package or getStyle create Style values.
		 */
		Style(final BubbleSide side, final String nameFormat) {
			this.side = side;
			this.nameFormat = nameFormat;
		}
	}

	public final Style getStyle(final String key) {
		final BubbleSide side = styleFor(key);
		// The header colour with its alpha byte masked off: 0xFF1A2B3C becomes 0x1A2B3C.
		final int color = com.zennonix.app.Alaska.getInstance().getResources().getColor(side.headerColorRes) & 0xFFFFFF;
		// %06X pads the colour to six hex digits and %%s leaves a literal %s, so that colour
		// yields <font color="#1A2B3C">%s</font>.
		return new Style(side, String.format("<font color=\"#%06X\">%%s</font>", color));
	}
}
