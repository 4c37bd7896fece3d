/*
 * Builds the Discover services screen: a RecyclerView of service items from ServicesAssetsLoader,
 * shown as a grid or a list according to a remote config flag. The services Result is cached on
 * the fragment, so a recreated view reuses it. Item clicks send an analytics event and then open a
 * screen chosen by the service type: a sticker pack list, app or subscription details, a store
 * collection, the channels screen or a web app. enableMonitors and disableMonitors are a pair. The
 * first starts loading, the adapter monitor and the shop-front state task and begins timing. The
 * second stops them and reports the time on screen. onActivityResult passes a purchased sticker
 * pack or app id back to the host activity and finishes it.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network.ConfigEntries;
import com.welbetia.model.DataStore;
import com.welbetia.store.CookieStore;
import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.store.dataobjects.ServiceItem;
import com.welbetia.store.dataobjects.ServiceType;
import com.welbetia.store.dataobjects.WebApp;
import com.welbetia.ui.activities.AppDetailsActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.StickerPackListActivity;
import com.welbetia.ui.activities.StoreContentActivity;
import com.welbetia.ui.adapters.ServicesAdapter;
import com.welbetia.ui.widget.ServiceItemView;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.UiUtils;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends MonitoredFragment {

	/**
	 * Prefix passed as the first "%s" argument of the log format strings below.
	 */
	private final String TAG = "Services: ";

	/**
	 * Package-private so ServicesFragmentMembersInjector can assign these four fields; they are
	 * null until injection runs in onCreateView.
	 */
	ServicesAssetsLoader storeManager;
	WalletAvailability walletManager;
	DataStore stateStore;
	AnalyticsTracker analyticsTracker;

	private ServicesAdapter adapter;
	private RecyclerView recyclerView;
	private Context context;

	/**
	 * Saved in onDetach from the first visible item and restored when the view is next created;
	 * starts at the top.
	 */
	private int savedScrollPosition = 0;

	/**
	 * Zero means no timing is in progress; enableMonitors sets it once and disableMonitors reports
	 * the span and resets it.
	 */
	private Long startTimeMillis = 0L;

	/**
	 * Kept on the fragment rather than the view, so a recreated view reuses the same services
	 * Result.
	 */
	private com.google.common.base.Optional<Result<List<ServiceItem>>> cachedServices = com.google.common.base.Optional.absent();
	/**
	 * Written by stateRefreshTask from the data store; starts false.
	 */
	private ObservableValue<Boolean> shopFrontEnabled = new ObservableValue<Boolean>(false);

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logDebug("onCreateView", ServicesFragment.class);
		context = inflater.getContext();
		setHasOptionsMenu(true);
		// Get the content view
		final View root;
		BaliWatchedActivity activity = (BaliWatchedActivity) getActivity();
		// checkFailed is given the activity-not-null condition; when it reports failure no view is
		// created and injection is skipped.
		if (UiUtils.checkFailed(getActivity(), activity != null, getActivity() + " must be a WatchedActivity")) {
			return null;
		}
		// Must run before storeManager and walletManager are used below, since they are only
		// filled here.
		activity.getComponent3().inject(this);

		root = inflater.inflate(R.layout.fragment_services, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.services_recycler_view);
		LinearLayoutManager layoutManager;
		// The grid uses a column count from resources; GridLayoutManager extends
		// LinearLayoutManager, so both choices fit the declared type and the cast in onDetach.
		boolean isEnabledDiscoverGrid = RemoteConfig.getInstance().getBoolean("enable_discover_grid_view");
		if (isEnabledDiscoverGrid) {
			layoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.discovery_service_column_count));
		} else {
			layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		}
		recyclerView.setLayoutManager(layoutManager);

		// Services are fetched from storeManager only when cachedServices.orNull() gives null; the
		// fetched Result is then stored back into cachedServices.
		Result<List<ServiceItem>> services = cachedServices.orNull();
		if (services == null) {
			services = storeManager.getServicesLoader();
			cachedServices = com.google.common.base.Optional.fromNullable(services);
		}
		adapter = new ServicesAdapter(context,
				recyclerView,
				services);

		adapter.onItemClickListener = itemClickListener;
		adapter.gridMode = isEnabledDiscoverGrid;

		recyclerView.setAdapter(adapter);
		// Restores the position saved on the last detach; on first creation this is 0.
		recyclerView.getLayoutManager().scrollToPosition(savedScrollPosition);

		if (!walletManager.isAvailable()) {
			// Without a wallet the app bar holding the wallet container is hidden entirely.
			root.findViewById(R.id.appbar).setVisibility(View.GONE);
		} else {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fl_content_container);
			// A WalletFragment is added only when the container does not already hold one, so
			// recreating the view keeps the existing instance.
			if(!(fragment instanceof WalletFragment)) {
				getChildFragmentManager().beginTransaction().replace(R.id.fl_content_container, new WalletFragment()).commit();
			}
		}

		return root;
	}

	/**
	 * Started in enableMonitors and stopped in disableMonitors. When the store reports a new shop
	 * front, the flag is written back as false through updateSplatState.
	 */
	private final BackgroundTask stateRefreshTask = new BackgroundTask((byte) 0) {
		@Override
		protected final void run() throws TaskException {
			shopFrontEnabled.set(stateStore.hasNewShopFront());
			if (shopFrontEnabled.get()) {
				updateSplatState();
			}
		}
	};

	/**
	 * Each non-null click is tracked first and only then dispatched by service type; an empty
	 * service id gets the event but no navigation.
	 */
	private final ServicesAdapter.OnItemClickListener itemClickListener = new ServicesAdapter.OnItemClickListener() {
		@Override
		public final void onItemClick(ServiceItem serviceItem, ServiceItemView serviceItemView) {
			if (serviceItem == null) {
				AppLogger.logError("%sServiceItem received in %s was null", TAG, "handleServiceItemClick");
			} else {
				SharedPreferences sp = Alaska.getPreferences();
				final WebApp service = serviceItem.webApp;
				final String serviceId = service.getId();
				HashMap<String, Object> params = new HashMap<>();
				params.put("service_id", service.getId());
				params.put("service_name", service.name);
				params.put("event_action", "click");
				BBMEvent.Builder builder = new BBMEvent.Builder().setLabel("[Discover] - " + service.name);
				builder.eventName = "BBM::Discover::Services";
				builder.properties = params;
				builder.sendToPlenty = true;
				analyticsTracker.track(builder.build());

				if ("games".equals(serviceId)) {
					// The "games" service also binds avatars before any navigation.
					AvatarBinder.bind(getActivity());
				}

				if (!TextUtils.isEmpty(serviceId)) {
					Bundle arguments = getArguments();
					// Read here only to be forwarded to the app details screen; a missing bundle
					// counts as false.
					final boolean appLaunchedFromRichCard = arguments != null && arguments.getBoolean("appUpdateAfterPurchase", false);
					final ServiceType type = ServiceType.fromString(service.type);

					switch (type) {
						// Request code 0 is matched in onActivityResult. The pending
						// "stickerpacks" badge is cleared and the counter raised only if the start
						// call does not throw.
						case STK:
							StickerPackListActivity.Companion companion = StickerPackListActivity.Companion;
							Intent stickerIntent = companion.createIntent(context, "Discover");
							try {
								startActivityForResult(stickerIntent, 0);
								CookieStore.removePending(sp, "stickerpacks", "collections_to_splat");
								serviceItemView.hideSplat();
								// Analytics tracking: track number of stickers view from Discover
								ConfigEntries ce = Alaska.getEventTracker();
								ce.stickersViewCount++;
								AppLogger.logInfo("Mixpanel Track Number of Stickers View from Discover: %d",
										ce.stickersViewCount);
							} catch (IllegalStateException ex) {
								AppLogger.logError(ex, "%sFailed to open stickers packs", TAG);
							} catch (ActivityNotFoundException e) {
								AppLogger.logError(e, "%sFailed to navigate to store content activity", TAG);
							}
							break;
						case APP:
						case SUB:
							Intent intent = new Intent(context, AppDetailsActivity.class);
							// APP opens details as an app link and SUB opens them as a
							// subscription; both use request code 1, which onActivityResult
							// checks.
							intent.putExtra("type", type == ServiceType.APP ? AppDetailsActivity.AppDetailsType.APPLINK : AppDetailsActivity.AppDetailsType.SUBSCRIPTION);
							intent.putExtra("app_id", serviceId);
							intent.putExtra("appUpdateAfterPurchase", appLaunchedFromRichCard);
							try {
								startActivityForResult(intent, 1);
								// The service is marked opened only when the details screen
								// actually started.
								service.markAsOpened();
							} catch (IllegalStateException ex) {
								AppLogger.logError(ex, "%sFailed to open details for %s", TAG, service.name);
							} catch (ActivityNotFoundException e) {
								AppLogger.logError(e, "%sFailed to navigate to application details activity %s", TAG, service.name);
							}
							// Analytics tracking: track the number of store services which are viewed in Discovery Screen
							ConfigEntries configEntries = Alaska.getEventTracker();
							ConfigEntries.StoreVGSelSource storeVGSelSource = ConfigEntries.StoreVGSelSource.StoreHomePage;
							try {
								JSONObject jobj = new JSONObject();
								jobj.put(ConfigEntries.EventProperty.StoreVGId.toString(), serviceId);
								jobj.put(ConfigEntries.EventProperty.StoreVGSelectionSource.toString(), storeVGSelSource.toString());
								configEntries.trackEvent(ConfigEntries.EventName.StoreVGActionClickEvent, jobj);
							} catch (JSONException ex) {
								AppLogger.logError(ex);
							}
							break;
						// Collections open without a result. The id "bbm_subscriptions", compared
						// ignoring case, selects subscription content; any other id selects app
						// content.
						case COL:
							intent = new Intent(context, StoreContentActivity.class);
							intent.putExtra("collectionId", service.getId());
							if ("bbm_subscriptions".equalsIgnoreCase(service.getId())) {
								intent.putExtra("type", StoreFragment.ContentType.SUBSCRIPTION);
							} else {
								intent.putExtra("type", StoreFragment.ContentType.APP);
							}
							intent.putExtra("collectionName", service.name);
							try {
								startActivity(intent);
								CookieStore.removePending(sp, service.getId(), "collections_to_splat");
								serviceItemView.hideSplat();
								// Analytics tracking : Track number of subscriptions view from discover page
								if ("bbm_subscriptions".equalsIgnoreCase(service.getId())) {
									ConfigEntries eventTracker = Alaska.getEventTracker();
									eventTracker.subscriptionsViewCount++;
									AppLogger.logInfo("Mixpanel Track Number of Subscriptions View from Discover: %d",
											eventTracker.subscriptionsViewCount);
								} else if ("bbmtoppicks".equalsIgnoreCase(service.getId())) {
									ConfigEntries eventTracker = Alaska.getEventTracker();
									eventTracker.topPicksViewCount++;
									AppLogger.logInfo("Mixpanel Track Number of Top Picks View from Discover: %d",
											eventTracker.topPicksViewCount);
								}
							} catch (IllegalStateException ex) {
								AppLogger.logError(ex, "%sFailed to open collection %s", TAG, service.name);
							} catch (ActivityNotFoundException e) {
								AppLogger.logError(e, "%sFailed to navigate to store content activity %s", TAG, service.name);
							}
							break;
						case WEB:
						case ADVANCED_WEB:
							// The "channelsmain" id opens the native channels screen instead of a
							// web page.
							if("channelsmain".equals(service.getId())) {
								intent = new Intent(context, ChannelsMainActivity.class);
								try {
									startActivity(intent);
								} catch (IllegalStateException ex) {
									AppLogger.logError(ex, "%sFailed to open channels", TAG);
								} catch (ActivityNotFoundException e) {
									AppLogger.logError(e, "%sFailed to navigate to channels activity", TAG);
								}
							} else if (serviceItem != null && serviceItem.webApp != null) {
								WebApp webApp = serviceItem.webApp;
								String url = webApp.invocationUrl;
								if (TextUtils.isEmpty(url)) {
									AppLogger.logError("%sThe service details invocation url should not be empty. Failed to open service details for %s",
											TAG, webApp.toString());
								} else {
									String cookie;
									String cookieDomain = null;
									// When a cookie is needed, a cookie built from the key and
									// invocation URL swaps the URL for one built from the base URL
									// and key, and sets the domain. If generation returns null,
									// the original URL is opened with no cookie or domain.
									if (webApp.needsCookie()) {
										String cookieKey = webApp.getCookieKey();
										cookie = WebApp.generateCookie(cookieKey, url);
										if (cookie == null) {
											AppLogger.logError("%sCookie generation failed for %s", TAG, webApp.toString());
										} else {
											url = WebApp.buildUrl(webApp.baseUrl, "", cookieKey);
											cookieDomain = webApp.getCookieDomain();
										}
									} else {
										cookie = null;
									}
									CookieStore.openWebApp(context, url, webApp.name, webApp.getMetadata(), false, true, cookieDomain, cookie, true);
								}
							} else {
								AppLogger.logError("%sInvalid service. The serviceItem should not be null. Failed to open service details.",
										TAG);
							}

							// The web badge is cleared for every web service, including the ones
							// that failed to open.
							CookieStore.removePending(sp, service.getId(), "services_to_splat");
							serviceItemView.hideSplat();
							break;
						// Any other service type gets the analytics event and nothing else.
						default:
							break;
					}
				}
			}
		}
	};

	/**
	 * Sends a "global" list change that sets hasNewShopFront to false; only the JSON puts can
	 * throw, and that is logged.
	 */
	private void updateSplatState() {
		JSONObject emptyObj = new JSONObject();
		List<JSONObject> stateList = new LinkedList<>();
		try {
			stateList.add(emptyObj.put("name", "hasNewShopFront").put("value", false));
			stateStore.send(DataStore.Requests.listChange(stateList, "global"));
		} catch (JSONException e) {
			AppLogger.logError(e, "%sFailed to update splat state", TAG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLogger.logDebug("onActivityResult", ServicesFragment.class);
		// Matches the sticker list launch; acting needs RESULT_OK, the "updateAfterPurchase"
		// argument and a non-empty pack id.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Bundle arguments = getArguments();
			boolean stickerLaunchedFromRichCard = arguments != null && arguments.getBoolean("updateAfterPurchase", false);
			if (stickerLaunchedFromRichCard) {
				String stickerPackId = data.getStringExtra("purchasedStickerPackId");
				if (!TextUtils.isEmpty(stickerPackId)) {
					//close the activity and return the purchased stickerPackId
					Intent intent = new Intent();
					intent.putExtra("purchasedStickerPackId", stickerPackId);
					// The host activity finishes with the id, so whoever opened it with that
					// argument receives the purchase.
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		}
		// Matches the app details launch; acting needs RESULT_OK, the "appUpdateAfterPurchase"
		// argument and a non-empty app id.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle arguments = getArguments();
			boolean appLaunchedFromRichCard = arguments != null && arguments.getBoolean("appUpdateAfterPurchase", false);
			if (appLaunchedFromRichCard) {
				String purchasedAppId = data.getStringExtra("purchasedAppId");
				if (!TextUtils.isEmpty(purchasedAppId)) {
					//close the activity and return the purchased appId
					Intent intent = new Intent();
					intent.putExtra("purchasedAppId", purchasedAppId);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onResume() {
		AppLogger.logDebug("onResume", ServicesFragment.class);
		// Monitors start here only when the fragment is visible to the user.
		if (isVisibleToUser()) {
			enableMonitors();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		AppLogger.logDebug("onPause", ServicesFragment.class);
		// Disabled on every pause, whether or not they were enabled, so the timing and tasks
		// always stop.
		disableMonitors();
		super.onPause();
	}

	/**
	 * Only scrolls back to the top; the null check covers a call before the view exists.
	 */
	@Override
	public final void refreshData() {
		// Scroll the recycler view to top
		if (recyclerView != null) {
			recyclerView.getLayoutManager().scrollToPosition(0);
		}
	}

	@Override
	public final void enableMonitors() {
		// Set only when not already timing, so a second enable does not restart the clock.
		if (startTimeMillis < 1) {
			startTimeMillis = System.currentTimeMillis();
		}

		updateSplatState();
		resetToolbar(getResources().getString(R.string.nav_discover_services));

		storeManager.loadServices();
		// The active check avoids starting the adapter monitor twice across repeated enables.
		if (!adapter.monitor.active) adapter.monitor.start();

		stateRefreshTask.start();

		storeManager.setServicesShown(true);

		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			// A tab navigation is tracked only when the main fragment flagged a swipe; the flag is
			// cleared so a later enable without a swipe is not counted.
			boolean tabSwiped = false;
			if (activity.mainFragment != null) {
				MainFragment mainFragment = activity.mainFragment;
				tabSwiped = mainFragment.tabSwiped;
				mainFragment.tabSwiped = false;
			}
			if (tabSwiped) Alaska.getEventTracker().trackNavigation(ConfigEntries.NavigationSource.Tab);
		}

		UiUtils.hideKeyboard(this.getActivity());
	}

	@Override
	public final void disableMonitors() {
		if (startTimeMillis > 1) {
			Long endTime = System.currentTimeMillis();
			// Integer division truncates, e.g. enabled at 10000 ms and disabled at 75500 ms gives
			// 65500 / 1000 = 65 seconds.
			Long durationInSeconds = (endTime - startTimeMillis) / 1000;
			HashMap<String, Object> eventParams = new HashMap<>();
			eventParams.put("screen_name", "BBM Discover");
			eventParams.put("screen_duration", durationInSeconds);
			eventParams.put("services_list", getServiceNames());
			eventParams.put("services_count", adapter.getItemCount());
			BBMEvent.Builder builder = new BBMEvent.Builder();
			builder.eventName = "BBM::ScreenView";
			builder.properties = eventParams;
			builder.sendToPlenty = true;
			analyticsTracker.track(builder.build());
		}
		// Reset so that a second disable without an enable sends no event.
		startTimeMillis = 0L;

		stateRefreshTask.stop();

		storeManager.setServicesShown(false);

		// The store manager is stopped only when the host is not MainActivity.
		if (!(getActivity() instanceof MainActivity) && storeManager != null) {
			storeManager.stop();
		}
		if (adapter != null && adapter.monitor.active) {
			adapter.monitor.stop();
		}
	}

	/**
	 * Collects the webApp ids, not display names, in adapter order.
	 */
	private List<String> getServiceNames() {
		List<String> serviceNames = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			serviceNames.add(adapter.getItem(i).webApp.getId());
		}
		return serviceNames;
	}

	@Override
	public void onDestroy() {
		AppLogger.logDebug("onDestroy", ServicesFragment.class);
		if (adapter != null) {
			adapter.monitor.stop();
			// Empties the adapter's item list along with stopping its monitor.
			adapter.items.get().clear();
		}

		if (!(getActivity() instanceof MainActivity) && storeManager != null) {
			storeManager.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		AppLogger.logDebug("onDetach", ServicesFragment.class);
		// The cast holds for both layouts because GridLayoutManager is a LinearLayoutManager.
		savedScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		super.onDetach();
	}
}
