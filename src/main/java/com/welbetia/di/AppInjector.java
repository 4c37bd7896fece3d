/*
 * Declares how screens and helpers get their dependencies. Two accessors return the services
 * assets loader, and each receiving type has its own inject overload. An object passes itself to
 * that overload before it reads any injected member, because those members stay unset until the
 * call. The interface holds no state, so what backs each call belongs to its implementation.
 */
package com.welbetia.di;

import com.welbetia.bali.ui.channels.ChannelsMainFragment;
import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.gallery.ui.GalleryFragment;
import com.welbetia.invite.InvitesActivity;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.session.SessionFragment;
import com.welbetia.setup.FeatureCarouselActivity;
import com.welbetia.setup.LoginWrapperActivity;
import com.welbetia.setup.PykAddFriendsActivity;
import com.welbetia.setup.PykInviteFriendsActivity;
import com.welbetia.setup.SetupBaseActivity;
import com.welbetia.stickers.category.StickerCategoryHolder;
import com.welbetia.stickers.featured.FeaturedStickersFragment;
import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.ui.activities.CaptureBarcodeActivity;
import com.welbetia.ui.activities.CategoryDetailsActivity;
import com.welbetia.ui.activities.CategoryListActivity;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.CustomPinCreateActivity;
import com.welbetia.ui.activities.EditProfileNameActivity;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.ui.activities.GroupParticipantDetailsActivity;
import com.welbetia.ui.activities.InAppSearchActivity;
import com.welbetia.ui.activities.InviteActivity;
import com.welbetia.ui.activities.LegalActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.PreviewChannelActivity;
import com.welbetia.ui.activities.PrivateConversationActivity;
import com.welbetia.ui.activities.ReceivedPendingGroupInviteActivity;
import com.welbetia.ui.activities.ReceivedPendingInviteActivity;
import com.welbetia.ui.activities.ReportProblemActivity;
import com.welbetia.ui.activities.SearchResultsChannelsActivity;
import com.welbetia.ui.activities.SelectContactsActivity;
import com.welbetia.ui.activities.SelectGroupActivity;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.welbetia.ui.activities.SettingsAccountActivity;
import com.welbetia.ui.activities.SettingsCategoriesActivity;
import com.welbetia.ui.activities.SettingsChatsActivity;
import com.welbetia.ui.activities.SettingsContactsActivity;
import com.welbetia.ui.activities.SettingsNotificationsActivity;
import com.welbetia.ui.activities.StartChatActivity;
import com.welbetia.ui.activities.StickerPackListActivity;
import com.welbetia.ui.activities.UpdateStatusActivity;
import com.welbetia.ui.activities.ViewGroupProfileActivity;
import com.welbetia.ui.activities.ViewMpcProfileActivity;
import com.welbetia.ui.activities.ViewProfileActivity;
import com.welbetia.ui.fragments.ChatTabsFragment;
import com.welbetia.ui.fragments.ChatsFragment;
import com.welbetia.ui.fragments.ContactsFragment;
import com.welbetia.ui.fragments.DetailsFragment;
import com.welbetia.ui.fragments.AppListFragment;
import com.welbetia.ui.fragments.FeedFragment;
import com.welbetia.ui.fragments.MeTabFragment;
import com.welbetia.ui.fragments.ProfileFragment;
import com.welbetia.ui.fragments.ServicesFragment;
import com.welbetia.ui.fragments.StickerDetailFragment;
import com.welbetia.ui.fragments.StickerPackListFragment;
import com.welbetia.ui.fragments.SubscriptionConfirmationFragment;
import com.welbetia.ui.fragments.UpdatesFragment;
import com.welbetia.ui.share.SingleEntryShareActivity;

/**
 * Java picks an inject overload at compile time from the argument's declared type. A reference
 * held as a supertype therefore reaches the supertype's overload, not the one declared for its own
 * class, so call with the most specific type you hold.
 */
public interface AppInjector {

    /**
     * An accessor, unlike the inject methods. A caller that has no overload of its own can read
     * the loader here directly instead of being passed in.
     */
    ServicesAssetsLoader getStore();

    /**
     * The same services assets loader as getStore, under the name the store links use.
     */
    ServicesAssetsLoader getLoader();

