package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.model.DataStore;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The screens of a multi-person chat: its profile and its participants.
 */
@RunWith(RobolectricTestRunner.class)
public class MpcScreensTest {

    static final String MPC = "bbmpim://conversation/trip";

    /** Starts a chat with two users, as StartGroupChatActivity asks the core to. */
    static void startMpc() {
        AppStart.application();
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation(MPC,
                JsonConverter.toJsonList(null, Arrays.asList("bbmpim://user/bob", "bbmpim://user/carol"))).setName("Trip"));
    }

    static Intent mpcIntent(Class<? extends Activity> type) {
        return new Intent(Alaska.getInstance(), type).putExtra("MPCUri", MPC);
    }

    @Test
    public void viewMpcProfileShowsTheSubjectAndOpensTheParticipants() throws Exception {
        startMpc();
        ViewMpcProfileActivity screen = AppStart.screen(ViewMpcProfileActivity.class, mpcIntent(ViewMpcProfileActivity.class)).get();
        final TextView subject = (TextView) screen.findViewById(R.id.profile_display_description);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Trip".equals(subject.getText().toString());
            }
        });
        screen.findViewById(R.id.view_more_button).performClick();
        Activity details = AppStart.next(screen);
        assertTrue(details instanceof MpcDetailsActivity);
        assertEquals(MPC, details.getIntent().getStringExtra("MPCUri"));
    }

    @Test
    public void mpcDetailsListsTheParticipants() throws Exception {
        startMpc();
        MpcDetailsActivity screen = AppStart.screen(MpcDetailsActivity.class, mpcIntent(MpcDetailsActivity.class)).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.participant_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
    }

    @Test
    public void conferenceMessageStatusShowsEachRecipientsStatus() throws Exception {
        startMpc();
        Alaska.getMainModel().send(DataStore.Requests.textMessage("Leaving at six", Arrays.asList(MPC)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Alaska.getMainModel().getConversation(MPC).lastMessageId.equals("1");
            }
        });
        ConferenceMessageStatusActivity screen = AppStart.screen(ConferenceMessageStatusActivity.class,
                new Intent(Alaska.getInstance(), ConferenceMessageStatusActivity.class)
                        .putExtra("com.welbetia.ui.healthcare.MESSAGE_ID", 1L)
                        .putExtra("com.welbetia.ui.healthcare.CONVERSATION_URI", "trip")).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.conference_message_status_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
    }
}
