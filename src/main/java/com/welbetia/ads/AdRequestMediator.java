/*
 * Runs an ad waterfall, an ordered list of requesters with one per ad source, which are tried in
 * turn for each opportunity until one serves it or the list ends. A polling monitor reads the
 * global ad settings and the waterfall JSON for the post or chat-list mode. It reuses matching
 * requesters, creates new ones and stops those no longer listed. requestAd starts each opportunity
 * at index 0: server requesters send it to the backend and wait for cookie-tagged success or error
 * events, while client requesters load through AdMob, Facebook or InMobi via a ClientAdLoader. A
 * requester that cannot serve calls handleLoadFailure, whose listener forwards the same
 * opportunity to the next index and acknowledges it once the list is exhausted. saveState writes
 * per-provider backoff to a Bundle, and the monitor applies saved values to the requesters it
 * builds when restoringState is set.
 */
package com.welbetia.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdConfigs.AdSizeType;
import com.welbetia.ads.ImageFetchListener.FetchError;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackClientAdResponse;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.AdCacheCleaner;
import com.welbetia.util.AdMobBannerEntry;
import com.welbetia.util.AdPool;
import com.welbetia.util.AdSetting;
import com.welbetia.util.AdViewPool;
import com.welbetia.util.InMobiBannerAd;
import com.welbetia.util.InMobiNativeAd;
import com.welbetia.util.InMobiStrandAd;
import com.welbetia.util.JsonUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.inmobi.sdk.InMobiSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestMediator {

	/**
	 * Holds the opportunity id most recently reported as served; it is set by
	 * ClientAdRequester.onAdLoaded and by the post and chat-list success events, never by
	 * requestAd.
	 */
	public String lastOpportunityId;
	/**
	 * Id of the current opportunity; requestAd assigns a fresh UUID, and the server-side error
	 * handlers overwrite it with the id their event carries before failover continues.
	 */
	public String opportunityId;
	/**
	 * Per-provider backoff state in the JSON shape saveState writes; every parse that completes
	 * sets it back to null, so it is applied at most once.
	 */
	public JSONArray savedAdProviderSettings;
	/**
	 * When true together with a non-empty savedAdProviderSettings, new or updated AdMob and
	 * Facebook requesters take their backoff index and time from the saved entries; the same parse
	 * resets it to false.
	 */
	public boolean restoringState;
	public final String logPrefix;
	/**
	 * Key of the waterfall JSON inside adUISettings and of the saved state in the Bundle:
	 * clientWaterfallChatList for CHAT_LIST, clientWaterfall otherwise.
	 */
	public final String waterfallSettingKey;

	/**
	 * Seconds read from adUISettings, 0 if absent, and passed to every ClientAdLoader through
	 * setTimeout, both at construction and on each updateSettings.
	 */
	private int requestTimeoutInSec;
	private boolean started;
	/**
	 * Load time given to the constructor; every ClientAdLoader this mediator builds receives it.
	 */
	private final long startTime;
	private RequestType requestType;

	/**
	 * Static, so InMobiSdk.init runs at most once per process across all mediators; the value is
	 * also passed along with server-side post requests.
	 */
	private static boolean inMobiInitialized = false;

	/**
	 * Chooses the waterfall key, the server request family and the allowed sources: CHAT_LIST
	 * waterfalls keep only serverWaterfall entries.
	 */
	public static enum RequestType {
		POST, CHAT_LIST
	}

	/**
	 * Keys read from adUISettings and from each waterfall entry; backoffTime, backoffIndex and
	 * backoffTable also make up the saved per-provider state that is restored later.
	 */
	private final String requestTimeoutInSecKey = "requestTimeoutInSec";
	private final String clientWaterfallKey = "clientWaterfall";
	private final String clientWaterfallChatListKey = "clientWaterfallChatList";
	private final String publisherIdKey = "publisherId";
	private final String backoffTimeKey = "backoffTime";
	private final String backoffIndexKey = "backoffIndex";
	private final String backoffTableKey = "backoffTable";
	private final String enablePreloadImagesKey = "enablePreloadImages";

	/**
	 * Ad source named by a waterfall entry's type field; toString returns the exact JSON name, and
	 * UNSPECIFIED stands for any name not listed.
	 */
	public static enum AdProviderType {
		ADMOBNATIVE("admobNative"), ADMOBBANNERSIZE("admobBannerSize"), SERVERWATERFALL("serverWaterfall"), FACEBOOKNATIVE(
				"facebookNative"), INMOBIBANNERSIZE("inmobiBannerSize"), INMOBINATIVE("inmobiNative"), INMOBISTRAND(
				"inmobiNativeStrand"), UNSPECIFIED("");

		/**
		 * Matches exact, case-sensitive names: "admobNative" gives ADMOBNATIVE, while
		 * "AdmobNative", null or "" give UNSPECIFIED, which the parser skips.
		 */
		public static AdProviderType fromTypeName(String typeName) {
			return ADMOBNATIVE.toString().equals(typeName) ? ADMOBNATIVE
					: ADMOBBANNERSIZE.toString().equals(typeName) ? ADMOBBANNERSIZE
							: SERVERWATERFALL.toString().equals(typeName) ? SERVERWATERFALL
									: FACEBOOKNATIVE.toString().equals(typeName) ? FACEBOOKNATIVE
											: INMOBIBANNERSIZE.toString().equals(typeName) ? INMOBIBANNERSIZE
													: INMOBINATIVE.toString().equals(typeName) ? INMOBINATIVE
															: INMOBISTRAND.toString().equals(typeName) ? INMOBISTRAND
																	: UNSPECIFIED;
		}

		private final String typeName;

		AdProviderType(final String s) {
			typeName = s;
		}

		public final String toString() {
			return typeName;
		}
	}

	/**
	 * Callback a requester uses to hand a failed opportunity back to the mediator; orderIndex is
	 * the failing requester's position, so the receiver moves on to orderIndex + 1.
	 */
	public static interface AdRequestListener {
		public void onAdRequestFailed(int orderIndex, String opportunityId, int requestOrdinal, int batchSize,
				boolean prefetch);
	}

	/**
	 * One queued request holding the opportunity, ordinal, batch size and prefetch flag; the
	 * requesters read only the entry at index 0 of their queue.
	 */
	final class AdRequestParams {
		String opportunityId;
		int requestOrdinal;
		int batchSize;
		boolean prefetch;

		AdRequestParams(final String opportunityId, final int requestOrdinal, final int batchSize,
				final boolean prefetch) {
			this.opportunityId = opportunityId;
			this.requestOrdinal = requestOrdinal;
			this.batchSize = batchSize;
			this.prefetch = prefetch;
		}
	}

	/**
	 * The live waterfall in try order, replaced as a whole by each parse. Parsing gives each
	 * created or updated requester parsedAdRequesters.size() as its orderIndex just before adding
	 * it, so that index equals its position here.
	 */
	private ArrayList<AdRequester> adRequesters = new ArrayList<AdRequester>();
	/**
	 * Read from adUISettings before any requester is built, because ClientAdRequester copies it
	 * into each new loader and updateSettings copies it into reused ones; defaults to true.
	 */
	private boolean enablePreloadImages = true;
	/**
	 * Client ads whose expiresAt is 0 and that carry a payload, taken from the post or chat-list
	 * list according to requestType; while any exist, client requesters drop queued requests
	 * instead of loading more.
	 */
	private final CachedLoader<AdItem> unpositionedClientAds = new CachedLoader<AdItem>() {
		@Override
		protected final List<AdItem> compute() throws TaskException {
			List<AdItem> list = new ArrayList<AdItem>();
			for (AdItem ad : (AdRequestMediator.this.requestType == RequestType.POST ? Alaska.getDataModel().clientAds
					: Alaska.getDataModel().chatListClientAds).get()) {
				if (ad.expiresAt == 0 && ad.payload != null) {
					list.add(ad);
				}
			}

			AppLogger.logDebug("ClientAd unpositioned list is " + list.size());
			return list;
		}
	};
	/**
	 * Each run re-reads the settings and rebuilds the waterfall. It returns true, ending the
	 * monitor, only when the context is gone or adsEnabled is false; otherwise it returns false,
	 * so a changed waterfall in adUISettings takes effect on a later run while the same requesters
	 * are reused.
	 */
	private final TaskRunner setAdRequestOrderMonitor = new TaskRunner() {
		@Override
		protected final boolean runUntilTrue() throws TaskException {
			AppLogger.logDebug("%sRun setAdRequestOrder monitor", logPrefix);

			boolean done = false;
			if (contextRef.get() == null) {
				AppLogger.logDebug("%sUser left context", logPrefix);
				done = true;
			} else {
				AdSetting settingEnabled = Alaska.getDataModel().getSetting("adsEnabled");
				AdSetting adUiSettings = Alaska.getDataModel().getSetting("adUISettings");
				if (settingEnabled.state == TriState.MAYBE || adUiSettings.state == TriState.MAYBE) {
					AppLogger.logDebug("%sWaiting for global parameters", logPrefix);
				} else {
					// A missing value counts as disabled.
					boolean adsEnabled = settingEnabled.data.optBoolean("value", false);
					if (adsEnabled == false) {
						AppLogger.logDebug("%sAds are not enabled", logPrefix);
						done = true;
					} else {
						// The preload flag and the timeout must be set before any requester is
						// constructed below, since ClientAdRequester copies them into its loader.
						enablePreloadImages = adUiSettings.getJson().optBoolean(enablePreloadImagesKey, true);
						AppLogger.logDebug("%senablePreloadImage value: %b", logPrefix, enablePreloadImages);
						requestTimeoutInSec = adUiSettings.getJson().optInt(requestTimeoutInSecKey, 0);
						String clientWaterfall = adUiSettings.getJson().optString(waterfallSettingKey, "");
						AppLogger.logDebug("%sclientWaterfall value: %s", logPrefix, clientWaterfall);
						ArrayList<AdRequester> parsedAdRequesters = new ArrayList<AdRequester>();

						// An absent key falls back to a single serverWaterfall requester with
						// empty settings, reusing an existing one if present; on this path, old
						// requesters that are no longer listed are only stopped from loading, not
						// cancelled.
						if (clientWaterfall.isEmpty()) {
							AppLogger.logError("%sMissing clientWaterfall settings. Using by default serverWaterfall",
									logPrefix);
							// The SERVERWATERFALL lookup ignores publisherId and settings and
							// returns the first server requester in the list.
							AdRequester adRequester = findAdRequester(adRequesters, AdProviderType.SERVERWATERFALL, "",
									null);
							if (adRequester == null) {
								JSONObject adProviderSettings = new JSONObject();
								if (requestType == RequestType.POST) {
									adRequester = new PostAdRequester(0, adProviderSettings, adRequestListener);
								} else {
									adRequester = new ChatListAdRequester(0, adProviderSettings, adRequestListener);
								}
							}
							// register creates the cookie and attaches the listeners only while
							// the cookie is null, so it has no further effect on a reused
							// requester.
							adRequester.register();
							parsedAdRequesters.add(adRequester);

							// An old requester survives only if the new list holds one with the
							// same lookup key (type, plus publisherId and banner size where those
							// apply); every other one stops loading.
							for (AdRequester requester : adRequesters) {
								String publisherId = "";
								if (requester.publisherSettings != null) {
									publisherId = requester.publisherSettings.optString(publisherIdKey, "");
								}

								AdRequester existing = findAdRequester(parsedAdRequesters, requester.adProviderType,
										publisherId, requester.publisherSettings);
								if (existing == null) {
									requester.stopLoadingAds();
								}
							}

							adRequesters = parsedAdRequesters;
							AppLogger.logDebug("%sParsed %s size is %d", logPrefix, waterfallSettingKey,
									adRequesters.size());
							// Restore data is discarded here too, because the flags are reset
							// after every parse that completes.
							restoringState = false;
							savedAdProviderSettings = null;
						} else {
							try {
								// A malformed string throws JSONException, which the catch at the
								// end of this block handles.
								JSONArray order = new JSONArray(clientWaterfall);
								// An empty array gives an empty waterfall: every old requester is
								// stopped and cancelled, and requestAd ignores calls until a later
								// run lists providers again.
								if (order.length() == 0) {
									AppLogger.logDebug("%s%s table is empty;", logPrefix, waterfallSettingKey);
									for (AdRequester requester : adRequesters) {
										String publisherId = "";
										if (requester.publisherSettings != null) {
											publisherId = requester.publisherSettings.optString(publisherIdKey, "");
										}

										AdRequester existing = findAdRequester(parsedAdRequesters, requester.adProviderType,
												publisherId, requester.publisherSettings);
										if (existing == null) {
											requester.stopLoadingAds();
											requester.cancelRequests();
										}
									}

									adRequesters = parsedAdRequesters;
									AppLogger.logDebug("%sParsed %s size is %d", logPrefix, waterfallSettingKey,
											adRequesters.size());
									restoringState = false;
									savedAdProviderSettings = null;
									// Returning false keeps the monitor running, the same as the
									// other paths while ads are enabled.
									return false;
								}

								// Entries are taken in array order, and each accepted one gets
								// parsedAdRequesters.size() as its position, so skipped entries
								// leave no gaps. For example, [serverWaterfall, malformed,
								// admobNative] gives positions 0 and 1.
								for (int i = 0; i < order.length(); i++) {
									JSONObject po = order.optJSONObject(i);
									// An element that is not an object is logged and skipped.
									if (po == null) {
										AppLogger.logError("%sError parsing %s at index: %d", logPrefix,
												waterfallSettingKey, i);
										continue;
									}

									AppLogger.logDebug("Add to order list " + po);
									AdProviderType adProviderType = AdProviderType.fromTypeName(po.optString("type",
											AdProviderType.UNSPECIFIED.toString()));
									// This first switch filters the entry. InMobi types need the
									// SDK and trigger its one-time init, AdMob and Facebook pass
									// through, serverWaterfall is fully handled and continues, and
									// anything else is skipped.
									switch (adProviderType) {
									case INMOBIBANNERSIZE:
									case INMOBINATIVE:
									case INMOBISTRAND:
										// Without InMobi available, the entry is skipped entirely.
										if (UiUtils.isInMobiAvailable() == false) {
											continue;
										}

										if (inMobiInitialized == false) {
											String accountId = po.optString("accountId", "");
											// Init needs an accountId in this entry and an
											// Activity context; without either, the requester is
											// still created but the SDK stays uninitialized, and a
											// later entry or run may try again.
											if (accountId.isEmpty() || !(contextRef.get() instanceof Activity)) {
												AppLogger.logWarning(logPrefix
														+ " InMobi not initilized with account id = " + accountId
														+ " and non activity context.");
											} else {
												InMobiSdk.init((Activity) contextRef.get(), accountId);
												AppLogger.logInfo(logPrefix
														+ " InMobi SDK initialized with accountId = " + accountId);
												inMobiInitialized = true;
											}
										}
										break;

									case ADMOBBANNERSIZE:
									case ADMOBNATIVE:
									case FACEBOOKNATIVE:
										break;

									case SERVERWATERFALL: {
										// A server entry reuses the existing server requester and
										// updates its position and settings, so its cookie and
										// listeners persist across parses.
										AdRequester adRequester = findAdRequester(adRequesters, adProviderType, "", po);
										if (adRequester == null) {
											if (requestType == RequestType.POST) {
												adRequester = new PostAdRequester(parsedAdRequesters.size(), po,
														adRequestListener);
											} else {
												adRequester = new ChatListAdRequester(parsedAdRequesters.size(), po,
														adRequestListener);
											}
											AppLogger.logDebug("%sAdded to AdRequester list: %s", logPrefix, po);
										} else {
											adRequester.updateSettings(parsedAdRequesters.size(), po);
											AppLogger.logDebug("%sUpdated in AdRequester list: %s", logPrefix, po);
										}
										adRequester.register();
										parsedAdRequesters.add(adRequester);
										continue;
									}

									default:
										AppLogger.logDebug("%sThe adProviderType is unknown skipping %s", logPrefix,
												po.toString());
										continue;
									}

									// Chat-list waterfalls accept only serverWaterfall, so every
									// client provider is skipped here.
									if (requestType == RequestType.CHAT_LIST) {
										AppLogger.logDebug(
												"%sThe adProvider %s is not supported for ad type %s. Skipping %s",
												logPrefix, adProviderType.toString(), requestType.toString(),
												po.toString());
										continue;
									}

									// Client providers need a publisherId, both to load and to be
									// matched across parses.
									String publisherId = po.optString(publisherIdKey, "");
									if (publisherId.isEmpty()) {
										AppLogger.logError("%sThe publisherId is empty, skipping %s", logPrefix,
												po.toString());
										continue;
									}

									// A second entry with the same lookup key as one already
									// accepted is dropped; any requester already in
									// parsedAdRequesters has an orderIndex below its size.
									AdRequester requester = findAdRequester(parsedAdRequesters, adProviderType,
											publisherId, po);
									if (requester != null && requester.orderIndex < parsedAdRequesters.size()) {
										AppLogger.logDebug(
												"%s A AdRequester with  publisherId=%s and adProviderType=%s already inserted; skipping %s",
												logPrefix, publisherId, adProviderType, po);
										continue;
									}

									// A requester reused from the old list keeps its loader, with
									// that loader's backoff and loading state, and only its
									// position and settings are refreshed.
									AdRequester adRequester = findAdRequester(adRequesters, adProviderType,
											publisherId, po);
									if (adRequester != null) {
										adRequester.updateSettings(parsedAdRequesters.size(), po);
										AppLogger.logInfo("%sUpdated in AdRequester list: %s", logPrefix, po);
									} else {
										// Otherwise a new requester is built for the type; its
										// constructor reads requestType, the context, and the
										// timeout and preload values set above.
										switch (adProviderType) {
										case INMOBIBANNERSIZE:
											adRequester = new InMobiBannerRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logInfo("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										case INMOBINATIVE:
											adRequester = new InMobiNativeRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logInfo("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										case INMOBISTRAND:
											adRequester = new InMobiStrandRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logInfo("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										case ADMOBBANNERSIZE:
											if (requestType == RequestType.CHAT_LIST) {
												AppLogger.logDebug(
														"%sThe  adProvider %s is not supported for ad type %s. Skipping %s",
														logPrefix, adProviderType.toString(), requestType.toString(),
														po.toString());
												continue;
											}
											// A banner entry with an unrecognized size is
											// rejected; a missing size defaults to
											// MEDIUM_RECTANGLE in parseBannerSize.
											AdSizeType adSizeType = parseBannerSize(po);
											if (adSizeType == AdSizeType.UNSPECIFIED) {
												AppLogger.logError(
														"%s The provider with publisherId=%s and adProviderType=%s has unsupported type; skipping %s",
														logPrefix, publisherId, adProviderType, po);
												continue;
											}
											adRequester = new AdMobBannerRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logDebug("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										case ADMOBNATIVE:
											adRequester = new AdMobNativeRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logDebug("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										case FACEBOOKNATIVE:
											adRequester = new FacebookNativeRequester(parsedAdRequesters.size(), po,
													adRequestListener);
											AppLogger.logDebug("%sAdded to AdRequester list: %s", logPrefix, po);
											break;

										default:
											AppLogger.logError("%sUnexpected adProviderType:%s", logPrefix,
													adProviderType);
											continue;
										}
									}

									// If just restoring state, set
									// last
									// persisted values to the received or
									// new
									// produced AdRequester

									if (restoringState && savedAdProviderSettings != null
											&& savedAdProviderSettings.length() > 0) {
										// Saved entries are scanned for the first one with this
										// requester's type. In POST mode an AdMob entry falls
										// through to the FACEBOOKNATIVE branch, where a
										// publisherId that does not match moves on to the next
										// saved entry. A match, a chat-list AdMob entry, or any
										// other type ends the scan.
										boolean searchEnded = false;
										for (int j = 0; j < savedAdProviderSettings.length(); j++) {
											JSONObject savedAdProvider = null;
											try {
												savedAdProvider = savedAdProviderSettings.getJSONObject(j);
											} catch (JSONException e) {
												AppLogger.logDebug(
														"%sFailed to restore AdRequester parameters for adProviderType %s and order index %d",
														logPrefix, adRequester.adProviderType, adRequester.orderIndex);
												continue;
											}

											AdProviderType savedAdProviderType = AdProviderType.fromTypeName(savedAdProvider
													.optString("type", AdProviderType.UNSPECIFIED.toString()));
											// Saved entries of another type are skipped.
											if (!savedAdProviderType.equals(adRequester.adProviderType)) {
												continue;
											}

											searchEnded = false;
											switch (savedAdProviderType) {
											case ADMOBBANNERSIZE:
											case ADMOBNATIVE:
												if (requestType == RequestType.CHAT_LIST) {
													AppLogger.logDebug(
															"%sThe adProvider %s is not supported for ad type %s. Skipping restoring.",
															logPrefix, savedAdProviderType.toString(),
															requestType.toString());
													searchEnded = true;
													break;
												}
											case FACEBOOKNATIVE:
												String savedPublisherId = savedAdProvider.optString(publisherIdKey, "");
												if (savedPublisherId.isEmpty()
														|| !savedPublisherId
																.equals(adRequester.publisherSettings.optString(
																		publisherIdKey, ""))) {
													continue;
												}

												// Only AdMob and Facebook types reach here, and all
												// of them extend ClientAdRequester.
												ClientAdLoader loader = ((ClientAdRequester) adRequester).clientLoader;
												String backoffTable = adRequester.publisherSettings.optString(
														backoffTableKey, "");
												// Backoff is restored only while the loader's table
												// equals the current settings' backoffTable. A saved
												// index of 2 with its time is applied in full, but
												// once the table string changes the loader keeps its
												// own values.
												if (loader.backoffTable.equals(backoffTable)) {
													loader.backoffIndex = savedAdProvider.optInt(backoffIndexKey, 0);
													loader.nextLoadTime = savedAdProvider.optLong(backoffTimeKey, 0);
													AppLogger.logDebug(
															"%sRestored backoffIndex=%d and backoffTime=%d for publisherId=%s and adProviderType=%s",
															logPrefix, loader.backoffIndex, loader.nextLoadTime,
															savedPublisherId, savedAdProviderType);
												}
												searchEnded = true;
												break;

											default:
												searchEnded = true;
												break;
											}

											if (searchEnded) {
												break;
											}
										}
									}
									parsedAdRequesters.add(adRequester);
								}

								// Requesters from the previous list with no match in the new one
								// are stopped, and their requests, cookie and event listeners are
								// cancelled.
								for (AdRequester requester : adRequesters) {
									String publisherId = "";
									if (requester.publisherSettings != null) {
										publisherId = requester.publisherSettings.optString(publisherIdKey, "");
									}

									AdRequester existing = findAdRequester(parsedAdRequesters, requester.adProviderType,
											publisherId, requester.publisherSettings);
									if (existing == null) {
										requester.stopLoadingAds();
										requester.cancelRequests();
									}
								}

								// From here on, failover and requestAd follow the new order.
								adRequesters = parsedAdRequesters;
								AppLogger.logDebug("%sParsed %s size is %d", logPrefix, waterfallSettingKey,
										adRequesters.size());
								restoringState = false;
								savedAdProviderSettings = null;
							} catch (JSONException e) {
								AppLogger.logError("%sError parsing: %s", logPrefix, e.getMessage());
								if (adRequesters.isEmpty()) {
									AppLogger.logDebug("%sUse default serverWaterfall adRequester", logPrefix);
									AdRequester adRequester = findAdRequester(adRequesters,
											AdProviderType.SERVERWATERFALL, "", null);
									if (adRequester == null) {
										JSONObject adProviderSettings = new JSONObject();
										if (requestType == RequestType.POST) {
											adRequester = new PostAdRequester(0, adProviderSettings, adRequestListener);
										} else {
											adRequester = new ChatListAdRequester(0, adProviderSettings,
													adRequestListener);
										}
									}
									adRequester.register();
									adRequesters.add(adRequester);
								} else {
									AppLogger.logDebug("%sUse previous adRequester list", logPrefix);
								}
							}
						}
					}
				}
			}

			return done;
		}
	};

	/**
	 * Returns the requester in the given list that a waterfall entry maps to, or null. AdMob and
	 * Facebook native match on type and publisherId, and a blank id never matches. AdMob banners
	 * also match the size parsed from the settings. serverWaterfall and each InMobi type match on
	 * type alone and return the first one found.
	 */
	private AdRequester findAdRequester(ArrayList<AdRequester> requesters, AdProviderType type, String publisherId,
			JSONObject settings) {
		switch (type) {
		case ADMOBNATIVE:
		case FACEBOOKNATIVE:
			if (StringUtils.isBlank(publisherId)) {
				AppLogger.logDebug("%sThe publisherId is empty, skipping %s", logPrefix, type);
				break;
			}

			for (AdRequester requester : requesters) {
				if (requester.adProviderType != type) {
					continue;
				}

				if (requester instanceof ClientAdRequester) {
					String requesterPublisherId = requester.publisherSettings.optString(publisherIdKey, "");
					if (requesterPublisherId.equals(publisherId)) {
						return requester;
					}
				}
			}
			break;

		case ADMOBBANNERSIZE:
			// In chat-list mode a banner requester is never matched.
			if (requestType == RequestType.CHAT_LIST) {
				AppLogger.logDebug("%sThe adProvider %s is not supported for ad type %s", logPrefix,
						type.toString(), requestType.toString());
				break;
			}

			// The size comes from the entry's settings, so one publisherId listed with two
			// different sizes yields two separate requesters.
			AdSizeType bannerSize = parseBannerSize(settings);
			for (AdRequester requester : requesters) {
				if (requester.adProviderType != type) {
					continue;
				}

				if (requester instanceof AdMobBannerRequester == false) {
					continue;
				}

				String requesterPublisherId = requester.publisherSettings.optString(publisherIdKey, "");
				if (requesterPublisherId.equals(publisherId) && ((AdMobBannerRequester) requester).bannerSize == bannerSize) {
					return requester;
				}
			}
			break;

		case SERVERWATERFALL:
			for (AdRequester requester : requesters) {
				if (requester.adProviderType != type) {
					continue;
				}
				return requester;
			}
			break;

		case INMOBIBANNERSIZE:
		case INMOBINATIVE:
		case INMOBISTRAND:
			if (type == AdProviderType.INMOBIBANNERSIZE) {
				for (AdRequester requester : requesters) {
					if (requester.adProviderType == AdProviderType.INMOBIBANNERSIZE) {
						return requester;
					}
				}
			} else if (type == AdProviderType.INMOBISTRAND) {
				for (AdRequester requester : requesters) {
					if (requester.adProviderType == AdProviderType.INMOBISTRAND) {
						return requester;
					}
				}
			} else if (type == AdProviderType.INMOBINATIVE) {
				for (AdRequester requester : requesters) {
					if (requester.adProviderType == AdProviderType.INMOBINATIVE) {
						return requester;
					}
				}
			}
			break;

		default:
			break;
		}
		return null;
	}

	/**
	 * Base of each waterfall step: it holds its position, its entry JSON and a queue for a single
	 * request, and it reports failure upward through handleLoadFailure.
	 */
	public abstract class AdRequester {
		protected int orderIndex;
		protected JSONObject publisherSettings;
		protected AdProviderType adProviderType;
		protected ArrayList<AdRequestParams> pendingRequests = new ArrayList<AdRequestParams>();
		protected AdRequestListener requestListener;

		public AdRequester(final AdProviderType adProvider, final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			adProviderType = adProvider;
			orderIndex = order;
			publisherSettings = pSettings;
			this.requestListener = requestListener;
		}

		/**
		 * Called when a reparse keeps this requester; the new position replaces the old one, so
		 * failover from it follows the new order.
		 */
		public void updateSettings(final int order, final JSONObject pSettings) {
			orderIndex = order;
			publisherSettings = pSettings;
		}

		/**
		 * lastRequestOrdinal is the ordinal already used for this opportunity; server requesters
		 * queue lastRequestOrdinal + 1, and client loaders record that value as their position.
		 */
		public abstract void requestAd(final String opportunityId, final int lastRequestOrdinal, final int batchSize,
				final boolean prefetch);

		public abstract void cancelRequests();

		/**
		 * The parser calls this for each requester it keeps or builds on the server path; server
		 * requesters attach their event listeners here.
		 */
		public abstract void register();

		public abstract void stopLoadingAds();

		/**
		 * Passes this requester's orderIndex to the listener, which tries orderIndex + 1 with the
		 * same opportunity, then empties the queue so that the next requestAd is accepted.
		 */
		protected final void handleLoadFailure(final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			AppLogger
					.logDebug(
							"%sHandle failed to load ClientAd for adProviderType=%s and %s orderIndex=%d, requestOrdinal=%d, batchSize=%d, prefetch=%b",
							logPrefix, adProviderType, waterfallSettingKey, orderIndex, lastRequestOrdinal,
							batchSize, prefetch);
			if (requestListener != null) {
				requestListener.onAdRequestFailed(orderIndex, opportunityId, lastRequestOrdinal, batchSize, prefetch);
			}
			pendingRequests.clear();
		}
	}

	/**
	 * Requests ads directly from a third-party SDK. requestAd queues one request and starts
	 * adRequestMonitor, which checks global state and calls the subclass's loadAd. The outcome
	 * returns through the ClientAdListener methods, which track it and then either acknowledge the
	 * opportunity or fail over.
	 */
	public abstract class ClientAdRequester extends AdRequester implements ClientAdListener {
		protected ClientAdLoader clientLoader;
		/**
		 * Makes a single pass per start, since result stays true.
		 */
		private final TaskRunner adRequestMonitor = new TaskRunner() {
			@Override
			protected final boolean runUntilTrue() throws TaskException {
				AppLogger.logDebug("%sClientAdRequestMonitor running for ClientAd with adProviderType=%s", logPrefix,
						adProviderType);
				boolean result = true;
				// Client ads that are not yet placed take priority: the queued request is dropped,
				// neither loaded nor passed to the next requester.
				if (unpositionedClientAds.size() > 0) {
					AppLogger
							.logDebug(
									"%sThe size of un-positioned ClientAd list is %d; ignore requesting ClientAd with adProviderType=%s",
									logPrefix, unpositionedClientAds.size(), adProviderType);
					pendingRequests.clear();
				} else if (pendingRequests.isEmpty() == false) {
					AdRequestParams request = pendingRequests.get(0);
					if (request == null) {
						AppLogger.logError("%sRequest parameters should not be null", logPrefix);
						pendingRequests.clear();
					} else {
						AdSetting settingEnabled = Alaska.getDataModel().getSetting("adsEnabled");
						// Unlike in the waterfall monitor, an undecided adsEnabled here counts as
						// a failure and moves the opportunity to the next requester.
						if (settingEnabled.state == TriState.MAYBE) {
							handleLoadFailure(request.opportunityId, request.requestOrdinal, request.batchSize,
									request.prefetch);
						} else {
							boolean adsEnabled = settingEnabled.data.optBoolean("value", false);
							if (adsEnabled == false) {
								AppLogger.logDebug("%sAds are disabled; ignore requesting ClientAd with adProvider type=%s",
										logPrefix, adProviderType);
								pendingRequests.clear();
							} else if (publisherSettings == null) {
								AppLogger.logError(
										"%sInvalid publisherId; failed requesting a ClientAd with adProvider type=%s",
										logPrefix, adProviderType);
								handleLoadFailure(request.opportunityId, request.requestOrdinal, request.batchSize,
										request.prefetch);
							} else {
								// Only a non-empty publisherId reaches loadAd; null settings or a
								// missing id fail over instead.
								String publisherId = publisherSettings.optString(publisherIdKey, "");
								if (publisherId.isEmpty()) {
									AppLogger
											.logError(
													"%sInvalid publisherId; failed requesting a ClientAd with adProvider type=%s",
													logPrefix, adProviderType);
									handleLoadFailure(request.opportunityId, request.requestOrdinal, request.batchSize,
											request.prefetch);
								} else {
									loadAd(publisherId, request.opportunityId, request.requestOrdinal,
											request.batchSize, request.prefetch);
								}
							}
						}
					}
				}
				return result;
			}
		};

		/**
		 * The loader is built only when settings are non-null. It captures the context, image
		 * fetcher, request type, start time, preload flag and timeout current at construction.
		 * Chat-list loaders always have image preloading disabled.
		 */
		public ClientAdRequester(final AdProviderType adProvider, final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(adProvider, order, pSettings, requestListener);
			publisherSettings = pSettings;
			if (publisherSettings != null) {
				clientLoader = new ClientAdLoader(contextRef.get(), adListenerRef.get(),
						pSettings.optString(backoffTableKey, ""), requestType, startTime,
						enablePreloadImages);
				// The loader reports back to this requester through a weak reference, which
				// stopLoadingAds clears.
				clientLoader.listenerRef = new WeakReference<>(this);
				clientLoader.setTimeout(requestTimeoutInSec);
				if (requestType == RequestType.CHAT_LIST) {
					clientLoader.imagePreloadDisabled = true;
				}
			}
		}

		protected abstract void loadAd(final String publisherId, final String opportunityId,
				final int lastRequestOrdinal, final int batchSize, final boolean prefetch);

		@Override
		public final void requestAd(final String opportunityId, final int lastRequestOrdinal, final int batchSize,
				final boolean prefetch) {
			AppLogger.logDebug("%sRequest ClientAd with adProviderType=%s, orderIndex=%d, batchSize=%d", logPrefix,
					adProviderType, orderIndex, batchSize);
			// One request at a time: a call made while a request is queued or the monitor is
			// running is logged and dropped, not queued.
			if (pendingRequests.size() > 0 || adRequestMonitor.active) {
				AppLogger.logDebug("%sA request for a ClientAd with adProviderType=%s still in progress", logPrefix,
						adProviderType);
			} else {
				pendingRequests.add(new AdRequestParams(opportunityId, lastRequestOrdinal, batchSize, prefetch));
				adRequestMonitor.start();
			}
		}

		@Override
		public final void onAdLoaded(final String placementId, final String opportunityId, final int requestOrdinal,
				final String payloadData) {
			// The opportunity id becomes lastOpportunityId and is acknowledged. The failure
			// callbacks below pass it to handleLoadFailure, with requestOrdinal as the last
			// request ordinal.
			lastOpportunityId = opportunityId;
			AdConfigs.trackClientAdLoaded(payloadData, opportunityId, requestOrdinal, adProviderType.toString(), placementId);
			AdConfigs.ackOpportunity(opportunityId);
			pendingRequests.clear();
		}

		@Override
		public final void reportLoadFailure(final String placementId, final String opportunityId, final int requestOrdinal,
				final int statusCode, final String errorMessage, final int batchSize, final boolean prefetch) {
			AppLogger.logDebug("%sFailed to load ClientAd with adProviderType=%s and client waterfall orderIndex=%d",
					logPrefix, adProviderType, orderIndex);
			// Tracked as a server error whatever the status code, then failed over to the next
			// requester.
			AdConfigs.trackClientAdError(opportunityId, requestOrdinal, adProviderType.toString(), placementId,
					String.valueOf(statusCode), errorMessage, TrackClientAdResponse.TrackClientAdResponseErrorType.ServerError);

			handleLoadFailure(opportunityId, requestOrdinal, batchSize, prefetch);
			pendingRequests.clear();
		}

		@Override
		public final void reportImageLoadFailure(final String placementId, final String opportunityId, final int requestOrdinal,
				final String url, final FetchError error, final int statusCode, final String errorMessage,
				final String assetId, final boolean isNative, final int batchSize, final boolean prefetch) {
			AppLogger.logDebug(
					"%sFailed to load images for ClientAd with adProviderType=%s"
							+ " and client waterfall orderIndex=%d; reason %s", logPrefix, adProviderType, orderIndex,
					StringUtils.nullSafe(errorMessage));

			String providerType = adProviderType.toString();
			// Image failures are tracked as SponsorImageError for native ads and ImageError
			// otherwise; the FetchError kind selects the error type, and any kind not listed stays
			// UnknownError.
			TrackClientAdResponse.TrackClientAdResponseResult responseResult = isNative ? TrackClientAdResponse.TrackClientAdResponseResult.SponsorImageError
					: TrackClientAdResponse.TrackClientAdResponseResult.ImageError;
			TrackClientAdResponse.TrackClientAdResponseErrorType errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.UnknownError;
			// A statusCode of -1 is reported with no code (null).
			String code = statusCode == -1 ? null : String.valueOf(statusCode);
			switch (error) {
			case SERVER:
				errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.ServerError;
				break;

			case OUT_OFF_MEMORY:
				errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.OutOfMemoryError;
				break;

			case NO_CONNECTION:
				errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.NoConnection;
				break;

			case TIMEOUT:
				errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.Timeout;
				break;

			case WRITE:
				errorType = TrackClientAdResponse.TrackClientAdResponseErrorType.WriteError;
				break;

			default:
				break;
			}

			AdConfigs.trackClientAdImageError(url, opportunityId, providerType, placementId, requestOrdinal, responseResult,
					code, errorMessage, assetId, errorType);
			handleLoadFailure(opportunityId, requestOrdinal, batchSize, prefetch);
			pendingRequests.clear();
		}

		@Override
		public final void trackRequest(final String placementId, final String opportunityId, final int requestOrdinal,
				final boolean trackingEnabled) {
			AppLogger.logDebug("trackClientAdRequest type%s, publisherId %s, requestOrdinal=%d, opportunityId=%s",
					adProviderType.toString(), placementId, requestOrdinal, opportunityId);
			AdConfigs.trackClientAdRequest(opportunityId, adProviderType.toString(), placementId, requestOrdinal,
					trackingEnabled);
		}

		/**
		 * Client requesters have no server listeners, so register does nothing.
		 */
		@Override
		public final void register() {
		}

		/**
		 * Stops the monitor and empties the queue; the loader and any SDK load already sent are
		 * not touched here, since stopLoadingAds handles the loader.
		 */
		@Override
		public final void cancelRequests() {
			adRequestMonitor.stop();
			pendingRequests.clear();
		}

		/**
		 * Detaches the loader. With its context cleared, every later loadAd in the subclasses
		 * fails over at a context check, and clearing listenerRef drops the loader's link back to
		 * this requester.
		 */
		@Override
		public final void stopLoadingAds() {
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				AppLogger.logDebug("%sstop loading ClientAds with publisherId: %s", loader.logTag,
						StringUtils.nullSafe(loader.placementId));
				loader.contextRef.clear();
				if (loader.listenerRef != null) {
					loader.listenerRef.clear();
				}
				loader.loading = false;
			}
		}

		/**
		 * A changed backoffTable resets the loader's backoff before the new table is stored; the
		 * preload flag and the timeout are refreshed from the mediator's current values.
		 */
		@Override
		public void updateSettings(final int order, final JSONObject pSettings) {
			super.updateSettings(order, pSettings);
			if (publisherSettings != null && clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String backoffTable = publisherSettings.optString(backoffTableKey, "");
				if (loader.backoffTable != null && !loader.backoffTable.equals(backoffTable)) {
					loader.resetBackoff();
				}
				loader.backoffTable = backoffTable;
				clientLoader.preloadImages = enablePreloadImages;
				clientLoader.setTimeout(requestTimeoutInSec);
			}
		}
	}

	/**
	 * Asks the backend for post ads. Each instance tags its requests with a cookie, and its
	 * success and error listeners react only to events that carry that same cookie, so responses
	 * meant for other requesters are ignored.
	 */
	private final class PostAdRequester extends AdRequester {
		String cookie;

		EventListener requestPostAdErrorListener = new EventListener() {

			@Override
			public void onResync() {
			}

			@Override
			public void onEvent(ServiceMessage event) {
				if (event.type.equals("requestPostAdError")) {
					AppLogger.logDebug("%sHandle requestPostAdError", logPrefix);
					try {
						// optString returns "" when the key is absent, and the cookie is either
						// null or a UUID, so an event without a cookie never matches.
						String serverCookie = event.data.optString("cookie");
						if (serverCookie != null && serverCookie.equals(cookie)) {
							// batchSize and prefetch are taken from the queued request before the
							// queue is cleared, since the event does not carry them.
							int batchSize = 0;
							boolean prefetch = false;
							if (pendingRequests.size() > 0) {
								AdRequestParams request = pendingRequests.get(0);
								if (request != null) {
									batchSize = request.batchSize;
									prefetch = request.prefetch;
								}
							}

							pendingRequests.clear();
							// A missing nextRequestOrdinal, opportunityId or allowClientRetrieveAd
							// throws, and the event is only logged; by then the queue is already
							// empty.
							int nextRequestOrdinal = event.data.getInt("nextRequestOrdinal");
							opportunityId = event.data.getString("opportunityId");
							// The server decides whether client sources may try. False
							// acknowledges the opportunity and ends it. True fails over with
							// nextRequestOrdinal - 1, so 4 becomes 3 and the next client loader
							// records position 4.
							boolean clientRetrieveAd = event.data.getBoolean("allowClientRetrieveAd");
							if (clientRetrieveAd == false) {
								AppLogger.logDebug("%sallowClientRetrieveAd=false, not going to request ClientAds",
										logPrefix);
								AdConfigs.ackOpportunity(opportunityId);
							} else {
								handleLoadFailure(opportunityId, nextRequestOrdinal - 1, batchSize, prefetch);
							}
						} else {
							AppLogger.logDebug(
									"%srequestPostAdError ignore response, unmatched cookie, not going to request ClientAds",
									logPrefix);
						}
					} catch (JSONException e) {
						AppLogger.logError("%sError parsing requestPostAdError: %s", logPrefix, e.toString());
					}
				}
			}
		};

		EventListener requestPostAdSuccessListener = new EventListener() {

			@Override
			public void onResync() {
			}

			@Override
			public void onEvent(ServiceMessage event) {
				if (event.type.equals("requestPostAdSuccess")) {
					AppLogger.logDebug("%sHandle requestPostAdSuccess", logPrefix);
					try {
						String serverCookie = event.data.optString("cookie");
						if (serverCookie != null && serverCookie.equals(cookie)) {
							// Here a missing ordinal defaults to 0 and is only logged; the
							// opportunity id is required.
							int nextRequestOrdinal = event.data.optInt("nextRequestOrdinal", 0);
							String receivedOpportunityId = event.data.getString("opportunityId");
							AppLogger.logDebug("%sSuccessfully handle PostAd request with opportunityId %s"
									+ " and nextRequestOrdinal%d", logPrefix, receivedOpportunityId,
									nextRequestOrdinal);
							lastOpportunityId = receivedOpportunityId;
							pendingRequests.clear();
							AdConfigs.ackOpportunity(receivedOpportunityId);
						} else {
							AppLogger.logDebug("%srequestPostAdSuccess ignore response, unmatched cookie", logPrefix);
						}
					} catch (JSONException e) {
						AppLogger.logError("%sError parsing requestPostAdError: %s", logPrefix, e.toString());
					}
				}
			}
		};

		/**
		 * Waits until adsEnabled, scrollEnabled and scrollBatchSize are known, then sends the
		 * request at index 0 once and finishes. Prefetch takes precedence over scrolling, and with
		 * scrolling enabled the batch size comes from scrollBatchSize, or 0 if absent.
		 */
		private final TaskRunner postAdMonitor = new TaskRunner() {
			@Override
			protected final boolean runUntilTrue() throws TaskException {
				boolean done = false;
				AdSetting settingEnabled = Alaska.getDataModel().getSetting("adsEnabled");
				AdSetting scroll = Alaska.getDataModel().getSetting("scrollEnabled");
				AdSetting scrollBatch = Alaska.getDataModel().getSetting("scrollBatchSize");
				if (settingEnabled.state == TriState.MAYBE || scroll.state == TriState.MAYBE
						|| scrollBatch.state == TriState.MAYBE) {
					// fetch globs not done yet; poll again.
					done = false;
				} else {
					boolean adsEnabled = settingEnabled.data.optBoolean("value", false);
					boolean scrollEnabled = scroll.data.optBoolean("value", false);
					// With ads disabled the request is dropped, with neither failover nor
					// acknowledgement.
					if (adsEnabled == false) {
						pendingRequests.clear();
						done = true;
					} else if (pendingRequests.isEmpty()) {
						AppLogger.logDebug("%sNo request on queue", logPrefix);
						done = true;
					} else {
						AdRequestParams request = pendingRequests.get(0);
						if (request == null) {
							AppLogger.logError("%sFailed to request PostAds. The AdRequest should not be null.",
									logPrefix);
							pendingRequests.clear();
							done = true;
						} else {
							if (request.prefetch) {
								AdConfigs.prefetchPostAds(cookie, request.opportunityId, request.requestOrdinal,
										contextRef.get(), adPoolRef.get());
							} else if (scrollEnabled) {
								int scrollBatchSize = scrollBatch.data.optInt("value", 0);
								AdConfigs.requestPostAdBatch(scrollBatchSize, cookie, request.opportunityId,
										request.requestOrdinal, contextRef.get(), adPoolRef.get(), inMobiInitialized);
							} else {
								AdConfigs.requestPostAd(cookie, request.opportunityId, request.requestOrdinal,
										contextRef.get(), adPoolRef.get(), inMobiInitialized);
							}
							done = true;
						}
					}
				}
				return done;
			}
		};

		/**
		 * Always a SERVERWATERFALL requester, whatever the settings say.
		 */
		public PostAdRequester(final int order, final JSONObject pSettings, final AdRequestListener requestListener) {
			super(AdProviderType.SERVERWATERFALL, order, pSettings, requestListener);
		}

		@Override
		public final void requestAd(final String opportunityId, final int lastRequestOrdinal, final int batchSize,
				final boolean prefetch) {
			// Ignored when the context is gone or a send is still pending. The ordinal is advanced
			// by one, so the index-0 call from requestAd sends ordinal 1.
			if (contextRef.get() == null) {
				AppLogger.logDebug("%sFailed to request PostAd; The context is null", logPrefix);
			} else if (postAdMonitor.active) {
				AppLogger.logDebug("%srequestPostAd is in progress", logPrefix);
			} else {
				pendingRequests.add(new AdRequestParams(opportunityId, lastRequestOrdinal + 1, batchSize, prefetch));
				postAdMonitor.start();
			}
		}

		/**
		 * Creates the cookie and attaches both listeners on the first call only; a non-null cookie
		 * marks the requester as registered.
		 */
		@Override
		public final void register() {
			if (cookie == null) {
				cookie = UUID.randomUUID().toString();
				Alaska.getDataModel().deviceState.eventDispatcher.addListener(requestPostAdErrorListener);
				Alaska.getDataModel().deviceState.eventDispatcher.addListener(requestPostAdSuccessListener);
			}
		}

		/**
		 * Undoes register and stops any pending send; a later register creates a new cookie, so
		 * responses tagged with the old one are then ignored.
		 */
		@Override
		public final void cancelRequests() {
			if (cookie != null) {
				cookie = null;
				Alaska.getDataModel().deviceState.eventDispatcher.removeListener(requestPostAdErrorListener);
				Alaska.getDataModel().deviceState.eventDispatcher.removeListener(requestPostAdSuccessListener);
				postAdMonitor.stop();
				pendingRequests.clear();
			}
		}

		/**
		 * Nothing to stop, because this requester loads no ads itself.
		 */
		@Override
		public final void stopLoadingAds() {
		}
	}

	/**
	 * Server requester for chat-list ads, using the same cookie protocol as PostAdRequester with
	 * chat-list event names and requests.
	 */
	private final class ChatListAdRequester extends AdRequester {
		String cookie;

		EventListener requestChatListAdErrorListener = new EventListener() {

			@Override
			public void onResync() {
			}

			@Override
			public void onEvent(ServiceMessage event) {
				if (event.type.equals("requestChatListAdError")) {
					AppLogger.logDebug("%sHandle requestChatListAdError", logPrefix);
					try {
						String serverCookie = event.data.optString("cookie");
						if (serverCookie != null && serverCookie.equals(cookie)) {
							int batchSize = 0;
							boolean prefetch = false;
							if (pendingRequests.size() > 0) {
								AdRequestParams request = pendingRequests.get(0);
								if (request != null) {
									batchSize = request.batchSize;
									prefetch = request.prefetch;
								}
							}

							pendingRequests.clear();
							int nextRequestOrdinal = event.data.getInt("nextRequestOrdinal");
							opportunityId = event.data.getString("opportunityId");
							boolean clientRetrieveAd = event.data.getBoolean("allowClientRetrieveAd");
							if (clientRetrieveAd == false) {
								AppLogger.logDebug("%sallowClientRetrieveAd=false, not going to request ClientAds",
										logPrefix);
								AdConfigs.ackOpportunity(opportunityId);
							} else {
								handleLoadFailure(opportunityId, nextRequestOrdinal - 1, batchSize, prefetch);
							}
						} else {
							AppLogger.logDebug(
									"%srequestChatListAdError ignore response, unmatched cookie, not going to request ClientAds",
									logPrefix);
						}
					} catch (JSONException e) {
						AppLogger.logError("%sError parsing requestChatListAdError: %s", logPrefix, e.toString());
					}
				}
			}
		};

		EventListener requestChatListAdSuccessListener = new EventListener() {

			@Override
			public void onResync() {
			}

			@Override
			public void onEvent(ServiceMessage event) {
				if (event.type.equals("requestChatListAdSuccess")) {
					AppLogger.logDebug("%sHandle requestChatListAdSuccess", logPrefix);
					try {
						String serverCookie = event.data.optString("cookie");
						if (serverCookie != null && serverCookie.equals(cookie)) {
							// Unlike the post handler, a missing nextRequestOrdinal here makes the
							// whole event fail parsing, so lastOpportunityId is not updated.
							int nextRequestOrdinal = event.data.getInt("nextRequestOrdinal");
							// This local shadows the mediator's opportunityId field, which is left
							// unchanged.
							String opportunityId = event.data.getString("opportunityId");
							AppLogger.logDebug("%sSuccessfully handle ChatListAd request with opportunityId %s"
									+ " and nextRequestOrdinal%d", logPrefix, opportunityId, nextRequestOrdinal);
							lastOpportunityId = opportunityId;
							pendingRequests.clear();
							AdConfigs.ackOpportunity(opportunityId);
						} else {
							AppLogger.logDebug("%srequestChatListAdSuccess ignore response, unmatched cookie", logPrefix);
						}
					} catch (JSONException e) {
						AppLogger.logError("%sError parsing requestChatListAdError: %s", logPrefix, e.toString());
					}
				}
			}
		};

		/**
		 * Also requires enableChatListAds; the prefetch flag and the batch size, clamped to at
		 * least 0, are passed to the chat-list request.
		 */
		private final TaskRunner chatListAdMonitor = new TaskRunner() {
			@Override
			protected final boolean runUntilTrue() throws TaskException {
				boolean done = false;
				AdSetting settingEnabled = Alaska.getDataModel().getSetting("adsEnabled");
				AdSetting enableChatListAds = Alaska.getDataModel().getSetting("enableChatListAds");

				AdSetting scrollBatch = Alaska.getDataModel().getSetting("scrollBatchSize");
				if (settingEnabled.state == TriState.MAYBE || enableChatListAds.state == TriState.MAYBE
						|| scrollBatch.state == TriState.MAYBE) {
					// fetch globs not done yet; poll again.
					done = false;
				} else {
					boolean adsEnabled = settingEnabled.data.optBoolean("value", false);
					boolean enableChatListAdsValue = enableChatListAds.data.optBoolean("value", false);
					// Either flag off drops the request without failover.
					if (adsEnabled == false || enableChatListAdsValue == false) {
						AppLogger.logError("%sAds in ChatList are not enabled. Not going to request ChatListAds");
						pendingRequests.clear();
						done = true;
					} else if (pendingRequests.isEmpty()) {
						AppLogger.logDebug("%sNo request on queue", logPrefix);
						done = true;
					} else {
						AdRequestParams request = pendingRequests.get(0);
						if (request == null) {
							AppLogger.logError("%sFailed to request ChatListAds. The AdRequest should not be null.",
									logPrefix);
							pendingRequests.clear();
							done = true;
						} else {
							AdConfigs.requestChatListAd(request.prefetch, Math.max(0, request.batchSize), cookie,
									request.opportunityId, request.requestOrdinal, contextRef.get());
							done = true;
						}
					}
				}
				return done;
			}
		};

		public ChatListAdRequester(final int order, final JSONObject pSettings, final AdRequestListener requestListener) {
			super(AdProviderType.SERVERWATERFALL, order, pSettings, requestListener);
		}

		@Override
		public final void requestAd(final String opportunityId, final int lastRequestOrdinal, final int batchSize,
				final boolean prefetch) {
			AppLogger
					.logDebug(
							"%sRequest ClientAd with adProviderType=%s, orderIndex=%d, lastRequestOrdinal=%d, batchSize=%d, prefetch=%b",
							logPrefix, adProviderType, orderIndex, lastRequestOrdinal, batchSize, prefetch);

			if (contextRef.get() == null) {
				AppLogger.logDebug("%sFailed to request ChatListAd; The context is null", logPrefix);
			} else if (chatListAdMonitor.active) {
				AppLogger.logDebug("%srequestChatListAd is in progress", logPrefix);
			} else {
				pendingRequests.add(new AdRequestParams(opportunityId, lastRequestOrdinal + 1, batchSize, prefetch));
				AppLogger
						.logDebug(
								"%sRequest chatListAd with opportunityId=%s, lastReqestOrdinal=%d, batchSize=%d, prefetch=%b",
								logPrefix, opportunityId, lastRequestOrdinal + 1, batchSize, prefetch);
				chatListAdMonitor.start();
			}
		}

		@Override
		public final void register() {
			if (cookie == null) {
				cookie = UUID.randomUUID().toString();
				Alaska.getDataModel().deviceState.eventDispatcher.addListener(requestChatListAdErrorListener);
				Alaska.getDataModel().deviceState.eventDispatcher.addListener(requestChatListAdSuccessListener);
			}
		}

		@Override
		public final void cancelRequests() {
			if (cookie != null) {
				cookie = null;
				Alaska.getDataModel().deviceState.eventDispatcher.removeListener(requestChatListAdErrorListener);
				Alaska.getDataModel().deviceState.eventDispatcher.removeListener(requestChatListAdSuccessListener);
				chatListAdMonitor.stop();
				pendingRequests.clear();
			}
		}

		@Override
		public final void stopLoadingAds() {
		}
	}

	/**
	 * Holds the context, pool and image fetcher only weakly; once the context is cleared the
	 * monitor finishes and requests are ignored. logPrefix becomes the class name followed by
	 * "[POST]: " or "[CHAT_LIST]: ".
	 */
	public AdRequestMediator(Context c, AdPool p, AdImageFetcher l, long entryLoadTime, RequestType type) {
		contextRef = new WeakReference<Context>(c);
		adListenerRef = new WeakReference<AdImageFetcher>(l);
		adPoolRef = new WeakReference<AdPool>(p);
		restoringState = false;
		startTime = entryLoadTime;
		waterfallSettingKey = type == RequestType.CHAT_LIST ? clientWaterfallChatListKey : clientWaterfallKey;
		requestType = type;
		logPrefix = String.format("%s[%s]: ", AdRequestMediator.class.getName(), requestType.toString());
	}

	/**
	 * Drives failover. Field initializers run before the constructor body, so this listener
	 * already exists when the parser passes it to new requesters. The next index is orderingIndex
	 * + 1, and past the end the opportunity is acknowledged unless the list is empty; with three
	 * requesters, a failure at index 2 gives 3 and ends the chain.
	 */
	private final AdRequestListener adRequestListener = new AdRequestListener() {
		@Override
		public void onAdRequestFailed(final int orderingIndex, final String opportunityId, final int lastRequestOrdinal, final int batchSize,
				final boolean prefetch) {
			if (contextRef.get() == null) {
				AppLogger.logDebug("%sUser leaves context; ignore requesting Ads", logPrefix);
			} else {
				AppLogger.logDebug("%sFailed to request Ad with orderIndex %d", logPrefix, orderingIndex);
				int nextIndex = orderingIndex + 1;
				if (nextIndex >= adRequesters.size()) {
					AppLogger.logDebug("%sThe end of AdRequester list reached.");
					// The end of adRequesters list reached
					if (adRequesters.size() > 0) {
						AdConfigs.ackOpportunity(opportunityId);
					}
				} else if (nextIndex < 0) {
					AppLogger.logDebug("%sIgnore requestAd with orderingIndex: %d", logPrefix, nextIndex);
				} else {
					AppLogger.logDebug("%srequestAd with orderingIndex: %d, batchSize=%d " + "and prefetch=%b",
							logPrefix, nextIndex, batchSize, prefetch);
					AdRequester adRequester = adRequesters.get(nextIndex);
					// The next requester gets the same opportunity; client failures pass on the
					// lastRequestOrdinal they received, while server errors pass
					// nextRequestOrdinal - 1.
					adRequester.requestAd(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	};

	/**
	 * True when any requester loads from a client SDK, meaning any listed type other than
	 * serverWaterfall.
	 */
	public final boolean hasNativeAdRequester() {
		boolean result = false;
		for (AdRequester requester : adRequesters) {
			if (requester.adProviderType == AdProviderType.ADMOBNATIVE
					|| requester.adProviderType == AdProviderType.ADMOBBANNERSIZE
					|| requester.adProviderType == AdProviderType.FACEBOOKNATIVE
					|| requester.adProviderType == AdProviderType.INMOBIBANNERSIZE
					|| requester.adProviderType == AdProviderType.INMOBINATIVE
					|| requester.adProviderType == AdProviderType.INMOBISTRAND) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Null settings give UNSPECIFIED, a missing or blank size gives MEDIUM_RECTANGLE, and any
	 * other string goes to AdSizeType.fromName.
	 */
	private AdSizeType parseBannerSize(JSONObject settings) {
		AdSizeType bannerSize;
		if (settings == null) {
			AppLogger.logError("%sad provider settings should not be null", logPrefix);
			bannerSize = AdSizeType.UNSPECIFIED;
		} else {
			String size = settings.optString("size", "");
			if (size == null || size.trim().isEmpty()) {
				AppLogger.logDebug("%ssize parameter is missing for %s. Using default: %s", logPrefix, settings.toString(),
						AdSizeType.MEDIUM_RECTANGLE.toString());
				bannerSize = AdSizeType.MEDIUM_RECTANGLE;
			} else {
				bannerSize = AdSizeType.fromName(size);
			}
		}
		return bannerSize;
	}

	private final WeakReference<Context> contextRef;
	private final WeakReference<AdImageFetcher> adListenerRef;
	private final WeakReference<AdPool> adPoolRef;

	/**
	 * Writes one entry per AdMob native, Facebook native and, in POST mode only, AdMob banner
	 * requester. Each entry is a copy of the requester's settings plus the loader's nextLoadTime
	 * as backoffTime and its backoffIndex, matching what the restore step reads. Other types are
	 * skipped, and nothing is written when no entry results.
	 */
	public final void saveState(Bundle outState) {
		JSONArray adSettingsArray = new JSONArray();
		for (AdRequester requester : adRequesters) {
			try {
				boolean skipType = false;
				switch (requester.adProviderType) {
				case ADMOBNATIVE:
				case FACEBOOKNATIVE:
					break;
				case ADMOBBANNERSIZE:
					if (requestType == RequestType.CHAT_LIST) {
						skipType = true;
						break;
					}
					break;
				default:
					skipType = true;
					break;
				}

				if (skipType) {
					continue;
				}

				JSONObject adProviderSetting = JsonUtils.copy(requester.publisherSettings);
				// The cast holds because only AdMob and Facebook types get this far, and all of
				// them are ClientAdRequester subclasses.
				adProviderSetting.put(backoffTimeKey, ((ClientAdRequester) requester).clientLoader.nextLoadTime);
				adProviderSetting.put(backoffIndexKey, ((ClientAdRequester) requester).clientLoader.backoffIndex);
				adSettingsArray.put(adProviderSetting);
			} catch (JSONException t) {
				AppLogger.logError("%sFailed to save backoff indexes and times for type %s; reason: %s", logPrefix,
						requester.adProviderType, t.getMessage());
			}
		}

		if (adSettingsArray.length() > 0) {
			outState.putString(waterfallSettingKey, adSettingsArray.toString());
			AppLogger.logDebug("%sSaved AdRequestMediator state  %s", logPrefix, adSettingsArray.toString());
		}
	}

	/**
	 * Starts a new opportunity at the head of the waterfall with ordinal 0; nothing happens when
	 * the context is gone or the list is empty.
	 */
	public final void requestAd(final int batchSize, final boolean prefetch) {
		if (contextRef.get() == null) {
			AppLogger.logDebug("%sIgnore requestAd; user left context", logPrefix);
		} else {
			if (adRequesters.size() == 0) {
				AppLogger.logDebug("%sIgnore requestAd; adRequesterList size is 0", logPrefix);
			} else {
				// Each call makes a fresh id, while failover passes the id along as a parameter,
				// so an earlier opportunity still failing over keeps its own id.
				opportunityId = AdRequestMediator.generateOpportunityId();
				AppLogger.logDebug("%srequestAd with orderingIndex: 0, opportunityId=%s, "
						+ "batchSize=%d, prefetch=%b", logPrefix, opportunityId, batchSize, prefetch);
				adRequesters.get(0).requestAd(opportunityId, 0, batchSize, prefetch);
			}
		}
	}

	/**
	 * Detaches every client loader; server requesters do nothing here.
	 */
	public final void stopLoadingAds() {
		for (AdRequester requester : adRequesters) {
			requester.stopLoadingAds();
		}
	}

	/**
	 * The active check keeps a running monitor from being started a second time.
	 */
	public final void startMonitoring() {
		if (!setAdRequestOrderMonitor.active) {
			setAdRequestOrderMonitor.start();
		}
		started = true;
	}

	/**
	 * Stops the parser and cancels each requester's queue, plus the cookie and listeners for
	 * server requesters; the list itself is kept, so a later startMonitoring reuses it.
	 */
	public final void stopMonitoring() {
		setAdRequestOrderMonitor.stop();
		for (AdRequester adRequester : adRequesters) {
			adRequester.cancelRequests();
		}
		started = false;
	}

	public static String generateOpportunityId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Loads AdMob banners through a shared pool of AdViews, keyed first by publisherId and then by
	 * size name.
	 */
	private final class AdMobBannerRequester extends ClientAdRequester {
		AdSizeType bannerSize;

		public AdMobBannerRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.ADMOBBANNERSIZE, order, pSettings, requestListener);
			// The size is fixed at construction, since updateSettings does not parse it again; a
			// different size in the waterfall maps to another requester through findAdRequester.
			bannerSize = parseBannerSize(pSettings);
			AppLogger.logDebug("%sAdMob Banner size is %s", logPrefix, bannerSize.toString());
		}

		@Override
		protected final void loadAd(String publisherId, final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			// The checks run in order and the first one that applies decides. handled=false fails
			// over to the next requester, while handled=true (a request sent, or one already
			// loading) leaves the opportunity with this requester.
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				AdCacheCleaner pool = Alaska.getDataModel().adCacheCleaner;
				AdSizeType requestedBannerSize = bannerSize;
				AppLogger.logDebug("%sRequestAdMobBanner", loader.logTag);
				long currentTimeMillis = System.currentTimeMillis();
				boolean handled;
				if (loader.nextLoadTime > currentTimeMillis) {
					AppLogger.logDebug(
							"%sNext time allowed to load an adMob Banner is in %d sec; ignore requesting AdMob Banner with publisherId=%s and size=%s",
							loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId,
							requestedBannerSize.toString());
					handled = false;
				} else if (loader.hasTimedOut()) {
					handled = false;
				} else if (StringUtils.isBlank(publisherId)) {
					AppLogger.logError("%sInvalid publisherId; ignore requesting AdMob Banner", loader.logTag);
					handled = false;
				} else if (loader.contextRef.get() == null) {
					AppLogger.logDebug(
							"%sThe user leaves context, ignore requesting AdMob Banner, publisherId=%s and size=%s",
							loader.logTag, "", requestedBannerSize.toString());
					handled = false;
				} else if (pool == null) {
					AppLogger.logError(
							"%sMissing AdMob Banner pool, ignore requesting AdMob Banner with publisherId=%s and size=%s",
							loader.logTag, publisherId, requestedBannerSize.toString());
					handled = false;
				} else {
					// Check whether a banner of this publisher and size is already loading in the pool
					boolean loadInProgress = false;
					// An entry counts as loading only if it has the requested size and its view
					// still carries this ad unit id.
					if (publisherId != null) {
						HashMap<String, ArrayList<AdMobBannerEntry>> bannerMap = pool.adViews.get(publisherId);
						if (bannerMap != null) {
							ArrayList<AdMobBannerEntry> bannerList = bannerMap.get(requestedBannerSize.toString());
							if (bannerList != null) {
								for (AdMobBannerEntry bannerEntry : bannerList) {
									if (bannerEntry.loading && bannerEntry.adSizeType == requestedBannerSize
											&& bannerEntry.adView != null
											&& publisherId.equals(bannerEntry.adView.getAdUnitId())) {
										loadInProgress = true;
										break;
									}
								}
							}
						}
					}

					// Marks the loader busy and waits for the banner already loading instead of
					// starting another.
					if (loadInProgress) {
						loader.loading = true;
						AppLogger.logDebug(
								"%sA request for loading an AdMob Banner is in progress, ignore requesting AdMob Banner with publisherId=%s and size=%s",
								loader.logTag, publisherId, requestedBannerSize.toString());
						handled = true;
					} else {
						// Take a banner view from the pool: create one while the pool is small,
						// otherwise reuse the oldest one that is not shown
						AdMobBannerEntry entry;
						if (StringUtils.isBlank(publisherId)) {
							AppLogger.logError("AdMobViewPool: adUnitId should not be empty");
							entry = null;
						} else if (requestedBannerSize == null) {
							AppLogger.logError("AdMobViewPool: adSizeType should not be null");
							entry = null;
						} else {
							HashMap<String, ArrayList<AdMobBannerEntry>> sizeMap = pool.adViews.get(publisherId);
							if (sizeMap == null) {
								sizeMap = new HashMap<String, ArrayList<AdMobBannerEntry>>(4);
								pool.adViews.put(publisherId, sizeMap);
							}
							ArrayList<AdMobBannerEntry> entries = sizeMap.get(requestedBannerSize.toString());
							if (entries == null) {
								entries = new ArrayList<AdMobBannerEntry>();
								sizeMap.put(requestedBannerSize.toString(), entries);
							}
							// Up to 5 views are created per publisherId and size. After that, the
							// first entry that is off screen and still matches is reused and moved
							// to the end; since new and reused entries both go to the end, index 0
							// was allocated longest ago. If no entry qualifies, allocation fails.
							if (entries.size() >= 5) {
								entry = null;
								for (int i = 0; i < entries.size(); i++) {
									AdMobBannerEntry candidate = entries.get(i);
									AdView candidateView = candidate.adView;
									if (!candidateView.isShown() && publisherId.equals(candidateView.getAdUnitId())
											&& candidate.adSizeType == requestedBannerSize) {
										AppLogger.logDebug(
												"AdMobViewPool: Re-use oldest AdView at index %d (was adId =%s) for publisherId=%s and adSizeType=%s",
												i, StringUtils.nullSafe(candidate.adId), publisherId,
												requestedBannerSize.toString());
										candidate.adId = null;
										entry = candidate;
										break;
									}
								}
								if (entry == null) {
									AppLogger.logWarning(
											"AdMobViewPool: Cannot allocate AdView for publisherId=%s and adSizeType=%s",
											publisherId, requestedBannerSize.toString());
								} else {
									entries.remove(entry);
									entries.add(entry);
								}
							} else {
								entry = new AdMobBannerEntry(pool.context, publisherId, requestedBannerSize);
								entries.add(entry);
								AppLogger.logDebug(
										"AdMobViewPool: Create a new AdView. Banner pool size for publisherId=%s and ad adSizeType=%s is %d",
										publisherId, requestedBannerSize.toString(), entries.size());
							}
						}

						if (entry == null) {
							AppLogger.logError(
									"%sCannot allocate AdView, ignore requesting AdMob Banner, publisherId=%s and size=%s",
									loader.logTag, "", requestedBannerSize.toString());
							handled = false;
						} else {
							AdView adView = entry.adView;
							if (adView != null && publisherId.equals(adView.getAdUnitId())) {
								if (loader.adMobBannerListener == null) {
									loader.adMobBannerListener = new AdmobBannerListener(loader);
								}
								// The loader records this request's opportunity id in imageUrl,
								// lastRequestOrdinal + 1 in position, the batch size in slotIndex
								// and prefetch in trackingEnabled; lastRequestOrdinal 0 gives
								// position 1.
								loader.placementId = publisherId;
								loader.adType = providerType;
								loader.loading = true;
								loader.imageUrl = opportunityId;
								loader.position = lastRequestOrdinal + 1;
								loader.slotIndex = batchSize;
								loader.trackingEnabled = prefetch;
								entry.setAdListener(loader.adMobBannerListener);
								// A view that is already loading gets the new listener but is not
								// loaded again.
								if (entry.loading) {
									AppLogger.logDebug("AdMob Banner: loading an AdView Banner is in progress.");
								} else {
									AppLogger.logDebug("AdMob Banner: loadAdView");
									// Before a fresh load the entry's outcome flags are cleared;
									// its AdRequest is built once and then reused.
									entry.loaded = false;
									entry.failed = false;
									entry.opened = false;
									entry.clicked = false;
									if (entry.adRequest == null) {
										entry.adRequest = new AdRequest.Builder().build();
									}
									if (entry.adView.getAdSize() == null) {
										AppLogger.logError(
												"AdMob Banner: The size of AdView is not set. Failed to set the loader.");
									} else {
										entry.loading = true;
										entry.adView.loadAd(entry.adRequest);
									}
								}
								// The timeout clock starts at send time, and hasTimedOut is
								// checked near the top of the next loadAd.
								loader.requestStartTime = System.currentTimeMillis();
								loader.startTimeoutMonitor();
								AppLogger.logDebug(
										"%sA Request to load an AdMob Banner sent with publisherId=%s and size=%s",
										loader.logTag, publisherId, requestedBannerSize.toString());
								handled = true;
							} else {
								AppLogger.logError(
										"%sInvalid AdView, ignore requesting AdMob Banner with publisherId=%s and size=%s",
										loader.logTag, "", requestedBannerSize.toString());
								handled = false;
							}
						}
					}
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	}

	/**
	 * Loads InMobi native ads from the data model's InMobi pool, allocated per publisherId.
	 */
	private final class InMobiNativeRequester extends ClientAdRequester {

		public InMobiNativeRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.INMOBINATIVE, order, pSettings, requestListener);
			AppLogger.logInfo(logPrefix + "InMobi Native initiated with " + pSettings);
		}

		@Override
		protected final void loadAd(String publisherId, final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				AdViewPool pool = Alaska.getDataModel().getInMobiPool(contextRef.get());
				AppLogger.logDebug("%sRequestInMobiNativeAd", loader.logTag);
				long currentTimeMillis = System.currentTimeMillis();
				boolean handled;
				if (loader.nextLoadTime > currentTimeMillis) {
					AppLogger.logDebug(
							"%sNext time allowed to load an InMobi NativeAd is in %dsec; ignore requesting AdMob NativeAd with publisherId: %s",
							loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId);
					handled = false;
				} else if (loader.hasTimedOut()) {
					// A timed-out loader is passed to handleTimeout, and then the opportunity
					// fails over.
					loader.handleTimeout();
					handled = false;
				} else if (loader.loading) {
					AppLogger.logDebug(
							"%sA request for loading an InMobi NativeAd is in progress, ignore requesting InMobi NativeAd with publisherId: %s",
							loader.logTag, publisherId);
					handled = true;
				} else if (StringUtils.isBlank(publisherId)) {
					AppLogger.logError("%sInvalid publisher id; ignore requesting InMobi NativeAd", loader.logTag);
					handled = false;
				} else if (loader.contextRef.get() == null) {
					AppLogger.logDebug("%sThe user leaves context, ignore requesting InMobi NativeAd", loader.logTag);
					handled = false;
				} else if (pool == null) {
					AppLogger.logError(
							"%sMissing InMobi Native pool, ignore requesting InMobi NativeAd with publisherId=%s",
							loader.logTag, publisherId);
					handled = false;
				} else if (pool.isLoading(publisherId)) {
					loader.loading = true;
					AppLogger.logDebug(
							"%sA request for loading an InMobi Native is in progress, ignore requesting InMobi Native with publisherId=%s",
							loader.logTag, publisherId);
					handled = true;
				} else {
					InMobiNativeAd nativeAd = (InMobiNativeAd) pool.allocate(publisherId,
							AdViewPool.AdViewType.INMOBI_NATIVE, AdSizeType.UNSPECIFIED);
					if (nativeAd == null) {
						AppLogger.logError("%sCannot allocate AdView, ignore requesting InMobi Native, publisherId=%s",
								loader.logTag, publisherId);
						handled = false;
					} else if (nativeAd.nativeAd != null && publisherId.equals(nativeAd.placementId)) {
						if (loader.inMobiNativeListener == null) {
							loader.inMobiNativeListener = new InMobiStreamAdListener(loader);
						}
						loader.placementId = publisherId;
						loader.adType = providerType;
						loader.imageUrl = opportunityId;
						loader.position = lastRequestOrdinal + 1;
						loader.slotIndex = batchSize;
						loader.trackingEnabled = prefetch;
						nativeAd.setListener(loader.inMobiNativeListener);
						if (nativeAd.loading) {
							AppLogger.logDebug("InMobi Native loadAdView returned as another request is in progress");
						} else {
							nativeAd.loading = true;
							nativeAd.nativeAd.load();
						}
						loader.requestStartTime = System.currentTimeMillis();
						loader.startTimeoutMonitor();
						AppLogger.logDebug("%sA Request to load an InMobi Native sent with publisherId=%s ",
								loader.logTag, publisherId);
						handled = true;
					} else {
						AppLogger.logError("%sInvalid AdView, ignore requesting InMobi Native with publisherId=%s ",
								loader.logTag, publisherId);
						handled = false;
					}
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	}

	/**
	 * Creates a fresh InMobi strand ad for each new load, and needs an Activity context to do so.
	 */
	private final class InMobiStrandRequester extends ClientAdRequester {

		public InMobiStrandRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.INMOBISTRAND, order, pSettings, requestListener);
			AppLogger.logInfo(logPrefix + "InMobi Strand initiated with " + pSettings);
		}

		@Override
		protected final void loadAd(String publisherId, final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				AppLogger.logDebug("%sRequestInMobiStrandAd", loader.logTag);
				boolean handled;
				// A cleared or non-Activity context fails over at once.
				if (!(loader.contextRef.get() instanceof Activity)) {
					handled = false;
				} else {
					long currentTimeMillis = System.currentTimeMillis();
					if (loader.nextLoadTime > currentTimeMillis) {
						AppLogger.logDebug(
								"%sNext time allowed to load an InMobiStrand is in %d sec; ignore requesting InMobi Strand with publisherId=%s",
								loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId);
						handled = false;
					} else if (loader.hasTimedOut()) {
						handled = false;
					} else if (StringUtils.isBlank(publisherId)) {
						AppLogger.logDebug("%sInvalid publisherId; ignore requesting InMobi Strand", loader.logTag);
						handled = false;
					} else if (loader.loading) {
						AppLogger.logDebug(
								"%sA request for loading an InMobi StrandAd is in progress, ignore requesting InMobi StrandAd with publisherId: %s",
								loader.logTag, publisherId);
						handled = true;
					} else {
						// The new InMobiStrandAd replaces any strand the loader held before.
						loader.inMobiStrandAd = new InMobiStrandAd((Activity) loader.contextRef.get(), publisherId);
						if (loader.inMobiStrandAd == null) {
							AppLogger.logError(
									"%sMissing InMobi Strand pool, ignore requesting InMobi StrandAd with publisherId=%s",
									loader.logTag, publisherId);
							handled = false;
						} else if (loader.inMobiStrandAd.strand != null
								&& publisherId.equals(loader.inMobiStrandAd.placementId)) {
							if (loader.inMobiStrandAd.loading) {
								AppLogger.logDebug("%sThe user leaves context, ignore requesting InMobi StrandAd",
										loader.logTag);
								handled = true;
							} else {
								if (loader.inMobiStrandListener == null) {
									loader.inMobiStrandListener = new InMobiStrandAdListener(loader);
								}
								loader.placementId = publisherId;
								loader.adType = providerType;
								loader.loading = true;
								loader.imageUrl = opportunityId;
								loader.position = lastRequestOrdinal + 1;
								loader.slotIndex = batchSize;
								loader.trackingEnabled = prefetch;
								loader.inMobiStrandAd.setListener(loader.inMobiStrandListener);
								InMobiStrandAd strandAd = loader.inMobiStrandAd;
								if (strandAd.loading) {
									AppLogger.logDebug(
											"InMobi Strand loadAdView returned as another request is in progress");
								} else {
									strandAd.loading = true;
									strandAd.strand.load();
								}
								loader.requestStartTime = System.currentTimeMillis();
								loader.startTimeoutMonitor();
								AppLogger.logDebug(
										"%sA Request to load an InMobi Strand sent with publisherId=%s and size=%s",
										loader.logTag, publisherId, batchSize);
								handled = true;
							}
						} else {
							// A strand without its SDK object, or with another placement, clears
							// the loading flag and fails over.
							loader.loading = false;
							AppLogger.logDebug(
									"%sA request for loading an InMobi Strand is in progress, ignore requesting InMobi Strand with publisherId=%s",
									loader.logTag, publisherId);
							handled = false;
						}
					}
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	}

	/**
	 * Loads InMobi banners from the InMobi pool at the size parsed from its settings, and needs an
	 * Activity context.
	 */
	private final class InMobiBannerRequester extends ClientAdRequester {
		private AdSizeType bannerSize;

		public InMobiBannerRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.INMOBIBANNERSIZE, order, pSettings, requestListener);
			bannerSize = parseBannerSize(pSettings);
			AppLogger.logInfo(logPrefix + "InMobi Banner initiated with " + pSettings);
		}

		@Override
		protected final void loadAd(String publisherId, final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				AdViewPool pool = Alaska.getDataModel().getInMobiPool(contextRef.get());
				AdSizeType requestedBannerSize = bannerSize;
				AppLogger.logDebug("%sRequestInMobiBanner", loader.logTag);
				boolean handled;
				if (!(loader.contextRef.get() instanceof Activity)) {
					handled = false;
				} else {
					long currentTimeMillis = System.currentTimeMillis();
					if (loader.nextLoadTime > currentTimeMillis) {
						AppLogger.logDebug(
								"%sNext time allowed to load an adMob Banner is in %d sec; ignore requesting AdMob Banner with publisherId=%s and size=%s",
								loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId, "");
						handled = false;
					} else if (loader.hasTimedOut()) {
						handled = false;
					} else if (StringUtils.isBlank(publisherId)) {
						AppLogger.logError("%sInvalid publisherId; ignore requesting AdMob Banner", loader.logTag);
						handled = false;
					} else if (loader.loading) {
						AppLogger.logDebug(
								"%sA request for loading an InMobi Banner is in progress, ignore requesting InMobi Banner with publisherId: %s",
								loader.logTag, publisherId);
						handled = true;
					} else if (pool == null) {
						AppLogger.logError(
								"%sMissing InMobi Banner pool, ignore requesting InMobi Banner with publisherId=%s",
								loader.logTag, publisherId);
						handled = false;
					} else if (pool.isLoading(publisherId)) {
						loader.loading = true;
						AppLogger.logDebug(
								"%sA request for loading an InMobi Banner is in progress, ignore requesting InMobi Banner with publisherId=%s",
								loader.logTag, publisherId);
						handled = true;
					} else {
						// Allocation is keyed by publisherId, view type and the parsed banner
						// size.
						InMobiBannerAd bannerAd = (InMobiBannerAd) pool.allocate(publisherId,
								AdViewPool.AdViewType.INMOBI_BANNER, requestedBannerSize);
						if (bannerAd == null) {
							AppLogger.logError(
									"%sCannot allocate AdView, ignore requesting InMobi Banner, publisherId=%s",
									loader.logTag, publisherId);
							handled = false;
						} else if (bannerAd.inMobiBanner != null && publisherId.equals(bannerAd.placementId)) {
							if (loader.inMobiBannerListener == null) {
								loader.inMobiBannerListener = new InMobiBannerAdListener(loader);
							}
							loader.placementId = publisherId;
							loader.adType = providerType;
							loader.loading = true;
							loader.imageUrl = opportunityId;
							loader.position = lastRequestOrdinal + 1;
							loader.slotIndex = batchSize;
							loader.trackingEnabled = prefetch;
							bannerAd.setListener(loader.inMobiBannerListener);
							if (bannerAd.loading) {
								AppLogger.logDebug("InMobi Banner loadAdView returned as another request is in progress");
							} else {
								bannerAd.loading = true;
								bannerAd.inMobiBanner.load();
							}
							loader.requestStartTime = System.currentTimeMillis();
							loader.startTimeoutMonitor();
							AppLogger.logDebug("%sA Request to load an InMobi Banner sent with publisherId=%s ",
									loader.logTag, publisherId);
							handled = true;
						} else {
							AppLogger.logError(
									"%sInvalid AdView, ignore requesting InMobi Banner with publisherId=%s ",
									loader.logTag, publisherId);
							handled = false;
						}
					}
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	}

	/**
	 * Builds a new Facebook NativeAd for each load; enableVideo and minApplicationMemory come from
	 * its settings and default to false and 80.
	 */
	private final class FacebookNativeRequester extends ClientAdRequester {
		private boolean enableVideo;
		private int minApplicationMemory;
		/**
		 * Used when the settings have no minApplicationMemory.
		 */
		private final int defaultMinApplicationMemory = 80;

		public FacebookNativeRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.FACEBOOKNATIVE, order, pSettings, requestListener);
			applySettings(pSettings);
		}

		@Override
		protected final void loadAd(final String publisherId, final String opportunityId,
				final int lastRequestOrdinal, final int batchSize, final boolean prefetch) {
			if (clientLoader == null) {
				AppLogger.logError("%Unexpected clientLoader null. Ignore requesting ads for %s ", logPrefix,
						adProviderType.toString());
			} else {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				boolean enableVideoForAd = enableVideo;
				int minMemory = minApplicationMemory;
				AppLogger.logDebug("Request facebook NativeAd with publisherId %s", publisherId);
				long currentTimeMillis = System.currentTimeMillis();
				boolean handled;
				if (loader.nextLoadTime > currentTimeMillis) {
					AppLogger.logDebug(
							"%sNext time allowed to load a facebook NativeAd is in %d sec; ignore requesting facebook NativeAd with publisherId: %s",
							loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId);
					handled = false;
				} else if (loader.hasTimedOut()) {
					loader.handleTimeout();
					handled = false;
				} else if (loader.loading) {
					AppLogger.logDebug(
							"%sA request for loading a facebook NativeAd is in progress, ignore requesting facebook NativeAd with publisherId: %s",
							loader.logTag, publisherId);
					handled = true;
				} else if (StringUtils.isBlank(publisherId)) {
					AppLogger.logError("%sInvalid placementId id; ignore requesting Facebook Native", loader.logTag);
					handled = false;
				} else if (loader.contextRef.get() == null) {
					AppLogger.logDebug("%sThe user leaves context, ignore requesting Facebook Native", loader.logTag);
					handled = false;
				} else {
					loader.loading = true;
					NativeAd nativeAd = new NativeAd(loader.contextRef.get(), publisherId);
					nativeAd.setAdListener(new FacebookAdListener(loader, publisherId, nativeAd,
							enableVideoForAd, minMemory));
					// A new NativeAd is built per request and kept in facebookAds alongside
					// earlier ones.
					loader.facebookAds.add(nativeAd);
					loader.imageUrl = opportunityId;
					loader.placementId = publisherId;
					loader.adType = providerType;
					loader.trackingEnabled = prefetch;
					loader.slotIndex = batchSize;
					loader.position = lastRequestOrdinal + 1;
					// Images are cached with the ad only when preloading, video and enough memory allow it
					EnumSet<NativeAd.MediaCacheFlag> set = loader.preloadImages && enableVideoForAd
							&& loader.applicationMemory >= minMemory ? EnumSet.of(NativeAd.MediaCacheFlag.IMAGE)
							: EnumSet.of(NativeAd.MediaCacheFlag.NONE);
					// Images are cached only when preloading, video and memory all allow it:
					// preloadImages true, video enabled and applicationMemory 100 against a
					// minimum of 80 caches images, while memory 60 caches nothing.
					nativeAd.loadAd(set);
					loader.requestStartTime = System.currentTimeMillis();
					loader.startTimeoutMonitor();
					AppLogger.logDebug("%sA Request to load a facebook NativeAd sent with publisherId: %s",
							loader.logTag, publisherId);
					handled = true;
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}

		@Override
		public final void updateSettings(final int order, final JSONObject pSettings) {
			super.updateSettings(order, pSettings);
			applySettings(pSettings);
			AppLogger.logDebug("%sUpdated enableVideo=%b, minApplicationMemory=%d for %s", logPrefix, enableVideo,
					minApplicationMemory, adProviderType.toString());
		}

		/**
		 * Null settings leave the previous values in place; non-null settings replace both, and
		 * absent keys fall back to the defaults.
		 */
		private void applySettings(final JSONObject pSettings) {
			if (pSettings != null) {
				enableVideo = pSettings.optBoolean("enableVideo", false);
				minApplicationMemory = pSettings.optInt("minApplicationMemory", defaultMinApplicationMemory);
			}
		}
	}

	/**
	 * Loads AdMob native app-install and content ads through a single AdLoader kept on the loader.
	 */
	private final class AdMobNativeRequester extends ClientAdRequester {

		public AdMobNativeRequester(final int order, final JSONObject pSettings,
				final AdRequestListener requestListener) {
			super(AdProviderType.ADMOBNATIVE, order, pSettings, requestListener);
		}

		@Override
		protected final void loadAd(String publisherId, final String opportunityId, final int lastRequestOrdinal,
				final int batchSize, final boolean prefetch) {
			if (clientLoader != null) {
				ClientAdLoader loader = clientLoader;
				String providerType = adProviderType.toString();
				AppLogger.logDebug("%sRequestAdMobNativeAd", loader.logTag);
				long currentTimeMillis = System.currentTimeMillis();
				boolean handled;
				if (loader.nextLoadTime > currentTimeMillis) {
					AppLogger.logDebug(
							"%sNext time allowed to load an adMob NativeAd is in %dsec; ignore requesting AdMob NativeAd with publisherId: %s",
							loader.logTag, (loader.nextLoadTime - currentTimeMillis) / 1000L, publisherId);
					handled = false;
				} else if (loader.hasTimedOut()) {
					loader.handleTimeout();
					handled = false;
				} else if (loader.loading) {
					AppLogger.logDebug(
							"%sA request for loading an AdMob NativeAd is in progress, ignore requesting AdMob NativeAd with publisherId: %s",
							loader.logTag, publisherId);
					handled = true;
				} else if (StringUtils.isBlank(publisherId)) {
					AppLogger.logError("%sInvalid publisher id; ignore requesting AdMob NativeAd", loader.logTag);
					handled = false;
				} else if (loader.contextRef.get() == null) {
					AppLogger.logDebug("%sThe user leaves context, ignore requesting AdMob NativeAd", loader.logTag);
					handled = false;
				} else {
					loader.loading = true;
					// loader.placementId is compared before it is overwritten below. The AdLoader
					// is rebuilt only for a new publisherId and is reused otherwise.
					if (loader.adMobNativeLoader == null || !publisherId.equals(loader.placementId)) {
						AdLoader.Builder builder = new AdLoader.Builder(loader.contextRef.get(), publisherId)
								.forAppInstallAd(new AdmobAppInstallListener(loader))
								.forContentAd(new AdmobContentListener(loader));
						// Asks for image URLs rather than loaded images, and for a single image
						// per asset.
						NativeAdOptions.Builder optionsBuilder = new NativeAdOptions.Builder();
						optionsBuilder.setReturnUrlsForImageAssets(true);
						optionsBuilder.setImageOrientation(0);
						optionsBuilder.setRequestMultipleImages(false);
						loader.adMobNativeLoader = builder.withNativeAdOptions(optionsBuilder.build())
								.withAdListener(new AdmobLoadFailureListener(loader)).build();
					}
					loader.placementId = publisherId;
					loader.adType = providerType;
					loader.imageUrl = opportunityId;
					loader.position = lastRequestOrdinal + 1;
					// A new PublisherAdRequest is built for every load, even when the AdLoader is
					// reused.
					loader.adMobNativeLoader.loadAd(new PublisherAdRequest.Builder().build());
					loader.slotIndex = batchSize;
					loader.trackingEnabled = prefetch;
					loader.requestStartTime = System.currentTimeMillis();
					loader.startTimeoutMonitor();
					AppLogger.logDebug("%sA Request to load an AdMob NativeAd sent with publisherId: %s",
							loader.logTag, publisherId);
					handled = true;
				}
				if (!handled) {
					handleLoadFailure(opportunityId, lastRequestOrdinal, batchSize, prefetch);
				}
			}
		}
	}

	/** The mediator is done with: its monitors stop and its requesters stop loading ads. */
	public final void destroy() {
		stopMonitoring();
		stopLoadingAds();
	}

	/** Names this mediator among the screen's mediators (an ad placed by another one carries another id). */
	public final String mediatorId = UUID.randomUUID().toString();
}
