package com.welbetia.assetssharing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetSharingServiceTest {

    /** A new avatar is queued, uploaded, and the service stops itself once its queue is empty. */
    @Test
    public void changeAvatarRunsAndTheServiceStops() throws Exception {
        Alaska app = AppStart.application();
        // the user's own record, as the core holds it
        DataStore store = Alaska.getMainModel();
        store.setGlobal("localUri", "bbmpim://user/me");
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("uri", "bbmpim://user/me").put("displayName", "Ann"), "user"));
        AppStart.await(() -> "Ann".equals(store.getMyUser().displayName));
        File avatar = new File(app.getFilesDir(), "avatar_1.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[] {1, 2, 3});
        }
        // as AvatarSetter.setAvatar starts it
        Intent intent = AssetSharingIntentsKt.createJpegChangeAvatarIntent(app, avatar.getPath());
        ServiceController<AssetSharingService> service = Robolectric.buildService(AssetSharingService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // the picture went through the service to the core: the user now has it
        AppStart.await(() -> store.getMyUser().hasAvatar == TriState.YES);
    }
}
