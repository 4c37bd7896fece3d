/*
 * Builds the app's dependency graph and hands it out through AppInjector: a parent AppComponent
 * and three modules arrive in a Builder, the constructor turns them into one Provider or
 * MembersInjector field per dependency, and each inject method passes its target to the matching
 * injector. Fields are assigned once, in initialize and then initialize2, and each later field is
 * built from earlier ones, so the assignment order is also the dependency order. Values owned by
 * the parent component are reached through small Factory adapters that ask the parent again on
 * every get(). Module-built values wrapped in DoubleCheck are created once and reused for the life
 * of this object, while the rest are not cached here.
 */
package com.welbetia.di;

import static dagger.internal.Preconditions.checkNotNull;

import android.content.SharedPreferences;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.welbetia.bali.ui.channels.ChannelsMainFragment;
import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.bali.ui.main.MainFragment_MembersInjector;
import com.welbetia.gallery.ui.GalleryFragment;
import com.welbetia.gallery.ui.GalleryFragment_MembersInjector;
import com.welbetia.invite.InvitesActivity;
import com.welbetia.invite.InvitesActivityInjector;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.media.preview.MediaPreviewActivity_MembersInjector;
import com.welbetia.messages.validation.SafeValidatorFactory;
import com.welbetia.setup.FeatureCarouselActivity;
import com.welbetia.setup.FeatureCarouselActivity_MembersInjector;
import com.welbetia.setup.LoginWrapperActivity;
import com.welbetia.setup.LoginWrapperActivityInjector;
import com.welbetia.setup.PykAddFriendsActivity;
import com.welbetia.setup.PykAddFriendsActivityInjector;
import com.welbetia.setup.PykInviteFriendsActivity;
import com.welbetia.setup.PykInviteFriendsActivityInjector;
import com.welbetia.setup.SetupBaseActivity;
import com.welbetia.stickers.category.StickerCategoryFetcher;
import com.welbetia.stickers.category.StickerCategoryHolder;
import com.welbetia.stickers.category.StickerCategoryHolderInjectorFactory;
import com.welbetia.stickers.endpoints.AppLinkDetailsEndpoint;
import com.welbetia.stickers.endpoints.AppLinkDetailsEndpointFactory;
import com.welbetia.stickers.endpoints.AppLinksEndpoint;
import com.welbetia.stickers.endpoints.AppLinksEndpointFactory;
import com.welbetia.stickers.endpoints.SubscriptionDetailsEndpoint;
import com.welbetia.stickers.endpoints.SubscriptionDetailsEndpointFactory;
import com.welbetia.stickers.endpoints.SubscriptionsEndpoint;
import com.welbetia.stickers.endpoints.SubscriptionsEndpointFactory;
import com.welbetia.stickers.featured.FeaturedHolderMembersInjector;
import com.welbetia.stickers.featured.FeaturedStickerFetcher;
import com.welbetia.stickers.featured.FeaturedStickerPresenter;
import com.welbetia.stickers.featured.FeaturedStickersFragment;
import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.AppLinkFetcher;
import com.welbetia.store.http.StickerPackDetailFetcher;
import com.welbetia.store.http.StickerPackFetcher;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.store.http.SubscriptionsFetcher;
import com.welbetia.sync.ContactSyncHelper;
import com.welbetia.sync.ContactSyncHelperInjectorFactory;
import com.welbetia.ui.activities.CaptureBarcodeActivity;
import com.welbetia.ui.activities.CaptureBarcodeActivityMembersInjector;
import com.welbetia.ui.activities.CategoryDetailsActivity;
import com.welbetia.ui.activities.CategoryDetailsActivityInjector;
import com.welbetia.ui.activities.CategoryListActivity;
import com.welbetia.ui.activities.CategoryListActivityInjector;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.ConversationActivityInjector;
import com.welbetia.ui.activities.CustomPinCreateActivity;
import com.welbetia.ui.activities.CustomPinCreateActivityInjector;
import com.welbetia.ui.activities.EditProfileNameActivity;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.ui.activities.GroupConversationActivityInjector;
import com.welbetia.ui.activities.GroupParticipantDetailsActivity;
import com.welbetia.ui.activities.GroupParticipantDetailsActivityInjector;
import com.welbetia.ui.activities.InAppSearchActivity;
import com.welbetia.ui.activities.InAppSearchActivityInjector;
import com.welbetia.ui.activities.InviteActivity;
import com.welbetia.ui.activities.LegalActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.MainActivityInjector;
import com.welbetia.ui.activities.PreviewChannelActivity;
import com.welbetia.ui.activities.PreviewChannelActivityInjector;
import com.welbetia.ui.activities.PrivateConversationActivity;
import com.welbetia.ui.activities.PrivateConversationActivityInjector;
import com.welbetia.ui.activities.ReceivedPendingGroupInviteActivity;
import com.welbetia.ui.activities.ReceivedPendingInviteActivity;
import com.welbetia.ui.activities.ReceivedPendingInviteActivityInjector;
import com.welbetia.ui.activities.ReportProblemActivity;
import com.welbetia.ui.activities.SearchResultsChannelsActivity;
import com.welbetia.ui.activities.SearchResultsChannelsActivityInjector;
import com.welbetia.ui.activities.SelectContactsActivity;
import com.welbetia.ui.activities.SelectContactsActivityInjector;
import com.welbetia.ui.activities.SelectGroupActivity;
import com.welbetia.ui.activities.SelectGroupActivityInjector;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.welbetia.ui.activities.SettingsAccountActivity;
import com.welbetia.ui.activities.SettingsCategoriesActivity;
import com.welbetia.ui.activities.SettingsChatsActivity;
import com.welbetia.ui.activities.SettingsContactsActivity;
import com.welbetia.ui.activities.SettingsNotificationsActivity;
import com.welbetia.ui.activities.StartChatActivity;
import com.welbetia.ui.activities.StartChatActivityInjector;
import com.welbetia.ui.activities.StickerPackListActivity;
import com.welbetia.ui.activities.StickerPackListActivityMembersInjector;
import com.welbetia.ui.activities.UpdateStatusActivity;
import com.welbetia.ui.activities.ViewGroupProfileActivity;
import com.welbetia.ui.activities.ViewMpcProfileActivity;
import com.welbetia.ui.activities.ViewMpcProfileActivityInjector;
import com.welbetia.ui.activities.ViewProfileActivity;
import com.welbetia.ui.activities.ViewProfileActivityMembersInjector;
import com.welbetia.ui.fragments.BbmContactsFragment;
import com.welbetia.ui.fragments.BbmContactsFragmentInjectorFactory;
import com.welbetia.ui.fragments.ChatListFragment_MembersInjector;
import com.welbetia.ui.fragments.ChatTabsFragment;
import com.welbetia.ui.fragments.ChatTabsFragment_MembersInjector;
import com.welbetia.ui.fragments.ChatsFragment;
import com.welbetia.ui.fragments.ConfirmationFragmentInjectorFactory;
import com.welbetia.ui.fragments.ContactsFragment;
import com.welbetia.ui.fragments.ContactsFragment_MembersInjector;
import com.welbetia.ui.fragments.DetailFetcherInjectorFactory;
import com.welbetia.ui.fragments.DetailsFragment;
import com.welbetia.ui.fragments.FragmentMembersInjectorFactory;
import com.welbetia.ui.fragments.MeTabFragment;
import com.welbetia.ui.fragments.MeTabFragmentInjectorFactory;
import com.welbetia.ui.fragments.MessagingFragmentInjectorFactory;
import com.welbetia.ui.fragments.PresenceFragment;
import com.welbetia.ui.fragments.PresenceFragmentInjectorFactory;
import com.welbetia.ui.fragments.ServicesFragment;
import com.welbetia.ui.fragments.ServicesFragmentMembersInjector;
import com.welbetia.ui.fragments.StickerDetailFragment;
import com.welbetia.ui.fragments.StickerPackFragmentInjector;
import com.welbetia.ui.fragments.StickerPackListFragment;
import com.welbetia.ui.fragments.SubscriptionConfirmationFragment;
import com.welbetia.ui.fragments.AppListFragment;
import com.welbetia.ui.fragments.SubscriptionFetcherInjectorFactory;
import com.welbetia.ui.fragments.UpdatesFragment;
import com.welbetia.ui.presenter.MeTabPresenter;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.ui.share.SingleEntryShareInjectorFactory;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every field below is set only by initialize or initialize2 during construction and is not
 * reassigned afterwards, so an instance is fully wired as soon as its constructor returns and the
 * inject and getter methods may be called from then on.
 */
