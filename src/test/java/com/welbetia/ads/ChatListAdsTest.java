package com.welbetia.ads;

import static com.zennonix.app.AppStart.await;

import com.welbetia.data.DataModel;
import com.welbetia.model.DataStore;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatListAdsTest {

    /**
     * Chat list ads on, a chat in the list and a chat list ad held on the ads channel: once the chat
     * list is left for a chat, the ad is placed in the list's first ad slot.
     */
    @Test
    public void aChatListAdHeldOnTheAdsChannelIsPlacedOnceTheListIsLeft() throws Exception {
        AppStart.application();
        // what the ads channel holds: its settings and an ad for the chat list
        DataModel ads = Alaska.getDataModel();
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("name", "adsEnabled").put("value", true),
                new JSONObject().put("name", "enableChatListAds").put("value", true),
                new JSONObject().put("name", "adUISettings").put("value", new JSONObject().put("minChatsRequired", 1)
                        .put("firstChatListInsertPos", 1).put("chatFreq", 4))), "global"));
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("id", "ad9")
                .put("placement", "ChatList").put("subtype", "Display").put("title", "Shoes")), "ad"));
        // a chat in the list
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(
                new JSONObject().put("conversationUri", "bbmpim://conversation/ads1")), "conversation"));
        await(() -> Alaska.getChatModel().getChatCount() == 1 && ads.isChatListAdsReady());
        // ChatsFragment: a chat opened from the list (which the list has left)
        ads.setPrefetchEnabled(false);
        ads.prefetchChatListAds(true);
        await(() -> "1".equals(ads.getAd("ad9").json.optJSONObject("position") == null ? null
                : ads.getAd("ad9").json.optJSONObject("position").optString("orderingIndex")));
    }
}
