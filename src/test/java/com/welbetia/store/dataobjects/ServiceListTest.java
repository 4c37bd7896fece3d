/*
 * Tests that ServiceList.parse reads a service list from JSON, including its times, services and
 * alternate URLs, and that ServiceType.fromString maps type names. Also tests how CookieStore's
 * pending-service helpers read a string set kept in preferences.
 */
package com.welbetia.store.dataobjects;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbetia.store.CookieStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceListTest {

    @Test
    public void parsesServicesAndTheirTypes() throws Exception {
        // Same shape as the loader's built-in list: times as text, lists absent on most services.
        ServiceList list = new ServiceList().parse(new JSONObject("{id:\"bbm_services\",newContentTs:\"7\",updatedContentTs:\"0\","
                + "virtualGoods:[{id:\"stickerpacks\",type:\"STK\",name:\"Stickers\"},"
                + "{id:\"news\",type:\"WEB\",name:\"News\",invocationUrl:\"https://news.example/\",altUrls:[\"https://m.news.example/\"]},"
                + "{id:\"odd\",type:\"XYZ\",name:\"Odd\"}]}"));
        // The text value "7" is read as the number 7.
        assertEquals(7, list.newContentTs);
        assertEquals(3, list.getServices().size());
        // Services keep their input order, so index 1 is the news entry, with its one alternate
        // URL.
        WebApp news = list.getServices().get(1);
        assertEquals(ServiceType.WEB, ServiceType.fromString(news.type));
        assertEquals(Arrays.asList("https://m.news.example/"), news.altUrls);
        // A service without altUrls in its JSON gets null, not an empty list.
        assertNull(list.getServices().get(0).altUrls);
        // "stk" maps to STK, so the lookup ignores case. The unknown "XYZ" maps to UNSPECIFIED.
        assertEquals(ServiceType.STK, ServiceType.fromString("stk"));
        assertEquals(ServiceType.UNSPECIFIED, ServiceType.fromString(list.getServices().get(2).type));
    }

    @Test
    public void openedServiceIsNoLongerNew() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE);
        // The preference under this key holds the IDs of the services still pending.
        prefs.edit().putStringSet("services_to_splat", new HashSet<>(Arrays.asList("news", "games"))).apply();
        assertTrue(CookieStore.isPending(prefs, "news", "services_to_splat"));
        // Removing "news" leaves "games" pending. A lookup under a different key finds nothing
        // pending.
        CookieStore.removePending(prefs, "news", "services_to_splat");
        assertFalse(CookieStore.isPending(prefs, "news", "services_to_splat"));
        assertTrue(CookieStore.isPending(prefs, "games", "services_to_splat"));
        assertFalse(CookieStore.isPending(prefs, "games", "services_to_update"));
    }
}