public final class AppComponentImpl implements AppInjector {
  /**
   * Adapter over the parent component's getEventBus(). It is shared by many consumers: the
   * OkHttpClient factory, the contacts loader, the preference util and a long list of activity and
   * fragment injectors.
   */
  private Provider<com.welbetia.model.DataStore> dataStoreProvider;

  /**
   * Backed by the parent's getRequestQueue(). It is a plain adapter with no caching, so each get()
   * asks the parent component again.
   */
  private Provider<com.welbetia.analytics.AnalyticsTracker> analyticsTrackerProvider;

  private MembersInjector<InAppSearchActivity> inAppSearchActivityMembersInjector;

  /**
   * Wrapped in DoubleCheck, so one PaymentController serves every StickerPackListActivity
   * injection for this component's lifetime.
   */
  private Provider<com.welbetia.store.PaymentController> paymentControllerProvider;

  private Provider<com.welbetia.analytics2.AnalyticsLogger> analyticsLoggerProvider;

  private Provider<com.welbetia.analytics.StickerPackLogger> stickerPackLoggerProvider;

  private MembersInjector<StickerPackListActivity> stickerPackListActivityMembersInjector;

  /**
   * Observable holder of an optional ServiceList taken from the parent's getStoreCache(). Its only
   * consumer here is the factory behind servicesAssetsLoaderProvider.
   */
  private Provider<com.welbetia.util.ObservableValue<com.google.common.base.Optional<com.welbetia.store.dataobjects.ServiceList>>> storeItemObservableProvider;

  private Provider<com.welbetia.coreconfig.RemoteConfig> remoteConfigProvider;

  /**
   * Four chains below share one shape. An endpoint is built from RemoteConfig, a ServiceModule
   * factory derives a String URL from that endpoint, and a fetcher combines the URL with the Gson
   * converter, retrofitProvider and the IO executor. The chains are subscription details, app link
   * details, app links and subscriptions.
   */
  private Provider<SubscriptionDetailsEndpoint> subscriptionDetailsEndpointProvider;

  private Provider<String> subscriptionDetailsUrlProvider;

  private Provider<GsonConverterFactory> gsonConverterFactoryProvider;

  private Provider<Alaska> alaskaProvider;

  /**
   * Single cached client built from DataStore and Alaska. Its only consumer in this component is
   * retrofitProvider.
   */
  private Provider<okhttp3.OkHttpClient> okHttpClientProvider;

  /**
   * Typed as OkHttpClient and produced by ProvideRetrofitFactory on top of okHttpClientProvider.
   * DoubleCheck keeps one instance, and this same provider is passed to every fetcher factory in
   * this component.
   */
  private Provider<okhttp3.OkHttpClient> retrofitProvider;

  /**
   * IO executor from the parent component. It is passed to every fetcher factory except the
   * featured sticker one, which is paired with schedulerProvider through its presenter instead.
   */
  private Provider<Executor> ioExecutorProvider;

  private Provider<SubscriptionsDetailFetcher> subscriptionsDetailFetcherProvider;

  private Provider<AppLinkDetailsEndpoint> appLinkDetailsEndpointProvider;

  private Provider<String> appLinkDetailsUrlProvider;

  private Provider<AppLinkDetailFetcher> appLinkDetailFetcherProvider;

  /**
   * Cached loader fed by the store cache and both detail fetchers. getStore and getLoader both
   * return the instance it holds.
   */
  private Provider<ServicesAssetsLoader> servicesAssetsLoaderProvider;

  /**
   * Cached validator built from RemoteConfig. It is shared by the main screen, services, chat
   * tabs, contacts, presence, messaging, conversation and chat list injectors.
   */
  private Provider<com.welbetia.messages.validation.SafeValidator> safeValidatorProvider;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<MainFragment> mainFragmentMembersInjector;

  /**
   * Main-thread executor from the parent component. It is given to the pack load, sticker picker,
   * sticker category and featured sticker stores and to the gallery presenter.
   */
  private Provider<Executor> mainExecutorProvider;

  /**
   * Not wrapped in DoubleCheck, so this component keeps no single store. Whether one is shared is
   * left to the ServiceModule factory.
   */
  private Provider<com.welbetia.ui.state.Store<com.welbetia.ui.picker.PackLoadState, com.welbetia.ui.action.PackLoadAction>> packLoadStoreProvider;

  private Provider<String> buildIdProvider;

  private Provider<com.welbetia.network.ConfigEntries> configEntriesProvider;

  private Provider<StickerPackFetcher> stickerPackFetcherProvider;

  private Provider<SharedPreferences> sharedPreferencesProvider;

  /**
   * Typed as StickerPackPresenter, and not cached here. It is assembled from the pack load store,
   * the sticker pack fetcher and SharedPreferences.
   */
  private Provider<com.welbetia.ui.presenter.StickerPackPresenter> featureRepositoryProvider;

