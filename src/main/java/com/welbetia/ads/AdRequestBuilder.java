/*
 * Builds the messages the ad service receives and reads ad and settings data through an
 * ApiRequestManager. Each tracking event is a BaseEvent subclass whose constructor names the event
 * and fills a JSON object through putParam; optional fields are added by setters that return the
 * same event, so calls can be chained before the event is handed to loadAd. The constructor
 * declares a schema with three object specs (ad, global, offer) and builds the request manager
 * from it. fetchAd and requestAds query the ad collection, while getGlobalConfig reads from the
 * cache of the global collection that the constructor captures.
 */
package com.welbetia.ads;

import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.model.api.ApiObjectSpec;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.model.api.ApiRequestManager;
import com.welbetia.model.api.ApiSchema;
import com.welbetia.conversation.config.AdServiceConfig;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ApiException;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.AdSetting;
import com.welbetia.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds ad requests and tracking events.
 */
public class AdRequestBuilder {
    /**
     * Groups every event type. Only BlockSponsor, HideAd, RequestListChange, RequestListRemove and
     * TrackAd have static factories here, and ClearExpiredAds has a public constructor; the other
     * events have package-private constructors, so code outside this package cannot create them.
     */
    public static abstract class TrackingEvents {
        /**
         * Both arguments go straight to the constructor, so a null context fails with a
         * NullPointerException when its toString is called, before any parameter is stored.
         */
        public static BlockSponsor newBlockSponsor(BlockSponsor.BlockSponsorContext blockSponsorContext, String id) {
            return new BlockSponsor(blockSponsorContext, id);
        }

        public static HideAd newHideAd(HideAd.HideAdContext hideAdContext, String id) {
            return new HideAd(hideAdContext, id);
        }

        public static RequestListChange newRequestListChange(List<JSONObject> elements, String type) {
            return new RequestListChange(elements, type);
        }

        public static RequestListRemove newRequestListRemove(List<JSONObject> elements, String type) {
            return new RequestListRemove(elements, type);
        }

        public static TrackAd newTrackAd(TrackAd.AdAction action, TrackAd.AdContext context, String id) {
            return new TrackAd(action, context, id);
        }

        public static final class BlockSponsor extends BaseEvent {
            public enum BlockSponsorContext {
                Banner("Banner"),
                Interstitial("Interstitial"),
                Unspecified("");


                /**
                 * The label, not the constant name, is what toString returns and therefore what is
                 * written into the request; Unspecified carries an empty label.
                 */
                private final String label;

                BlockSponsorContext(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            BlockSponsor(BlockSponsorContext context, String id) {
                super("blockSponsor");
                // The context goes in as its label string, so the wire value changes only if the
                // label changes, even when the constant is renamed.
                putParam("context", context.toString());
                putParam("id", id);
            }

        }

        public static final class ClearExpiredAds extends BaseEvent {
            public ClearExpiredAds() {
                // Carries only the event name, so its request data stays an empty JSON object.
                super("clearExpiredAds");
            }

        }

        public static final class DeviceProperties extends BaseEvent {
            public enum AdTrackingStatus {
                Unavailable("Unavailable"),
                LimitAdTracking("LimitAdTracking"),
                AllowAdTracking("AllowAdTracking"),
                Unspecified("");


                private final String label;

                AdTrackingStatus(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * Starts with no parameters; the advertising id is only present once
             * setAndroidAdvertisingId has been called.
             */
            DeviceProperties() {
                super("deviceProperties");
            }

            /**
             * Writing under the same key twice keeps only the last value, because JSONObject.put
             * replaces an existing mapping.
             */
            public final DeviceProperties setAndroidAdvertisingId(String advertisingId) {
                putParam("androidAdvertisingId", advertisingId);

                return this;
            }

        }

        public static final class HideAd extends BaseEvent {
            public enum HideAdContext {
                Banner("Banner"),
                Interstitial("Interstitial"),
                Unspecified("");


                private final String label;

                HideAdContext(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            HideAd(HideAdContext context, String id) {
                super("hideAd");
                putParam("context", context.toString());
                putParam("id", id);
            }
        }

        public static final class RequestChatListAd extends BaseEvent {
            public enum RequestChatListAdConnectionType {
                Wifi("Wifi"),
                Cellular("Cellular"),
                Other("Other"),
                Unspecified("");


                private final String label;

                RequestChatListAdConnectionType(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * The boolean and long arguments are autoboxed into Object for putParam and passed
             * through JsonUtils.toJsonValue like every other value.
             */
            RequestChatListAd(String opportunityId, boolean prefetch, long requestOrdinal) {
                super("requestChatListAd");
                putParam("opportunityId", opportunityId);
                putParam("prefetch", prefetch);
                putParam("requestOrdinal", requestOrdinal);
            }

            /**
             * Optional field: if this setter is never called, the request has no connectionType
             * key at all, which differs from sending Unspecified.
             */
            public final RequestChatListAd setConnectionType(RequestChatListAdConnectionType connectionType) {
                putParam("connectionType", connectionType.toString());

                return this;
            }
        }

