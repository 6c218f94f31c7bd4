/*
 * Static helpers shared by the app's screens: HTTP requests to the app server, the overlay used
 * for login and for prompts, and small device checks. getRemoteFile is the single network entry
 * point. It hands off to download and read, and each server job here (device registration, login,
 * logout) calls it with a listener that receives the response body, or null. Callers build the
 * overlay in three steps, in order: inflateLoginView, prepareDialogStyle, then prepareRunnableAuth
 * to bind its buttons. checkForAppAuth reads the stored authentication through the application,
 * and logout clears it from the shared preferences.
 */
package com.telrafen;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the application: server calls, the login view, device state.
 */
public class Utilities {

    public static final class FileRequestQueue {
    }

    /**
     * Asks the server for this device's id once, and stores it.
     */
    public static void registerDevice(final Activity activity) {
        // A stored non-empty id means this device is already registered, so no request is made.
        if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
            return;
        }
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> params = new HashMap<String, String>();
        // The device's ANDROID_ID is the only value sent, and because params are given the request
        // is a POST.
        params.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Runs asynchronously, so registerDevice returns before any id is stored; the listener
        // runs later on the main thread.
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.device_register), params,
                new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        // A failed or unparsable reply throws inside the try. The exception is
                        // only printed and no id is stored, so a later call asks again.
                        try {
                            AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, false);
    }

    /**
     * The cached app JSON, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // The path is the cache directory, then path_cache formatted with app_id, then
        // json_cache_file.
        File file = new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache),
                context.getString(R.string.app_id)) + "/" + context.getString(R.string.json_cache_file));
        try {
            return read(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A stored authentication passes at once. Otherwise, unless in the background (where nobody
     * can be asked, and the answer is FAILED), the page view is hidden while the login view asks
     * for a username and password that the server checks.
     */
    public static void checkForAppAuth(final Activity activity, final View view,
                                       final AppsBuilderApplication.OnABAuthListener listener, boolean background) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // -1 means no stored authentication; any other value lets the page through with no login
        // view.
        if (app.getTimeoutAuthentication(activity) != -1L) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }
        // This check comes after the stored authentication, so a logged-in user still passes in
        // the background.
        if (background) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            return;
        }
        if (view != null) {
            // The view is hidden, not removed, so a successful login can show it again unchanged.
            view.setVisibility(View.INVISIBLE);
        }
        // An existing overlay is reused, so repeated checks never stack login views.
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        ((TextView) login.findViewById(R.id.message)).setText("Login");
        final EditText username = (EditText) login.findViewById(R.id.username);
        final EditText password = (EditText) login.findViewById(R.id.password);
        username.setHint("username");
        // Other prompts reuse this overlay's username field, so its hint and input type are set
        // afresh for each login.
        username.setInputType(InputType.TYPE_CLASS_TEXT);

        // true shows the password field. The yes runnable runs once per tap, and only a login the
        // server confirms closes the overlay.
        prepareRunnableAuth(activity, login, new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("username", username.getText().toString());
                params.put("password", password.getText().toString());
                // The URL is auth_login formatted with the app id, and the two fields are sent as
                // a form POST.
                String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId());
                getRemoteFile(activity, url, params, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        boolean auth = false;
                        try {
                            // optBoolean gives false when the key is missing. A null or non-JSON
                            // reply throws, and auth stays false.
                            auth = new JSONObject(response._result).optBoolean("auth");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (auth) {
                            // Stores the authentication so that later checks pass at once, then
                            // enables the logout button.
                            app.setTimeoutAuthentication(activity);
                            app.setButtonLogout(activity, true, false);
                            login.setVisibility(View.GONE);
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        } else {
                            // The overlay stays open with its fields filled so the user can
                            // correct them and tap again. The listener is not called.
                            app.getAbMessageBar(activity, true).show("Wrong username or password", "RETRY", -1, null);
                        }
                    }
                }, false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // prepareRunnableAuth has already hidden the overlay and the keyboard before this
                // reports FAILED.
                listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        }, true);
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // Null when the app JSON has no mailinglist object, because optJSONObject returns null
        // instead of throwing.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailinglist");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so nothing is done.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * POSTs the params as a form when they are given, else GETs. With sync the call runs on the
     * calling thread and the listener is called there; otherwise it runs off the main thread and
     * the listener is called on the main thread. A failed request gives a null _result.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params,
                                     final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, final boolean sync) {
        // Created on the calling thread but bound to the main looper, so its posts run on the UI
        // thread whatever thread runs the task.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final AppsBuilderApplication.DownloadData data = new AppsBuilderApplication.DownloadData();
                data._result = download(url, params);
                // With no listener the request is still made, and its result is dropped.
                if (listener == null) {
                    return;
                }
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        listener.onAsyncDownloadComplete(data);
                    }
                };
                // In sync mode the listener runs directly on the calling thread, so it has already
                // run when getRemoteFile returns.
                if (sync) {
                    deliver.run();
                } else {
                    mainHandler.post(deliver);
                }
            }
        };
        if (sync) {
            task.run();
        } else {
            // Each request gets a new thread, with no pool and no way to cancel it.
            new Thread(task).start();
        }
    }

    private static String download(String url, HashMap<String, String> params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Null params mean a GET. Writing a body after setDoOutput(true) makes the request a
            // POST.
            if (params != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // '&' goes before every pair except the first. HashMap order is unspecified,
                    // so {u="a b", p="x&y"} may become p=x%26y&u=a+b.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // String.valueOf turns a null value into the text "null" instead of throwing.
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, even 201 or 204, gives null, the same as an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. The finally block closes the
     * stream even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are collected keeps a multi-byte character that was
            // split across two reads intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The login view laid over the activity's content; an existing one is shown again.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = content.findViewById(R.id.login);
        if (view == null) {
            // Inflated with content as parent for layout params, then added explicitly so the
            // overlay sits above earlier children.
            view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
            content.addView(view);
        }
        // An overlay hidden by an earlier cancel or login (GONE) becomes visible again.
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Dims what lies under the view, keeps touches from it, and brings the view to the front.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        view.setBackgroundColor(activity.getResources().getColor(R.color.dialog_dim));
        // A clickable view consumes taps, so views under the dimmed overlay do not receive them.
        view.setClickable(true);
        view.bringToFront();
    }

    /**
     * Binds the view's buttons: the first runs yes, the second hides the view and runs no. The
     * password field is shown only for a login (auth).
     */
    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes,
                                           final Runnable no, boolean auth) {
        view.findViewById(R.id.password).setVisibility(auth ? View.VISIBLE : View.GONE);
        // Yes does not hide the view; the yes runnable decides when the overlay closes.
        view.findViewById(R.id.loginYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.run();
            }
        });
        view.findViewById(R.id.loginNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not stay up over the content once the
                // view is gone.
                hideSoftwareKeyboard(activity);
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and so false. A network that exists but is still connecting
        // also gives false.
        return info != null && info.isConnected();
    }

    /**
     * Tells the server, clears the stored authentication, and hands the server's answer to the
     * listener.
     */
    public static void logout(Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
        // The authentication is cleared locally before the request, so the user is logged out here
        // even if the server call fails; commit() writes it synchronously.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove("auth_timeout").commit();
        app.setButtonLogout(activity, false, false);
        // Async: the listener, which may be null, gets the server's reply, or null, on the main
        // thread.
        getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.auth_logout),
                AppsBuilderApplication.getAppId()), params, listener, false);
    }

    /**
     * Answers whether Bluetooth is on.
     */
    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth, which counts as off. The
        // listener is called synchronously.
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
