/*
 * Robolectric tests for the application's JSON, category tree, feed, beacon, image and location
 * helpers. Each test runs against a fresh activity and its application. Data goes in through
 * TestSupport.cacheJsonApp, which getJsonApp then reads, or directly through setJsonApp, and each
 * test checks the result by reading the same state back.
 */
package com.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

    private Activity activity;
    private AppsBuilderApplication app;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its content view exists.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (AppsBuilderApplication) activity.getApplication();
    }

    @Test
    public void appJsonComesFromTheCacheFileAndIsChecked() throws Exception {
        // One category and one beacon, so both the integrity check and hasBeacons should pass.
        TestSupport.cacheJsonApp(activity, "{\"categories\":[{\"title\":\"Home\"}],\"beacons\":[{\"id\":1}]}");

        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        assertEquals("Home", json.getJSONArray("categories").getJSONObject(0).getString("title"));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, json));
        // An empty categories array fails the check just as a missing key does.
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject()));
        assertTrue(AppsBuilderApplication.hasBeacons(activity));
        // hasBeacons follows the JSON as it now stands: an empty beacons list turns it false.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[]}"));
        assertFalse(AppsBuilderApplication.hasBeacons(activity));
        // isFirstStart is true on the first call and false from then on.
        assertTrue(app.isFirstStart(activity));
        assertFalse(app.isFirstStart(activity));
    }

    @Test
    public void categoryTreeIsWalkedByIndexPath() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{\"title\":\"A\"},{\"title\":\"B\",\"child\":[{\"title\":\"B0\"}]}]}"));

        // The index path [1, 0] walks categories[1] (B) and then its child[0], which gives B0.
        assertEquals("B0", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0))).getString("title"));
        // Attaches the array under node [1, 0], so index 0 of that new level is leaf.
        app.addContentToTree(activity, new ArrayList<>(Arrays.asList(1, 0)), new JSONArray("[{\"title\":\"leaf\"}]"));
        assertEquals("leaf", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0, 0))).getString("title"));
        // [5] lies beyond the two categories, and [0, 0] asks for a child of A, which has none;
        // both give null instead of throwing.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(5))));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0))));
    }

    @Test
    public void releaseAlwaysUsesTheBaseUrl() {
        // The requested server is ignored, and getServer keeps answering R.string.baseurl.
        app.setServer(activity, "http://elsewhere.example/");
        assertEquals(activity.getString(R.string.baseurl), app.getServer());
    }

    @Test
    public void eachFeedIsReadOnce() throws Exception {
        JSONObject feed = new JSONObject("{\"title\":\"news\"}");
        String key = app.setNextFeed(activity, feed);
        // Keeps the two setNextFeed calls at least 2 ms apart.
        Thread.sleep(2);
        String other = app.setNextFeed(activity, new JSONObject("{\"title\":\"other\"}"));
        // Each key gives back its own feed, and the first read removes that entry.
        assertEquals("news", app.getFeed(activity, key).getString("title"));
        assertEquals("other", app.getFeed(activity, other).getString("title"));
        // read again: the entry is gone, and the last value read stays
        assertEquals("other", app.getFeed(activity, key).getString("title"));
    }

    @Test
    public void beaconsAreStoredAndUpdated() throws Exception {
        // First sync: beacons 1 and 2, where beacon 1 has no major.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":["
                + "{\"id\":1,\"enabled\":true,\"uuid\":\"u1\"},{\"id\":2,\"enabled\":true,\"uuid\":\"u2\",\"major\":7}]}"));
        final AtomicReference<AppsBuilderApplication.ABResult> result = new AtomicReference<>();
        // The listener has been called by the time beacons returns, so result can be checked at
        // once.
        app.beacons(activity, result::set);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());

        // Second sync: beacon 1 is left out, beacon 2 changes to uuid u2b and major 8, and beacon
        // 3 is new.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":["
                + "{\"id\":2,\"enabled\":true,\"uuid\":\"u2b\",\"major\":8},{\"id\":3,\"enabled\":true,\"uuid\":\"u3\"}]}"));
        result.set(null);
        app.beacons(activity, result::set);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());

        DBBeaconsAdapter db = new DBBeaconsAdapter(activity).open();
        Cursor c = db.getAllBeacons();
        assertEquals(3, c.getCount());
        String rows = "";
        while (c.moveToNext()) {
            rows += c.getInt(c.getColumnIndex("_id")) + ":" + c.getInt(c.getColumnIndex("enabled")) + ":"
                    + c.getString(c.getColumnIndex("uuid")) + ":" + c.getInt(c.getColumnIndex("major")) + " ";
        }
        c.close();
        db.close();
        // Traced: beacon 1 stays but with enabled 0, beacon 2 is updated in place, and beacon 3 is
        // inserted. A missing major reads back as 0, and _id order fixes the sequence.
        assertEquals("1:0:u1:0 2:1:u2b:8 3:1:u3:0 ", rows);
    }

    @Test
    public void imagesLoadThroughTheQueueAndItsDiskCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port. The handler answers every path with the same
        // 4×3 PNG.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        final AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        try {
            // Volley may first call onResponse with a null bitmap while the image loads, so the
            // test waits for a non-null one.
            AppsBuilderApplication.getImageLoader(activity).get("http://localhost:" + images.getAddress().getPort() + "/a.png",
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            bitmap.set(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            TestSupport.waitFor(() -> bitmap.get() != null);
        } finally {
            // Stopped in finally, so a failed wait does not leave the port bound.
            images.stop(0);
        }
        assertEquals(4, bitmap.get().getWidth());
        // The disk cache directory for app id 4242 should gain exactly one file for the one image.
        // Writing can lag behind the callback, so the test waits.
        File cache = new File(activity.getCacheDir(), "appsbuilder_4242/images");
        TestSupport.waitFor(() -> cache.list() != null && cache.list().length == 1);
    }

    @Test
    public void locationClientGivesTheLastKnownLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.07);
        location.setLongitude(7.69);
        location.setTime(1000);
        // Robolectric's LocationManager shadow serves this as the last known GPS fix.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // mLocationClient is static and outlives a test, so it is cleared before the call below.
        AppsBuilderApplication.mLocationClient = null;

        // The client should return the fix set above; the latitude is compared within 1e-9.
        Location last = AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation();
        assertNotNull(last);
        assertEquals(45.07, last.getLatitude(), 1e-9);
    }
}
