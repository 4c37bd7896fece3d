package com.welbetia.ads;

import static com.welbetia.ads.AdsModel.browsedEvent;
import static com.welbetia.ads.AdsModel.renderedEvent;
import static com.welbetia.ads.AdsModel.viewedEvent;

import android.content.Context;
import android.os.Looper;

import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdAction;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdContext;
import com.welbetia.util.MainThreadScheduler;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs tracking operations, at most maxConcurrent at once. It skips actions that are already
 * counted or already running for the same adId. Its lists have no locking.
 */
public class AdOperationScheduler {
	
	final static String tag = AdOperationScheduler.class.getName() + ": ";
	
	public interface ActionRecordedListener {
		void onActionRecorded(
				SponsoredAd ad,
				AdAction actionType,
				AdContext adContext,
				boolean isSuccessful);
	}

	private ActionRecordedListener listener;
	protected ArrayList<ImpressionState> impressions;
	protected ArrayList<AdOperation> running;
	protected LinkedList<AdOperation> pending;
	private Context context;
	/**
	 * Operations beyond this count wait in pending and start in FIFO order as others complete.
	 */
	private final static int maxConcurrent = 3;
	protected MainThreadScheduler scheduler;
	
	/**
	 * Initializes a new instance
	 * @param context Context object used to initialize web objects
	 * @param listener ActionRecordedListener that handles events raised by the instance
	 * @param scheduler MainThreadScheduler used to execute operations
	 */
	public AdOperationScheduler(Context context, ActionRecordedListener listener,
			MainThreadScheduler scheduler) {
		this.context = context;
		this.listener = listener;
		this.impressions = new ArrayList<>();
		this.running = new ArrayList<>();
		this.pending = new LinkedList<>();
		this.scheduler = scheduler;
	}
	
	/**
	 * Returns false on any thread other than the main one, including threads without a looper.
	 */
	static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private void removeExpired() {
		ArrayList<ImpressionState> expired = new ArrayList<>();
		// expiresAt is compared in epoch seconds, and an ad expiring exactly now counts as
		// expired. Only impression state is dropped; running and pending operations stay.
		long now = System.currentTimeMillis()/1000;
		
		for (ImpressionState impression : impressions) {
			if (impression.ad.expiresAt <= now) {
				expired.add(impression);
			}
		}
		impressions.removeAll(expired);

	}
	
	/**
	 * Schedule an 'operation' for execution
	 * @param impression The static description of an ad (from the SponsoredAds object) and ads state such as whether or not counting its actions is finished
	 * @param actionType Ad action that needs to be recorded
	 * @param placementHint The context to which this action applies
	 * @param position Location within the set of ads to which this action applies
	 */
	private void enqueueOperation(ImpressionState impression, AdAction actionType,
			AdContext placementHint, int position) {
		
		boolean isDuplicate = false;
		
		// Flags already set on the ad count as recorded, so those actions are not run again.
		if (impression.ad.rendered) {
			impression.renderCounted = true;
		}
		if (impression.ad.viewed) {
			impression.viewCounted = true;
		}
		
		isDuplicate = (isDuplicate
				|| actionType == renderedEvent && impression.renderCounted
				|| actionType == viewedEvent && impression.viewCounted
				|| actionType == browsedEvent && impression.browseCounted);
		
		// Running and pending operations are both checked here.
		for(AdOperation op : running)
		{
			if(op.impression.ad.adId.equals(impression.ad.adId) && op.action == actionType) {
				isDuplicate = true;
				break;
			}
		}
		for(AdOperation op : pending)
		{
			if(op.impression.ad.adId.equals(impression.ad.adId) && op.action == actionType) {
				isDuplicate = true;
				break;
			}
		}
		
		if (isDuplicate) {
			AppLogger.logInfo(tag + "Will not record operation=" + actionType + " for adId=" + impression.ad.adId + " since it's a duplicate");
			return;
		}
		
		AdOperation op = new AdOperation(impression, actionType, placementHint, operationCallback, scheduler, context, position);
		// With three running, the new operation waits at the end of pending until a completion
		// callback starts it.
		if (running.size() >= maxConcurrent) {
			pending.add(op);
			AppLogger.logInfo(tag + "Queued up " + op);
		} else {
			running.add(op);
			scheduler.post(op);
			AppLogger.logInfo(tag + "Scheduled " + op);
		}
	}
	