  private MembersInjector<StickerPackListFragment> stickerStoreFragmentMembersInjector;

  private Provider<String> appVersionProvider;

  private Provider<StickerPackDetailFetcher> stickerPackDetailFetcherProvider;

  private MembersInjector<StickerDetailFragment> stickerDetailFragmentMembersInjector;

  private Provider<com.welbetia.wallet.WalletAvailability> walletAvailabilityProvider;

  private MembersInjector<ServicesFragment> servicesFragmentMembersInjector;

  /**
   * Holder of the account identity state, taken from the parent's getStateSubject(). Only the
   * received pending invite injector consumes it.
   */
  private Provider<com.welbetia.async.Holder<com.welbetia.nativeservice.AccountState.IdentityState>> identityStateObservableProvider;

  private Provider<com.welbetia.analytics.FabricEventHolder> fabricEventHolderProvider;

  private MembersInjector<ReceivedPendingInviteActivity> receivedPendingInviteActivityMembersInjector;

  private Provider<AppLinksEndpoint> appLinksEndpointProvider;

  private Provider<String> appLinksUrlProvider;

  private Provider<AppLinkFetcher> appLinkFetcherProvider;

  private Provider<SubscriptionsEndpoint> subscriptionsEndpointProvider;

  private Provider<String> subscriptionsUrlProvider;

  private Provider<SubscriptionsFetcher> subscriptionsFetcherProvider;

  private MembersInjector<AppListFragment> subscriptionFetcherFragmentMembersInjector;

  private Provider<com.welbetia.ads.AdsModel> adsModelProvider;

  private Provider<com.welbetia.calendar.ContactStore> contactStoreProvider;

  private Provider<AppSettings> appSettingsProvider;

  private Provider<com.zennonix.app.PYK.PykConfig> pykConfigProvider;

  private Provider<com.welbetia.invite.ContactsLoader> contactsLoaderProvider;

  private MembersInjector<InvitesActivity> invitesActivityMembersInjector;

  private Provider<com.welbetia.util.ShareHelper> preferenceUtilProvider;

  private MembersInjector<CaptureBarcodeActivity> captureBarcodeActivityMembersInjector;

  private MembersInjector<ViewProfileActivity> viewProfileActivityMembersInjector;

  private MembersInjector<SelectGroupActivity> selectGroupActivityMembersInjector;

  private MembersInjector<SearchResultsChannelsActivity> searchResultsChannelsActivityMembersInjector;

  private Provider<com.welbetia.analytics.ContactEvents> contactEventsProvider;

  private Provider<com.welbetia.contacts2.InviteSuggestions> inviteSuggestionsProvider;

  private MembersInjector<PykInviteFriendsActivity> pykInviteFriendsActivityMembersInjector;

  private MembersInjector<PykAddFriendsActivity> pykAddFriendsActivityMembersInjector;

  private Provider<com.welbetia.analytics.ChatEvents> chatEventsProvider;

  private MembersInjector<BbmContactsFragment> bbmContactsFragmentMembersInjector;

  private MembersInjector<LoginWrapperActivity> loginWrapperActivityMembersInjector;

  private MembersInjector<GroupParticipantDetailsActivity> groupParticipantDetailsActivityMembersInjector;

  private MembersInjector<ChatTabsFragment> chatTabsFragmentMembersInjector;

  private MembersInjector<ContactsFragment> contactsFragmentMembersInjector;

  /**
   * Sticker picker store from ViewModelModule, cached so every consumer of
   * channelRepositoryProvider sees a presenter built over the same store.
   */
  private Provider<com.welbetia.ui.state.Store<com.welbetia.ui.picker.StickerPickerState, com.welbetia.ui.action.StickerPickerAction>> stickerPickerStoreProvider;

  /**
   * Typed as MeTabPresenter and cached. The cached instance is handed to the MeTabFragment
   * injector.
   */
  private Provider<MeTabPresenter> channelRepositoryProvider;

  private Provider<WalletLifecycleCallbacks> walletLifecycleCallbacksProvider;

  private MembersInjector<MeTabFragment> meTabFragmentMembersInjector;

  /**
   * The gallery loader is cached, and both the gallery presenter and the loader observable receive
   * this same provider. As a result, they build on the same loader instance.
   */
  private Provider<com.welbetia.gallery.state.GalleryLoader> galleryLoaderProvider;

  private Provider<com.welbetia.gallery.state.GalleryPresenter> galleryPresenterProvider;

  private Provider<com.welbetia.util.ObservableValue<com.welbetia.gallery.state.GalleryLoader>> galleryLoaderObservableProvider;

  private MembersInjector<GalleryFragment> galleryFragmentMembersInjector;

  private MembersInjector<ConversationActivity> conversationActivityMembersInjector;

  private MembersInjector<GroupConversationActivity> groupConversationActivityMembersInjector;

  private MembersInjector<ViewMpcProfileActivity> viewMpcProfileActivityMembersInjector;

  private MembersInjector<PresenceFragment> presenceFragmentMembersInjector;

  private MembersInjector<StartChatActivity> startChatActivityMembersInjector;

  private MembersInjector<UpdatesFragment> updatesFragmentMembersInjector;

  private MembersInjector<ContactSyncHelper> contactSyncHelperMembersInjector;

  private MembersInjector<DetailsFragment> detailsFragmentMembersInjector;

  private MembersInjector<CategoryListActivity> categoryListActivityMembersInjector;

  private MembersInjector<SelectContactsActivity> selectContactsActivityMembersInjector;

  private MembersInjector<CustomPinCreateActivity> customPinCreateActivityMembersInjector;

  private MembersInjector<SubscriptionConfirmationFragment> subscriptionConfirmationFragmentMembersInjector;

  /**
   * Sticker category store, fetcher and repository are none of them cached here. The repository
   * combines a store that runs on the main executor with a fetcher that uses the IO executor.
   */
  private Provider<com.welbetia.ui.state.Store<com.welbetia.stickers.category.StickerCategoryState, com.welbetia.stickers.category.StickerCategoryAction>> stickerCategoryStoreProvider;

  private Provider<StickerCategoryFetcher> stickerCategoryFetcherProvider;

  private Provider<com.welbetia.stickers.category.StickerCategoryRepository> stickerCategoryRepositoryProvider;

  private MembersInjector<StickerCategoryHolder> stickerCategoryHolderMembersInjector;

  private MembersInjector<CategoryDetailsActivity> categoryDetailsActivityMembersInjector;

  private MembersInjector<PrivateConversationActivity> privateConversationActivityMembersInjector;

  private MembersInjector<MediaPreviewActivity> mediaPreviewActivityMembersInjector;