    /**
     * Fragment overloads take the fragment itself. Call them before the fragment touches an
     * injected field, since such fields stay unset until the call.
     */
    void inject(ChannelsMainFragment fragment);
    void inject(MainFragment fragment);
    void inject(GalleryFragment fragment);
    /**
     * InvitesActivity from the invite package is a different type from InviteActivity in
     * ui.activities further down. Neither overload covers the other, so each screen needs its own
     * entry.
     */
    void inject(InvitesActivity invitesActivity);
    void inject(MediaPreviewActivity mediaPreviewActivity);
    void inject(SessionFragment sessionFragment);
    void inject(FeatureCarouselActivity setupActivity);
    void inject(LoginWrapperActivity loginWrapperActivity);
    void inject(PykAddFriendsActivity addFriendsActivity);
    void inject(PykInviteFriendsActivity inviteFriendsActivity);
    /**
     * Any subclass of SetupBaseActivity that has no overload of its own resolves to this one when
     * passed as itself.
     */
    void inject(SetupBaseActivity setupBaseActivity);
    /**
     * Injection is not limited to activities and fragments. This holder, like the sync helper at
     * the end, passes itself in the same way.
     */
    void inject(StickerCategoryHolder categoryController);
    void inject(FeaturedStickersFragment fragment);
    void inject(CaptureBarcodeActivity activity);
    void inject(CategoryDetailsActivity activity);
    void inject(CategoryListActivity activity);
    /**
     * ConversationActivity, GroupConversationActivity and PrivateConversationActivity each have
     * their own overload. If one of the latter two extends the first, passing it as itself picks
     * its own overload, while passing it as ConversationActivity picks this one.
     */
    void inject(ConversationActivity activity);
    void inject(CustomPinCreateActivity customPinCreateActivity);
    void inject(EditProfileNameActivity editProfileNameActivity);
    void inject(GroupConversationActivity groupConversationActivity);
    void inject(GroupParticipantDetailsActivity groupParticipantDetailsActivity);
    void inject(InAppSearchActivity inAppSearchActivity);
    void inject(InviteActivity inviteActivity);
    void inject(LegalActivity legalActivity);
    void inject(MainActivity mainActivity);
    void inject(PreviewChannelActivity previewChannelActivity);
    void inject(PrivateConversationActivity privateConversationActivity);
    void inject(ReceivedPendingGroupInviteActivity receivedPendingGroupInviteActivity);
    void inject(ReceivedPendingInviteActivity receivedPendingInviteActivity);
    void inject(ReportProblemActivity reportProblemActivity);
    void inject(SearchResultsChannelsActivity searchResultsChannelsActivity);
    void inject(SelectContactsActivity selectContactsActivity);
    void inject(SelectGroupActivity selectGroupActivity);
    void inject(SentPendingInviteActivity sentPendingInviteActivity);
    void inject(SettingsAccountActivity settingsAccountActivity);
    void inject(SettingsCategoriesActivity settingsCategoriesActivity);
    void inject(SettingsChatsActivity settingsChatsActivity);
    void inject(SettingsContactsActivity settingsContactsActivity);
    void inject(SettingsNotificationsActivity settingsNotificationsActivity);
    void inject(StartChatActivity startChatActivity);
    void inject(StickerPackListActivity stickerPackListActivity);
    void inject(UpdateStatusActivity updateStatusActivity);
    void inject(ViewGroupProfileActivity viewGroupProfileActivity);
    void inject(ViewMpcProfileActivity viewMpcProfileActivity);
    void inject(ViewProfileActivity viewProfileActivity);
    void inject(MeTabFragment fragment);
    void inject(DetailsFragment detailsFragment);
    void inject(StickerDetailFragment stickerDetailFragment);
    void inject(StickerPackListFragment stickerPackListFragment);
    void inject(FeedFragment feedFragment);
    void inject(UpdatesFragment updatesFragment);
    void inject(SubscriptionConfirmationFragment subscriptionConfirmationFragment);
    void inject(ChatTabsFragment chatTabsFragment);
    void inject(ChatsFragment chatsFragment);
    void inject(ContactsFragment contactsFragment);
    void inject(ServicesFragment servicesFragment);
    void inject(ProfileFragment profileFragment);
    void inject(SingleEntryShareActivity singleEntryShareActivity);
    void inject(AppListFragment appListFragment);
    /**
     * The parameter type is written in full rather than imported. The package is part of the
     * signature, so a same-named class from another package would need a separate overload.
     */
    void inject(com.welbetia.ui.fragments.BbmContactsFragment fragment);
    void inject(com.welbetia.sync.ContactSyncHelper helper);
}
