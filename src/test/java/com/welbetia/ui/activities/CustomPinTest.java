/*
 * Robolectric tests drive the custom PIN creation and subscription screens through their views and
 * check what each screen shows once the core answers. A test opens a screen with AppStart.screen,
 * types a PIN and clicks save. It then calls confirm to accept the InfoDialog the click raises,
 * because the request goes out only after that dialog. The answer arrives asynchronously, so each
 * result is polled with AppStart.await rather than read at once. The application from AppStart is
 * the only state the tests reach in common, and setUp grants it a permission before each one.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;
import com.welbetia.ui.dialogs.InfoDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The custom PIN screens from the program's start; the core stand-in holds the entitlement. */
@RunWith(RobolectricTestRunner.class)
public class CustomPinTest {

    @Before
    public void setUp() {
        // The permission is granted on the application's shadow before the test body runs, so any
        // screen started afterwards already finds it held.
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Idles the main looper so the dialog fragment that the click committed is added, then finds
     * it by the tag "BBInfoDialog" and clicks its positive button. It idles again so the work that
     * the button posts runs before the caller goes on. A dialog under that tag must be showing;
     * otherwise the lookup returns null and the cast and call fail.
     */
    static void confirm(android.support.v4.app.FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        InfoDialog dialog = (InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customPinCreateSendsThePinAndShowsTheCoresRefusalOfAPinAnotherUserHolds() throws Exception {
        // another user, as the server reports users to the core, holds the PIN
        AppStart.application();
        // Seeds a user record that holds "birdie7" before the screen opens, so the core refuses
        // the same PIN as one that is already reserved.
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/7").put("vanityPin", "birdie7")), "user"));
        final CustomPinCreateActivity activity = AppStart.screen(CustomPinCreateActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), CustomPinCreateActivity.class)).get();
        EditText pin = (EditText) activity.findViewById(R.id.custom_pin_edit_text);
        View save = activity.findViewById(R.id.custom_pin_sign_in_button);

        pin.setText("birdie7");
        // A non-empty PIN is enough to enable save.
        assertTrue(save.isEnabled());
        save.performClick();
        // The save click only raises the confirmation dialog; confirm accepts it, and that is what
        // sends the PIN.
        confirm(activity);

        final TextView error = (TextView) activity.findViewById(R.id.error_textview);
        // The error view is shown only after the core's asynchronous answer, so the test polls
        // until it is visible instead of checking once.
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.set_vanitypin_result_reserved), error.getText().toString());
        // After a refusal the field stays editable and the screen stays open, so the user can type
        // another PIN.
        assertTrue(pin.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aCustomPinTakenBecomesTheUsersPinThatTheShareOfferNames() throws Exception {
        AppStart.mainScreen();
        final CustomPinCreateActivity activity = AppStart.screen(CustomPinCreateActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), CustomPinCreateActivity.class)).get();
        ((EditText) activity.findViewById(R.id.custom_pin_edit_text)).setText("birdie42");
        activity.findViewById(R.id.custom_pin_sign_in_button).performClick();
        confirm(activity);
        // The expected text is the share-to-feed body formatted with the PIN just taken. The await
        // passes only when an InfoDialog under the same tag is showing that text, which is the
        // second dialog, raised after confirm closed the first.
        final String offer = activity.getString(R.string.custom_pin_share_to_feed_body, "birdie42");
        AppStart.await(() -> {
            InfoDialog share = (InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
            return share != null && share.getDialog() != null && share.getDialog().isShowing()
                    && shadowOf(share.getDialog().getWindow().getDecorView()).innerText().contains(offer);
        });
    }

