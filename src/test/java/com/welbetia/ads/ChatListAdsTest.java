package com.welbetia.ads;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.data.DataModel;
import com.welbetia.model.DataStore;
import com.welbetia.ui.model.ListItem;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class ChatListAdsTest {

    /**
     * Chat list ads on, a chat in the list and a chat list ad held on the ads channel: once the chat
     * list is left for a chat, the ad is placed in the list's first ad slot, and the main screen's
     * chat list then shows it there as a row.
     */
    @Test
    public void aChatListAdHeldOnTheAdsChannelIsShownInTheChatListAtItsSlot() throws Exception {
        AppStart.application();
        // what the ads channel holds: its settings and an ad for the chat list
        DataModel ads = Alaska.getDataModel();
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("name", "adsEnabled").put("value", true),
                new JSONObject().put("name", "enableChatListAds").put("value", true),
                new JSONObject().put("name", "adUISettings").put("value", new JSONObject().put("minChatsRequired", 1)
                        .put("firstChatListInsertPos", 1).put("chatFreq", 4))), "global"));
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("id", "ad9")
                .put("placement", "ChatList").put("subtype", "Display").put("title", "Shoes")
                .put("expiresAt", System.currentTimeMillis() / 1000 + 86400)), "ad"));
        // a chat in the list
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(
                new JSONObject().put("conversationUri", "bbmpim://conversation/ads1")), "conversation"));
        await(() -> Alaska.getMainModel().getChatCount() == 1 && ads.isChatListAdsReady());
        // ChatsFragment: a chat opened from the list (which the list has left)
        ads.setPrefetchEnabled(false);
        ads.prefetchChatListAds(true);
        await(() -> AdConfigs.getOrderingIndex(ads.getAd("ad9")) == 1);
        // back on the main screen, the chat list shows the ad in its first row, above the chat
        ListView chats = (ListView) AppStart.mainScreen().findViewById(R.id.chatslist);
        int first = chats.getHeaderViewsCount();
        await(() -> chats.getCount() == first + 2);
        assertEquals("ad9", ((ListItem.ChatItem) chats.getItemAtPosition(first)).sponsoredAd.adId);
        chats.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chats.layout(0, 0, 480, 800);
        assertEquals("Shoes", ((TextView) chats.getChildAt(first).findViewById(R.id.chat_ad_title)).getText().toString());
    }

    /**
     * Chat list ads on and two chat list ads held on the ads channel while the user's chat list
     * shows two chats: the list places the first ad at its slot (the second row) and shows it.
     */
    @Test
    public void aChatListAdArrivingWhileTheChatListShowsIsPlacedAtItsSlot() throws Exception {
        ListView chats = (ListView) AppStart.mainScreen().findViewById(R.id.chatslist);
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("conversationUri", "bbmpim://conversation/ads1"),
                new JSONObject().put("conversationUri", "bbmpim://conversation/ads2")), "conversation"));
        int first = chats.getHeaderViewsCount();
        await(() -> chats.getCount() == first + 2);
        DataModel ads = Alaska.getDataModel();
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("name", "adsEnabled").put("value", true),
                new JSONObject().put("name", "enableChatListAds").put("value", true),
                new JSONObject().put("name", "adUISettings").put("value", new JSONObject().put("minChatsRequired", 1)
                        .put("firstChatListInsertPos", 2).put("chatFreq", 4))), "global"));
        long expires = System.currentTimeMillis() / 1000 + 86400;
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("id", "ad8").put("placement", "ChatList").put("subtype", "Display").put("title", "Hats").put("expiresAt", expires),
                new JSONObject().put("id", "ad9").put("placement", "ChatList").put("subtype", "Display").put("title", "Shoes").put("expiresAt", expires)), "ad"));
        await(() -> chats.getCount() == first + 3);
        assertEquals("ad8", ((ListItem.ChatItem) chats.getItemAtPosition(first + 1)).sponsoredAd.adId);
        assertEquals(1, AdConfigs.getOrderingIndex(ads.getAd("ad8")));
    }
}
