/*
 * Runs the application's server-backed jobs against the server that setUp prepares through
 * TestSupport.server(): page login and logout, the mailing-list prompt, the promo popup, Facebook
 * login, and device registration. Files written under TestSupport.DATA shape the server's answers
 * and receive what it records. Each test drives the real views by typing into fields and clicking
 * buttons. Replies arrive later on the main thread, so the tests poll with TestSupport.waitFor
 * before asserting.
 */
package com.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Activity activity;
    private AppsBuilderApplication app;
    /**
     * Jobs report through result::set, and getAndSet(null) clears the value between steps.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (AppsBuilderApplication) activity.getApplication();
        // Fixes app id 4242, which names the promo files these tests write.
        app.setAppId(activity, 4242);
    }

    private String bar() {
        TextView message = activity.findViewById(R.id.mbMessage);
        // Null when no message bar is shown.
        return message == null ? null : message.getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void pageLoginIsCheckedByTheServerThenLoggedOut() throws Exception {
        TestSupport.write("accounts.properties", "ann=secret\n");
        JSONObject page = new JSONObject("{\"pageoption\":{\"auth\":{}}}");

        // Page JSON without pageoption.auth passes at once with SUCCESS.
        app.checkAuthApp(activity, null, new JSONObject(), result::set, false);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.getAndSet(null));

        app.checkAuthApp(activity, null, page, result::set, false);
        type(R.id.username, "ann");
        type(R.id.password, "wrong");
        // With the wrong password, the alert-coloured bar appears, the overlay stays, and the
        // listener is not called.
        activity.findViewById(R.id.loginYes).performClick();
        TestSupport.waitFor(() -> "Wrong username or password".equals(bar()));
        assertEquals(activity.getColor(R.color.messagebar_alert),
                ((ColorDrawable) activity.findViewById(R.id.messageBar).getBackground()).getColor());
        assertNull(result.get());

        type(R.id.password, "secret");
        activity.findViewById(R.id.loginYes).performClick();
        // With the right password, the overlay closes, the logout button is enabled, and a
        // positive timeout is stored.
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.getAndSet(null));
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        assertTrue(app.getButtonLogoutEnabled(activity));
        assertTrue(app.getTimeoutAuthentication(activity) > 0);

        // Logout brings the stored timeout back to -1 and disables the logout button, and the
        // server's reply mentions logout.
        app.logout(activity, response -> result.set(response._result));
        TestSupport.waitFor(() -> result.get() != null);
        assertTrue(result.get().toString().contains("logout"));
        assertEquals(-1L, app.getTimeoutAuthentication(activity));
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void mailingListPromptWantsAValidEmail() throws Exception {
        // Enabled, with both a prompt text and a thank-you text.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject(
                "{\"mailinglist\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}"));
        app.mailingList(activity, result::set);
        assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // The prompt reuses the login overlay, with the password field hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());

        // An empty email is refused on the device with a bar, and the overlay stays open.
        activity.findViewById(R.id.loginYes).performClick();
        assertEquals("Please insert a valid email.", bar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());

        type(R.id.username, "ann@example.com");
        activity.findViewById(R.id.loginYes).performClick();
        // A valid email gets the plain-coloured thank-you bar and closes the overlay, and the
        // address is then recorded in mailinglist.txt.
        assertEquals("Thanks!", bar());
        assertEquals(activity.getColor(R.color.messagebar_plain),
                ((ColorDrawable) activity.findViewById(R.id.messageBar).getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        Path list = TestSupport.DATA.resolve("mailinglist.txt");
        TestSupport.waitFor(() -> TestSupport.read(list).contains("ann@example.com"));
        // The job completes only when the thank-you bar's button is tapped, which also removes the
        // bar.
        assertNull(result.get());
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
        assertNull(activity.findViewById(R.id.messageBar));
    }

    @Test
    public void promoPopupShowsTheServersMessage() throws Exception {
        TestSupport.write("promo/4242.html", "<h1>Promo</h1>");
        app.promoPopup(activity, result::set);
        // The popup appears after the server's reply, and the job's completion waits for the
        // popup's own button.
        TestSupport.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        assertNull(result.get());
        activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.getAndSet(null));

        // With no promo page on the server, no popup is shown, but the job still completes.
        Files.delete(TestSupport.DATA.resolve("promo/4242.html"));
        // A fresh activity, so the earlier popup cannot satisfy the check below.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        app.promoPopup(other, result::set);
        TestSupport.waitFor(() -> result.get() != null);
        assertNull(other.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void facebookLoginRegistersTheTokenAndStoresTheProfile() throws Exception {
        Session.setActiveSession(null);
        // Keeps the current network so it can be restored after going offline.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Offline, the login is refused with a message bar before any session opens.
        app.facebookLoginClicked(activity, "1234", null, result::set);
        assertEquals("Check your internet connection", bar());

        shadowOf(manager).setActiveNetworkInfo(network);
        // Online, a session starts opening and Facebook's LoginActivity is launched.
        app.facebookLoginClicked(activity, "1234", null, result::set);
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.write("profiles/tok.json", "{\"name\":\"Ann\"}");
        Settings.setApplicationId("1234");
        // Opens the session with a ready token, with app receiving its state changes.
        Session.openActiveSessionWithAccessToken(activity,
                AccessToken.createFromExistingAccessToken("tok", null, null, AccessTokenSource.TEST_USER, null), app);
        // The profile fetch is asynchronous, so the test waits until the profile is stored.
        TestSupport.waitFor(() -> app.enabledUserProfile(activity));
        assertEquals("Ann", new JSONObject(app.getUserProfile(activity)).getString("name"));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
        assertTrue(app.getFacebookAuthenticate());

        // Logging out closes the active session and clears the authenticated flag.
        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void deviceIsRegisteredOnce() throws Exception {
        // Registration is asynchronous, and the stored id appears once the reply arrives.
        Utilities.registerDevice(activity);
        TestSupport.waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
        String id = AppsBuilderApplication.getAppsBuilderId(activity);
        // The leading newline lets the check match the id, followed by a space, at the start of
        // any line of devices.txt.
        assertTrue(("\n" + TestSupport.read(TestSupport.DATA.resolve("devices.txt"))).contains("\n" + id + " "));
    }
}
