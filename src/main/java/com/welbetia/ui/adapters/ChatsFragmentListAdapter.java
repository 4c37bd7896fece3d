/*
 * Backs the chat list. Each position holds a ListItem whose subclass picks both the row layout and
 * how the row is filled: one-to-one and group-chat rows, group-restore banners, in-house sponsored
 * ads, and AdMob or Facebook native ads. newView inflates the layout for a position's item and
 * puts a holder in the view's tag. bindView later casts that tag back to the holder type it
 * expects for the same item kind, so the two methods must stay in step when a kind is added or
 * changed. Chat rows read their last message, contacts, drafts and call state from app-wide
 * models. showDrafts selects between two ways of building the preview line and its icon.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdItem;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdAction;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdContext;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.FacebookNativeAd;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.Observable;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.scroll.BannerViewabilityTimer;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.call.CallManager;
import com.welbetia.messages.adapters.BaseMessageAdapter;
import com.welbetia.model.Appointment;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ConferenceInviteRequest;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.model.ListItem;
import com.welbetia.ui.views.BadgeTextView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.delta.utils.chat.Chats;
import id.delta.utils.main.Main;
import id.delta.utils.text.Texts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ChatsFragmentListAdapter extends BaseListAdapter
{
    /**
     * Not final because release() sets it to null. Every bind path uses it for strings, resources,
     * drawables, inflation or the MainActivity cast, so no row may be bound or created after
     * release().
     */
    Activity activity;
    private final AvatarLoader imageLoader;
    /**
     * Passed to each BannerViewabilityTimer that is created for a sponsored row whose ad is not
     * hidden.
     */
    private final ScrollTracker viewabilityTracker;
    /**
     * Picks the preview style in both chat-row binders. When true, an icon resource and a text are
     * packed into a StatusMessage. When false, the draft or the formatted last message is shown
     * with a state drawable.
     */
    private final boolean showDrafts;
    /**
     * Source of group records, group messages and drafts for ProfileItem rows. The other chat rows
     * read the main model instead.
     */
    private final ContactStore groupsModel;
    /**
     * Built once in the constructor. Its context and model are the only parts read here, to format
     * group messages, resolve view types and describe invite requests.
     */
    private final StatusBanner groupItemHelper;

    /**
     * The data loader goes to the base adapter. The StatusBanner is created once from the activity
     * and the data store and shared by every later bind.
     */
    public ChatsFragmentListAdapter(CachedLoader<ListItem> data, Activity activity, DataStore dataStore, ContactStore groupsModel, AvatarLoader imageLoader, ScrollTracker viewabilityTracker, boolean showDrafts)
    {
        super(data);
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.viewabilityTracker = viewabilityTracker;
        this.showDrafts = showDrafts;
        this.groupsModel = groupsModel;
        this.groupItemHelper = new StatusBanner(activity, dataStore);
    }

    @Override
    protected final Object getItemKey(final Object data)
    {
        // Keys rows by ListItem.name. The cast requires every item in the data to be a ListItem.
        return ((ListItem) data).name;
    }

    /**
     * A chat's row is named by its conversation and a group chat's by its record, whose names may be
     * equal ("" for every one-to-one chat); other rows by their key.
     */
    @Override
    public final long getItemId(final int position)
    {
        final ListItem item = (ListItem) getItem(position);
        if (item instanceof ListItem.SummaryItem)
        {
            // The int hashCode of the uri is widened to long. Two SummaryItems for the same
            // conversation uri therefore always get the same id, and different uris whose hashes
            // collide share one too.
            return ((ListItem.SummaryItem) item).conversation.uri.hashCode();
        }
        // Every kind other than SummaryItem and ProfileItem falls back to the base adapter's id
        // for that position.
        return item instanceof ListItem.ProfileItem ? ((ListItem.ProfileItem) item).record.uri.hashCode() : super.getItemId(position);
    }

    @Override
    public final void bindView(final View v, final Object object) throws TaskException
    {
        // Dispatches on the item's class. Each branch casts v.getTag() to the holder that newView
        // stored for the same kind, so a view created for another kind would fail that cast.
        final ListItem item = (ListItem) object;

        if (item instanceof ListItem.ChatItem)
        {
            final ListItem.ChatItem chatItem = (ListItem.ChatItem) item;
            final SponsoredAd chat = chatItem.chat;
            final SponsoredHolder holder = (SponsoredHolder) v.getTag();
            // holder.position is the position the row was created at. It is copied into the item
            // on every bind and is not refreshed when the view is rebound at another position.
            chatItem.unreadCount = holder.position;
            // The holder's ad is replaced on every bind. The button listener set in newView reads
            // holder.sponsoredAd when clicked, so it acts on the ad currently shown, not on the ad
            // the row was first created for.
            holder.sponsoredAd = chat;

            // The avatar prefers iconUrl, then imageUrl, and is hidden when both are empty. For
            // example, an empty iconUrl with a set imageUrl loads imageUrl and shows the view.
            if (!StringUtils.isEmpty(chat.iconUrl))
            {
                holder.avatar.setVisibility(View.VISIBLE);
                this.imageLoader.loadImage(chat.iconUrl, holder.avatar);
            }
            else if (!StringUtils.isEmpty(chat.imageUrl))
            {
                this.imageLoader.loadImage(chat.imageUrl, holder.avatar);
                holder.avatar.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.avatar.setVisibility(View.GONE);
            }

            // The title falls back from headline to title. If both are empty, the title view is
            // hidden rather than left showing an earlier ad's text.
            String title = StringUtils.isEmpty(chat.headline) ? chat.title : chat.headline;
            if (!StringUtils.isEmpty(title))
            {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
            }
            else
            {
                holder.titleView.setVisibility(View.GONE);
            }

            // The body is shown even when chat.body is empty, which keeps the row's height.
            holder.bodyView.setText(chat.body);
            holder.bodyView.setVisibility(View.VISIBLE);

            // Insert, viewability and render tracking all run only while the prefetcher reports
            // the chat list screen. Otherwise the row is drawn with no tracking records.
            if (Alaska.getDataModel().prefetcher.onChatListScreen)
            {
                final AdsModel dataModel = Alaska.getDataModel();
                final SponsoredAd sponsoredAd = holder.sponsoredAd;
                // An ad still listed as prepositioned is handled once. The list change is
                // requested with a fresh random id, Inserted is recorded, and the id is then
                // removed from the list, so later binds of the same ad skip this block.
                if (dataModel.prepositionedAdIds.contains(sponsoredAd.adId))
                {
                    dataModel.requestListChange(sponsoredAd.adId, null, UUID.randomUUID().toString());
                    AdConfigs.recordTypedAdAction(AdAction.Inserted, AdContext.Banner, sponsoredAd.adId, true);
                    dataModel.removePrepositionedAd(sponsoredAd.adId);
                }
                // The cast requires the adapter's activity to be a MainActivity whenever tracking
                // runs. Its window-focus observable is handed to the timer.
                final Observable<Boolean> windowFocus = ((MainActivity)this.activity).mWindowFocus;
                if (!holder.sponsoredAd.hidden)
                {
                    // A MAYBE state only logs a warning. The value is still read from the
                    // setting's json, and optInt returns 1500 when the "value" key is absent or
                    // not a number.
                    final AdSetting adSetting = Alaska.getDataModel().getSetting("viewThreshold");
                    if (adSetting.state == TriState.MAYBE) {
                        AppLogger.logWarning("viewThreshold global parameter existence is MAYBE. Ignoring viewThreshold global");
                    }
                    // min is the number of Viewed actions already recorded for this ad. max is the
                    // Viewed threshold AdConfigs gives for it when passed viewThreshold. Both are
                    // handed to the timer together with the row's creation position.
                    int min = AdConfigs.getCount(holder.sponsoredAd, AdAction.Viewed);
                    int viewThreshold = adSetting.json.optInt("value", 1500);
                    int max = AdConfigs.getThreshold(holder.sponsoredAd, AdAction.Viewed, viewThreshold);
                    // A holder gets at most one timer. Later binds of a visible ad keep the
                    // existing one instead of making another.
                    if (holder.viewabilityTrackerHandle == null)
                    {
                        holder.viewabilityTrackerHandle = new BannerViewabilityTimer(holder.sponsoredAd, v, this.viewabilityTracker, windowFocus, AdAction.Viewed, min, max, holder.position);
                    }
                }
                else
                {
                    // A hidden ad stops and drops its timer, so a later bind with a visible ad
                    // creates a fresh one.
                    if (holder.viewabilityTrackerHandle != null)
                    {
                        holder.viewabilityTrackerHandle.stop();
                    }
                    holder.viewabilityTrackerHandle = null;
                }
                // Rendered is recorded on every bind that reaches this point, including repeated
                // binds of the same row.
                Alaska.getDataModel().adStore.recordAction(holder.sponsoredAd, AdAction.Rendered, AdContext.Banner);
            }

            // Only the Display subtype gets the sponsored label and a button. Any other subtype
            // hides the button and logs an error, and its label is not set here.
            switch(holder.sponsoredAd.subtype)
            {
                case Display: {
                    holder.sponsoredType.setText(this.activity.getString(R.string.chat_list_sponsored_content));
                    // "NO_BUTTON" hides the button. An empty value shows the localized open label.
                    // Any other value becomes the button text as given.
                    if (TextUtils.equals(chat.callToAction, "NO_BUTTON"))
                    {
                        holder.callToActionButton.setVisibility(View.GONE);
                    }
                    else if (StringUtils.isEmpty(chat.callToAction))
                    {
                        holder.callToActionButton.setVisibility(View.VISIBLE);
                        holder.callToActionButton.setText(this.activity.getString(R.string.open));
                    }
                    else
                    {
                        holder.callToActionButton.setVisibility(View.VISIBLE);
                        holder.callToActionButton.setText(chat.callToAction);
                    }
                    break;
                }
                default:
                {
                    holder.callToActionButton.setVisibility(View.GONE);
                    AppLogger.logError("Failed to set the button image for adId=" + chat.adId + " due to unrecognized ad subtype=" + holder.sponsoredAd.subtype);
                }
            }
        }
        else if(item instanceof ListItem.MessageItem)
        {
            // Network ads: the AdItem's adType selects the holder class, which must match the one
            // newView created for that same adType.
            final ListItem.MessageItem clientMessageItem = (ListItem.MessageItem) item;
            AppLogger.logDebug("updateClientAdview");
            if(clientMessageItem.message == null)
            {
                AppLogger.logError("The chat list item clientAd should not be null");
            }
            else
            {
                final AdItem clientAd = clientMessageItem.message;
                switch (clientAd.adType)
                {
                    // Banners need no binding. newView has no case for them and only logs an
                    // error, returning the convertView it was given.
                    case ADMOB_BANNER:
                    {
                        break;
                    }
                    case ADMOB_NATIVE_APP_INSTALL:
                    {
                        final NativeAppInstallHolder tag = (NativeAppInstallHolder) v.getTag();
                        // The holder's adPosition is copied into the item's unread field on every
                        // bind.
                        clientMessageItem.unread = tag.adPosition;
                        AdItem tempAd = clientMessageItem.message;

                        if (tempAd == null)
                        {
                            AppLogger.logError("The chatListItem' clientAd should not be null.");
                        }
                        else
                        {
                            // The ad is marked viewed before its payload type is checked, so it
                            // counts as viewed even when the ad view is then hidden.
                            tempAd.markViewed();
                            tag.clientAd = tempAd;
                            // Any payload that is not an app-install ad hides the whole ad view
                            // and skips the rest of the binding.
                            if(!(tag.clientAd.payload instanceof NativeAppInstallAd))
                            {
                                // Validate payload contains NativeAppInstallAd
                                tag.adView.setVisibility(View.GONE);
                            }
                            else
                            {
                                // Get ad object
                                tag.adView.setVisibility(View.VISIBLE);
                                final NativeAppInstallAd nativeAppInstallAd = (NativeAppInstallAd) tag.clientAd.payload;
                                tempAd.markViewed();

                                // Set the Sponsored label
                                tag.sponsoredType.setText(this.activity.getString(R.string.chat_list_sponsored_content));

                                // Set the image
                                if (!StringUtils.isEmpty(tempAd.headline))
                                {
                                    // A non-empty headline field on the AdItem is loaded as an
                                    // image URL. Otherwise the ad's own icon image is used, and it
                                    // is hidden when missing or when its URI is not absolute.
                                    loadAdMobAvatarUrl(tag.avatar, tempAd.headline);
                                }
                                else
                                {
                                    loadAdMobAvatar(tag.avatar, nativeAppInstallAd.getIcon());
                                }

                                tag.adView.setIconView(tag.avatar); // Use the avatar as the ad's icon view

                                // Set title
                                final CharSequence title = nativeAppInstallAd.getHeadline();
                                // Each asset view is registered with the ad view only when its
                                // text is present. An absent headline hides the title and leaves
                                // it unregistered.
                                if (!TextUtils.isEmpty(title))
                                {
                                    tag.titleView.setText(title);
                                    tag.adView.setHeadlineView(tag.titleView);
                                    tag.titleView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    tag.titleView.setVisibility(View.GONE);
                                }

                                // Set body
                                final CharSequence body = nativeAppInstallAd.getBody();
                                // An empty body clears the text but keeps the view visible, and it
                                // is not registered as the body view.
                                if (!TextUtils.isEmpty(body))
                                {
                                    tag.bodyView.setText(body);
                                    tag.adView.setBodyView(tag.bodyView);
                                }
                                else
                                {
                                    tag.bodyView.setText("");
                                }
                                tag.bodyView.setVisibility(View.VISIBLE);

                                // Set the call to action button
                                if (!TextUtils.isEmpty(nativeAppInstallAd.getCallToAction()))
                                {
                                    tag.callToActionButton.setText(nativeAppInstallAd.getCallToAction());
                                    tag.adView.setCallToActionView(tag.callToActionButton);
                                    tag.callToActionButton.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // No button
                                    tag.callToActionButton.setVisibility(View.GONE);
                                }

                                // Set the native ad
                                try
                                {
                                    // A failure in setNativeAd is logged and, when an event
                                    // tracker exists, reported as an event, instead of failing the
                                    // bind. The long-click listeners below are set either way.
                                    tag.adView.setNativeAd(nativeAppInstallAd);
                                }
                                catch (final Exception exception)
                                {
                                    AppLogger.logError("updateNativeContent: " + exception.getMessage());
                                    if (null != Alaska.getEventTracker())
                                    {
                                        Alaska.getEventTracker().trackEvent(ConfigEntries.Defaults.BBMCH14913.toString());
                                    }
                                }
                                // Gives the avatar, title, body and button each a long-click
                                // listener that returns false.
                                tag.registerViews();
                            }
                        }
                        break;
                    }
                    case ADMOB_NATIVE_CONTENT:
                    {
                        final NativeContentHolder tag = (NativeContentHolder) v.getTag();  // Tag is set when view is inflated
                        // Follows the same flow as the app-install case. The differences are the
                        // logo as the fallback image and the advertiser preferred over the
                        // headline for the title.
                        clientMessageItem.unread = tag.adPosition;

                        if (clientMessageItem.message == null)
                        {
                            AppLogger.logError("The chatListItem clientAd should not be null.");
                        }
                        else
                        {
                            // Get clientAd
                            final AdItem tempAd = clientMessageItem.message;
                            tempAd.markViewed();
                            tag.clientAd = tempAd;
                            if (!(tag.clientAd.payload instanceof NativeContentAd))
                            {
                                // Validate payload contains NativeContentAd
                                tag.adView.setVisibility(View.GONE);
                            }
                            else
                            {
                                // Get ad object
                                tag.adView.setVisibility(View.VISIBLE);
                                final NativeContentAd nativeContentAd = (NativeContentAd) tag.clientAd.payload;
                                tempAd.markViewed();
                                // Set the Sponsored label
                                tag.sponsoredType.setText(this.activity.getString(R.string.chat_list_sponsored_content));

                                if (!StringUtils.isEmpty(tempAd.headline))
                                {
                                    loadAdMobAvatarUrl(tag.avatar, tempAd.headline);
                                }
                                else
                                {
                                    // The logo is the fallback image. loadAdMobAvatar hides the
                                    // avatar when the logo is null or its URI is missing or not
                                    // absolute.
                                    loadAdMobAvatar(tag.avatar, nativeContentAd.getLogo());
                                }

                                // Set native content view
                                tag.adView.setLogoView(tag.avatar);

                                // Set title from advertiser view
                                final CharSequence advertiser = nativeContentAd.getAdvertiser();
                                if (!TextUtils.isEmpty(advertiser))
                                {
                                    tag.titleView.setText(advertiser);
                                    tag.titleView.setVisibility(View.VISIBLE);
                                    // The title view is registered as the advertiser view or the
                                    // headline view, depending on which of the two texts filled
                                    // it.
                                    tag.adView.setAdvertiserView(tag.titleView);
                                }
                                else
                                {
                                    // If missing advertiser fallback to headline
                                    final CharSequence headline = nativeContentAd.getHeadline();
                                    if (!TextUtils.isEmpty(headline))
                                    {
                                        tag.titleView.setText(headline);
                                        tag.titleView.setVisibility(View.VISIBLE);
                                        tag.adView.setHeadlineView(tag.titleView);
                                    }
                                    else
                                    {
                                        tag.titleView.setVisibility(View.GONE);
                                    }
                                }

                                // Set body
                                final CharSequence body = nativeContentAd.getBody();
                                if (!TextUtils.isEmpty(body))
                                {
                                    tag.bodyView.setText(body);
                                    tag.adView.setBodyView(tag.bodyView);
                                }
                                else
                                {
                                    tag.bodyView.setText("");
                                }
                                tag.bodyView.setVisibility(View.VISIBLE);

                                // Set the call to action button
                                if (TextUtils.isEmpty(nativeContentAd.getCallToAction()))
                                {
                                    // No button
                                    tag.callToActionButton.setVisibility(View.GONE);
                                }
                                else
                                {
                                    // Set call to action
                                    tag.callToActionButton.setText(nativeContentAd.getCallToAction());
                                    tag.adView.setCallToActionView(tag.callToActionButton);
                                    tag.callToActionButton.setVisibility(View.VISIBLE);
                                }

                                try
                                {
                                    // Failures are handled as in the app-install case: logged and
                                    // reported, with registerViews still running afterwards.
                                    tag.adView.setNativeAd(nativeContentAd);
                                }
                                catch (final Exception exception)
                                {
                                    AppLogger.logError("updateNativeContent: " + exception.getMessage());
                                    if (null != Alaska.getEventTracker())
                                    {
                                        Alaska.getEventTracker().trackEvent(ConfigEntries.Defaults.BBMCH14913.toString());
                                    }
                                }
                                tag.registerViews();
                            }
                        }
                        break;
                    }
                    case FACEBOOK_NATIVE_AD:
                    {
                        final FacebookAdHolder tag = (FacebookAdHolder) v.getTag();  // Tag is set when view is inflated
                        clientMessageItem.unread = tag.adPosition;
                        // tempAd must be a FacebookNativeAd whose payload is a Facebook NativeAd.
                        // For anything else the error is only logged and the row keeps whatever it
                        // last showed.
                        AdItem tempAd = clientMessageItem.message;

                        // Get clientAd
                        if( !(tempAd instanceof FacebookNativeAd)
                                || !(tempAd.payload instanceof com.facebook.ads.NativeAd) )
                        {
                            // Validate payload contains com.facebook.ads.j
                            AppLogger.logError("Unexpected content. Expecting facebook NativeAd");

                        }
                        else
                        {
                            // Un-register the ads from this view if they differ
                            if (tag.clientAd != tempAd )
                            {
                                // When the holder last showed a different ad, both that ad and the
                                // incoming one are unregistered first, so the registration further
                                // down starts with neither ad attached to a view. A null earlier
                                // ad is skipped.
                                unregisterFacebookAd(tag.clientAd);
                                unregisterFacebookAd(tempAd);
                            }

                            // Mark the current clientAd as seen
                            tag.clientAd = tempAd;
                            tag.clientAd.markViewed();
                            // Get ad object
                            final com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) tempAd.payload;


                            // Set the Sponsored label
                            tag.sponsoredType.setText(this.activity.getString(R.string.chat_list_sponsored_content));

                            // Set the avatar
                            if (!StringUtils.isEmpty(tempAd.headline))
                            {
                                // As with AdMob, a non-empty headline field is loaded as the image
                                // URL. Otherwise the cover image's URL is used, and a missing
                                // cover hides the avatar.
                                loadFacebookAvatar(tag.avatar, tempAd.headline);

                            }
                            else
                            {
                                final ObservingImageView avatar = tag.avatar;
                                final com.facebook.ads.NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                                if (coverImage == null)
                                {
                                    avatar.setVisibility(View.GONE);
                                    AppLogger.logInfo("Load facebook NativeAd, the avatar is missing");

                                }
                                else
                                {
                                    loadFacebookAvatar(avatar, coverImage.getUrl());
                                }
                            }

                            // Set the title
                            final String title = nativeAd.getAdTitle();
                            // The title is hidden when empty. The body is cleared but kept visible
                            // when empty, and the button is hidden when it has no text.
                            if (!StringUtils.isEmpty(title))
                            {
                                tag.titleView.setVisibility(View.VISIBLE);
                                tag.titleView.setText(title);
                            }
                            else
                            {
                                tag.titleView.setVisibility(View.GONE);
                            }

                            // Set the body
                            final String body = nativeAd.getAdBody();
                            if (!StringUtils.isEmpty(body))
                            {
                                tag.bodyView.setText(body);
                            }
                            else
                            {
                                tag.bodyView.setText("");
                            }
                            tag.bodyView.setVisibility(View.VISIBLE);

                            // Set the button
                            final String callToActionText = nativeAd.getAdCallToAction();
                            if (!StringUtils.isEmpty(callToActionText))
                            {
                                tag.callToActionButton.setText(callToActionText);
                                tag.callToActionButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                tag.callToActionButton.setVisibility(View.GONE);
                            }

                            // Remember whether a touch started on the AdChoices view
                            nativeAd.setOnTouchListener(new View.OnTouchListener()
                            {
                                @Override
                                public final boolean onTouch(final View v, final MotionEvent event)
                                {
                                    // Only ACTION_DOWN updates the flag. v is the touched view, so
                                    // the flag is true only when a gesture starts on the AdChoices
                                    // view. Returning false leaves the touch to the ad's own
                                    // handling.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                                    {
                                        tag.clickedInside = ( v instanceof com.facebook.ads.AdChoicesView );
                                    }
                                    return false;
                                }
                            });
                            // A new listener replaces the previous one on every bind. It captures
                            // tempAd, the ad of this bind, and the holder.
                            nativeAd.setAdListener(new com.facebook.ads.AdListener()
                            {
                                @Override
                                public final void onError(final com.facebook.ads.AdError error)
                                {
                                }

                                @Override
                                public final void onAdLoaded(final com.facebook.ads.Ad ad)
                                {
                                }

                                @Override
                                public final void onAdClicked()
                                {
                                    // Remove the ad unless the touch started on the AdChoices view
                                    if (!tag.clickedInside)
                                    {
                                        // A click on the ad removes this ad from the data model,
                                        // while a click that began on AdChoices leaves it in
                                        // place.
                                        Alaska.getDataModel().removeClientAd(tempAd);
                                    }
                                }
                            });
                            // Cleared on every bind so that a flag set by an earlier ad's touch
                            // cannot block removal of this one.
                            tag.clickedInside = false; // reset flag for clicking inside

                            // Register all the views that are part of the instance
                            try
                            {
                                // The whole row is registered, with the avatar, title, body, label
                                // and button as its clickable views. An IllegalArgumentException
                                // from the library is only logged, and the long-click listeners
                                // are still set.
                                nativeAd.registerViewForInteraction(v, Arrays.asList(new View[]{tag.avatar, tag.titleView, tag.bodyView, tag.sponsoredType, tag.callToActionButton}));
                            }
                            catch(IllegalArgumentException exception)
                            {
                                AppLogger.logError("Failed to register facebook NativeAd views for interaction, reason: %s", exception.getMessage());
                            }
                            tag.registerViews();
                        }
                        break;
                    }
                    default:
                    {
                        // Unknown ad types are logged and leave the view as newView made it.
                        AppLogger.logError("Insert Ad in Chat List: Unexpected clientAd type %s", clientAd.adType.toString());
                    }
                }
            }
        }
        else if (item instanceof ListItem.SummaryItem || item instanceof ListItem.GroupItem)
        {
            // GroupItem rows go through the same binder as SummaryItem ones. The binder reads the
            // GroupItem's channel where a title or avatar needs it.
            bindSponsoredAd(v, (ListItem.SummaryItem) item);
        }
        else if (item instanceof ListItem.ProfileItem)
        {
            final ListItem.ProfileItem profileItem = (ListItem.ProfileItem) item;
            final ViewHolder tag = (ViewHolder) v.getTag();  // Tag is set when view is inflated

            tag.chatTitle.setTypeface(null, Texts.setTypeFaceRead());

            InlineImageTextView chatPreview0 = tag.chatMessage;
            this.activity.getResources().getColor(R.color.brightstyle_secondaryTextColor);
            final ContactRecord conversation = profileItem.profile;
            // The group is looked up by the chat's group uri and then read without a null check below.
            Group group = this.groupsModel.getGroup(conversation.groupUri);


            // The photo is set from the group record with the isGroupChat flag, and the mute icon
            // is hidden for these rows.
            tag.chatPhoto.setGroup(group, conversation.isGroupChat);
            tag.muteIcon.setVisibility(View.GONE);
            // A group chat is titled by the group name alone. Otherwise the title is a formatted
            // string of the group name and memberCount.
            if(conversation.isGroupChat)
            {
                tag.chatTitle.setText(group.name);
            }
            else
            {
                tag.chatTitle.setText(Alaska.getInstance().getResources().getString(R.string.chats_group_chat_item_title, group.name, conversation.memberCount));
            }
            setUnreadCount(tag, conversation.unreadCount);
            // The last group message is found by a key made from the last path segment of the
            // conversation uri and groupChatId parsed as a long. A non-numeric groupChatId throws
            // NumberFormatException here.
            com.welbetia.model.Message2 msg = this.groupsModel.getMessage(DataStore.messageKey(MessageFormatter.lastPathSegment(conversation.conversationUri), Long.parseLong(conversation.groupChatId)));

            String draft = this.groupsModel.getDraft(conversation.conversationUri);
            // selected records whether a non-empty draft exists, and it is recomputed on every
            // bind.
            profileItem.selected = !TextUtils.isEmpty(draft);

            StatusBanner statusBanner = this.groupItemHelper;

            // Status icon: empty, draft, recalled, unread or read
            int statusIconResId;
            // Icon precedence is: deleted message, non-empty draft, recalled message, unread chat,
            // then read. For example, a recalled message with a draft still gets the draft icon.
            if (msg.deleted)
            {
                statusIconResId = R.drawable.ic_item_empty;
            }
            else
            {
                final String pendingDraft = this.groupsModel.getDraft(conversation.conversationUri);
                if (pendingDraft != null && pendingDraft.length() != 0)
                {
                    statusIconResId = R.drawable.ic_item_message_draft;
                }
                else if (msg.chatItemType == com.welbetia.model.Message2.ChatItemType.Recalled)
                {
                    statusIconResId = MessageViewHelper.MessageIcon.MESSAGE_ICON_RETRACTED.resId;
                }
                else if (conversation.unread)
                {
                    statusIconResId = MessageViewHelper.MessageIcon.MESSAGE_ICON_UNREAD.resId;
                }
                else
                {
                    statusIconResId = MessageViewHelper.MessageIcon.MESSAGE_ICON_READ.resId;
                }
            }

            // Status text: the draft if there is one, else the group message
            String statusText = this.groupsModel.getDraft(conversation.conversationUri);
            if (statusText == null || statusText.length() == 0)
            {
                // Without a draft, the status text is the group message formatted with the
                // StatusBanner's context and the message's own text.
                statusText = ChatLogUtils.formatGroupMessage(statusBanner.context, msg, msg.text);
            }

            final StatusBanner.Companion.StatusMessage statusMessage = new StatusBanner.Companion.StatusMessage(statusIconResId, statusText);
            // With showDrafts, the status text built above is shown. Otherwise a draft takes
            // priority over lastMessageText, which is formatted with the activity as context.
            if (this.showDrafts)
            {
                tag.chatMessage.setText(statusMessage.message);
            }
            else if (!TextUtils.isEmpty(draft))
            {
                tag.chatMessage.setText(draft);
            }
            else
            {
                tag.chatMessage.setText(ChatLogUtils.formatGroupMessage(this.activity, msg, conversation.lastMessageText));
            }


            // Without showDrafts, the preview icon is chosen after the text: unread or read, or
            // the retract icon for a recalled message. A non-empty draft then replaces whichever
            // was set.
            if (!this.showDrafts) {


                boolean isRetracted = msg.chatItemType == com.welbetia.model.Message2.ChatItemType.Recalled;

                if (conversation.unread)
                {
                    MessageViewHelper.setCompoundDrawable(this.activity.getResources(), tag.chatMessage, this.activity.getResources().getDrawable(isRetracted ? R.drawable.msg_retract : R.drawable.ic_item_message_unread));
                }
                else
                {
                    MessageViewHelper.setCompoundDrawable(this.activity.getResources(), tag.chatMessage, this.activity.getResources().getDrawable(isRetracted ? R.drawable.msg_retract : R.drawable.ic_item_message_read));
                }
                if (!TextUtils.isEmpty(draft))
                {
                    MessageViewHelper.setCompoundDrawable(this.activity.getResources(), tag.chatMessage, this.activity.getResources().getDrawable(R.drawable.ic_item_message_draft));
                }
            }


            // A lastActivity of 0 or less leaves the date blank. On every bind the date is shown
            // and both call indicators are hidden, so a recycled row cannot keep a call state.
            if (conversation.lastActivity > 0)
            {
                tag.chatDate.setText(TimeFormatter.format(this.activity, conversation.lastActivity));
            }
            else
            {
                tag.chatDate.setText("");
            }
            tag.chatDate.setVisibility(View.VISIBLE);
            tag.inCallIcon.setVisibility(View.GONE);
            tag.inCallProgress.setVisibility(View.GONE);
        }
        else if (item instanceof ListItem.BannerItem)
        {
            // Group-restore banners show the banner title plus an icon chosen by the banner's
            // state.
            ListItem.BannerItem bannerItem = (ListItem.BannerItem) item;
            GroupHolder holder = (GroupHolder) v.getTag();
            int iconResId;


            holder.groupName.setText(bannerItem.banner.title);

            // The in-progress icon covers request sent, re-entry negotiation, success and any
            // state not listed. Retry, unrecoverable and protected each have their own icon.
            switch (bannerItem.banner.state)
            {
                case SharedGroupRecoveryRequestSent:
                    iconResId = R.drawable.group_restore_in_progress;
                    break;
                case RecoveryFailedSuggestManualRetry:
                    iconResId = R.drawable.group_restore_retry;
                    break;
                case NegotiatingReEntryWithDevice:
                    iconResId = R.drawable.group_restore_in_progress;
                    break;
                case RecoveryFailed:
                    iconResId = R.drawable.group_restore_unrecoverable;
                    break;
                case ProtectedGroupRequiresJoin:
                    iconResId = R.drawable.group_restore_protected;
                    break;
                case RecoverySuccessful:
                    iconResId = R.drawable.group_restore_in_progress;
                    break;
                default:
                    iconResId = R.drawable.group_restore_in_progress;
                    break;
            }

            holder.groupPhoto.setContent(iconResId);
        }
    }

    @Override
    public final int getItemViewType(final int position)
    {
        final ListItem item = (ListItem) getItem(position);
        // The view type is the hashCode of the item class's simple name. Every instance of one
        // ListItem subclass therefore shares a type; for example, all ProfileItem rows report the
        // same value.
        return item.getClass().getSimpleName().hashCode();
    }

    @Override
    public final View newView(final int position, final View convertView, final ViewGroup parent)
    {
        // v starts as convertView, but each handled branch inflates a fresh view. Only an
        // unhandled item kind, a null ad, or an ad type with no case returns convertView
        // unchanged.
        View v = convertView;

        Object conversation = getItem(position);
        if (conversation instanceof ListItem.MessageItem)
        {
            final AdItem clientAd = ((ListItem.MessageItem) conversation).message;

            if (clientAd == null)
            {
                AppLogger.logError("The chatListItem' clientAd should not be null.");
            }
            else
            {
                switch (clientAd.adType)
                {
                    case ADMOB_NATIVE_APP_INSTALL:
                    {
                        // The payload is cast to NativeAppInstallAd inside the try block. A
                        // ClassCastException is therefore caught, logged and reported just like
                        // other setNativeAd failures.
                        v = LayoutInflater.from(this.activity).inflate(R.layout.chats_list_item_client_ad_native_app_install, parent, false);
                        AppLogger.logDebug("createView for ad at position " + position);
                        final NativeAppInstallHolder holder = new NativeAppInstallHolder();
                        holder.adView = (NativeAppInstallAdView) v.findViewById(R.id.ad_native_app_install_ad_view);
                        holder.bodyView = (TextView) v.findViewById(R.id.chat_ad_body);
                        holder.sponsoredType = (TextView) v.findViewById(R.id.chat_ad_sponsored_type);
                        holder.titleView = (TextView) v.findViewById(R.id.chat_ad_title);
                        holder.avatar = (ObservingImageView) v.findViewById(R.id.chat_ad_avatar);
                        holder.callToActionButton = (Button) v.findViewById(R.id.chat_ad_callinaction);

                        try
                        {
                            holder.adView.setNativeAd((NativeAppInstallAd) clientAd.payload);
                        }
                        catch (Exception exception)
                        {
                            AppLogger.logError("AdMobNativeAppInstall: " + exception.getMessage());
                            if (null != Alaska.getEventTracker())
                            {
                                Alaska.getEventTracker().trackEvent(ConfigEntries.Defaults.BBMCH14913.toString());
                            }
                        }

                        holder.clientAd = clientAd;
                        // Only this holder type gets its listeners at creation, on the row itself
                        // and on its four asset views. The other ad holders get theirs in
                        // bindView.
                        holder.registerViews();
                        holder.suppressLongClick(v);
                        v.setTag(holder);
                        break;
                    }
                    case ADMOB_NATIVE_CONTENT:
                    {
                        v = LayoutInflater.from(this.activity).inflate(R.layout.chats_list_item_client_ad_native_content, parent, false);
                        AppLogger.logDebug("createView for ad at position " + position);
                        final NativeContentHolder holder = new NativeContentHolder();
                        holder.adView = (NativeContentAdView) v.findViewById(R.id.ad_mob_native_content_ad_view);
                        holder.bodyView = (TextView) v.findViewById(R.id.chat_ad_body);
                        holder.sponsoredType = (TextView) v.findViewById(R.id.chat_ad_sponsored_type);
                        holder.titleView = (TextView) v.findViewById(R.id.chat_ad_title);
                        holder.avatar = (ObservingImageView) v.findViewById(R.id.chat_ad_avatar);
                        holder.callToActionButton = (Button) v.findViewById(R.id.chat_ad_callinaction);
                        try
                        {
                            // As above, the cast to NativeContentAd happens inside the try block,
                            // so a payload of the wrong type is logged and reported rather than
                            // thrown.
                            holder.adView.setNativeAd((NativeContentAd) clientAd.payload);
                        }
                        catch (Exception exception)
                        {
                            AppLogger.logError("AdMobNativeContent: " + exception.getMessage());
                            if (null != Alaska.getEventTracker())
                            {
                                Alaska.getEventTracker().trackEvent(ConfigEntries.Defaults.BBMCH14913.toString());
                            }
                        }
                        holder.clientAd = clientAd;
                        v.setTag(holder);
                        break;
                    }
                    case FACEBOOK_NATIVE_AD:
                    {
                        v = LayoutInflater.from(this.activity).inflate(R.layout.chats_list_item_client_ad_facebook_native_ad, parent, false);
                        AppLogger.logDebug("createView for ad at position " + position);
                        final FacebookAdHolder holder = new FacebookAdHolder();
                        holder.bodyView = (TextView) v.findViewById(R.id.chat_ad_body);
                        holder.sponsoredType = (TextView) v.findViewById(R.id.chat_ad_sponsored_type);
                        holder.titleView = (TextView) v.findViewById(R.id.chat_ad_title);
                        holder.avatar = (ObservingImageView) v.findViewById(R.id.chat_ad_avatar);
                        holder.callToActionButton = (Button) v.findViewById(R.id.chat_ad_callinaction);

                        // The AdChoices container is emptied and then gets one AdChoicesView, but
                        // only for a Facebook payload. A failure to build the view is logged and
                        // leaves the container empty.
                        holder.adChoicesContainer = (LinearLayout) v.findViewById(R.id.chats_list_item_ad_facebook_adchoices);
                        holder.adChoicesContainer.removeAllViews();
                        if (clientAd.payload instanceof com.facebook.ads.NativeAd)
                        {
                            final com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) clientAd.payload;
                            try
                            {
                                // Add the AdChoices view to the holder
                                final com.facebook.ads.AdChoicesView adChoices = new com.facebook.ads.AdChoicesView(this.activity, nativeAd);
                                holder.adChoicesContainer.addView(adChoices);
                            }
                            catch (Exception exception)
                            {
                                AppLogger.logError(exception, "Insert Ads in Chat List - Error set facebook AdChoices");
                            }
                        }

                        holder.clientAd = clientAd;
                        v.setTag(holder);
                        break;
                    }
                    default:
                    {
                        AppLogger.logError("Unsupported clientAd type %s in Chat List", clientAd.adType);
                    }
                }
            }
        }
        else if (conversation instanceof ListItem.ChatItem)
        {
            final ListItem.ChatItem chatListItem = (ListItem.ChatItem) conversation;
            // The holder's button listener reads holder.sponsoredAd at click time, so it follows
            // whichever ad bindView last assigned.
            v = LayoutInflater.from(this.activity).inflate(R.layout.chats_list_item_sponsored_ad, parent, false);
            final SponsoredAd chat = chatListItem.chat;
            final SponsoredHolder holder = new SponsoredHolder();
            holder.bodyView = (TextView) v.findViewById(R.id.chat_ad_body);
            holder.sponsoredType = (TextView) v.findViewById(R.id.chat_ad_sponsored_type);
            holder.titleView = (TextView) v.findViewById(R.id.chat_ad_title);
            holder.avatar = (ObservingImageView) v.findViewById(R.id.chat_ad_avatar);
            holder.callToActionButton = (Button) v.findViewById(R.id.chat_ad_callinaction);
            holder.sponsoredAd = chat;

            holder.callToActionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(final View view)
                {
                    switch (holder.sponsoredAd.subtype)
                    {
                        case Display: {
                            // Opens actionUrl with the default config and the position this row
                            // was created at, which the listener captures.
                            AdConfigs.openAdWithUrl(holder.sponsoredAd, holder.sponsoredAd.actionUrl, AdConfigs.defaultConfig, position, ChatsFragmentListAdapter.this.activity);
                            break;
                        }
                        // The Channel subtype only logs an error. Other subtypes do nothing apart
                        // from the debug log below.
                        case Channel:
                            AppLogger.logError("Insert ads in Chat - Ads with subtype channel are not supported");
                            break;
                        default:
                            break;
                    }
                    AppLogger.logDebug("Insert ads in Chat -Sponsored action button clicked");
                }
            });
            // Fixed once here. bindView copies it into the item and passes it to a new viewability
            // timer.
            holder.position = position;
            v.setTag(holder);
        }
        else if (conversation instanceof ListItem.ProfileItem ||
                conversation instanceof ListItem.SummaryItem ||
                conversation instanceof ListItem.GroupItem)
        {
            // All three chat kinds share this layout, inflated with Alaska's instance as the
            // context. The ViewHolder constructor binds its fields.
            v = LayoutInflater.from(Alaska.getInstance()).inflate(R.layout.list_item_chat, parent, false);
            ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
        }
        else if (conversation instanceof ListItem.BannerItem)
        {
            v = LayoutInflater.from(Alaska.getInstance()).inflate(R.layout.list_item_group_restore, parent, false);
            GroupHolder holder = new GroupHolder(v);
            v.setTag(holder);
        }
        return v;
    }

    /**
     * Holds the two views of a group-restore banner row, looked up once when the row is created.
     */
    final class GroupHolder
    {

        public final MultiAvatarView groupPhoto;
        public final InlineImageTextView groupName;

        GroupHolder(final View convertView)
        {
            this.groupPhoto = (MultiAvatarView)convertView.findViewById(R.id.group_photo);
            this.groupName = (InlineImageTextView)convertView.findViewById(R.id.group_name);
        }
    }

    /**
     * The fields are neither private nor final because the generated binding assigns them and its
     * unbind sets them to null.
     */
    static class ViewHolder
    {
        @BindView(R.id.chat_photo)
        MultiAvatarView chatPhoto;
        @BindView(R.id.chat_title)
        InlineImageTextView chatTitle;
        @BindView(R.id.chat_message)
        InlineImageTextView chatMessage;
        @BindView(R.id.mute_chat_icon)
        ImageView muteIcon;
        @BindView(R.id.chat_date)
        TextView chatDate;
        @BindView(R.id.is_in_call_icon)
        ImageView inCallIcon;
        @BindView(R.id.in_call_progress_chats_tab)
        ProgressBar inCallProgress;
        @BindView(R.id.badge_unread_messages)
        BadgeTextView unreadMessageBadge;

        public ViewHolder(View view)
        {
            ButterKnife.bind(this, view);
        }
    }

    /** Private method - bind a conversation item's data to the UI view */
    private void bindSponsoredAd(final View v, final ListItem.SummaryItem item)
    {
        final ViewHolder holder = (ViewHolder) v.getTag();

        holder.chatTitle.setTypeface(null, Texts.setTypeFaceRead());

        InlineImageTextView chatPreview0 = holder.chatMessage;
        this.activity.getResources().getColor(R.color.brightstyle_secondaryTextColor);

        final Conversation conversation = item.summary;
        setUnreadCount(holder, conversation.unreadCount);

        boolean chatWithBot = false;
        String  chatBotName = "";

        // Contacts are looked up once, in participant order. The list feeds the title, the avatar,
        // and the size checks made further down.
        final List<String> participantIds = conversation.participantIds;
        final StringBuilder chatTitle = new StringBuilder();
        final List<Contact2> participants = new ArrayList<>(participantIds.size());

        // Flag if summary text available to use as title
        boolean hasSummaryText = !StringUtils.isEmpty(conversation.summaryText);

        holder.muteIcon.setVisibility(MessageFormatter.isNotExpired(conversation) ? View.VISIBLE : View.GONE);

        // Set chat title
        for (int i = 0; i < participantIds.size(); i++)
        {
            participants.add(Alaska.getMainModel().getContact(participantIds.get(i)));
        }
        // Summary text is used as the title when present. Otherwise display names are joined, with
        // ", " added only before a non-empty name after the first. For example, names A, "" and C
        // give "A, C".
        if (hasSummaryText)
        {
            // Use summary text as chat title
            chatTitle.append(conversation.summaryText);
        }
        else
        {
            // Build title from participants
            for (int i = 0; i < participants.size(); i++)
            {
                final Contact2 participant = participants.get(i);
                final String name = MessageFormatter.rawDisplayName(participant);
                if (i > 0 && !TextUtils.isEmpty(name))
                {
                    chatTitle.append(", ");
                }
                chatTitle.append(name);
            }

        }

        // The last message is fetched by the last path segment of the conversation uri plus
        // lastMessageId. The rest of the method requires this message to exist.
        Message2 lastMessage = Alaska.getMainModel().getMessage(MessageFormatter.lastPathSegment(conversation.uri), conversation.lastMessageId);
        MessageFormatter.replaceUpgradeMarker(this.activity, lastMessage);
        final Contact2 contact = Alaska.getMainModel().getContact(lastMessage.senderId);

        // For a private conversation the built title is cleared. Only a GroupItem refills it, with
        // the channel name and the one-to-one title, and that title falls back to the last
        // sender's display name when empty.
        if (conversation.isPrivate)
        {
            String oneToOneTitle = chatTitle.toString();

            chatTitle.setLength(0);

            final String title = StringUtils.isEmpty(oneToOneTitle) ? MessageFormatter.rawDisplayName(contact) : oneToOneTitle;
            if (item instanceof ListItem.GroupItem)
            {
                final ListItem.GroupItem groupItem = (ListItem.GroupItem) item;
                final Channel group = groupItem.group;
                chatTitle.append(String.format(this.activity.getString(R.string.channel_chats_list_item), group.name, title));
            }
        }

        // Team chats get a fixed icon with the primary-colour border. A group that is not private
        // and comes as a GroupItem gets the channel avatar. Every other chat gets its
        // participants' avatars, or the default avatar when there are no participants.
        if (conversation.isTeam)
        {
            holder.chatPhoto.setBorderColor(this.activity.getResources().getColor(R.color.primaryColor));
            holder.chatPhoto.setContent(R.drawable.teamchat_chats);
        }
        else
        {
            holder.chatPhoto.setBorderColor(this.activity.getResources().getColor(R.color.avatar_circular_border_color));
            if (conversation.isGroup && !conversation.isPrivate && item instanceof ListItem.GroupItem)
            {
                holder.chatPhoto.setChannel(((ListItem.GroupItem) item).group, this.imageLoader);
                final Channel channel = ((ListItem.GroupItem) item).group;
                // As in the channel header (ChannelHeaderTask): a bot channel has the "bot"
                // category and its bot contact is the channel's owner address.
                final String botId = channel.ownerAddress;
                if (ChannelUtils.isBotCategory(channel.category))
                {
                    Contact2 sourceChatBot = Alaska.getMainModel().getContact(botId);
                    // The bot's avatar and name are used only when the owner contact exists and is
                    // a bot. chatWithBot is set for any bot-category channel, so without such a
                    // contact the title is formatted with an empty bot name.
                    if (sourceChatBot != null && sourceChatBot.isBot)
                    {
                        holder.chatPhoto.setContent(sourceChatBot);
                        chatBotName = sourceChatBot.displayName;
                    }
                    chatWithBot = true;
                }
            }
            else
            {
                // Set avatar
                if (participantIds.size() == 0)
                {
                    AppLogger.logDebug("ChatFragment - number of participants reported as 0");
                    holder.chatPhoto.setContent(R.drawable.default_avatar);
                }
                else
                {
                    holder.chatPhoto.setContent(participants);
                }
            }
        }

        // With no participants, the title is the empty-chat string unless the conversation is a
        // group or has summary text. With participants, a bot channel row uses the bot title
        // format.
        if (participantIds.size() == 0)
        {
            if (!(conversation.isGroup || hasSummaryText))
            {
                holder.chatTitle.setText(R.string.chats_empty_chat);
            }
            else
            {
                holder.chatTitle.setText(chatTitle.toString());
            }
        }
        else
        {
            // Set the name
            if(chatWithBot && item instanceof ListItem.GroupItem)
            {
                final ListItem.GroupItem groupItem = (ListItem.GroupItem) item;
                final Channel group = groupItem.group;
                holder.chatTitle.setText(String.format(this.activity.getString(R.string.channel_chats_list_item_chat_bot), chatBotName, group.name));
            }
            else
            {
                holder.chatTitle.setText(chatTitle.toString());
            }
        }


        // Set the preview message
        if (!conversation.lastMessageFromMe)
        {
            // Set the preview
            if (item.pinned)
            {
                // For an incoming last message, a pinned item shows the is-writing text in place
                // of the message preview.
                holder.chatMessage.setText(this.activity.getResources().getString(R.string.conversation_is_writing_a_message));
            }
            else
            {
                if (lastMessage.type != Message2.MessageType.Expired &&
                        lastMessage.priority == Message2.Priority.High)
                {
                    InlineImageTextView chatPreview = holder.chatMessage;
                    this.activity.getResources().getColor(R.color.chat_bubble_alert_text_incoming);

                }

                // ChannelParticipantLeft previews are set as HTML text. All other types are set as
                // plain spanned text.
                if (lastMessage.type == Message2.MessageType.ChannelParticipantLeft)
                {
                    holder.chatMessage.setHtmlText(MessageFormatter.buildMessageSpanned(this.activity, Alaska.getMainModel(), lastMessage));
                }
                else
                {
                    holder.chatMessage.setText(MessageFormatter.buildMessageSpanned(this.activity, Alaska.getMainModel(), lastMessage));
                }

            }
        }
        else
        {
            if (lastMessage.type != Message2.MessageType.Expired &&
                    lastMessage.priority == Message2.Priority.High)
            {

                InlineImageTextView chatPreview = holder.chatMessage;
                this.activity.getResources().getColor(R.color.chat_bubble_alert_text_incoming);

            }
            // Outgoing last messages use the UI variant of the spanned builder, passing null as
            // its last argument.
            holder.chatMessage.setText(MessageFormatter.buildMessageSpannedForUi(this.activity, Alaska.getMainModel(), lastMessage, null));
        }


        // With showDrafts, the preview set above may be replaced by a status message built from
        // the draft or the last message, together with its own icon.
        if (this.showDrafts)
        {
            StatusBanner statusBanner = this.groupItemHelper;

            // Status icon for the last message
            final String draftText = conversation.draft.optString("message");
            int statusIconResId;
            // Icon precedence is: draft, outgoing, call-event or other view type, read or
            // delivered message from me, broadcast, then resolveIcon. For example, an outgoing
            // message with a draft gets the draft icon, and without a draft it gets no icon.
            if (draftText != null && draftText.length() > 0)
            {
                statusIconResId = R.drawable.ic_message_draft;
            }
            else if (lastMessage.outgoing)
            {
                statusIconResId = R.drawable.ic_item_empty;
            }
            else if (Arrays.asList(MessageListAdapter.ViewType.ITEM_VIEW_TYPE_CALL_EVENT, MessageListAdapter.ViewType.ITEM_VIEW_TYPE_OTHER)
                    .contains(BaseMessageAdapter.getViewType(statusBanner.model, lastMessage, true)))
            {
                statusIconResId = R.drawable.ic_item_empty;
            }
            else if (conversation.lastMessageFromMe
                    && (lastMessage.deliveryState == Message2.DeliveryState.Read
                    || lastMessage.deliveryState == Message2.DeliveryState.Delivered))
            {
                statusIconResId = R.drawable.ic_sent;
            }
            else if (lastMessage.type == Message2.MessageType.Broadcast)
            {
                // Broadcasts take the icon of a plain text message
                final Message2 textMessage = new Message2(lastMessage);
                textMessage.type = Message2.MessageType.Text;
                statusIconResId = MessageViewHelper.resolveIcon(false, textMessage).resId;
            }
            else
            {
                statusIconResId = MessageViewHelper.resolveIcon(false, lastMessage).resId;
            }

            // Status text: the draft, an incoming invite request or the last message
            String statusText = conversation.draft.optString("message");
            // Without a draft, an incoming invite request is described using the inviter and
            // invitee display names from its request record. Any other message uses its spanned
            // text as a plain string.
            if (statusText == null || statusText.length() == 0)
            {
                if (lastMessage.type == Message2.MessageType.ConfIncomingInviteReq)
                {
                    final ConferenceInviteRequest inviteRequest = statusBanner.model.getConferenceInviteRequest(lastMessage.inviteRequestId);
                    final Contact2 inviter = statusBanner.model.getContact(inviteRequest.inviterId);
                    final Contact2 invitee = statusBanner.model.getContact(inviteRequest.inviteeId);
                    statusText = statusBanner.context.getString(R.string.conversation_incoming_invite_req, inviter.displayName, invitee.displayName);
                }
                else
                {
                    statusText = MessageFormatter.buildMessageSpanned(statusBanner.context, statusBanner.model, lastMessage).toString();
                }
            }

            final StatusBanner.Companion.StatusMessage statusMessage = new StatusBanner.Companion.StatusMessage(statusIconResId, statusText);
            if (statusMessage.message != null)
            {
                holder.chatMessage.setText(statusMessage.message);
                // The empty icon clears all compound drawables instead of drawing an empty one.
                if(statusMessage.statusIconResId != R.drawable.ic_item_empty)
                {
                    Drawable drawable = ContextCompat.getDrawable(this.activity, statusMessage.statusIconResId);
                    MessageViewHelper.setCompoundDrawable(this.activity.getResources(), holder.chatMessage, drawable);
                }
                else
                {
                    holder.chatMessage.setCompoundDrawables(null, null, null, null);
                }
            }


            // A key-exchange message overwrites the preview text last, after the status text has
            // been set.
            if(lastMessage.type == Message2.MessageType.KeyExchange)
            {
                holder.chatMessage.setText(PassphraseUtil.getKeyExchangeText(lastMessage, this.activity));
            }
        }
        else
        {
            // Without showDrafts, a non-empty draft replaces the preview text. The icon is then
            // chosen by message direction, and type-based overrides follow in order.
            final String draftMessage = conversation.draft.optString("message");
            if (!TextUtils.isEmpty(draftMessage))
            {
                holder.chatMessage.setText(draftMessage);
            }


            // Set the status icon on the preview
            Drawable icon = null;
            if (lastMessage.outgoing)
            {
                icon = MessageViewHelper.getMessageDrawableForState(this.activity.getResources(), lastMessage, TextUtils.isEmpty(draftMessage));
                // The title takes the unread typeface while an outgoing message is neither Expired
                // nor Read, and the read typeface otherwise.
                if((lastMessage.type != Message2.MessageType.Expired) &&
                        (lastMessage.deliveryState != Message2.DeliveryState.Read) )
                {
                    holder.chatTitle.setTypeface(null, Texts.setTypeFaceUnread());
                }
                else
                {
                    holder.chatTitle.setTypeface(null, Texts.setTypeFaceRead());
                }
            }
            else
            {
                // Picture or file transfer in an unspecified state
                if (lastMessage.state == Message2.MessageState.Unspecified &&
                        !lastMessage.pendingDownload &&
                        (lastMessage.type == Message2.MessageType.PictureTransfer ||
                                lastMessage.type == Message2.MessageType.FileTransfer))
                {
                    // For a picture, the sender comes from its transfer record, looked up by
                    // pictureTransferId when metadata is non-empty and by fileTransferId
                    // otherwise. For a file, the sender is the organizer of the appointment named
                    // by fileTransferId. Without the FileTransferStatus capability, the plain
                    // available icon is used.
                    Contact2 sender = null;
                    if (lastMessage.type == Message2.MessageType.PictureTransfer)
                    {
                        final FileTransfer pictureTransfer = Alaska.getMainModel().getFileTransfer(lastMessage.metadata.length() > 0 ? lastMessage.metadata.optString("pictureTransferId") : lastMessage.fileTransferId);
                        sender = Alaska.getMainModel().getContact(pictureTransfer.senderId);
                    }
                    else if (!TextUtils.isEmpty(lastMessage.fileTransferId))
                    {
                        Appointment appointment = Alaska.getMainModel().getAppointment(lastMessage.fileTransferId);
                        sender = Alaska.getMainModel().getContact(appointment.organizerId);
                    }

                    if (sender == null ||
                            !sender.hasCapability(Contact2.Capability.FileTransferStatus))
                    {
                        // Contact without file transfer status support, so use basic message drawable
                        icon = this.activity.getResources().getDrawable(R.drawable.ic_item_message_available);
                    }
                    else
                    {
                        icon = MessageViewHelper.getMessageDrawable(this.activity.getResources(), lastMessage, draftMessage, conversation);
                    }
                }
                else
                {
                    icon = MessageViewHelper.getMessageDrawable(this.activity.getResources(), lastMessage, draftMessage, conversation);
                }
            }

            // Overrides apply in order: key exchange wraps the icon with a status drawable and
            // replaces the text, Expired forces the read icon, and a Screencap context on an
            // incoming message also forces read. The last one that applies wins.
            if(lastMessage.type == Message2.MessageType.KeyExchange)
            {
                icon = MessageViewHelper.applyStatusDrawable(this.activity.getResources(), lastMessage, icon);
                holder.chatMessage.setText(PassphraseUtil.getKeyExchangeText(lastMessage, this.activity));
            }


            if(lastMessage.type == Message2.MessageType.Expired)
            {
                icon = this.activity.getResources().getDrawable(R.drawable.ic_item_message_read);
            }


            // Screencap context messages that are not outgoing show as read
            if(lastMessage.type == Message2.MessageType.TextWithContext)
            {
                final MessageContext contextPayload = Alaska.getMainModel().getMessageContext(lastMessage.contextId);
                if (contextPayload != null && contextPayload.type == MessageContext.MessageContextType.Screencap)
                {
                    if(!lastMessage.outgoing)
                    {
                        icon = activity.getResources().getDrawable(R.drawable.ic_item_message_read);
                    }
                }
            }

            // Set the preview icon
            MessageViewHelper.setCompoundDrawable(this.activity.getResources(), holder.chatMessage, icon);
        }

        // A timestamp of 0 or less leaves the date blank. The date is shown and the call
        // indicators hidden here, before the call check below may change them.
        if (lastMessage.timestamp > 0)
        {
            holder.chatDate.setText(TimeFormatter.format(this.activity, lastMessage.timestamp));
        }
        else
        {
            holder.chatDate.setText("");
        }

        holder.chatDate.setVisibility(View.VISIBLE);
        holder.inCallIcon.setVisibility(View.GONE);
        holder.inCallProgress.setVisibility(View.GONE);

        // Get details of 1:1 call in progress
        if (!conversation.lastMessageFromMe && !conversation.isGroup && participantIds.size() > 0)
        {
            // Only the first participant is checked, and only in a non-group chat with
            // participants whose last message is not from me.
            final Contact2 participant = Alaska.getMainModel().getContact(participantIds.get(0));
            final CallManager callManager = CallManager.getInstance(this.activity);
            final boolean isOutgoingCall = callManager.isOutgoingCall(participant);
            final boolean isIncomingCall = callManager.isIncomingCall(participant);
            final boolean isMuted = callManager.isMuted();
            final long callDurationMillis = callManager.getCallDuration();
            String callStatus = null;
            if (isOutgoingCall)
            {
                holder.inCallProgress.setVisibility(View.VISIBLE);
                // getState() equal to 2 selects the calling text. Any other value selects the
                // connecting text.
                if (callManager.getState() == 2)
                {
                    callStatus = this.activity.getString(R.string.voicecall_status_calling);
                }
                else
                {
                    callStatus = this.activity.getString(R.string.voicecall_status_connecting);
                }
            }
            else if (isIncomingCall)
            {
                holder.inCallProgress.setVisibility(View.GONE);
                final String durationString = UiUtils.formatDuration(callDurationMillis);
                // An incoming call shows its formatted duration. The muted wording takes
                // precedence over the secure one.
                callStatus = isMuted ? this.activity.getString(R.string.voicecall_status_duration_while_mute, durationString) : (callManager.isSecure() ? this.activity.getString(R.string.secure_voicecall_status_duration, durationString) : this.activity.getString(R.string.voicecall_status_duration, durationString));
            }
            // A call status hides the date, shows the in-call icon, and overwrites the preview
            // text and its icon.
            if (null != callStatus)
            {
                holder.chatDate.setVisibility(View.GONE);
                holder.inCallIcon.setVisibility(View.VISIBLE);
                holder.chatMessage.setText(callStatus);
                MessageViewHelper.setCompoundDrawable(this.activity.getResources(), holder.chatMessage, this.activity.getResources().getDrawable(R.drawable.ic_item_message_available));
            }
        }
    }

    /** Helper method - Update the quantity of the unread message in view holder */
    private void setUnreadCount(final ViewHolder holder, final long unreadCount)
    {
        // Counts above 999 show as the formatted 999 followed by "+"; for example, 1500 gives
        // 999+. Counts from 1 to 999 are formatted as they are. -1 shows "N". Zero and any other
        // negative hide the badge.
        if (unreadCount > 999)
        {
            final StringBuilder unread = UiUtils.formatCount(999);
            unread.append("+");
            setUnreadBadge(holder, unread.toString());
        }
        else if (unreadCount > 0)
        {
            final StringBuilder unread = UiUtils.formatCount((int) unreadCount);
            setUnreadBadge(holder, unread.toString());
        }
        else if (unreadCount == -1)
        {
            setUnreadBadge(holder, "N");
        }
        else
        {
            // no unread
            holder.unreadMessageBadge.setVisibility(View.GONE);
            // The date colour is set in every branch, so a recycled row cannot keep the unread
            // colour.
            holder.chatDate.setTextColor(Chats.setDateText());
        }
    }

    /** Helper Method - Update the badge display */
    private void setUnreadBadge(final ViewHolder holder, final String messageCount)
    {
        holder.unreadMessageBadge.setText(messageCount);
        // Visibility is taken from Main.setBlockRead() rather than set to visible, and the date
        // takes the unread colour.
        holder.unreadMessageBadge.setVisibility(Main.setBlockRead());
        holder.chatDate.setTextColor(Main.setUnreadColor());
    }



    /**
     * Loads the avatar for the AdMob view
     *
     * @param avatar AdMob avatar image view
     * @param avatarImage AdMob image
     */
    private void loadAdMobAvatar(final ObservingImageView avatar, final NativeAd.Image avatarImage)
    {
        if (avatarImage == null)
        {
            avatar.setVisibility(View.GONE);
            AppLogger.logInfo("Load AdMob, the avatar is missing");

        }
        else
        {
            final Uri imageUri = avatarImage.getUri(); // Image uri
            // Only an absolute URI is loaded. A null or relative one hides the avatar and logs a
            // warning.
            if (imageUri == null || !imageUri.isAbsolute())
            {
                AppLogger.logWarning("Load AdMob, invalid avatar URI");
                avatar.setVisibility(View.GONE);
            }
            else
            {
                loadAdMobAvatarUrl(avatar, imageUri.toString()); // Load the image
            }
        }
    }

    /**
     * Loads the avatar for the AdMob view (Alternate)
     *
     * @param avatar AdMob avatar image view
     * @param photoUrl avatar icon url
     */
    private void loadAdMobAvatarUrl(final ObservingImageView avatar, final String photoUrl)
    {
        if (StringUtils.isEmpty(photoUrl))
        {
            avatar.setVisibility(View.GONE);
            AppLogger.logInfo("Load AdMob, the avatar is missing");
        }
        else
        {
            // Check the cache for the image
            final AvatarContent icon = this.imageLoader.getCache().get(photoUrl);
            // A cached image is set directly; otherwise the loader fetches it into the view. In
            // both cases the view is made visible again, which undoes a hide from an earlier bind.
            if (icon != null)
            {
                // Set the icon
                AppLogger.logDebug("Load AdMob, avatar URI: %s found in cache", photoUrl);
                avatar.setObservableImage(icon);
            }
            else
            {
                // Load the image using the AvatarLoader subsystem
                AppLogger.logDebug("Load AdMob, avatar URI: " + photoUrl);
                this.imageLoader.loadImage(photoUrl, avatar);
            }
            avatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters the views connected to the given ad if it is a Facebook native ad.
     * Returns silently for a null ad or one of another network.
     *
     * @param adItem clientAd
     */
    private static void unregisterFacebookAd(final AdItem adItem)
    {
        if (adItem == null)
        {
            return;
        }
        if ( adItem.payload instanceof com.facebook.ads.NativeAd )
        {
            try
            {
                final com.facebook.ads.NativeAd facebookNativeAd = (com.facebook.ads.NativeAd) adItem.payload;
                // Only IllegalArgumentException is caught and logged.
                facebookNativeAd.unregisterView();
            }
            catch(final IllegalArgumentException exception)
            {
                AppLogger.logError("Failed to unregister facebook NativeAd views, reason: %s", exception.getMessage());
            }
        }
    }

    /**
     * Loads the avatar for the Facebook view
     *
     * @param avatar Facebook avatar image view
     * @param photoUrl avatar icon url
     */
    private void loadFacebookAvatar(final ObservingImageView avatar, final String photoUrl)
    {
        if (StringUtils.isEmpty(photoUrl))
        {
            AppLogger.logInfo("Load Facebook Native Ad, invalid avatar image path or the avatar is missing");
            avatar.setVisibility(View.GONE);
        }
        else
        {
            // Check the cache for the image
            final AvatarContent icon = this.imageLoader.getCache().get(photoUrl);
            // Same cache-then-load order as the AdMob loader, and the view is made visible again
            // in both cases.
            if (icon != null)
            {
                // Set the icon
                AppLogger.logDebug("Load Facebook avatar, image URI: %s found in cache", photoUrl);
                avatar.setObservableImage(icon);
            }
            else
            {
                // Load the image using the AvatarLoader subsystem
                AppLogger.logDebug("Load Facebook Native Ad, avatar with URL %s", photoUrl);

                this.imageLoader.loadImage(photoUrl, avatar);
            }
            avatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A view holder for the view requirements for an ad belonging to any ad network.
     */
    class AdHolder extends BaseAdHolder
    {
        // The current client ad
        protected AdItem clientAd;

        // The ad position in the list
        protected int adPosition;

        /**
         * If the given view is null, it is ignored. Otherwise the view gets a long click listener
         * that does not consume the event.
         *
         * @param view an Android view
         */
        protected final void suppressLongClick(final View view)
        {
            if(null != view)
            {
                view.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public final boolean onLongClick(final View view)
                    {
                        return false;
                    }
                });
            }
        }

        /**
         * Sets the long click listener on the avatar, title, body and call to action views.
         */
        protected final void registerViews()
        {
            suppressLongClick(this.avatar);
            suppressLongClick(this.titleView);
            suppressLongClick(this.bodyView);
            suppressLongClick(this.callToActionButton);
        }
    }


    /**
     * A view holder for the native content ad view requirements.
     */
    final class NativeContentHolder extends AdHolder
    {
        protected NativeContentAdView adView;
    }

    /**
     * Views shared by every ad row. AdHolder adds the network AdItem and a position.
     * SponsoredHolder adds the in-house ad, its timer and the row's creation position.
     */
    class BaseAdHolder
    {
        protected ObservingImageView avatar;
        protected TextView sponsoredType;
        protected TextView titleView;
        protected TextView bodyView;
        protected Button callToActionButton;
    }

    final class FacebookAdHolder extends AdHolder
    {
        LinearLayout adChoicesContainer;
        /**
         * Set on ACTION_DOWN when the touch starts on the AdChoices view. The ad listener reads it
         * to decide whether a click removes the ad.
         */
        boolean clickedInside;
    }

    final class NativeAppInstallHolder extends AdHolder
    {
        protected NativeAppInstallAdView adView;
    }

    final class SponsoredHolder extends BaseAdHolder
    {
        SponsoredAd sponsoredAd;
        /**
         * Created on the first bind in which the ad is not hidden, and stopped and cleared when
         * the ad becomes hidden.
         */
        BannerViewabilityTimer viewabilityTrackerHandle;
        /**
         * Set once in newView and never updated by bindView.
         */
        int position;
    }

    /**
     * Stops watching the chat list; the rows shown stay.
     */
    public final void stopMonitors()
    {
        // Only pauses the base adapter. The activity is kept, unlike in release().
        pause();
    }

    /**
     * The list is done with: stops watching it and lets go of the activity.
     */
    public final void release()
    {
        // pause runs before the activity is dropped. After this, no row may be created or bound,
        // because both read the activity.
        pause();
        activity = null;
    }
}
