package com.welbetia.assetssharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welbetia.model.DataStore;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
        ServiceController<AssetSharingService> service = AppStart.startService(AssetSharingService.class, intent);
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // the picture went through the service to the core: the user now has it
        AppStart.await(() -> store.getMyUser().hasAvatar == TriState.YES);
    }

    /** A new avatar sent after the service ran out of work and asked to stop is still uploaded. */
    @Test
    public void anAvatarSentAfterTheQueueRanOutIsStillUploaded() throws Exception {
        Alaska app = AppStart.application();
        DataStore store = Alaska.getMainModel();
        store.setGlobal("localUri", "bbmpim://user/me");
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("uri", "bbmpim://user/me").put("displayName", "Bo"), "user"));
        AppStart.await(() -> "Bo".equals(store.getMyUser().displayName));
        ServiceController<AssetSharingService> service = AppStart.startService(AssetSharingService.class,
                new Intent(app, AssetSharingService.class).setAction("ACTION.DELETE_AVATAR"));
        AppStart.await(() -> shadowOf(service.get()).isStoppedBySelf());
        File avatar = new File(app.getFilesDir(), "avatar_2.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[] {4, 5, 6});
        }
        // the next start the system hands the service before it is gone
        service.get().onStartCommand(AssetSharingIntentsKt.createJpegChangeAvatarIntent(app, avatar.getPath()), 0, 2);
        AppStart.await(() -> store.getMyUser().hasAvatar == TriState.YES);
    }

    /** A signed-in user's share whose picture file is gone has nothing to upload: the service stops itself. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aShareWhosePictureIsGoneStopsTheService() throws Exception {
        MainActivity main = AppStart.mainScreen();
        Intent share = new Intent(main, AssetSharingService.class).setAction("ACTION.SHARE_PHOTO").putExtra("EXTRA.IMAGE_CAPTION", "Lake")
                .putExtra("EXTRA.IMAGE_MD5", "00000000000000000000000000000000").putExtra("EXTRA.IMAGE_PATH", new File(main.getFilesDir(), "gone.jpg").getPath());
        ServiceController<AssetSharingService> service = AppStart.startService(AssetSharingService.class, share);
        AppStart.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * A signed-in user's picture shared through the service: the core keeps it pending until it is
     * uploaded, the asset server (the bus URL prefix, here this machine) hands upload links for the
     * sign-in token, the picture's bytes are put to them, and the service stops itself.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aSignedInUsersSharedPictureIsUploadedToTheAssetServer() throws Exception {
        BlockingQueue<RecordedRequest> received = new LinkedBlockingQueue<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                received.add(request);
                String crc = request.getRequestUrl().queryParameter("crc32c");
                String next = request.getPath().startsWith("/bus/") ? "{\"token\":\"t" + crc + "\",\"uploadLocationUrl\":\"" + server.url("/location")
                        + "\",\"uploadCompletedUrl\":\"" + server.url("/completed") + "\"}"
                        : request.getPath().equals("/location") ? "{\"directUploadUrl\":\"" + server.url("/put") + "\"}"
                        : "{\"directUrl\":\"" + server.url("/photo") + "\"}";
                return new MockResponse().setBody(next);
            }
        });
        server.start();
        Map<String, String> remote = com.welbetia.analytics2.PlentyTrackerTest.remoteValues();
        remote.put("global_fqdn_bus_url_prefix", server.url("/bus/").toString());
        try {
            MainActivity main = AppStart.mainScreen();
            DataStore store = Alaska.getMainModel();
            File picture = new File(main.getFilesDir(), "shared_1.jpg");
            byte[] bytes = {9, 8, 7, 6, 5};
            try (FileOutputStream out = new FileOutputStream(picture)) {
                out.write(bytes);
            }
            // the picture shared, with its caption and checksum, as the service takes it
            Intent share = new Intent(main, AssetSharingService.class).setAction("ACTION.SHARE_PHOTO").putExtra("EXTRA.IMAGE_CAPTION", "Lake")
                    .putExtra("EXTRA.IMAGE_MD5", String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(bytes)))).putExtra("EXTRA.IMAGE_PATH", picture.getPath());
            ServiceController<AssetSharingService> service = AppStart.startService(AssetSharingService.class, share);
            AppStart.await(() -> received.size() >= 3);
            RecordedRequest links = received.poll();
            String crc = HexUtil.toHex(HexUtil.checksumFile(picture.getPath()).blockingGet());
            assertEquals("/bus/domains/bbm/user/" + store.getMyUser().regId + "/assets/upload?type=image%2Fjpeg&crc32c=" + crc, links.getPath());
            // the user's sign-in token for the service
            assertEquals(IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:APP_ID_PLACEHOLDER").blockingGet().token, links.getHeader("X-BBID-Token"));
            assertEquals("Bearer t" + crc, received.poll().getHeader("Authorization"));
            RecordedRequest put = received.poll();
            assertEquals("PUT /put", put.getMethod() + " " + put.getPath());
            assertArrayEquals(bytes, put.getBody().readByteArray());
            AppStart.await(() -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            remote.remove("global_fqdn_bus_url_prefix");
            server.shutdown();
        }
    }
}