        public static final class RequestListChange extends BaseEvent {
            RequestListChange(List<JSONObject> elements, String type) {
                super("requestListChange");
                // The element list is handed to JsonUtils.toJsonValue as a whole; each JSONObject
                // in it is passed on without being changed here.
                putParam("elements", elements);
                putParam("type", type);
            }

        }

        public static final class RequestListRemove extends BaseEvent {
            RequestListRemove(List<JSONObject> elements, String type) {
                super("requestListRemove");
                putParam("elements", elements);
                putParam("type", type);
            }

        }

        public static final class RequestPostAd extends BaseEvent {
            public enum RequestPostAdConnectionType {
                Wifi("Wifi"),
                Cellular("Cellular"),
                Other("Other"),
                Unspecified("");


                private final String label;

                RequestPostAdConnectionType(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * prefetch is the only required field; setConnectionType adds the optional one.
             */
            RequestPostAd(boolean prefetch) {
                super("requestPostAd");
                putParam("prefetch", prefetch);
            }

            public final RequestPostAd setConnectionType(RequestPostAdConnectionType connectionType) {
                putParam("connectionType", connectionType.toString());

                return this;
            }
        }

        public static final class TrackAd extends BaseEvent {
            public enum AdAction {
                Rendered("Rendered"),
                Viewed("Viewed"),
                Opened("Opened"),
                Browsed("Browsed"),
                LoadedAndRemovable("LoadedAndRemovable"),
                Inserted("Inserted"),
                Unspecified("");


                private final String label;