    /** The custom PIN screen's info opens the terms, whose link opens the terms of service page. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void customPinTermsLinkOpensTheTermsPage() throws Exception {
        AppStart.mainScreen();
        CustomPinCreateActivity activity = AppStart.screen(CustomPinCreateActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), CustomPinCreateActivity.class)).get();
        // The info view opens the terms screen, and AppStart.next returns it as the activity
        // started next.
        activity.findViewById(R.id.info_textview).performClick();
        android.app.Activity terms = AppStart.next(activity);
        TextView text = (TextView) terms.findViewById(R.id.app_clickable_link);
        // The view is measured at an exact width of 480 pixels with an unspecified height, then
        // laid out, so getLayout is non-null and text offsets map to pixel positions.
        text.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 480, text.getMeasuredHeight());
        // Offset of the link text in the view's text; the coordinates below are taken at that
        // character.
        int at = text.getText().toString().indexOf("Terms of service");
        android.text.Layout lines = text.getLayout();
        // One pixel right of the first link character's left edge, plus the left padding, so the
        // touch lands inside the span.
        float x = text.getTotalPaddingLeft() + lines.getPrimaryHorizontal(at) + 1;
        // One pixel above the baseline of the line that holds that character, plus the top
        // padding, so the touch is inside the glyph row and not on the line below.
        float y = text.getTotalPaddingTop() + lines.getLineBaseline(lines.getLineForOffset(at)) - 1;
        // A down event at time 0 and an up event at time 10 at the same point make a tap that the
        // view's touch handling treats as a click on the span.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The terms screen must have started an activity whose data is the terms-of-service page
        // address.
        assertEquals("http://messenger.example/en/legal/tos.html", shadowOf(terms).getNextStartedActivity().getDataString());
    }

    @Test
    public void customPinSubscriptionKeepsConfirmOffUntilTheEntitlementCheckPasses() throws Exception {
        ActivityController<CustomPinSubscriptionActivity> controller = AppStart.screen(CustomPinSubscriptionActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), CustomPinSubscriptionActivity.class));
        final CustomPinSubscriptionActivity activity = controller.get();
        EditText pin = (EditText) activity.findViewById(R.id.custom_pin_edit_text);
        final View confirm = activity.findViewById(R.id.header_action_bar_positive_button);

        pin.setText("catlover7");
        // Without the entitlement the confirm button stays disabled even with a PIN typed, and a
        // toast says the user is not entitled.
        assertFalse(confirm.isEnabled());
        assertEquals(activity.getString(R.string.subscriptions_not_entitled), ShadowToast.getTextOfLatestToast());
        // Learn more reads as a link, to the terms
        View learnMore = ConversationActivityTest.withText(ConversationActivityTest.laidOut(activity), "Learn more");
        assertTrue(learnMore.getWidth() > 0);
        learnMore.performClick();
        assertEquals(GenericTextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Grants the entitlement through the model's global that the screen checks.
        Alaska.getMainModel().setGlobal("customPinEntitlement", "Entitled");
        final EditText field = pin;
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // On each poll the screen is paused and resumed and the PIN is typed again, so its
                // check runs again against the new global; the poll ends once confirm is enabled.
                controller.pause().resume();
                field.setText("catlover8");
                return confirm.isEnabled();
            }
        });
    }

    /**
     * No user record is seeded here, unlike the refusal test, so the core accepts "catlover7".
     */
    @Test
    public void customPinCreateEndsWith91WhenTheCoreTakesThePinButKnowsNoPinToShare() throws Exception {
        final CustomPinCreateActivity activity = AppStart.screen(CustomPinCreateActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), CustomPinCreateActivity.class)).get();
        ((EditText) activity.findViewById(R.id.custom_pin_edit_text)).setText("catlover7");
        activity.findViewById(R.id.custom_pin_sign_in_button).performClick();
        confirm(activity);
        // Finishing happens after the asynchronous answer, so the test waits for it before reading
        // the toast and the result.
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        assertEquals(activity.getString(R.string.set_vanitypin_result_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The screen finishes with result code 91 for its caller.
        assertEquals(91, shadowOf(activity).getResultCode());
    }
}