	/**
	 * Record an action on an ad
	 * @param ad The ad to which the action applies
	 * @param actionType The type of action to be recorded
	 * @param placementHint The context to which this action applies
	 * @param position Location within the set of ads to which this action applies
	 */
	final void recordAction(SponsoredAd ad, AdAction actionType, AdContext placementHint, int position) {
		// Steps run in this order: drop expired state, reject actions other than Rendered, Viewed
		// and Browsed with IllegalArgumentException, skip when there is no script, skip expired
		// ads, then find or create the impression.
		boolean mustRunJavascript = false;
		
		removeExpired();
		
		switch (actionType) {
			case Rendered:
			case Viewed:
			case Browsed: {
				String script = AdConfigs.getJs(ad, actionType);
				// True for a null or empty script. Nothing is recorded and no impression state is
				// created.
				boolean isJsEmpty = !(script != null && !script.isEmpty());
				if (isJsEmpty) {
					AppLogger.logInfo(tag + "JS for adId=" + ad.adId + " action=" + actionType + " is empty; ignoring");
					return;
				}
				mustRunJavascript = true;
				break;
			}
			default: {
				throw new IllegalArgumentException(tag + "Cannot record action="
						+ actionType + " for adId=" + ad.adId + " type="
						+ ad.type + " subtype" + ad.subtype);
			}
		}
		
		// Uses seconds, as in removeExpired, so expiresAt equal to now is already expired.
		long now = System.currentTimeMillis()/1000;
		boolean isExpired = ad.expiresAt <= now;
		
		if (isExpired) {
			AppLogger.logInfo(tag + "Will not record action=" + actionType + " for adId=" + ad.adId + " because ad is expired");
			return;
		}
		
		// find or create the impression state
		ImpressionState impression = null;
		
		// Impressions are matched by adId with a linear scan, keeping one state per adId.
		for (ImpressionState existingImpression : impressions) {
			if (existingImpression.ad.adId.equals(ad.adId)) {
				impression = existingImpression;
				break;
			}
		}
		
		if (impression == null) {
			impression = new ImpressionState(ad);
			impressions.add(impression);
		}
		
		if (mustRunJavascript) {
			enqueueOperation(impression, actionType, placementHint, position);
		}
	}
	
	/**
	 * Success and failure both mark the action counted, so a failed action is not retried for that
	 * impression. Only the listener's isSuccessful flag differs between them.
	 */
	protected AdOperation.OperationCallback operationCallback = new AdOperation.OperationCallback() {

		@Override
		public void onSuccess(AdOperation op) {
			AppLogger
					.logInfo(tag
							+ "Callback received for successful execution of " + op);
			removeExpired();
			
			ImpressionState res = null;
			for (ImpressionState i : impressions) {
				if(op.impression.ad.adId.equals(i.ad.adId)) {
					res = i;
					break;
				}
			}
			
			// res is null when removeExpired has just dropped the impression; then nothing is
			// marked.
			if (res != null) {
				if (op.action == renderedEvent) {
					res.renderCounted = true;
				} else if (op.action == viewedEvent) {
					res.viewCounted = true;
				} else if (op.action == browsedEvent) {
					res.browseCounted = true;
				}
			}
			
			// Removing first frees a slot, so each completion starts at most one pending
			// operation.
			running.remove(op);
			if (running.size() < maxConcurrent) {
				AdOperation queuedOp = pending.poll();
				if (queuedOp != null) {
					running.add(queuedOp);
					scheduler.post(queuedOp);
					AppLogger.logInfo(tag
							+ "Scheduled a queued up operation " + queuedOp);
				}
			} else if (!pending.isEmpty()) {
				AppLogger.logInfo(tag
						+ "Cannot schedule a queued up operation since already running "
						+ running.size() + " operations");
			}
			// listener must be non-null. It is called after the next queued operation has been
			// posted.
			listener.onActionRecorded(op.impression.ad, op.action, op.placement,
					true);
		}

		@Override
		public void onFailure(AdOperation op) {
			AppLogger
					.logInfo(tag
							+ "Callback received for failed execution of " + op);
			removeExpired();
			ImpressionState res = null;
			for (ImpressionState i : impressions) {
				if(op.impression.ad.adId.equals(i.ad.adId)) {
					res = i;
					break;
				}
			}
			
			if (res != null) {
				if (op.action == renderedEvent) {
					res.renderCounted = true;
				} else if (op.action == viewedEvent) {
					res.viewCounted = true;
				} else if (op.action == browsedEvent) {
					res.browseCounted = true;
				}
			}
			
			running.remove(op);
			if (running.size() < maxConcurrent) {
				AdOperation queuedOp = pending.poll();
				if (queuedOp != null) {
					running.add(queuedOp);
					scheduler.post(queuedOp);
					AppLogger.logInfo(tag
							+ "Scheduled a queued up operation " + queuedOp);
				}
			} else if (!pending.isEmpty()) {
				AppLogger.logInfo(tag
						+ "Cannot schedule a queued up operation since already running "
						+ running.size() + " operations");
			}
			listener.onActionRecorded(op.impression.ad, op.action, op.placement,
					false);
		}
	};
}
