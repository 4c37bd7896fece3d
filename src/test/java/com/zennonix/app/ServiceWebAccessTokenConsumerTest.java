/*
 * Drives ServiceWebAccessTokenConsumer through a stub AdApiClient. The stub saves the listener the
 * consumer registers, and each test feeds ServiceMessage objects straight into that saved
 * listener. A WebCookieListener field counts its calls and keeps its last arguments, and it is
 * attached through the consumer's listenerRef weak reference. The tests then check the url and
 * cookie passed on, the web views' cookie store, and the error strings.
 */
package com.zennonix.app;

import android.app.Application;
import android.webkit.CookieManager;

import com.welbetia.conversation.format.WebCookieListener;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.ServiceStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// The web access token response becomes a cookie for the waiting web view (once), or goes to the
// web views' cookie store; a response missing a required part is reported as GeneralError.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceWebAccessTokenConsumerTest {

    /**
     * Set by the stub's addListener when a consumer is built. Each consumer() call replaces it, so
     * events go to the newest consumer.
     */
    private EventListener registered;
    /**
     * The last onCookieReceived arguments, in the order error, url, cookie. Each call overwrites
     * all three, and nothing clears them between calls.
     */
    private final String[] result = new String[3];
    /**
     * Counts calls across every consumer() in a test, so the second test expects 2 after three
     * events.
     */
    private int calls;

    private ServiceWebAccessTokenConsumer consumer() {
        ServiceWebAccessTokenConsumer consumer = new ServiceWebAccessTokenConsumer(new AdApiClient() {
            public void addListener(EventListener listener) { registered = listener; }
            public void removeListener(EventListener listener) { }
            public ServiceStatus getStatus() { return null; }
            public void sendMessage(ServiceMessage message) { }
        });
        // The listener is a field of this test object, so the weak reference stays reachable for
        // the whole test.
        consumer.listenerRef = new WeakReference<WebCookieListener>(listener);
        return consumer;
    }

    private final WebCookieListener listener = new WebCookieListener() {
        public void onCookieReceived(String errorMessage, String url, String sessionCookie) {
            calls++;
            result[0] = errorMessage;
            result[1] = url;
            result[2] = sessionCookie;
        }
    };

    private static ServiceMessage response(String json) throws Exception {
        return new ServiceMessage("serviceWebAccessTokenResponse", new JSONObject(json));
    }

    @Test
    public void tokenBecomesSecureCookieForTheListenerOnce() throws Exception {
        ServiceWebAccessTokenConsumer consumer = consumer();
        ServiceMessage ok = response("{\"accessToken\":\"T1\",\"cookieDomain\":\"a.example\",\"cookieDomainAlt\":\"b.example\",\"cookiePath\":\"/s\"}");
        registered.onEvent(ok);
        assertEquals(1, calls);
        assertNull(result[0]);
        assertEquals("https://a.example/s", result[1]);
        assertEquals("t=T1; Domain=a.example; Path=/s; Secure", result[2]);
        // The alternate domain's cookie went to the store; a second response skips the listener.
        assertEquals("t=T1", CookieManager.getInstance().getCookie("https://b.example/s"));
        registered.onEvent(ok);
        assertEquals(1, calls);
        // A null listenerRef after the first delivery shows how the consumer keeps to one
        // delivery.
        assertNull(consumer.listenerRef);
    }

    @Test
    public void errorsAndIncompleteResponsesReachTheListener() throws Exception {
        consumer();
        registered.onEvent(response("{\"error\":\"Unauthorized\"}"));
        assertEquals("Unauthorized", result[0]);
        // A new consumer, with a new listenerRef and a newly registered listener, handles the next
        // case.
        consumer();
        // cookieDomainAlt and cookiePath are both missing, so the response is incomplete: the
        // error is GeneralError and no cookie is passed.
        registered.onEvent(response("{\"accessToken\":\"T1\",\"cookieDomain\":\"a.example\"}"));
        assertEquals("GeneralError", result[0]);
        assertNull(result[2]);
        // Other message types are not this consumer's.
        consumer();
        registered.onEvent(new ServiceMessage("listAdd", new JSONObject()));
        // The Unauthorized error and the GeneralError make two calls; the listAdd message added
        // none.
        assertEquals(2, calls);
    }
}
