/*
 * Tests check the store's setup state, profile, settings, drafts and pending invitations against
 * the core service, through DataStoreTest's CoreChannel. Rather than pumping a known count of
 * replies, drain() delivers every core event until 300 ms pass with none, so a test need not know
 * how many events a request produces. setUp starts the core and builds the store on the channel;
 * tearDown stops the core after each test.
 */
package com.welbetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbetia.bbmds.BbmdsModel.Msg.BbidCredentialsMessage;
import com.welbetia.nativeservice.ServiceMessage;
import com.zennonix.app.SetupErrorType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/**
 * The setup and profile rules of the store, through the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoreSettingsTest {

    DataStoreTest.CoreChannel channel;
    DataStore store;

    @Before
    public void setUp() {
        channel = new DataStoreTest.CoreChannel();
        assertTrue(channel.core.startService());
        store = new DataStore(channel);
    }

    @After
    public void tearDown() {
        channel.core.stopService();
    }

    /** Delivers everything the core has sent. */
    void drain() throws Exception {
        // Each buffer is UTF-8 JSON from the core, parsed into a ServiceMessage and dispatched on
        // the test thread; a reply slower than 300 ms is not waited for.
        byte[] buffer;
        while ((buffer = channel.incoming.poll(300, TimeUnit.MILLISECONDS)) != null) {
            channel.listeners.dispatch(new ServiceMessage(new JSONObject(new String(buffer, "UTF-8"))));
        }
    }

    @Test
    public void setupErrorIsAbsentUnlessTheCoreNamesOne() throws Exception {
        // No setup error before the core has said anything.
        assertFalse(store.getSetupError().isPresent());
        // "NoError" counts as no error at all, not as a present value.
        store.setGlobal("setupError", "NoError");
        drain();
        assertFalse(store.getSetupError().isPresent());
        store.setGlobal("setupError", "TemporaryServerError");
        drain();
        assertEquals(SetupErrorType.TemporaryServerError, store.getSetupError().get());
        // A second read gives the same named error.
        assertEquals(SetupErrorType.TemporaryServerError, store.getSetupError().get());
    }

    @Test
    public void profileNameChangesTheLocalUserAndChatHistorySettingIsReadBack() throws Exception {
        // localUri names which user record is the local user; the user added next gives that user
        // the name Ann.
        store.setGlobal("localUri", "bbmpim://user/9");
        store.send(DataStore.AppRequestFactory.createListAdd(
                new JSONObject().put("uri", "bbmpim://user/9").put("displayName", "Ann"), "user"));
        drain();
        assertEquals("Ann", store.getMyUser().displayName);
        // The profile name change only shows once the core's replies are drained below.
        store.setProfileName("Cy");
        // Keep chat history reads false until it is set.
        assertFalse(store.isKeepChatHistoryEnabled());
        store.setKeepChatHistory(true);
        drain();
        assertEquals("Cy", store.getMyUser().displayName);
        assertTrue(store.isKeepChatHistoryEnabled());
    }

    @Test
    public void setupIsCompleteOnlyOnceTheCoreSaysSuccess() throws Exception {
        // Not complete before any core reply, nor after draining what the core sends on its own.
        assertFalse(store.isSetupComplete());
        drain();
        assertFalse(store.isSetupComplete());
        // what SetupManager sends once the user's identity has its credentials
        store.send(new BbidCredentialsMessage("eco-1", "token-1").withPin("2A3B4C5D"));
        drain();
        // Complete only once the credentials message has been answered.
        assertTrue(store.isSetupComplete());
    }

    @Test
    public void draftIsKeptWithItsViewTimeAndAnEmptyTextClearsIt() throws Exception {
        // The conversation is added first so the draft has a record to hang on.
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("conversationUri", "c1"), "conversation"));
        drain();
        // The draft keeps its text under "message" and the view time, here 10, under "viewTime".
        store.saveDraft("c1", "hi", 10);
        drain();
        Conversation conversation = store.getConversation("c1");
        assertEquals("hi", conversation.draft.optString("message"));
        assertEquals(10, conversation.draft.optInt("viewTime"));
        // An empty text drops the message key from the draft.
        store.saveDraft("c1", "", 0);
        drain();
        assertFalse(store.getConversation("c1").draft.has("message"));
        // With no entitlement data sent, the custom PIN entitlement reads NOT_ENTITLED.
        assertEquals(DataStore.Entitlement.NOT_ENTITLED, store.getCustomPinEntitlement());
    }

    @Test
    public void declinedInvitationIsGone() throws Exception {
        // An Email invitation already marked Accepted.
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("id", "p1")
                .put("userUri", "u1").put("type", "Email").put("responseStatus", "Accepted"), "pendingContact"));
        drain();
        GroupMember2 invite = store.getPendingContact("p1");
        assertEquals(GroupMember2.InviteType.Email, invite.type);
        assertEquals(GroupMember2.ResponseStatus.Accepted, invite.status);
        store.declinePendingContact("p1", false);
        drain();
        // Declining removes the record even though its response was Accepted.
        assertEquals(com.welbetia.util.TriState.NO, store.getPendingContact("p1").exists);
    }
}
