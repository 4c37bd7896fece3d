package com.welbetia.nativeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.MainModelImpl;
import com.welbetia.util.TriState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main model bound to the in-process layer, as the app binds it when the service connects:
 * what the model sends reaches the core, and the core's answers come back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MockServiceLayerTest {

    /** Runs the main thread until the core's answer to what was sent has been handled. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void addedContactComesBackThroughTheBoundModel() throws Exception {
        MockServiceLayer layer = new MockServiceLayer();
        MainModelImpl model = new MainModelImpl();
        // sent before the service is bound: kept until the broker is handed over
        model.send(DataStore.AppRequestFactory.createListAdd(
                new JSONObject().put("uri", "bbmpim://user/7").put("displayName", "Cy"), "user"));
        layer.start();
        settle();
        assertTrue(layer.isReady());
        model.service.model.update(layer.getCoreBroker());
        settle();

        Contact2 contact = model.getContact("bbmpim://user/7");
        settle();
        assertEquals(TriState.YES, contact.exists);
        assertEquals("Cy", contact.displayName);
        Contact2 unknown = model.getContact("bbmpim://user/8");
        assertEquals(TriState.MAYBE, unknown.exists);
        settle();
        assertEquals(TriState.NO, unknown.exists);
        layer.stop();
    }
}
