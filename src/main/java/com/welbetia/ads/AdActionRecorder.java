package com.welbetia.ads;

import android.content.Context;
import android.os.Looper;

import com.zennonix.app.UiLogger;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;

/**
 * This class is responsible for recording ad action performed by the user (such as rendered/viewed etc)
 * so it can be issued to the server
 */
public class AdActionRecorder implements AdOperationScheduler.ActionRecordedListener{

	/**
	 * tag used to prefix all entries in the log, to help with readability
	 */
	private static final String LOG_PREFIX = AdActionRecorder.class.getName() + ": ";
	/**
	 * the ad tracking instance
	 */
	protected AdOperationScheduler tracker = null;
	
	/**
	 * The application context
	 */
	protected Context context;

	/**
	 * The scheduler that exposes the ability to run actions on the main thread
	 */
	protected MainThreadScheduler threadRunner;

	/**
	 * required constructor
	 * @param context app context
	 */
	public AdActionRecorder(Context context) {
		super();
		this.context = context;
		// Default the thread runner used by the tracker
		this.threadRunner = HandlerExecutor.getInstance();
	}

	/**
	 * retrieves the ad tracking instance, instantiating it in the process if required
	 * @return the ad tracking instance
	 */
	private AdOperationScheduler getTracker() {
		// The tracker is created on first use with whatever threadRunner holds at that moment.
		// Changes to threadRunner after that call are not seen.
		if (tracker == null) {
			tracker = new AdOperationScheduler(context, this, this.threadRunner);
		}
		return tracker;
	}

	/**
	 * Non-video ads macro: Records a given ad action const on the server and in local storage if it has not
	 * already been recorded before.
	 * The action is not recorded for video ads, as the correct method for recording the video action is to call {@link AdActionRecorder#recordVideoAdAction(SponsoredAd, TrackingEvents.TrackAd.AdAction, TrackingEvents.TrackAd.AdContext, int)}
	 *
	 * @param ad   The ad for which to record the action against.
	 * @param action    The const of the action that has occurred with the ad
	 * @param actionContext The context in which the action occurred to the add
	 */
	public final void recordAction(
	        final SponsoredAd ad,
	        final TrackingEvents.TrackAd.AdAction action,
	        final TrackingEvents.TrackAd.AdContext actionContext
	) throws IllegalStateException {
		// The ad position is fixed at 0 for this entry point.
		recordNonVideoAction(ad, action, actionContext, 0);
	}

	/**
	 * Non-video ads macro: Records a given ad action const on the server and in local storage if it has not
	 * already been recorded before.
	 * The action is not recorded for video ads, as the correct method for recording the video action is to call {@link AdActionRecorder#recordVideoAdAction(SponsoredAd, TrackingEvents.TrackAd.AdAction, TrackingEvents.TrackAd.AdContext, int)}
	 *
	 * @param ad   The ad for which to record the action against.
	 * @param action    The const of the action that has occurred with the ad
	 * @param actionContext The context in which the action occurred to the add
	 * @param adPosition value passed on to the tracker
	 */
	public final void recordNonVideoAction(
	        final SponsoredAd ad,
	        final TrackingEvents.TrackAd.AdAction action,
	        final TrackingEvents.TrackAd.AdContext actionContext,
	        final int adPosition
	) throws IllegalStateException {

		// Video ads are skipped here without dispatching. They are recorded only through
		// recordVideoAdAction.
		if (AdConfigs.isVideoAd(ad)) {
			new StringBuilder().append(LOG_PREFIX).append("Ignoring non-video recordAction for ad id = ").append(ad.adId)
					.append(" since it is a video ad");
			UiLogger.doNothing();
		} else {
			dispatchAction(ad, action, actionContext, adPosition);
		}
	}

