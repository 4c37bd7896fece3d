package com.welbetia.ui.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.StickerPack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sticker settings from the program's start, over the sticker packs the core stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class StickerSettingsActivityTest {

    private static StickerPack pack(String id) {
        for (StickerPack pack : Alaska.getMainModel().getStickerPacks().get()) {
            if (id.equals(pack.packId)) {
                return pack;
            }
        }
        return null;
    }

    @Test
    public void packsAreListedByOrderAndUncheckingOneHidesItInTheCore() throws Exception {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("id", "p1").put("name", "Dogs").put("description", "Dogs").put("order", 1).put("iconUrl", ""),
                new JSONObject().put("id", "p2").put("name", "Cats").put("description", "Cats").put("order", 2).put("iconUrl", "")),
                "stickerPack"));
        StickerSettingsActivity settings = AppStart.screen(StickerSettingsActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), StickerSettingsActivity.class)).get();
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.stickerpack_list);
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == 2;
            }
        });
        assertEquals("Cats", ((TextView) list.getChildAt(0).findViewById(R.id.stickerpack_description)).getText().toString());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.stickerpack_visible_button)).performClick();

        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StickerPack cats = pack("p2");
                return cats != null && cats.hidden;
            }
        });
        assertEquals(false, pack("p1").hidden);
    }
}