  /**
   * The featured sticker store, fetcher and presenter are not cached. Only the scheduler that the
   * presenter depends on is kept as a single instance.
   */
  private Provider<com.welbetia.ui.state.Store<com.welbetia.stickers.featured.FeaturedStickerState, com.welbetia.stickers.featured.FeaturedStickerAction>> featuredStickerStoreProvider;

  private Provider<FeaturedStickerFetcher> featuredStickerFetcherProvider;

  private Provider<io.reactivex.Scheduler> schedulerProvider;

  private Provider<FeaturedStickerPresenter> featuredStickerPresenterProvider;

  private MembersInjector<FeaturedStickersFragment> featuredStickersFragmentMembersInjector;

  private MembersInjector<PreviewChannelActivity> previewChannelActivityMembersInjector;

  /**
   * Setup controller, main-thread scheduler and device locale are each cached. They are consumed
   * together by the FeatureCarouselActivity injector.
   */
  private Provider<com.welbetia.setup.SetupController> setupControllerProvider;

  private Provider<com.welbetia.util.MainThreadScheduler> mainThreadSchedulerProvider;

  private Provider<com.welbetia.util.DeviceLocale> deviceLocaleProvider;

  private MembersInjector<FeatureCarouselActivity> featureCarouselActivityMembersInjector;

  private MembersInjector<ChatsFragment> chatsFragmentMembersInjector;

  /**
   * Taken from the parent's getAppSettings(). It is consumed only by the SingleEntryShareActivity
   * injector.
   */
  private Provider<com.welbetia.util.ShareFileHelper> shareUtilProvider;

  private MembersInjector<SingleEntryShareActivity> singleEntryShareActivityMembersInjector;

  private Provider<AppDependencies> appDependenciesProvider;

  private Provider<com.welbetia.analytics.SinkHolder> sinkHolderProvider;

  private Provider<com.welbetia.setup.SetupManager> setupManagerProvider;

  /**
   * Public entry point that ignores its byte argument and forwards to the private constructor. The
   * extra parameter gives it a signature distinct from the private one.
   */
  public AppComponentImpl(Builder builder, byte unused) {
    this(builder);
  }

  /**
   * The Builder's fields must be filled before this runs. Each create call copies the current
   * builder.appComponent and module references, so later changes to the Builder do not reach this
   * component.
   */
  private AppComponentImpl(Builder builder) {
    // Checked only when JVM assertions are enabled. Without them, a null builder fails with a
    // NullPointerException as soon as initialize constructs its first adapter and reads
    // builder.appComponent.
    assert builder != null;
    initialize(builder);
    // initialize2 reads providers that initialize assigned, such as safeValidatorProvider,
    // dataStoreProvider, retrofitProvider and mainExecutorProvider. Run in the other order, those
    // create calls would receive null.
    initialize2(builder);
  }

