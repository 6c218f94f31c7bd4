/*
 * Central Android Application that holds process-wide state for the app: the parsed app
 * description JSON, the image request queue and loader, the location client, the app id and the
 * demo flag, plus per-instance layout, GPS and Facebook-session fields. Most persisted settings go
 * into one private SharedPreferences file, and each accessor pair reads and writes its own key in
 * it. Activities call init first; it picks a PUSH, DEMO or RELEASE mode and reports it through the
 * listener. The startup helpers (mailingList, promoPopup, beacons, checkAuthApp) all finish by
 * calling a listener, usually with SUCCESS even when a step is skipped or fails. The class is also
 * the Facebook Session.StatusCallback, so facebookLoginClicked stores the activity and callback in
 * fields that call later reads.
 */
package com.telrafen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.telrafen.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description AppsBuilderApplication - all in one
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    // Debugging
    private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    public static final String AB_BROADCAST = "com.telrafen.intent.action.broadcast";
    public static final String AB_SERVICES = "com.telrafen.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    /**
     * Name of the single preferences file; every getSharedPreferences call in this class opens it
     * in MODE_PRIVATE, so all keys below share one namespace.
     */
    public static final String AB_SHARED_PREFERENCES = "com.telrafen.AB_SHARED_PREFERENCES";
    public static final String AB_BEACONS_SERVICES = "com.telrafen.intent.action.beacons_services";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.telrafen.PUSH_INTENT";

    // Web view
    private static WebView advWebView;
    /**
     * Created lazily and kept static, so every activity in the process shares one image queue,
     * cache and loader until the process ends.
     */
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;

    /**
     * Read back by getGoogleServicesLocationClient, which asks AppsBuilderExtra to set up location
     * retrieval when this is still null.
     */
    public static LocationClient mLocationClient;
    /**
     * 4 * 1024 * 1024 = 4,194,304, passed as the size of the in-memory bitmap cache built in
     * getImageLoader.
     */
    private static final int MEMORY_CACHE = 4 * 1024 * 1024;

    private MediaPlayer player;

    /**
     * Layout and orientation flags live only in memory; init resets them to false on every
     * non-push start.
     */
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;
    private boolean gpsEnabled;

    private String server;
    /**
     * Static so the static helpers can read them without an instance; APP_ID stays 0 until
     * setAppId runs, which init does only outside demo mode.
     */
    private static int APP_ID;
    private static boolean demo;

    public static final int      MENU_PROFILE      = 0xFFFFF2;
    public static final int      MENU_LOGOUT       = 0xFFFFF1;

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    /**
     * In-memory copy of the app description; getJsonApp fills it on first use and setJsonApp
     * replaces it.
     */
    private static JSONObject  jsonApp;

    /**
     * Start mode that init reports: PUSH when opened from a notification, otherwise DEMO or
     * RELEASE from the demo string resource.
     */
    public static enum ABMode {
        DEMO,
        RELEASE,
        PUSH
    }

    /**
     * A push launch returns PUSH at once and skips all setup below, so flags, server and app id
     * keep whatever values they already hold. Otherwise the flags are reset, the server is set to
     * the resource default, location retrieval starts and the device is registered before the mode
     * is reported.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {

        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            onABModeListener.callback(ABMode.PUSH);
        } else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            // Demo mode is on only when the resource string is exactly "1"; any other value, such
            // as "true", means release.
            setAppDemo((getString(R.string.demo)).equals("1"));
            setServer(activity, null);
            setGpsEnabled((getString(R.string.gps)).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
            if( isDemoApp() ) {
                onABModeListener.callback(ABMode.DEMO);
            } else {
                // The app_id resource must hold a plain integer; a value like "12a" makes parseInt
                // throw before RELEASE is reported.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                onABModeListener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the app JSON holds a "beacons" key whose array has at least one entry; a
     * missing key or an empty array gives false.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean has = false;
        if(getJsonApp(activity).has("beacons")){
            JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
            if (beacons.length() > 0) {
                has = true;
            }
        }

        return has;
    }

    public static interface ABSwipeToRefreshListener {
        abstract void onRefresh();
    }

    public MessageBar getAbMessageBar(Activity activity, boolean alert){
        return new MessageBar(activity, alert);
    }

    /**
     * Return LocationClient
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        // Only builds the client when the field is still null; it returns whatever the field holds
        // after AppsBuilderExtra runs.
        if(mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean appDemo){
        demo = appDemo;
    }

    public static boolean isDemoApp(){
        return demo;
    }

    /**
     * The disk cache directory is the cache dir plus the path_cache pattern formatted with the app
     * id, then "/images", so each app id gets its own image folder.
     */
    public static RequestQueue getRequestImgQueue(Activity activity){
        if ( requestImgQueue == null ) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), String.valueOf(activity.getString(R.string.app_id))) + "/images")), new BasicNetwork(new HurlStack()));
            // start is called only here, on first creation, so the queue's dispatch threads are
            // started once per process.
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest){
        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * Shares the queue from getRequestImgQueue, so the loader's requests and addImageRequest use
     * the same network and disk cache.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if ( mImageLoader == null ) {
            mImageCache = new BitmapLruImageCache( MEMORY_CACHE );
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape(){
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape){
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean gps){
        gpsEnabled = gps;
    }

    public boolean getGpsEnabled(){
        return gpsEnabled;
    }

    /**
     * Button logout
     */
    public void setButtonLogout(Context ctx, boolean on, boolean home) {
        // Each flag is committed separately, so the first write is already saved even if the
        // second fails.
        SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", on).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    /**
     * Menu logout button
     */
    public boolean getButtonLogoutEnabled(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Tabs
     */
    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean layout) {
        isLayoutFixedMenu = layout;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean layout) {
        isLayoutTab = layout;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean layout) {
        isLayoutTabSlide = layout;
    }

    /**
     * Stores the current time in epoch milliseconds; callers compare against it to decide when
     * authentication has expired.
     */
    public void setTimeoutAuthentication(Context ctx){
        SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context ctx){
        SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        // -1 means no authentication time has ever been stored.
        return settings.getLong("auth_timeout", -1L);
    }

    /**
     * Returns true on the first call after install and writes false at once, so every later call
     * returns false even in the same session.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings  = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        Boolean first = settings.getBoolean("first_start", true);
        if( first ) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("first_start", false).commit();
        }

        return first;
    }

    public static void setAppsBuilderId(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", id).commit();
    }

    /**
     * Return the stored AppsBuilder id
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        // An empty string means no id has been stored yet.
        return settings.getString("appsbuilderid", "");
    }

    /*
     * appid use for classes app_id
     */
    public void setAppId(Activity activity, int appId){
        APP_ID = appId;
    }

    /**
     * A null or empty base URL falls back to the baseurl resource; the result is also persisted
     * under "server" so getServer can restore it in demo mode.
     */
    public void  setServer(Activity activity, String baseurl) {
        if ( baseurl == null || TextUtils.isEmpty(baseurl) ) {
            server = activity.getString(R.string.baseurl);
        } else {
            server = baseurl;
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", server).commit();
    }

    /**
     * Outside demo mode the field is always reset to the baseurl resource, so any value from
     * setServer is ignored. In demo mode the field is used, and if null it is reloaded from
     * preferences with the resource as default.
     */
    public String getServer() {
        if( ! isDemoApp() ) {
            server = getString(R.string.baseurl);
        } else {
            if ( server == null ) {
                SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
                server = settings.getString("server", getString(R.string.baseurl));
            }
        }

        return server;
    }

    public static int getAppId(){
        return APP_ID;
    }

    /**
     * Saves the feed JSON under a key made from the current time in milliseconds and returns that
     * key so the reader can pass it to getFeed.
     */
    public String setNextFeed(Activity activity, JSONObject object){
        String timemillis = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().putString(timemillis, object.toString()).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
        return timemillis;
    }

    /**
     * One-shot read: the entry is removed right after reading, so a second call with the same key
     * finds an empty string.
     */
    public JSONObject getFeed(Activity activity, String timemillis){
        String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(timemillis, "");

        // remove the stored feed once read
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(timemillis).commit();
        try {
            // An empty or malformed string throws here, leaving the feeds field unchanged;
            // whatever it held before is returned.
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return feeds;
    }

    /**
     * Set all info for build app
     * @param context
     * @param infos
     */
    public static void setJsonApp(Context context, JSONObject infos) {
        // Updates the static copy and the "json" preference together so later getJsonApp calls and
        // later process starts see the same description.
        jsonApp = infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", infos.toString()).commit();
    }

    /**
     * Loads lazily from three sources in order: the static field, the "json" preference, then the
     * cached JSON file from Utilities. Once jsonApp is non-null later calls return it without
     * reading storage again.
     */
    public static JSONObject getJsonApp(Context context) {
        if( jsonApp == null ) {
            String sInfos;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            sInfos = settings.getString("json", "");

            // TextUtils.isEmpty covers both a missing preference, which defaults to "", and an
            // empty stored value.
            if(TextUtils.isEmpty(sInfos)){
                sInfos = Utilities.getCacheJsonFile(context);
            }

            // If parsing fails jsonApp stays null, so the next call tries all sources again.
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Writes the loaded JSON back to preferences only once an app id is set and a copy was
            // parsed. In demo mode APP_ID stays 0, so a copy loaded from the cache file is held in
            // memory only.
            if(getAppId() != 0 && jsonApp != null){
                setJsonApp(context, jsonApp);
            }
        }

        return jsonApp;
    }

    public interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }

    /**
     * Auth is required only when content has a "pageoption" object with an "auth" object inside.
     * Required auth is handed to Utilities.checkForAppAuth on the UI thread; otherwise the
     * listener gets SUCCESS right away.
     */
    public void checkAuthApp(final Activity activity, final View view, final JSONObject content, final OnABAuthListener listener, final boolean background){

        JSONObject pageoption = null;
        JSONObject auth = null;
        boolean auth_enable = false;
        try {
            if ( content != null && content.has("pageoption") ){
                pageoption = content.optJSONObject("pageoption");
                auth = pageoption.optJSONObject("auth");
            }
            if( auth != null ) {
                // A missing "enable" key counts as enabled, so an auth object like {} still turns
                // authentication on.
                auth_enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        if( auth != null && auth_enable ){
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, background);
                }
            });
        } else {
            // In this branch the listener runs synchronously on the caller's thread, not the UI
            // thread.
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * With a null activity the runnable is dropped without running, so any callback inside it is
     * never invoked.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
        if ( parent != null ) {
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * Turns the logout menu button off only when the app has a "pageoption" object without an
     * "auth" key; if "pageoption" is missing the stored setting is left as is.
     */
    public void checkForAuth(Activity activity){
        JSONObject json = getJsonApp(activity);

        JSONObject pageoption;
        try {
            pageoption = json.optJSONObject("pageoption");

            if( pageoption != null && ! pageoption.has("auth") ) {
                setButtonLogout(activity, false, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the email sign-up dialog at most until the user answers once; both buttons mark the
     * list as registered, so the prompt does not come back. When the feature is off or already
     * answered the callback gets SUCCESS immediately.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

        final JSONObject mailinglist = Utilities.getMailingListEnabled(activity);
        // All three conditions must hold: a config object exists, its "enable" flag is true
        // (default false), and no earlier answer is stored.
        if ( mailinglist != null && mailinglist.optBoolean("enable", false) && ! getMailingListRegistered() ){
            final String messageThx = mailinglist.optString("message_thx", "");
            final String message = mailinglist.optString("message", "");
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    EditText vEmail = (EditText) activity.findViewById(R.id.username);
                    String email = vEmail.getText().toString();

                    EmailValidator ev = EmailValidator.getInstance();
                    // An empty field or one rejected by EmailValidator, such as "name@", keeps the
                    // dialog open and only shows the retry message; the callback is not called.
                    if ( TextUtils.isEmpty(email) || ! ev.isValid(email) ){
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if( cancel ) {
                        //Problem
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                            }
                        } );
                    } else {
                        //No problem
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        // The sign-up request is sent with no listener, so its result is not
                        // checked and the thank-you message shows whether or not the server
                        // accepts it.
                        HashMap<String, String> urlParams = new HashMap<String, String>();

                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        urlParams.put("email", email);
                        Utilities.getRemoteFile(activity, sUrl, urlParams, null, false);

                        // In the success path the callback waits for the user to tap OK on the
                        // thank-you bar.
                        mMessageBar.show(messageThx, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        } );
                    }
                }
            };

            // Declining also stores registered=true, so the user is not asked again.
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    setMailingListRegistered(true);
                    callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
                }
            };

            // Views are built and filled on the UI thread; the message and the empty email field
            // are set before prepareRunnableAuth wires the yes and no actions.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);

                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.username);
                    messageView.setText(message);
                    emailView.setHint("email@");
                    emailView.setText("");
                    // Only the email variation flag is set, without a text class flag.
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick,  false);
                }
            });

        } else {
            callback.callback(ABResult.SUCCESS);
        }

    }

    /*
    * Mailing List
    */
    public void setMailingListRegistered(boolean enable){
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", enable).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    public static interface OnAsyncDownloadQueueCompleteListener {
        abstract void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
    }

    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    public static interface OnAsyncDownloadCompleteListener {
        abstract void onAsyncDownloadComplete(DownloadData response);
    }

    public static interface OnAsyncJSONDownloadCompleteListener {
        abstract void onAsyncDownloadComplete(JSONObject response);
    }

    /**
     * Fetches the promo message for this app id from the server. An empty message, or any
     * exception while parsing the response, ends with SUCCESS at once; otherwise an HTML popup is
     * shown and SUCCESS waits for its OK button.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {

        //Close all keyboard
        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    JSONObject richObj = new JSONObject(response._result);
                    final String content = richObj.optString("message");
                    // optString returns "" when "message" is missing, so an absent key counts as
                    // no promo.
                    if ( TextUtils.isEmpty(content) ) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // The popup is inflated through post on the content view, which runs the
                        // work on the UI thread after the download callback returns.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                LayoutInflater inflater = activity.getLayoutInflater();
                                // Inflating with the content view as parent attaches the popup
                                // layout on top of the current screen.
                                View v = inflater.inflate(R.layout.promopopup, container);
                                final View mContainer = v.findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);

                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View mBtn) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server URL is the base URL, so relative links and images in
                                // the HTML load from the app's server.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error in this callback still reports SUCCESS, so a broken promo response
                    // never blocks the caller waiting on the listener.
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Walks the category tree by index and replaces the "child" array of the node at the end of
     * the path; it changes the in-memory JSON, and nothing here writes it back to preferences. An
     * empty or null path does nothing.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> positions, JSONArray child){

        if ( positions == null || positions.size() == 0){
            return;
        }

        try {
            JSONArray  array = getJsonApp(activity).getJSONArray("categories");
            int i;
            // Walks size-1 levels through "child" arrays. Example: positions [2,0,5] goes
            // categories[2], then its child[0], leaving i=2 so child index 5 of that array is the
            // target.
            for (i=0; i < positions.size() - 1; i++){
                array = array.getJSONObject(positions.get(i)).getJSONArray("child");
            }

            // A bad index or a missing "child" key throws JSONException, which is caught, and the
            // tree is left unchanged.
            array.getJSONObject(positions.get(i)).put("child", child);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same index walk as addContentToTree, but read-only; an empty or null path returns the whole
     * app JSON, and a path that does not match the tree returns null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions){
        JSONObject obj = getJsonApp(activity);
        if ( positions == null || positions.size() == 0){
            return obj;
        }
        try {
            JSONArray  array = obj.getJSONArray("categories");
            int i;
            for (i=0; i < positions.size() - 1; i++){
                array = array.getJSONObject(positions.get(i)).getJSONArray("child");
            }

            // With positions [3] the loop does not run and this returns categories[3].
            obj = array.getJSONObject(positions.get(i));
        } catch (NullPointerException e){
            e.printStackTrace();
            obj = null;
        } catch (JSONException e){
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

      /*
       * FaceBook
       */
    public static enum ABResult {
        SUCCESS,
        FAILED;
    }
    /**
     * Set by facebookLoginClicked and read later by the session callback, so a login must start
     * before call can report its result.
     */
    private OnABAuthListener authCallback;
    public boolean facebookSessionStarted = false;
    private Activity activity;
    private JSONObject feeds;

    /**
     * Restores a session from saved state when possible, otherwise builds one for the given
     * Facebook app id, and makes it the active session. A session with a cached token is opened at
     * once; a new, closed or failed one is opened only when the network is up.
     */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {

        this.activity = activity;
        this.authCallback = callback;
        Session session = null;
        Session.StatusCallback statusCallback = this;

        // session was just set to null, so this block always runs and the session is always
        // restored or rebuilt here.
        if ( session == null ) {
            if ( savedInstanceState != null ) {
                session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
            }
            if ( session == null ) {
                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a stored token exists, so the session can be opened
            // without showing the login screen.
            if ( session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
            }
        }

        if( session.getState().equals(SessionState.CREATED) ||
                session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)  ||
                session.getState().equals(SessionState.CLOSED)) {
            // Without a network only a message bar is shown, and the stored callback is never
            // called for this attempt.
            if ( Utilities.isNetworkAvailable(activity)) {
                // A session that is neither opened nor closed is opened directly; a closed one is
                // reopened through openActiveSession, which shows the login UI.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));

                } else {
                    Session.openActiveSession(activity, true, statusCallback);
                    facebookSessionStarted = true;
                }

            } else {
                //Problem
                getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null );
            }
        }
    }

    /**
     * Called by the Facebook SDK on each session state change; every call with an open session
     * repeats the server upload and the success callback.
     */
    @Override
    public void call(Session session, SessionState state, final Exception exception) {
        facebookView(session);
    }

    /**
     * For an open session it stores the Facebook flag, sends the access token from a background
     * thread, and reports SUCCESS to the stored callback without waiting for the server reply.
     */
    private void facebookView(final Session session) {

        if (session.isOpened()) {
            setFacebookPreferences(true);
            // The request setup runs off the main thread; the stored activity is read there to get
            // the Application.
            new Thread( new Runnable() {
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> urlParams = new HashMap<String, String>();
                    String sUrl = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());
                    urlParams.put("token", session.getAccessToken());
                    // Send the token to the server and store the returned user profile
                    Utilities.getRemoteFile(getApplicationContext(), sUrl, urlParams, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData result) {
                            String sResponse = result._result;
                            JSONObject jResponse;
                            try {
                                jResponse = new JSONObject(sResponse);
                                // Stores the "user_profile" value as a string; if the response is
                                // not JSON or lacks that key the exception is swallowed and the
                                // stored profile stays as it was.
                                app.setUserProfile(getApplicationContext(), (jResponse.opt("user_profile")).toString());
                            } catch (Exception e){
                            }
                        }
                    }, false );
                }
            }).start();
            // Runs right after the thread starts, so callers see success before the profile has
            // been saved.
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        }

    }

    /**
     * Closes the active session and clears its token only when it is not already closed; the
     * Facebook flag is reset in the same case.
     */
    public void onClickLogout (Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    public void setFacebookPreferences(boolean auth) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", auth).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    public  WebView getAdvWebView () {
        return advWebView;
    }

    public void setAdvWebView(WebView web) {
        advWebView = web;
    }

    public static interface OnJobCompleteListener {
        abstract void callback(AppsBuilderApplication.ABResult status);
    }

    public static interface OnSuccessListener{
        abstract void callback(boolean response);
    }

    /**
     * One MediaPlayer per application instance, created on first request and reused afterwards.
     */
    public MediaPlayer getMediaPlayer(){
        if (player == null){
            player = new MediaPlayer();
        }

        return player;
    }

    /**
     * SUCCESS only when the JSON is non-null and has a non-empty "categories" array; a null object
     * or an empty array gives FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject abJsonApp){

        ABResult status = ABResult.FAILED;

        if ( abJsonApp != null && abJsonApp.has("categories") ) {
            JSONArray categories = abJsonApp.optJSONArray("categories");
            if( categories.length() > 0 ) {
                status = ABResult.SUCCESS;
            }
        }

        return status;
    }


    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
        Utilities.logout(activity, listener);
    }

    /**
     * Copies the beacon list from the app JSON into the local database, then checks Bluetooth and
     * reports SUCCESS. Without beacons it reports SUCCESS immediately.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {

        if ( ! AppsBuilderApplication.hasBeacons(activity) ) {
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                Log.i("XXX", "beacon");
                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();

                // disable all beacons
                dbHelper.disableAllBeacons();
                // All beacons are disabled first and their ids collected, so beacons missing from
                // the new JSON stay disabled while listed ones are updated or added.
                Cursor c = dbHelper.getAllBeacons();
                while(c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                // An id already in the database is updated in place; a new id is inserted, so
                // running this twice does not create duplicate rows.
                for ( int x = 0 ; x < ibeacons.length() ; x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );
                    } else {
                        dbHelper.addBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );
                    }
                }

                dbHelper.close();

                //BLUETOOTH
                Utilities.verifyBluetooth(activity, new AppsBuilderApplication.OnSuccessListener() {
                    @Override
                    public void callback(boolean response) {
                        // The Bluetooth check result is ignored; the caller always gets SUCCESS
                        // once the check calls back.
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }

    }

    public void setUserProfile(Context context, String obj) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("user_profile", obj).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * A profile counts as present only when the stored string is longer than 3 characters; the
     * default "" and an empty object "{}" both give false.
     */
    public boolean enabledUserProfile(Context context){
        String obj = getUserProfile(context);
        if ( obj.length() > 3 ) {
            return true;
        }
        return false;
    }
}
