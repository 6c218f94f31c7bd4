/*
 * Starts the launcher activity under Robolectric to check the whole startup path. With a valid
 * cached app JSON, the startup jobs run through to the promo popup; with an unreadable one, only
 * the alert bar appears.
 */
package com.telrafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

    @Test
    public void launcherStartsInReleaseAndRunsTheStartupJobs() throws Exception {
        // The promo popup's page for app id 4242 is taken from this file.
        TestSupport.write("promo/4242.html", "<p>Spring sale</p>");
        TestSupport.cacheJsonApp(RuntimeEnvironment.getApplication(), "{\"categories\":[{\"title\":\"Home\"}]}");

        final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        assertEquals(4242, AppsBuilderApplication.getAppId());
        // The popup arrives asynchronously, after the earlier jobs complete, so the test polls for
        // its container.
        TestSupport.waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
        WebView web = main.findViewById(R.id.content);
        // The promo HTML should reach the popup's WebView unchanged.
        assertEquals("<p>Spring sale</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void launcherWithAnUnreadableCachedAppShowsTheAlertBar() throws Exception {
        // Text that is not JSON makes the integrity check fail, so startup stops at the alert bar.
        TestSupport.cacheJsonApp(RuntimeEnvironment.getApplication(), "not json");

        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        assertEquals("The app could not be loaded", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
    }
}