  /**
   * Returns a Builder whose four public fields all start as null. The caller has to set them
   * before constructing the component.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each create call receives the field's current value, so a provider must be assigned before any
   * line that passes it on. For example, dataStoreProvider comes first because both the
   * InAppSearchActivity injector just below and the OkHttpClient factory further down take it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Adapter pattern used throughout. The anonymous Factory copies builder.appComponent into a
    // final field once; each get() then calls the parent again, and checkNotNull turns a null
    // answer into a NullPointerException carrying the message shown. A null appComponent is copied
    // as is and fails only on the first get().
    this.dataStoreProvider = new Factory<com.welbetia.model.DataStore>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.model.DataStore get() {
          return checkNotNull(component.getEventBus(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.analyticsTrackerProvider = new Factory<com.welbetia.analytics.AnalyticsTracker>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.analytics.AnalyticsTracker get() {
          return checkNotNull(component.getRequestQueue(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // The injector receives the two adapters themselves rather than values. What the activity ends
    // up with is whatever the parent returns when the injector calls get().
    this.inAppSearchActivityMembersInjector = InAppSearchActivityInjector.create(dataStoreProvider, analyticsTrackerProvider);
    // DoubleCheck.provider memoizes: the first get() asks the module's factory, and later calls
    // return that same object. Double-checked locking keeps concurrent first calls from creating
    // two.
    this.paymentControllerProvider = DoubleCheck.provider(ProvidePaymentControllerFactory.create(builder.appModule));
    // Backed by the parent's getImageCache(). It is consumed by the sticker pack logger and sink
    // holder factories.
    this.analyticsLoggerProvider = new Factory<com.welbetia.analytics2.AnalyticsLogger>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.analytics2.AnalyticsLogger get() {
          return checkNotNull(component.getImageCache(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Must follow analyticsLoggerProvider, which it takes as input. It is cached, so the sticker
    // pack list activity and the sticker store fragment injectors share one logger.
    this.stickerPackLoggerProvider = DoubleCheck.provider(ProvideStickerPackLoggerFactory.create(builder.appModule, analyticsLoggerProvider));
    this.stickerPackListActivityMembersInjector = StickerPackListActivityMembersInjector.create(paymentControllerProvider, stickerPackLoggerProvider);
    this.storeItemObservableProvider = new Factory<com.welbetia.util.ObservableValue<com.google.common.base.Optional<com.welbetia.store.dataobjects.ServiceList>>>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.util.ObservableValue<com.google.common.base.Optional<com.welbetia.store.dataobjects.ServiceList>> get() {
          return checkNotNull(component.getStoreCache(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // RemoteConfig adapter consumed by the four endpoint factories, the SafeValidator, the sticker
    // pack and featured fetchers, and the conversation and media preview injectors.
    this.remoteConfigProvider = new Factory<com.welbetia.coreconfig.RemoteConfig>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.coreconfig.RemoteConfig get() {
          return checkNotNull(component.getConfig(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Endpoint factories get MembersInjectors.noOp(), which does nothing to an instance, together
    // with RemoteConfig. None of the four endpoints is wrapped in DoubleCheck here.
    this.subscriptionDetailsEndpointProvider = SubscriptionDetailsEndpointFactory.create(MembersInjectors.<SubscriptionDetailsEndpoint>noOp(), remoteConfigProvider);
    // Derives the subscription details URL from the endpoint through ServiceModule. The result is
    // a plain String provider consumed only by the detail fetcher below.
    this.subscriptionDetailsUrlProvider = ProvideBaseUrlFactory.create(builder.serviceModule, subscriptionDetailsEndpointProvider);
    // Gson converter from the parent component. The same adapter is passed to every fetcher
    // factory in this component.
    this.gsonConverterFactoryProvider = new Factory<GsonConverterFactory>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public GsonConverterFactory get() {
          return checkNotNull(component.getGsonFactory(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Backed by the parent's getAlaska(). Its only consumer is the OkHttpClient factory.
    this.alaskaProvider = new Factory<Alaska>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public Alaska get() {
          return checkNotNull(component.getAlaska(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Needs dataStoreProvider and alaskaProvider already assigned. Caching keeps one client, which
    // retrofitProvider then wraps.
    this.okHttpClientProvider = DoubleCheck.provider(ProvideOkHttpClientFactory.create(builder.serviceModule, dataStoreProvider, alaskaProvider));
    this.retrofitProvider = DoubleCheck.provider(ProvideRetrofitFactory.create(builder.serviceModule, okHttpClientProvider));
    this.ioExecutorProvider = new Factory<Executor>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public Executor get() {
          return checkNotNull(component.getIoExecutor(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Not cached. The services assets loader, the DetailsFragment injector and the
    // SubscriptionConfirmationFragment injector are all handed this same provider, but each
    // request goes back to the ServiceModule factory.
    this.subscriptionsDetailFetcherProvider = ProvideSubscriptionsDetailFetcherFactory.create(builder.serviceModule, subscriptionDetailsUrlProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    this.appLinkDetailsEndpointProvider = AppLinkDetailsEndpointFactory.create(MembersInjectors.<AppLinkDetailsEndpoint>noOp(), remoteConfigProvider);
    // The app link details chain derives its URL through ProvideStickerApiUrlFactory, unlike the
    // base URL factory used for subscription details.
    this.appLinkDetailsUrlProvider = ProvideStickerApiUrlFactory.create(builder.serviceModule, appLinkDetailsEndpointProvider);
    this.appLinkDetailFetcherProvider = ProvideAppLinkDetailFetcherFactory.create(builder.serviceModule, appLinkDetailsUrlProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    // Must come after storeItemObservableProvider and both detail fetcher providers, which are its
    // inputs. It is cached, so one loader serves MainActivity, ServicesFragment and the two
    // getters.
    this.servicesAssetsLoaderProvider = DoubleCheck.provider(ProvideServicesAssetsLoaderFactory.create(builder.appModule, storeItemObservableProvider, subscriptionsDetailFetcherProvider, appLinkDetailFetcherProvider));
    this.safeValidatorProvider = DoubleCheck.provider(SafeValidatorFactory.create(remoteConfigProvider));
    // MainActivity takes the cached assets loader, the cached validator and the analytics adapter,
    // all assigned above.
    this.mainActivityMembersInjector = MainActivityInjector.create(servicesAssetsLoaderProvider, safeValidatorProvider, analyticsTrackerProvider);
    this.mainFragmentMembersInjector = MainFragment_MembersInjector.create(analyticsTrackerProvider, safeValidatorProvider);
    this.mainExecutorProvider = new Factory<Executor>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public Executor get() {
          return checkNotNull(component.getMainExecutor(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Builds the pack load store on the main executor. It is not cached, so
    // featureRepositoryProvider may get a new store on each request.
    this.packLoadStoreProvider = ProvidePackLoadStoreFactory.create(builder.serviceModule, mainExecutorProvider);
    this.buildIdProvider = new Factory<String>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public String get() {
          return checkNotNull(component.getBuildId(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Typed ConfigEntries but backed by the parent's getAccountStore(). Only the sticker pack
    // fetcher uses it.
    this.configEntriesProvider = new Factory<com.welbetia.network.ConfigEntries>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.network.ConfigEntries get() {
          return checkNotNull(component.getAccountStore(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Needs seven inputs, all assigned above. Unlike the endpoint chains, it takes RemoteConfig
    // directly rather than a URL provider, plus the build id and config entries.
    this.stickerPackFetcherProvider = ProvideStickerPackFetcherFactory.create(builder.serviceModule, remoteConfigProvider, buildIdProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider, configEntriesProvider);
    // SharedPreferences from the parent component. Its only consumer is featureRepositoryProvider.
    this.sharedPreferencesProvider = new Factory<SharedPreferences>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public SharedPreferences get() {
          return checkNotNull(component.getPreferences(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.featureRepositoryProvider = ProvideFeatureRepositoryFactory.create(builder.serviceModule, packLoadStoreProvider, stickerPackFetcherProvider, sharedPreferencesProvider);
    // Sticker store fragment injection combines the cached logger, the uncached pack presenter and
    // the DataStore adapter.
    this.stickerStoreFragmentMembersInjector = FragmentMembersInjectorFactory.create(stickerPackLoggerProvider, featureRepositoryProvider, dataStoreProvider);
    // App version string from the parent. It is used only by the sticker pack detail fetcher,
    // which is also uncached.
    this.appVersionProvider = new Factory<String>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public String get() {
          return checkNotNull(component.getAppVersion(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.stickerPackDetailFetcherProvider = ProvideStickerPackDetailFetcherFactory.create(builder.serviceModule, appVersionProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    this.stickerDetailFragmentMembersInjector = StickerPackFragmentInjector.create(analyticsTrackerProvider, stickerPackDetailFetcherProvider);
    // Wallet availability from the parent's getWalletManager(). It is shared by the services
    // fragment, the MeTab injector and the cached MeTab presenter.
    this.walletAvailabilityProvider = new Factory<com.welbetia.wallet.WalletAvailability>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.wallet.WalletAvailability get() {
          return checkNotNull(component.getWalletManager(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // ServicesFragment gets five providers, so it needs both the cached assets loader and the
    // cached validator assigned before this line.
    this.servicesFragmentMembersInjector = ServicesFragmentMembersInjector.create(safeValidatorProvider, servicesAssetsLoaderProvider, walletAvailabilityProvider, dataStoreProvider, analyticsTrackerProvider);
    this.identityStateObservableProvider = new Factory<com.welbetia.async.Holder<com.welbetia.nativeservice.AccountState.IdentityState>>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.async.Holder<com.welbetia.nativeservice.AccountState.IdentityState> get() {
          return checkNotNull(component.getStateSubject(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Cached event holder built from the analytics tracker adapter. The received pending invite
    // injector consumes it.
    this.fabricEventHolderProvider = DoubleCheck.provider(ProvideFabricEventHolderFactory.create(builder.appModule, analyticsTrackerProvider));
    this.receivedPendingInviteActivityMembersInjector = ReceivedPendingInviteActivityInjector.create(dataStoreProvider, identityStateObservableProvider, fabricEventHolderProvider);
    // App links and subscriptions chains follow the same endpoint, URL and fetcher shape. Both
    // fetchers end up in the AppListFragment injector.
    this.appLinksEndpointProvider = AppLinksEndpointFactory.create(MembersInjectors.<AppLinksEndpoint>noOp(), remoteConfigProvider);
    this.appLinksUrlProvider = ProvideAppLinksUrlFactory.create(builder.serviceModule, appLinksEndpointProvider);
    this.appLinkFetcherProvider = ProvideAppLinkFetcherFactory.create(builder.serviceModule, appLinksUrlProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    this.subscriptionsEndpointProvider = SubscriptionsEndpointFactory.create(MembersInjectors.<SubscriptionsEndpoint>noOp(), remoteConfigProvider);
    this.subscriptionsUrlProvider = ProvideSubscriptionsUrlFactory.create(builder.serviceModule, subscriptionsEndpointProvider);
    this.subscriptionsFetcherProvider = ProvideSubscriptionsFetcherFactory.create(builder.serviceModule, subscriptionsUrlProvider, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    this.subscriptionFetcherFragmentMembersInjector = SubscriptionFetcherInjectorFactory.create(appLinkFetcherProvider, subscriptionsFetcherProvider);
    // Typed AdsModel but backed by the parent's getLogger(). It is consumed by the contacts loader
    // and the invites injector.
    this.adsModelProvider = new Factory<com.welbetia.ads.AdsModel>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.ads.AdsModel get() {
          return checkNotNull(component.getLogger(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Typed ContactStore but backed by the parent's getNetworkManager(). It feeds contact, group,
    // barcode, presence and chat list consumers.
    this.contactStoreProvider = new Factory<com.welbetia.calendar.ContactStore>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.calendar.ContactStore get() {
          return checkNotNull(component.getNetworkManager(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Typed AppSettings but backed by the parent's getServiceContext(). It is used by the invites
    // and feature carousel injectors.
    this.appSettingsProvider = new Factory<AppSettings>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public AppSettings get() {
          return checkNotNull(component.getServiceContext(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.pykConfigProvider = new Factory<com.zennonix.app.PYK.PykConfig>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.zennonix.app.PYK.PykConfig get() {
          return checkNotNull(component.getPushClient(), "Cannot return null from a non-@Nullable component method");
      }
        };
    // Cached loader built from four adapters. The invites injector below receives those same four
    // adapters directly as well as this loader.
    this.contactsLoaderProvider = DoubleCheck.provider(ProvideContactsLoaderFactory.create(builder.appModule, dataStoreProvider, adsModelProvider, contactStoreProvider, pykConfigProvider));
    this.invitesActivityMembersInjector = InvitesActivityInjector.create(dataStoreProvider, adsModelProvider, contactStoreProvider, appSettingsProvider, pykConfigProvider, contactsLoaderProvider);
    // Cached and shared by the barcode capture and view profile injectors, so both see one
    // ShareHelper instance.
    this.preferenceUtilProvider = DoubleCheck.provider(ProvidePreferenceUtilFactory.create(builder.appModule, dataStoreProvider));
    this.captureBarcodeActivityMembersInjector = CaptureBarcodeActivityMembersInjector.create(preferenceUtilProvider, dataStoreProvider, contactStoreProvider);
    this.viewProfileActivityMembersInjector = ViewProfileActivityMembersInjector.create(preferenceUtilProvider);
    this.selectGroupActivityMembersInjector = SelectGroupActivityInjector.create(contactStoreProvider);
    this.searchResultsChannelsActivityMembersInjector = SearchResultsChannelsActivityInjector.create(dataStoreProvider);
    this.contactEventsProvider = DoubleCheck.provider(ProvideContactEventsFactory.create(builder.appModule));
    // Cached InviteSuggestions built from PykConfig. One instance serves both the PYK invite and
    // add-friends injectors.
    this.inviteSuggestionsProvider = DoubleCheck.provider(ProvidePykApiFactory.create(builder.appModule, pykConfigProvider));
    this.pykInviteFriendsActivityMembersInjector = PykInviteFriendsActivityInjector.create(contactEventsProvider, inviteSuggestionsProvider);
    this.pykAddFriendsActivityMembersInjector = PykAddFriendsActivityInjector.create(inviteSuggestionsProvider);
    this.chatEventsProvider = DoubleCheck.provider(ProvideChatEventsFactory.create(builder.appModule));
    this.bbmContactsFragmentMembersInjector = BbmContactsFragmentInjectorFactory.create(chatEventsProvider);
    this.loginWrapperActivityMembersInjector = LoginWrapperActivityInjector.create(analyticsTrackerProvider);
    this.groupParticipantDetailsActivityMembersInjector = GroupParticipantDetailsActivityInjector.create(contactStoreProvider, dataStoreProvider);
    this.chatTabsFragmentMembersInjector = ChatTabsFragment_MembersInjector.create(safeValidatorProvider, analyticsTrackerProvider);
    this.contactsFragmentMembersInjector = ContactsFragment_MembersInjector.create(safeValidatorProvider, analyticsTrackerProvider);
    // ProvideChannelStoreFactory yields the sticker picker store on the main executor. It must
    // precede channelRepositoryProvider, which takes it.
    this.stickerPickerStoreProvider = DoubleCheck.provider(ProvideChannelStoreFactory.create(builder.viewModelModule, mainExecutorProvider));
    // Cached presenter built from the cached store and the wallet availability adapter. The
    // MeTabFragment injector consumes it.
    this.channelRepositoryProvider = DoubleCheck.provider(ProvideChannelRepositoryFactory.create(builder.viewModelModule, stickerPickerStoreProvider, walletAvailabilityProvider));
    this.walletLifecycleCallbacksProvider = new Factory<WalletLifecycleCallbacks>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public WalletLifecycleCallbacks get() {
          return checkNotNull(component.getWalletStore(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.meTabFragmentMembersInjector = MeTabFragmentInjectorFactory.create(safeValidatorProvider, channelRepositoryProvider, walletLifecycleCallbacksProvider, walletAvailabilityProvider);
    this.galleryLoaderProvider = DoubleCheck.provider(ProvideGalleryLoaderFactory.create(builder.appModule));
    // Presenter and loader observable are both cached and built after galleryLoaderProvider, which
    // both take as input.
    this.galleryPresenterProvider = DoubleCheck.provider(ProvideGalleryPresenterFactory.create(builder.appModule, mainExecutorProvider, galleryLoaderProvider));
    this.galleryLoaderObservableProvider = DoubleCheck.provider(ProvideGalleryLoaderObservableFactory.create(builder.appModule, galleryLoaderProvider));
    this.galleryFragmentMembersInjector = GalleryFragment_MembersInjector.create(galleryPresenterProvider, galleryLoaderObservableProvider);
    // The conversation and group conversation injectors take the same inputs except the first:
    // DataStore for one and ContactStore for the other.
    this.conversationActivityMembersInjector = ConversationActivityInjector.create(dataStoreProvider, analyticsTrackerProvider, safeValidatorProvider, remoteConfigProvider);
    this.groupConversationActivityMembersInjector = GroupConversationActivityInjector.create(contactStoreProvider, analyticsTrackerProvider, safeValidatorProvider, remoteConfigProvider);
    this.viewMpcProfileActivityMembersInjector = ViewMpcProfileActivityInjector.create(dataStoreProvider);
  }

  /**
   * Continues the assignment sequence. Every provider read here that is not assigned here was set
   * by initialize, which the constructor runs first.
   */
  @SuppressWarnings("unchecked")
  private void initialize2(final Builder builder) {
    this.presenceFragmentMembersInjector = PresenceFragmentInjectorFactory.create(safeValidatorProvider, contactStoreProvider);
    this.startChatActivityMembersInjector = StartChatActivityInjector.create(dataStoreProvider);
    this.updatesFragmentMembersInjector = MessagingFragmentInjectorFactory.create(safeValidatorProvider, analyticsTrackerProvider);
    this.contactSyncHelperMembersInjector = ContactSyncHelperInjectorFactory.create(analyticsTrackerProvider);
    // Both detail fetchers are reused here, each uncached, exactly as the services assets loader
    // received them.
    this.detailsFragmentMembersInjector = DetailFetcherInjectorFactory.create(subscriptionsDetailFetcherProvider, appLinkDetailFetcherProvider);
    this.categoryListActivityMembersInjector = CategoryListActivityInjector.create(analyticsTrackerProvider, dataStoreProvider);
    this.selectContactsActivityMembersInjector = SelectContactsActivityInjector.create(dataStoreProvider, analyticsTrackerProvider);
    this.customPinCreateActivityMembersInjector = CustomPinCreateActivityInjector.create(dataStoreProvider);
    this.subscriptionConfirmationFragmentMembersInjector = ConfirmationFragmentInjectorFactory.create(subscriptionsDetailFetcherProvider);
    // Sticker category store runs on the main executor. It is uncached, like the fetcher and
    // repository that follow.
    this.stickerCategoryStoreProvider = ProvideStickerCategoryStoreFactory.create(builder.serviceModule, mainExecutorProvider);
    this.stickerCategoryFetcherProvider = ProvideStickerCategoryFetcherFactory.create(builder.serviceModule, gsonConverterFactoryProvider, retrofitProvider, ioExecutorProvider);
    // Repository must follow both the store and fetcher providers. StickerCategoryHolder injection
    // then combines it with DataStore.
    this.stickerCategoryRepositoryProvider = ProvideStickerCategoryRepositoryFactory.create(builder.serviceModule, stickerCategoryStoreProvider, stickerCategoryFetcherProvider);
    this.stickerCategoryHolderMembersInjector = StickerCategoryHolderInjectorFactory.create(stickerCategoryRepositoryProvider, dataStoreProvider);
    this.categoryDetailsActivityMembersInjector = CategoryDetailsActivityInjector.create(analyticsTrackerProvider, dataStoreProvider);
    this.privateConversationActivityMembersInjector = PrivateConversationActivityInjector.create(safeValidatorProvider, analyticsTrackerProvider);
    this.mediaPreviewActivityMembersInjector = MediaPreviewActivity_MembersInjector.create(remoteConfigProvider, analyticsTrackerProvider);
    this.featuredStickerStoreProvider = ProvideFeaturedStoreFactory.create(builder.serviceModule, mainExecutorProvider);
    // The featured fetcher takes RemoteConfig, Gson and retrofitProvider but no IO executor. The
    // presenter below is paired with the cached scheduler instead.
    this.featuredStickerFetcherProvider = ProvideFeaturedFetcherFactory.create(builder.serviceModule, remoteConfigProvider, gsonConverterFactoryProvider, retrofitProvider);
    // Single cached scheduler from ServiceModule. It is created on first use by the featured
    // sticker presenter factory.
    this.schedulerProvider = DoubleCheck.provider(ProvideSchedulerFactory.create(builder.serviceModule));
    this.featuredStickerPresenterProvider = ProvideFeaturedRepositoryFactory.create(builder.serviceModule, featuredStickerStoreProvider, featuredStickerFetcherProvider, schedulerProvider);
    this.featuredStickersFragmentMembersInjector = FeaturedHolderMembersInjector.create(featuredStickerPresenterProvider, dataStoreProvider);
    this.previewChannelActivityMembersInjector = PreviewChannelActivityInjector.create(dataStoreProvider);
    this.setupControllerProvider = DoubleCheck.provider(ProvideSetupControllerFactory.create(builder.appModule));
    this.mainThreadSchedulerProvider = DoubleCheck.provider(ProvideMainThreadSchedulerFactory.create(builder.appModule));
    this.deviceLocaleProvider = DoubleCheck.provider(ProvideDeviceLocaleFactory.create(builder.appModule));
    // The feature carousel injector combines the service-context adapter with three cached
    // appModule values assigned just above.
    this.featureCarouselActivityMembersInjector = FeatureCarouselActivity_MembersInjector.create(appSettingsProvider, setupControllerProvider, mainThreadSchedulerProvider, deviceLocaleProvider);
    // ChatsFragment is injected through ChatListFragment_MembersInjector with the validator,
    // DataStore and ContactStore.
    this.chatsFragmentMembersInjector = ChatListFragment_MembersInjector.create(safeValidatorProvider, dataStoreProvider, contactStoreProvider);
    this.shareUtilProvider = new Factory<com.welbetia.util.ShareFileHelper>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.util.ShareFileHelper get() {
          return checkNotNull(component.getAppSettings(), "Cannot return null from a non-@Nullable component method");
      }
        };
    this.singleEntryShareActivityMembersInjector = SingleEntryShareInjectorFactory.create(shareUtilProvider);
    this.appDependenciesProvider = ProvideAppDependenciesFactory.create(builder.appModule);
    this.sinkHolderProvider = DoubleCheck.provider(ProvideSinkHolderFactory.create(builder.appModule, analyticsLoggerProvider));
    this.setupManagerProvider = new Factory<com.welbetia.setup.SetupManager>() {
          private final com.welbetia.di.AppComponent component = builder.appComponent;


          @Override
      public com.welbetia.setup.SetupManager get() {
          return checkNotNull(component.getSetupState(), "Cannot return null from a non-@Nullable component method");
      }
        };
  }

  /**
   * Each inject method hands its target to the injector field built for that type. Those fields
   * are ready because the constructor always runs both initialize passes before returning.
   */
  @Override
  public void inject(InAppSearchActivity activity) {
    inAppSearchActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(StickerPackListActivity activity) {
    stickerPackListActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MainFragment fragment) {
    mainFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * StickerPackListFragment uses the field named stickerStoreFragmentMembersInjector, built by
   * FragmentMembersInjectorFactory.
   */
  @Override
  public void inject(StickerPackListFragment fragment) {
    stickerStoreFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(StickerDetailFragment fragment) {
    stickerDetailFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ServicesFragment fragment) {
    servicesFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ReceivedPendingInviteActivity activity) {
    receivedPendingInviteActivityMembersInjector.injectMembers(activity);
  }

  /**
   * AppListFragment is injected by subscriptionFetcherFragmentMembersInjector, which carries the
   * app link and subscriptions fetchers.
   */
  @Override
  public void inject(AppListFragment fragment) {
    subscriptionFetcherFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(InvitesActivity activity) {
    invitesActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(CaptureBarcodeActivity activity) {
    captureBarcodeActivityMembersInjector.injectMembers(activity);
  }

  /**
   * No injector field exists for ChannelsMainFragment. The no-op injector leaves the fragment
   * unchanged, so this call has no effect on it.
   */
  @Override
  public void inject(ChannelsMainFragment fragment) {
    MembersInjectors.<ChannelsMainFragment>noOp().injectMembers(fragment);
  }

  @Override
  public void inject(ViewProfileActivity activity) {
    viewProfileActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(EditProfileNameActivity activity) {
    MembersInjectors.<EditProfileNameActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(UpdateStatusActivity activity) {
    MembersInjectors.<UpdateStatusActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SettingsCategoriesActivity activity) {
    MembersInjectors.<SettingsCategoriesActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SettingsAccountActivity activity) {
    MembersInjectors.<SettingsAccountActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SettingsChatsActivity activity) {
    MembersInjectors.<SettingsChatsActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SettingsNotificationsActivity activity) {
    MembersInjectors.<SettingsNotificationsActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SelectGroupActivity activity) {
    selectGroupActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SettingsContactsActivity activity) {
    MembersInjectors.<SettingsContactsActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(LegalActivity activity) {
    MembersInjectors.<LegalActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(ReportProblemActivity activity) {
    MembersInjectors.<ReportProblemActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SearchResultsChannelsActivity activity) {
    searchResultsChannelsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PykInviteFriendsActivity activity) {
    pykInviteFriendsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PykAddFriendsActivity activity) {
    pykAddFriendsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(BbmContactsFragment fragment) {
    bbmContactsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(LoginWrapperActivity activity) {
    loginWrapperActivityMembersInjector.injectMembers(activity);
  }

  /**
   * Same no-op pattern for SetupBaseActivity: nothing is injected.
   */
  @Override
  public void inject(SetupBaseActivity activity) {
    MembersInjectors.<SetupBaseActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(GroupParticipantDetailsActivity activity) {
    groupParticipantDetailsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ViewGroupProfileActivity activity) {
    MembersInjectors.<ViewGroupProfileActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(InviteActivity activity) {
    MembersInjectors.<InviteActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(SentPendingInviteActivity activity) {
    MembersInjectors.<SentPendingInviteActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(ReceivedPendingGroupInviteActivity activity) {
    MembersInjectors.<ReceivedPendingGroupInviteActivity>noOp().injectMembers(activity);
  }

  @Override
  public void inject(ChatTabsFragment fragment) {
    chatTabsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ContactsFragment fragment) {
    contactsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(MeTabFragment fragment) {
    meTabFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(GalleryFragment fragment) {
    galleryFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ConversationActivity activity) {
    conversationActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GroupConversationActivity activity) {
    groupConversationActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ViewMpcProfileActivity activity) {
    viewMpcProfileActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(StartChatActivity activity) {
    startChatActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(UpdatesFragment fragment) {
    updatesFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ContactSyncHelper helper) {
    contactSyncHelperMembersInjector.injectMembers(helper);
  }

  @Override
  public void inject(DetailsFragment fragment) {
    detailsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(CategoryListActivity activity) {
    categoryListActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SelectContactsActivity activity) {
    selectContactsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(CustomPinCreateActivity activity) {
    customPinCreateActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SubscriptionConfirmationFragment fragment) {
    subscriptionConfirmationFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * StickerCategoryHolder injection gets the uncached category repository, so each holder may
   * receive a repository built separately.
   */
  @Override
  public void inject(StickerCategoryHolder holder) {
    stickerCategoryHolderMembersInjector.injectMembers(holder);
  }

  @Override
  public void inject(CategoryDetailsActivity activity) {
    categoryDetailsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PrivateConversationActivity activity) {
    privateConversationActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MediaPreviewActivity activity) {
    mediaPreviewActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(FeaturedStickersFragment fragment) {
    featuredStickersFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(PreviewChannelActivity activity) {
    previewChannelActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(FeatureCarouselActivity activity) {
    featureCarouselActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ChatsFragment fragment) {
    chatsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(SingleEntryShareActivity activity) {
    singleEntryShareActivityMembersInjector.injectMembers(activity);
  }

  /**
   * The last three inject methods name their types in full and, like the others without a field,
   * go through a no-op injector.
   */
  @Override
  public void inject(com.welbetia.session.SessionFragment fragment) {
    MembersInjectors.<com.welbetia.session.SessionFragment>noOp().injectMembers(fragment);
  }

  @Override
  public void inject(com.welbetia.ui.fragments.FeedFragment fragment) {
    MembersInjectors.<com.welbetia.ui.fragments.FeedFragment>noOp().injectMembers(fragment);
  }

  @Override
  public void inject(com.welbetia.ui.fragments.ProfileFragment fragment) {
    MembersInjectors.<com.welbetia.ui.fragments.ProfileFragment>noOp().injectMembers(fragment);
  }

  /**
   * Delegates to the cached provider: the first call builds the loader, and later calls return the
   * same object.
   */
  @Override
  public ServicesAssetsLoader getStore() {
    return servicesAssetsLoaderProvider.get();
  }

  /**
   * Alias for getStore, so both getters always return the same cached loader instance.
   */
  @Override
  public ServicesAssetsLoader getLoader() {
    return getStore();
  }

  /**
   * Carries the parent component and three modules into the constructor. The fields are public and
   * unchecked, and the component copies their values during construction.
   */
  public static final class Builder {
    public AppComponent appComponent;

    public AppModule appModule;

    public ServiceModule serviceModule;

    public ViewModelModule viewModelModule;

    /**
     * Ignores its byte argument and forwards to the private no-argument constructor. This gives
     * package code a way to create a Builder.
     */
    Builder(byte unused) {
      this();
    }

    /**
     * Leaves appComponent and all three modules null. Outside the enclosing class, the static
     * builder() method and the byte overload are the only ways to reach it.
     */
    private Builder() {
    }
  }
}
