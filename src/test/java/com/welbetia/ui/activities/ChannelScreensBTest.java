package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welbetia.model.Channel;
import com.welbetia.model.ChannelListItem;
import com.welbetia.model.DataStore;
import com.welbetia.model.request.outgoing.CreateChannelRequest;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The channel screens, started from the program's start; the channels they show are made the way
 * the app makes them (its create-channel request to the core).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensBTest {

    /** Lets the core's answers and the screens' tasks run until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    /** The core holds these elements of a list the server fills (categories, likes...). */
    static void coreHolds(String type, JSONObject... elements) throws Exception {
        AppStart.application();
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Arrays.asList(elements), type));
        ShadowLooper.idleMainLooper();
    }

    /** A channel the user owns, created by the app's create-channel request. */
    static String ownedChannel(String name) throws Exception {
        AppStart.application();
        final CreateChannelRequest request = DataStore.AppRequestFactory.createChannelRequest("0", true, true, name, "", false, true, false);
        Alaska.getMainModel().submit(request);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Alaska.getMainModel().getChannel(request.getUri()).exists == com.welbetia.util.TriState.YES;
            }
        });
        return request.getUri();
    }

    static Intent channelIntent(Class<?> screen, String channelUri) {
        return new Intent(AppStart.application(), screen).putExtra("bbm_channel_uri", channelUri);
    }

    @Test
    public void newChannelIsCreatedOnceItHasAvatarNameAndCategory() throws Exception {
        coreHolds("channelCategory", new JSONObject().put("id", 1).put("name", "News"));
        final NewChannelActivity screen = AppStart.screen(NewChannelActivity.class, new Intent(AppStart.application(), NewChannelActivity.class)).get();
        final View save = screen.findViewById(R.id.toolbar_done_button);
        ((EditText) screen.findViewById(R.id.channel_name)).setText("Birds");

        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Alaska.getMainModel().getChannelCategories().get().size() == 1;
            }
        });
        screen.findViewById(R.id.category_layout).performClick();
        Intent category = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(category, 700, new Intent().putExtra("category", 0).putExtra("subcategory", 0));
        assertFalse(save.isEnabled());

        File picture = new File(screen.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.channel_icon_button).performClick();
        Intent avatar = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SetChannelAvatarActivity.class.getName(), avatar.getComponent().getClassName());
        shadowOf(screen).receiveResult(avatar, 10, new Intent().putExtra("imageUrl", picture.getPath()));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return save.isEnabled();
            }
        });

        save.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivityForResult() != null;
            }
        });
        Intent profile = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChannelOwnerProfileActivity.class.getName(), profile.getComponent().getClassName());
        shadowOf(screen).receiveResult(profile, Activity.RESULT_OK, new Intent());

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("open_my_channels", false));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<ChannelListItem> mine = Alaska.getMainModel().getChannelList().get();
                for (ChannelListItem item : mine) {
                    Channel channel = Alaska.getMainModel().getChannel(item.uri);
                    if ("Birds".equals(channel.name) && channel.owned) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void newChannelCategoryReturnsTheChosenCategoryPosition() throws Exception {
        coreHolds("channelCategory", new JSONObject().put("id", 1).put("name", "News"), new JSONObject().put("id", 2).put("name", "Sports"));
        Intent intent = new Intent(AppStart.application(), NewChannelCategoryActivity.class).putExtra("subcategory", -1).putExtra("category", -1);
        final NewChannelCategoryActivity screen = AppStart.screen(NewChannelCategoryActivity.class, intent).get();
        final ListView categories = (ListView) screen.findViewById(R.id.channels_category_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter().getCount() == 2;
            }
        });
        final View save = screen.findViewById(R.id.toolbar_done_button);
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return save.isEnabled();
            }
        });
        assertEquals(View.GONE, categories.getVisibility());
        save.performClick();

        assertTrue(screen.isFinishing());
        assertEquals(700, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("category", -1));
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("subcategory", -1));
    }
}