	/**
	 * Video ads macro: Records a given video ad action const on the server and in local storage if it has not
	 * already been recorded before.
	 * This method should only be used when recording an action on video ads
	 *
	 * @param ad   The ad for which to record the action against.
	 * @param action    The const of the action that has occurred with the ad
	 * @param actionContext The context in which the action occurred to the add
	 * @param videoWatchedDurationMillis value passed on to the tracker
	 */
	public final void recordVideoAdAction(final SponsoredAd ad, final TrackingEvents.TrackAd.AdAction action, final TrackingEvents.TrackAd.AdContext actionContext, int videoWatchedDurationMillis) throws IllegalStateException {
		/*
		 * Video action tracking should only happen for video ads.
		 */
		if (!AdConfigs.isVideoAd(ad)) {
			UiLogger.logError(LOG_PREFIX + "Unexpected use of recordVideoAdAction for non-video ad id = " + ad.adId);
		} else {
			// The watched duration is passed in the adPosition slot, so the tracker receives it as
			// its position argument.
			dispatchAction(ad, action, actionContext, videoWatchedDurationMillis);
		}
	}

	/**
	 * Records the Inserted action for an ad.
	 *
	 * @param ad the ad to record the action for
	 * @param context the context of the action
	 * @param videoAd if true, the ad is a video ad
	 */
	public static void recordInsertedAction(final SponsoredAd ad, final TrackingEvents.TrackAd.AdContext context, boolean videoAd) throws IllegalStateException {
		// This is static: it records through AdConfigs only and never creates or uses the tracker.
		AdConfigs.recordTypedAdAction(TrackingEvents.TrackAd.AdAction.Inserted, context, ad.adId, videoAd);
	}

	/**
	 * Records the Inserted action based on adObject for tracking purpose.
	 * @param adObject The AdItem object to track
	 * @param videoAd if true, the ad is a video ad
	 *
	 */
	public static void recordInsertedAdInfo(
	        AdItem adObject,
	        boolean videoAd
	) throws IllegalStateException {
		final TrackingEvents.TrackClientAd.TrackClientAdAction action = TrackingEvents.TrackClientAd.TrackClientAdAction.Inserted;
		switch (action) {
			case Inserted:
				AdConfigs.recordClientAdAction(action, adObject, videoAd);
				break;
			case Unspecified:
				// fall thru
			default:
				UiLogger.logError("%sCannot record action=%s", LOG_PREFIX, action);
				break;
		}
	}

