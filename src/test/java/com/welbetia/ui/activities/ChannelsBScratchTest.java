package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;

import com.welbetia.model.DataStore;
import com.welbetia.model.request.outgoing.CreateChannelRequest;
import com.welbetia.ui.channel.activities.ChannelInviteToBBM;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelsBScratchTest {

    private static String channel() {
        Alaska app = AppStart.application();
        CreateChannelRequest r = DataStore.AppRequestFactory.createChannelRequest("0", true, true, "Birds", "", false, true, false);
        Alaska.getMainModel().submit(r);
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); try { Thread.sleep(20);} catch (InterruptedException e) {} }
        return r.getUri();
    }

    private static Intent intent(Class<?> c) {
        return new Intent(AppStart.application(), c);
    }

    @Test public void invite() { Intent i = intent(ChannelInviteToBBM.class); i.putExtra("userUri", "bbmpim://user/id/1"); i.putExtra("userName", "Ann"); AppStart.screen(ChannelInviteToBBM.class, i); }
    @Test public void likesDetail() { Intent i = intent(FeedsLikesContactDetailActivity.class); AppStart.screen(FeedsLikesContactDetailActivity.class, i); }
    @Test public void likesNotif() { AppStart.screen(FeedsLikesNotificationActivity.class, intent(FeedsLikesNotificationActivity.class)); }
    @Test public void newChannel() { AppStart.screen(NewChannelActivity.class, intent(NewChannelActivity.class)); }
    @Test public void newChannelCat() { Intent i = intent(NewChannelCategoryActivity.class); i.putExtra("subcategory", -1); i.putExtra("category", -1); AppStart.screen(NewChannelCategoryActivity.class, i); }
    @Test public void lobby() { Intent i = intent(OwnedChannelLobbyActivity.class); i.putExtra("bbm_channel_uri", channel()); AppStart.screen(OwnedChannelLobbyActivity.class, i); }
    @Test public void preview() { Intent i = intent(PreviewChannelActivity.class); i.putExtra("bbm_channel_uri", channel()); AppStart.screen(PreviewChannelActivity.class, i); }
    @Test public void search() { Intent i = intent(SearchResultsChannelsActivity.class); i.putExtra("searchId", "Birds"); channel(); AppStart.screen(SearchResultsChannelsActivity.class, i); }
    @Test public void selectCat() { Intent i = intent(SelectCategoryActivity.class); ArrayList<String> l = new ArrayList<String>(); l.add("bbmpim://user/id/1"); i.putStringArrayListExtra("user_uri_list", l); AppStart.screen(SelectCategoryActivity.class, i); }
    @Test public void setAvatar() { Intent i = intent(SetChannelAvatarActivity.class); i.putExtra("imageUrl", ""); AppStart.screen(SetChannelAvatarActivity.class, i); }
    @Test public void shareFeed() { Intent i = intent(ShareToFeedActivity.class); i.putExtra("message", "hi"); i.putExtra("appId", "app1"); AppStart.screen(ShareToFeedActivity.class, i); }
    @Test public void status() { AppStart.screen(UpdateStatusActivity.class, intent(UpdateStatusActivity.class)); }
    @Test public void post() { Intent i = intent(ViewChannelPostActivity.class); i.putExtra("bbm_channel_uri", channel()); AppStart.screen(ViewChannelPostActivity.class, i); }
    @Test public void owned() { Intent i = intent(ViewOwnedChannelActivity.class); i.putExtra("bbm_channel_uri", channel()); AppStart.screen(ViewOwnedChannelActivity.class, i); }
    @Test public void subscribed() { Intent i = intent(ViewSubscribedChannelActivity.class); i.putExtra("bbm_channel_uri", channel()); AppStart.screen(ViewSubscribedChannelActivity.class, i); }
}