                AdAction(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            public enum AdContext {
                Banner("Banner"),
                Interstitial("Interstitial"),
                Unspecified("");


                private final String label;

                AdContext(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * Same key layout as HideAd and BlockSponsor (context and id) plus an action label, so
             * the recorder's AdAction values reach the service as their label strings.
             */
            TrackAd(AdAction action, AdContext context, String id) {
                super("trackAd");
                putParam("action", action.toString());
                putParam("context", context.toString());
                putParam("id", id);
            }
        }

        public static final class TrackAdOpportunityComplete extends BaseEvent {
            TrackAdOpportunityComplete(String opportunityId) {
                super("trackAdOpportunityComplete");
                putParam("opportunityId", opportunityId);
            }

        }

        public static final class TrackClientAd extends BaseEvent {
            public enum TrackClientAdAction {
                Inserted("Inserted"),
                Unspecified("");


                private final String label;

                TrackClientAdAction(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * requestOrdinal and opportunityId link this event to the matching
             * TrackClientAdRequest and TrackClientAdResponse, which carry the same two keys.
             */
            TrackClientAd(TrackClientAdAction action, String adProvider, String impressionId, String opportunityId, String publisherId, long requestOrdinal) {
                super("trackClientAd");
                putParam("action", action.toString());
                putParam("adProvider", adProvider);
                putParam("impressionId", impressionId);
                putParam("opportunityId", opportunityId);
                putParam("publisherId", publisherId);
                putParam("requestOrdinal", requestOrdinal);
            }

        }

        public static final class TrackClientAdRequest extends BaseEvent {
            TrackClientAdRequest(String adProvider, String opportunityId, boolean prefetch, String publisherId, long requestOrdinal) {
                super("trackClientAdRequest");
                putParam("adProvider", adProvider);
                // The batch size is fixed at one, so every request event reports a single ad
                // regardless of the caller.
                putParam("batchSize", 1L);
                putParam("opportunityId", opportunityId);
                putParam("prefetch", prefetch);
                putParam("publisherId", publisherId);
                putParam("requestOrdinal", requestOrdinal);
            }

        }

        public static final class TrackClientAdResponse extends BaseEvent {
            public enum TrackClientAdResponseErrorType {
                ServerError("ServerError"),
                Timeout("Timeout"),
                WriteError("WriteError"),
                OutOfMemoryError("OutOfMemoryError"),
                UnknownError("UnknownError"),
                NoConnection("NoConnection"),
                Unspecified("");


                private final String label;

                TrackClientAdResponseErrorType(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            public enum TrackClientAdResponseResult {
                Success("Success"),
                AdRequestError("AdRequestError"),
                ImageError("ImageError"),
                SponsorImageError("SponsorImageError"),
                Unspecified("");


                private final String label;

                TrackClientAdResponseResult(String label) {
                    this.label = label;
                }

                @Override
                public final String toString() {
                    return label;
                }
            };

            /**
             * Only the result is required; error code, description, type and impression id are
             * added afterwards through the chained setters, each writing its own key.
             */
            TrackClientAdResponse(String adProvider, String opportunityId, String publisherId, long requestOrdinal, TrackClientAdResponseResult result) {
                super("trackClientAdResponse");
                putParam("adProvider", adProvider);
                putParam("opportunityId", opportunityId);
                putParam("publisherId", publisherId);
                putParam("requestOrdinal", requestOrdinal);
                putParam("result", result.toString());
            }

            public final TrackClientAdResponse setErrorCode(String code) {
                putParam("errorCode", code);

                return this;
            }

            public final TrackClientAdResponse setErrorDescription(String description) {
                putParam("errorDescription", description);

                return this;
            }

            public final TrackClientAdResponse setErrorType(TrackClientAdResponseErrorType type) {
                putParam("errorType", type.toString());

                return this;
            }

            public final TrackClientAdResponse setImpressionId(String id) {
                putParam("impressionId", id);

                return this;
            }
        }
    }

    /**
     * Base class for tracking event definitions. Holds the request message of the event.
     */
    public static class BaseEvent {
        /**
         * Package-private so loadAd can read it; the event name and data object set here are what
         * gets sent.
         */
        ServiceMessage request;

        BaseEvent(String event) {
            // The data object starts empty and is filled by the subclass constructor and setters
            // through putParam, in call order.
            request = new ServiceMessage(event, new JSONObject());
        }

        /**
         * Convenience wrapper for adding values to the tracking event's request. Wraps the JSON exception
         * in an {@link ApiException}.
         *
         * @param key   the parameter key
         * @param value the parameter value
         */
        final void putParam(String key, Object value) throws ApiException {
            // The event constructors call this without a throws clause, which compiles only
            // because ApiException is unchecked; a JSON failure therefore escapes from the
            // constructor or setter that triggered it.
            try {
                request.data.put(key, JsonUtils.toJsonValue(value));
            } catch (JSONException e) {
                throw new ApiException(e);
            }
        }

    }

    /**
     * Public so callers can reach its client directly; loadAd relies on that client to send
     * events.
     */
    public final ApiRequestManager requestManager;

    /**
     * Typed view of the global collection's cache, read by getGlobalConfig.
     */
    protected final ApiObjectCache<AdSetting> globalCache;

    /**
     * Creates an ad request builder.
     *
     * @param  apiClient the client this instance will proxy for
     */
    public AdRequestBuilder(AdApiClient apiClient, AdServiceConfig config) {
        final ApiSchema schema = new ApiSchema();

        // Each spec pairs a type name with its property list; for ad the only listed property is
        // id.
        final List<String> adProps = new ArrayList<String>();
        adProps.add("id");
        final ApiObjectSpec ad = new ApiObjectSpec("ad", adProps);
        ad.required = true;
        ad.cached = true;
        // Ads that arrive without a callToAction are given the value NO_BUTTON through this spec
        // default.
        ad.setDefaultValue("callToAction", "NO_BUTTON");
        schema.addSpec(ad);

        final List<String> globalProps = new ArrayList<String>();
        globalProps.add("name");
        final ApiObjectSpec global = new ApiObjectSpec("global", globalProps);
        global.required = true;
        // Unlike ad and offer, the global spec is marked as not cached, yet its collection's cache
        // is still taken below and used for lookups.
        global.cached = false;
        schema.addSpec(global);

        final List<String> offerProps = new ArrayList<String>();
        offerProps.add("id");
        final ApiObjectSpec offer = new ApiObjectSpec("offer", offerProps);
        offer.required = true;
        offer.cached = true;
        schema.addSpec(offer);

        // The schema must be complete before this call, since the manager is built with it and
        // every later spec change would not be passed in here.
        requestManager = new ApiRequestManager(apiClient, schema, config);

        // The cast is unchecked: getCache returns an untyped cache, and a wrong element type would
        // only surface as a ClassCastException when getGlobalConfig casts a looked-up value.
        globalCache = (ApiObjectCache<AdSetting>) requestManager.getCollection(
                new ApiQuery("global"), AdSetting.class).getCache();
    }

    /**
     * Sends the event's message as built so far; setters called on the same event afterwards
     * change the data of any later send.
     */
    public final void loadAd(BaseEvent ad) {
        requestManager.client.sendMessage(ad.request);
    }

    /**
     * Looks up one ad by id in the ad collection; a TaskException from the manager propagates to
     * the caller unchanged.
     */
    public final SponsoredAd fetchAd(String id) throws TaskException {
        final ApiQuery query = new ApiQuery("ad");

        return requestManager.getObject(query, id, SponsoredAd.class);
    }

    /**
     * Passes the caller's request values with an ad query and returns the manager's QueryResult as
     * is, without waiting for or inspecting it here.
     */
    public final QueryResult<SponsoredAd> requestAds(AdRequest2 requestValues) {

        final ApiQuery query = new ApiQuery("ad");

        return requestManager.getQueryResult(query, SponsoredAd.class, requestValues);
    }

    /**
     * Reads the entry for id from the global cache and casts the value returned by get to
     * AdSetting; a TaskException from that call propagates to the caller.
     */
    public final AdSetting getGlobalConfig(String id) throws TaskException {
        final AdSetting setting = (AdSetting) globalCache.lookup(id).get();

        return setting;
    }

}