	/**
	 * Performs the action if needed, on the appropriate thread
	 * @param ad The ad to perform an action for
	 * @param action The type of action logging
	 * @param actionContext The context
	 * @param adPosition value passed on to the tracker
	 */
	private void dispatchAction(
			final SponsoredAd ad,
			final TrackingEvents.TrackAd.AdAction action,
			final TrackingEvents.TrackAd.AdContext actionContext,
			final int adPosition) throws IllegalStateException {
		// Rendered, Viewed, Browsed and LoadedAndRemovable are each guarded by a flag on the ad.
		// This method only reads those flags and never sets them. Opened has no such guard.
		switch (action) {
			case Rendered:
				if (!ad.renderCounted) {
					// Rendered is recorded only when this check passes. Off the main thread
					// nothing is recorded for this call.
					if (!UiUtils.checkFails(isMainThread(), "Must execute Render tracking event on the main thread")) {
						UiLogger.logInfo(LOG_PREFIX + "Recording action=" + action + " for adId=" + ad.adId);
						AdConfigs.recordAdAction(action, actionContext, ad.adId);
						final AdOperationScheduler tracker = getTracker();
						if (!UiUtils.checkFails(AdOperationScheduler.isMainThread(), "Must execute Render tracking event on the main thread")) {
							UiLogger.logInfo(AdOperationScheduler.tag + "Recording render for adId=" + ad.adId);
							// The tracker always receives the Banner context here, whatever
							// actionContext the caller passed to recordAdAction above.
							tracker.recordAction(ad, AdsModel.renderedEvent, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
						}
					}
				} else {
					new StringBuilder().append(LOG_PREFIX).append("Skipping Rendered event for ").append(ad.adId);
					UiLogger.doNothing();
				}
				break;
			case Viewed:
				if (!ad.viewCounted) {
					UiLogger.logInfo(LOG_PREFIX + "Recording action=" + action + " for adId=" + ad.adId);
					// Viewed is always recorded with the Banner context, so the caller's
					// actionContext is not used for it.
					AdConfigs.recordAdAction(action, TrackingEvents.TrackAd.AdContext.Banner, ad.adId);
					final AdOperationScheduler tracker = getTracker();
					if (!UiUtils.checkFails(AdOperationScheduler.isMainThread(), "Must execute Viewed tracking event on the main thread")) {
						UiLogger.logInfo(AdOperationScheduler.tag + "Recording viewed for adId=" + ad.adId);
						tracker.recordAction(ad, AdsModel.viewedEvent, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
					}
				} else {
					new StringBuilder().append(LOG_PREFIX).append("Skipping Viewed event for ").append(ad.adId);
					UiLogger.doNothing();
				}

				break;
			// Opened has neither a flag guard nor a main-thread check, so every call records it.
			// Rendered and Viewed are still dispatched first, each subject to its own guard.
			case Opened:
				// Record the Rendered and Viewed actions first, if not yet recorded
				dispatchAction(ad, TrackingEvents.TrackAd.AdAction.Rendered, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
				dispatchAction(ad, TrackingEvents.TrackAd.AdAction.Viewed, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
				UiLogger.logInfo(LOG_PREFIX + "Recording action=" + action + " for adId=" + ad.adId + " actionContext=" + actionContext);
				AdConfigs.recordAdAction(action, actionContext, ad.adId);
				break;

			case Browsed:
				if (!ad.browseCounted) {
					if (!UiUtils.checkFails(isMainThread(), "Must execute Browse tracking event on the main thread")) {
						// Record the Rendered and Viewed actions first, if not yet recorded
						dispatchAction(ad, TrackingEvents.TrackAd.AdAction.Rendered, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
						dispatchAction(ad, TrackingEvents.TrackAd.AdAction.Viewed, TrackingEvents.TrackAd.AdContext.Banner, adPosition);
						UiLogger.logInfo(LOG_PREFIX + "Recording action=" + action + " for adId=" + ad.adId + " actionContext=" + actionContext);
						String trackingUrl = AdConfigs.getTrackingUrl(ad, action);
						// With no tracking URL the action is recorded only through AdConfigs. The
						// break leaves the switch, so the tracker is skipped.
						if (StringUtils.isEmpty(trackingUrl)) {
							// Nothing to send through the tracker, only record the action
							AdConfigs.recordAdAction(action, actionContext, ad.adId);
							break;
						}
						final AdOperationScheduler tracker = getTracker();
						if (!UiUtils.checkFails(AdOperationScheduler.isMainThread(), "Must execute Browse tracking event on the main thread")) {
							UiLogger.logInfo(AdOperationScheduler.tag + "Recording browse for adId=" + ad.adId);
							tracker.recordAction(ad, AdsModel.browsedEvent, actionContext, adPosition);
						}
					}
				} else {
					new StringBuilder().append(LOG_PREFIX).append("Skipping Browsed event for ").append(ad.adId);
					UiLogger.doNothing();
				}
				break;
			case LoadedAndRemovable:
				// LoadedAndRemovable never goes through the tracker, and it has no thread check.
				if (!ad.loadedAndRemovable) {
					UiLogger.logInfo(LOG_PREFIX + "Recording action=" + action + " for adId=" + ad.adId);
					AdConfigs.recordAdAction(action, TrackingEvents.TrackAd.AdContext.Banner, ad.adId);
				}
				break;

			// Inserted and Unspecified end up here. Inserted is recorded through
			// recordInsertedAction instead.
			default:
				UiLogger.logError(LOG_PREFIX + "Cannot record action=" + action);
				break;
		}
	}	

	/**
	 * used to determine if the current thread is the main thread
	 * @return true if the current thread is the main thread
	 */
	private static boolean isMainThread(){
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Callback from the tracking class indicating that the action has been recorded to the service by the JS
	 * @param ad The ad for which the action was recorded
	 * @param action The nature of the action performed
	 * @param actionContext The context of where the action was performed
	 * @param wasSuccessful The result of recording the message to the service
	 */
	@Override
	public final void onActionRecorded(SponsoredAd ad, TrackingEvents.TrackAd.AdAction action, TrackingEvents.TrackAd.AdContext actionContext, boolean wasSuccessful) {
		// Only logs the outcome. A failed recording is not retried here.
		UiLogger.logInfo(LOG_PREFIX + "JS action recorded callback fired for adId=" + ad.adId + " action=" + action + " actionContext=" + actionContext + " wasSuccessful=" + wasSuccessful);
	}
}
