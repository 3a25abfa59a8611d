/*
 * Sends the app's account, schedule, pill, device, family, feed, drug and settings requests to the
 * backend. Each response is applied to local storage through StorageInteractor and reported to a
 * caller-supplied Handler. Most methods give ConnectManager.connection a callback object: its
 * onConnectionRequest builds and runs an HttpURLConnection and returns a Message, and its
 * onConnectionResponse checks that Message with handleConnectionMessage, parses it with
 * parseResultJson and tests the status code with checkStatus before writing anything. The
 * remaining methods enqueue OkHttp calls on the shared httpClient. Several write methods save a
 * local copy when the request fails, and the synchronized send...Sync methods later replay those
 * stored records. The public progressDialog field is shared by all these methods: each one that
 * shows a dialog overwrites it, and each response dismisses whatever dialog the field holds at
 * that moment.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.connect.handler.ConnectEventHandler;
import app.connect.handler.DeleteWrongPillHandler;
import app.connect.handler.NoOpHandler;
import app.layout.UiHelpers;

import com.flyingwing.android.net.ConnectManager;
import com.flyingwing.android.net.NetworkAccess;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.ApiError;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.CustomFirebaseInstanceIdService;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.utils.AuthHelper;
import com.velvivio.tallavo.view.First;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One shared instance, reached through getInstance, carries the ConnectInteractor operations. The
 * static helpers below fix the display mode, toast, dialog or none, that is passed to checkStatus
 * and handleConnectionMessage.
 */
public class ConnectEvent extends ConnectInteractor {

    /**
     * Holds the most recently created progress dialog. Each assignment replaces the previous
     * reference, and every later dismiss acts on whichever dialog the field holds when the
     * response runs. addDevice checks it for null before dismissing; the other responses call
     * dismiss directly, so they depend on their own method having assigned it first.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Used only by the methods that enqueue OkHttp calls (audio, message, feed, pill stock, dose
     * history, drug lookups, user settings, wrong pill, account deletion, avatar). The
     * HttpURLConnection requests go through NetworkAccess and never touch this client.
     */
    public final OkHttpClient httpClient;

    public ConnectEvent() {

        // Every socket comes from a DelegatingSocketFactory wrapped around the platform default. A
        // connect or a body write that makes no progress for 10 seconds fails the call, and a read
        // gets 30 seconds. A timeout reaches each enqueue callback as onFailure with an
        // IOException.
        httpClient = new OkHttpClient.Builder().socketFactory(new DelegatingSocketFactory(
                SocketFactory.getDefault())).connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10
                , TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    }

    /**
     * Returns the instance held by SingletonHolder. The JVM initializes a nested class on its
     * first use, so the instance is built on the first call here, and class initialization keeps
     * that construction to a single run even when threads race.
     */
    public static ConnectEvent getInstance() {

        return SingletonHolder.instance;
    }

    public static final class SingletonHolder {

        /**
         * Shared by getInstance and by the replay code further down, which calls
         * getInstance().sendSelfWrongPill and getInstance().updateUserSettings.
         */
        public static final ConnectEvent instance = new ConnectEvent();
    }

    /**
     * Passes a null title because a toast has no title. A non-1 status code posts the warning as a
     * long toast on the main thread.
     */
    public static int checkStatusWithToast(ConnectEvent connectEvent, Context context,
                                           JSONObject jsonObject, String warningMessage) {
        return connectEvent.checkStatus(context, jsonObject, null, warningMessage, "toast");
    }

    /**
     * The only wrapper that passes parseApiError = true. A failed connection therefore shows the
     * server's ApiError text, or the local string it names, in place of the appended
     * connection-failed line. login, signUp, verificationAccount and sendSms go through here.
     */
    public static boolean handleMessageWithDialog(ConnectEvent connectEvent, Context context, Message msg,
                                                  String warningTitle, String warningMessage) {
        return connectEvent.handleConnectionMessage(context, msg, warningTitle, warningMessage, "dialog", true);
    }

    /**
     * Any exception gives an empty object: a null Message.obj (NullPointerException), an obj of
     * another type (ClassCastException) or content that is not JSON. An empty object has no status
     * code, so checkStatus reads 0. Every caller that compares the code to 1 therefore treats an
     * unparsable response as a failure.
     */
    public static JSONObject parseResultJson(ConnectEvent connectEvent, Message msg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(((NetworkAccess.ConnectionResult) msg.obj).getContentString());
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Same as checkStatusWithToast, but the warning goes to a dialog with the given title through
     * SubWindow.alertBuilderMessage.
     */
    public static int checkStatusWithDialog(ConnectEvent connectEvent, Context context, JSONObject jsonObject,
                                            String warningTitle, String warningMessage) {
        return connectEvent.checkStatus(context, jsonObject, warningTitle, warningMessage, "dialog");
    }

    /**
     * Goes through handleMessage, so parseApiError is false. A failed connection adds the
     * connection-failed line to the warning instead of reading the server's error body.
     */
    public static boolean handleMessageWithToast(ConnectEvent connectEvent, Context context, Message msg,
                                                 String warningMessage) {
        return connectEvent.handleMessage(context, msg, null, warningMessage, "toast");
    }

    /**
     * Passes null for context, title, message and display type, so checkStatus only reads the code
     * and never shows anything. A null context is fine on this path because nothing uses it.
     */
    public static int getStatusCode(ConnectEvent connectEvent, JSONObject jsonObject) {
        return connectEvent.checkStatus(null, jsonObject, null, null, null);
    }

    /**
     * Reports only whether the connection succeeded (true for what 102 and 104), with no toast or
     * dialog. The context is still needed when the case for what 100, 101 or 103 builds its
     * warning text.
     */
    public static boolean checkMessage(ConnectEvent connectEvent, Context context, Message msg) {
        return connectEvent.handleMessage(context, msg, null, null, null);
    }

    /**
     * Reads the status code of a result and, when it is not 1, shows the warning as a toast or a dialog.
     */
    public final int checkStatus(final Context context, JSONObject jsonObject, final String warningTitle,
                                 final String warningMessage, final String displayType) {
        // The code sits under "status" in the response, for example {"status":{"code":1}}. optInt
        // returns 0 when "code" is missing or not a number, so a missing code counts as a failure.
        int statusCode = Utils.getJSONObjectInJO(jsonObject, "status").optInt("code");
        // The warning appears only when the code is not 1 and both a message and a display type
        // were given. getStatusCode passes nulls and so skips it.
        if (statusCode != 1 && warningMessage != null && displayType != null) {
            // A one-off Handler bound to the main looper runs the callback on the UI thread, so
            // this method can be called from a worker thread. The status code is returned right
            // away and does not wait for the toast or dialog.
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if ("toast".equals(displayType)) {
                        // Uses the application context, so the toast does not depend on the
                        // calling Activity still being alive.
                        Toast.makeText(context.getApplicationContext(), warningMessage, Toast.LENGTH_LONG).show();
                    } else if ("dialog".equals(displayType)) {
                        SubWindow.alertBuilderMessage(context, warningTitle, warningMessage);
                    }
                    // Returning false from a Handler.Callback lets the Handler's own handleMessage
                    // run as well; for a plain Handler that method does nothing.
                    return false;
                }
            }).sendEmptyMessage(0);
        }
        return statusCode;
    }

    /**
     * Thin wrapper that never parses the server's ApiError body. handleMessageWithDialog is the
     * only shown path that enables that parsing.
     */
    public final boolean handleMessage(Context context, Message msg, String warningTitle,
                                       String warningMessage, String displayType) {
        return handleConnectionMessage(context, msg, warningTitle, warningMessage, displayType, false);
    }

    /**
     * Returns true when the connection got a response; otherwise builds the warning text, shows it
     * when a display type is given and returns false. A 401 clears the session and opens the first view.
     */
    public final boolean handleConnectionMessage(Context context, Message msg, String warningTitle,
                                                 String warningMessage, String displayType,
                                                 boolean parseApiError) {
        // A null Message counts as a failed connection and nothing is displayed.
        if (msg == null) {
            return false;
        }
        // The Message's what code picks the branch. Codes 102 and 104 are the only ones that
        // return true. Every other code, including unknown ones such as the 0 of a bare
        // Message.obtain(), falls through to the display step and returns false.
        switch (msg.what) {
            case 100:
                // Code 100 extends the caller's warning with the network-not-available text. If
                // displayType is null the text is built but not shown.
                warningMessage = UiHelpers.newBuilderPair(warningMessage, "\n")
                        .append(context.getString(R.string.common_network_not_available)).toString();
                break;
            // Code 101 carries a NetworkAccess.ConnectionResult. Its status message and error body
            // decide between logout, not-found, generic failure and server-supplied text. If obj
            // has another type, the warning stays as the caller gave it.
            case 101: {
                Object obj = msg.obj;
                if (obj instanceof NetworkAccess.ConnectionResult) {
                    NetworkAccess.ConnectionResult result = (NetworkAccess.ConnectionResult) obj;
                    // A status message ending in "401" clears the stored session and returns false
                    // before the display step. The caller's warning is never shown for an expired
                    // session.
                    if (result.getStatusMessage().endsWith("401")) {
                        AuthHelper.INSTANCE.clearSession(context);
                        // Global.isFirstViewExist makes sure that several 401 responses arriving
                        // close together open First only once. The flag is set after the send and
                        // is not cleared in this method.
                        if (!Global.isFirstViewExist) {
                            Intent intent = new Intent(context, First.class);
                            // NEW_TASK is required when starting an activity from a context that
                            // may not be an Activity. CLEAR_TASK removes the existing back stack,
                            // so First becomes the only screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                // The PendingIntent is sent at once with the same intent as
                                // fill-in. A CanceledException is ignored and the flag is still
                                // set.
                                pendingIntent.send(context, 0, intent);
                            } catch (PendingIntent.CanceledException e) {
                            }
                            Global.isFirstViewExist = true;
                        }
                        return false;
                    }
                    // A status ending in "404" extends the warning with the no-data text, whatever
                    // parseApiError is.
                    if (result.getStatusMessage().endsWith("404")) {
                        warningMessage = UiHelpers.newBuilderPair(warningMessage, "\n")
                                .append(context.getString(R.string.no_data)).toString();
                        break;
                    }
                    // Without parseApiError, any other 101 result extends the warning with the
                    // connection-failed text.
                    if (!parseApiError) {
                        warningMessage = UiHelpers.newBuilderPair(warningMessage, "\n")
                                .append(context.getString(R.string.connection_connect_failed)).toString();
                        break;
                    }
                    // Parses the error body into ApiError with Gson and uses the trimmed locale_id
                    // as the name of a string resource in this package. If such a resource exists
                    // its localized text is used; if getIdentifier returns 0 the server's message
                    // is used. On this path the caller's warning is replaced, not extended. A null
                    // body, a missing error object or a missing locale_id throws, and the catch
                    // falls back to the connection-failed text.
                    try {
                        String errorMessage = result.getErrorMessage();
                        ApiError apiError = new Gson().fromJson(errorMessage, ApiError.class);
                        int identifier = context.getResources()
                                .getIdentifier(apiError.getError().getLocale_id().trim(), "string",
                                        context.getPackageName().trim());
                        warningMessage = identifier != 0 ? context.getString(identifier)
                                : apiError.getError().getMessage();
                    } catch (Exception e) {
                        warningMessage = UiHelpers.newBuilderPair(warningMessage, "\n")
                                .append(context.getString(R.string.connection_connect_failed)).toString();
                    }
                }
                break;
            }
            // 102 and 104 are the success codes: the caller goes on to parse the body, and nothing
            // is shown here.
            case 102:
            case 104:
                return true;
            // Code 103 extends the warning with the load-failed text.
            case 103:
                warningMessage = UiHelpers.newBuilderPair(warningMessage, "\n")
                        .append(context.getString(R.string.connection_load_failed)).toString();
                break;
            default:
                break;
        }
        // Copied into a final local so it can be handed to the ConnectEventHandler below.
        final String message = warningMessage;
        // Callers that pass no display type, such as checkMessage, get false with nothing shown.
        if (displayType == null) {
            return false;
        }
        // ConnectEventHandler runs on the main looper and shows the message as a toast or a dialog
        // according to displayType. The method returns false at once, before the message is shown.
        new Handler(Looper.getMainLooper(),
                new ConnectEventHandler(this, displayType, context, message, warningTitle)).sendEmptyMessage(0);
        return false;
    }

    @Override
    public void login(final Context context, final String account, final String password,
                      final String pushToken, final Handler handler) {

        // The title is read once and reused for both the connection-failure dialog and the
        // status-failure dialog.
        final Resources resources = context.getResources();
        final String warningTitle = resources.getString(R.string.login);

        // The dialog is created before the request starts. Each return in onConnectionResponse
        // dismisses it first.
        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                // Tags the sockets this thread opens so TrafficStats attributes their traffic. It
                // has no effect on the request content.
                TrafficStats.setThreadStatsTag(10000);

                JSONObject jsonObject = new JSONObject();
                try {
                    // The account is sent as both "phone" and "account". The nested device_info
                    // object carries the push token, the device model, "android" as os, the app
                    // version name and voip_token_type "1". A JSONException is ignored, so a
                    // partly built object may still be sent.
                    jsonObject.put("phone",account)
                            .put("password",password)
                            .put("account",account)
                            .put("device_info",new JSONObject()
                                    .put("push_token", pushToken)
                                    .put("model", Global.getDeviceInfo())
                                    .put("os", "android")
                                    .put("app_version", Utils.getVersionName(context
                                            .getApplicationContext()))
                                    .put("voip_token_type","1")
                            );
                } catch (Exception e) {
                }

                // A JSON POST to the v2 login endpoint with no extra headers, since no session
                // token exists yet.
                HttpURLConnection httpURLConnection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentJSONPost("https://api.tallavo.example/tallavo/v2/login",null,jsonObject.toString());
                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Dismissed before any outcome is handled, so none of the returns below leaves the
                // dialog open.
                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.login_failed);
                // Goes through the dialog wrapper, so a failed login can show the server's
                // localized ApiError text.
                if (!ConnectEvent.handleMessageWithDialog(ConnectEvent.this, context, msg, warningTitle,
                        warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                // A non-1 status code shows the login-failed dialog and stops; the handler gets no
                // message.
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    return;
                }
                JSONObject jsonObjectResultData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                // The "status" field inside data picks the outcome. 0 sends what 1 to the handler
                // and stores nothing. 1 stores the session and sends what 0. Any other value, or
                // no field, sends nothing.
                if (jsonObjectResultData.has("status") && jsonObjectResultData.optInt("status") == 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }else if (jsonObjectResultData.has("status") && jsonObjectResultData.optInt("status") == 1){

                    StorageInteractor storageInteractor = StorageInteractor.getInstance();

                    // The account is written before anything reads it back: the cancel-account
                    // schedule call below reads it from storage.
                    storageInteractor.writeLoginAccountSync(account);
                    // The legacy token is written before CustomFirebaseInstanceIdService reads it
                    // back two steps later.
                    storageInteractor.writeLoginTokenSync(jsonObjectResultData.optString("token"));
                    storageInteractor.writeProfileSync(jsonObjectResultData);
                    // The JWT access and refresh tokens go to Storage. The v2 endpoints send the
                    // access token as "Bearer ..." in X-Authorization2.
                    Storage.saveJwtToken(jsonObjectResultData.optString("access_token"));
                    Storage.saveJwtRefreshToken(jsonObjectResultData.optString("refresh_token"));
                    // Writes an empty string as the stored expiry marker for the login token,
                    // replacing any earlier value.
                    storageInteractor.writeLoginTokenExpiredSync("");
                    // Compares the push registration with the token just stored, which is why this
                    // follows the writeLoginTokenSync call.
                    CustomFirebaseInstanceIdService.checkRegistrationIdIsDifferent(context,
                            storageInteractor.readLoginToken());

                    // TYPE_CANCEL_ACCOUNT carries the account read back from storage after the
                    // write above. Type 5 is sent after it.
                    ScheduleService.Companion
                            .settingSchedules(
                                    new Intent(context, ScheduleService.class)
                                            .putExtra("type", ScheduleService.TYPE_CANCEL_ACCOUNT)
                                            .putExtra("account", storageInteractor.readLoginAccount()),
                                    context);

                    // A second ScheduleService request, with type 5 and no account extra.
                    ScheduleService.Companion
                            .settingSchedules(
                                    new Intent(context, ScheduleService.class)
                                            .putExtra("type", 5),
                                    context);

                    // what 0 tells the caller that the session was stored and the schedule
                    // requests were sent.
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
                // A second dismiss on the same field, reached on every path that did not return
                // early.
                ConnectEvent.this.progressDialog.dismiss();
            }
        });
    }

    @Override
    public void logout(final Context context, final String loginToken, final boolean displayProgress,
                       final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.logout);

        // The dialog exists only when displayProgress is true; the response checks the same flag
        // before dismissing.
        if (displayProgress) {
            progressDialog = Global.getProgressDialog(context, resources);
        }
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // POST with no body. It sends both the legacy "Token token=" header and the JWT as
                // "Bearer ..." in X-Authorization2.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://api.tallavo.example/tallavo/v2/logout",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)},{"X-Authorization2",UiHelpers.newBuilderWith("Bearer ").append(Storage.getJwtToken()).toString()}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Skipped when no dialog was created here. Otherwise the call would dismiss
                // whatever another request left in the shared field, or fail on null.
                if (displayProgress) {
                    ConnectEvent.this.progressDialog.dismiss();
                }
                // The session is cleared whatever the server answered; msg is never inspected. A
                // logout that cannot reach the server still logs out locally.
                AuthHelper.INSTANCE.clearSession(context);
                // From API 26 an app in the background cannot call startService, so
                // startForegroundService is used there. Either way the intent carries the STOP
                // action to ScheduleService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ContextCompat.startForegroundService(context,new Intent(context, ScheduleService.class)
                                .setAction("STOP"));
                else
                    context.startService(new Intent(context, ScheduleService.class)
                                .setAction("STOP"));

                // Always sends what 0, because logout has no failure outcome.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void signUp(final Context context, final String account, final String name,
                       final String password, final Handler handler) {

        final Resources resources = context.getResources();
        final String warningTitle = resources.getString(R.string.sign_up);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                JSONObject jsonObject = null;
                try {

                    // JSONStringer builds the body, which is then parsed back into a JSONObject.
                    // The account is sent as both phone and account, together with password and
                    // name.
                    String json = new JSONStringer()
                            .object()
                                .key("phone").value(account)
                                .key("account").value(account)
                                .key("password").value(password)
                                .key("name").value(name)
                            .endObject()
                                .toString();

                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                }

                // Opens the registration connection without setting fields. The next call sets
                // POST, the JSON content type and the flags NetworkAccess expects.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttps(
                                "https://api.tallavo.example/tallavo/v2/registration",
                                null, null);
                NetworkAccess
                        .setHttpURLConnectionFields(httpURLConnection, "POST", true, true, false, true, "application/json", null);
                // The chunk size is taken from the URL-encoded length of the body, while the bytes
                // written below are the plain UTF-8 body.
                int length = ConnectAssign.urlEncode(jsonObject.toString()).length();
                httpURLConnection.setChunkedStreamingMode(length);

                try {
                    // The body has to be written before connectAndGetMessage reads the response.
                    // An IOException here is ignored, and the connection outcome reported in the
                    // returned Message reflects it.
                    DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
                    out.write(jsonObject.toString().getBytes("UTF-8"));

                    out.flush();
                    out.close();

                }catch (IOException e) {
                }

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.sign_up_failed);
                if (!ConnectEvent.handleMessageWithDialog(ConnectEvent.this, context, msg, warningTitle,
                        warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    return;
                }

                // Registration success sends what 0. Failures show the sign-up-failed dialog and
                // send nothing.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void verificationAccount(final Context context, final String phone ,final String code, final Handler handler) {

        final Resources resources = context.getResources();
        final String warningTitle = resources.getString(R.string.verify_account);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The phone number is sent as both phone and account, together with the
                // verification code.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("phone", phone)
                            .put("code", code)
                            .put("account", phone);
                } catch (JSONException e) {
                }

                // The verification call runs first. Its Message is both parsed for tokens here and
                // returned unchanged to onConnectionResponse.
                Message msg = UiHelpers.connectAndGetMessage(context,NetworkAccess
                                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentJSONPost(
                                                "https://api.tallavo.example/tallavo/v2/verification",
                                                null,jsonObject.toString()));
                // 获取系统设置的语言和国家
                Locale locale = Locale.getDefault();
                // Builds a "language-country" id from the default Locale: en_US gives "en-US", and
                // a locale with no country gives "en-".
                String languageCode = locale.getLanguage();
                String countryCode = locale.getCountry();

                // 拼接成locale格式
                String localeId = languageCode + "-" + countryCode;

                // Reads data from the verification response three times. If data is missing,
                // getJSONObject throws before the first save, so no token is stored and no profile
                // update is sent.
                try {

                    Storage.saveJwtToken(ConnectEvent.parseResultJson(ConnectEvent.this, msg)
                            .getJSONObject("data").optString("access_token"));
                    Storage.saveJwtRefreshToken(ConnectEvent.parseResultJson(ConnectEvent.this, msg)
                            .getJSONObject("data").optString("refresh_token"));

                    // Sends a profile update with only the time zone offset, time zone id and
                    // locale filled in, using the legacy token just returned. Its Message is
                    // discarded, so a failed update is never reported.
                    ConnectAssign.updateProfile(context,
                            ConnectEvent.parseResultJson(ConnectEvent.this, msg).getJSONObject("data").optString("token"),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            ScheduleService.Companion.getTimeZoneOffsetGMT(TimeZone.getDefault().getID()),
                            TimeZone.getDefault().getID(),
                            localeId,
                            null,
                            null);

                }catch (JSONException e){

                }

                // Returns the verification Message, not the profile update's, so the response
                // checks below judge only the verification.
                return msg;
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.verify_account_failed);
                if (!ConnectEvent.handleMessageWithDialog(ConnectEvent.this, context, msg, warningTitle,
                        warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    return;
                }
                // The data object goes to the handler as obj with what 0; failures show a dialog
                // and send nothing.
                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void sendSms(final Context context, final String phone ,final Handler handler) {

        final Resources resources = context.getResources();
        final String warningTitle = resources.getString(R.string.send_sms);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The body holds only the phone number.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("phone", phone);
                } catch (JSONException e) {
                }

                return UiHelpers.connectAndGetMessage(context,NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentJSONPost(
                                "https://api.tallavo.example/tallavo/v2/sendsms",
                                null,jsonObject.toString()));
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.send_sms_failed);
                if (!ConnectEvent.handleMessageWithDialog(ConnectEvent.this, context, msg, warningTitle,
                        warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    return;
                }
                // what 0 means the server accepted the request; failures show the send-sms-failed
                // dialog and send nothing.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void getAllSchedules(final Context context, final String loginToken,
                                final boolean displayToast,final Handler handler) {

        // A null context returns at once without notifying the handler.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                // GET with only the legacy Authorization header.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/schedules",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                JSONObject jsonObjectResult;
                // displayToast picks between the toast wrappers and the same checks with no
                // display. Either path sends what -1 on failure.
                if (displayToast) {

                    final String warningMessage = resources.getString(
                            R.string.schedule_refresh_failed);
                    if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                    jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                    if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                            warningMessage) != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                } else {

                    // Silent path: null title, message and display type, so a failure only reaches
                    // the handler.
                    if (!ConnectEvent.this.handleMessage(context, msg, null, null, null)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                    jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                    if (ConnectEvent.this.checkStatus(context, jsonObjectResult, null, null, null) != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }
                }

                // Parses the Message a second time, because jsonObjectResult is set only inside
                // the two branches above.
                JSONArray jsonArrayData = Utils.getJSONArrayInJO(
                        ConnectEvent.parseResultJson(ConnectEvent.this, msg), "data");

                StorageInteractor storageInteractor = StorageInteractor.getInstance();

                // The list passed through readSchedulesAllSync with (false, false) replaces the
                // stored schedules before ScheduleService is asked to act.
                storageInteractor.writeSchedulesSaveSync(storageInteractor
                        .readSchedulesAllSync(jsonArrayData, false, false));

                // Requests ScheduleService type 5 after the write, so the service works from the
                // new schedule list.
                ScheduleService.Companion
                        .settingSchedules(
                                new Intent(context, ScheduleService.class)
                                        .putExtra("type", 5),
                                context);


                if (handler != null) {
                    Message message = Message.obtain(handler);
                    // The handler gets a second pass over the same server array, this time with
                    // readSchedulesAllSync(…, true, false), as obj with what 0.
                    message.obj = storageInteractor.readSchedulesAllSync(jsonArrayData, true, false);
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void getSchedule(final Context context, final String loginToken, final String uuid,
                            final Handler handler) {

        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                // The uuid is appended to the path as given, without encoding.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/schedules/" + uuid,
                                new String[][]{{"Authorization",
                                        UiHelpers.concatTwoStrings("Token token=", loginToken)}
                                }, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // On either failure the handler gets what -1 after the toast.
                final String warningMessage = resources.getString(R.string.schedule_refresh_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // The server copy is merged into the stored list, not written on its own.
                JSONArray jsonArraySchedules = storageInteractor.readSchedulesSaveSync();

                int index = storageInteractor.findPositionByUuid(jsonArraySchedules, uuid);
                // A schedule unknown locally is not added. The handler gets what 0 with a null
                // obj.
                if (index == -1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    return;
                }

                JSONObject jsonObjectSchedule = jsonArraySchedules.optJSONObject(index);
                // A stored schedule that carries a local edit or a local pill change keeps its
                // local version. The handler gets what 0 with no obj, so a later sync can still
                // send the local change.
                if (storageInteractor.isAppDefineTypeLocalEdit(jsonObjectSchedule)
                        || storageInteractor.isAppDefineTypeLocalPillChange(jsonObjectSchedule)) {

                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }

                } else {

                    try {
                        // Replaces the stored entry at the same index with the server object. A
                        // failure here is swallowed, and the handler still receives the server
                        // data.
                        jsonArraySchedules.put(index, jsonObjectData);
                        storageInteractor.writeSchedulesSaveSync(jsonArraySchedules);
                    } catch (Exception e) {
                    }

                    if (handler != null) {
                        // what 0 with the server object as obj. Only the obj tells this case apart
                        // from the two kept-local cases above.
                        Message message = Message.obtain(handler);
                        message.obj = jsonObjectData;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    @Override
    public void addSchedule(final Context context, final String loginToken, final String name,
                            final String scheduleTime, final String period, final String weekday,
                            final String deviceUuid, final Handler handler) {

        final Resources resources = context.getResources();

        // The dialog is dismissed inside saveLocal or after the saved write, so both outcomes
        // close it.
        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            // Stores the held or given schedule as saved when the server returned data, else as local only
            public final JSONObject saveSchedule(JSONObject jsonObjectData) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // An object staged in DataHold takes precedence over the method arguments. It is
                // not cleared here, unlike the device version in updateDevice.
                JSONObject jsonObject = DataHold.getInstance().getHoldSchedule();
                // Each field is written in its own try so a failing put does not stop the
                // remaining fields.
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                    try {
                        storageInteractor.putName(jsonObject, name);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putScheduleTime(jsonObject, scheduleTime);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putPeriod(jsonObject, period);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putWeekday(jsonObject, weekday);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putDeviceId(jsonObject, deviceUuid);
                    } catch (Exception e) {
                    }
                }
                // Server data means the add succeeded: the server's uuid is copied onto the local
                // object and it is stored as saved. With null data it is stored as local-only, for
                // sendScheduleAndPillAndEatHistorySync to replay.
                if (jsonObjectData != null) {
                    try {
                        storageInteractor.putUuid(jsonObject, storageInteractor.optUuid(
                                jsonObjectData));
                    } catch (Exception e) {
                    }
                    storageInteractor.addScheduleSaveByIdSync(jsonObject);
                } else {
                    storageInteractor.addScheduleLocalByIdSync(jsonObject);
                }
                return jsonObject;
            }

            @Override
            public Message onConnectionRequest() {

                // The request is built by ConnectAssign.addSchedule, the same builder the sync
                // replay uses for FLAG_ADD_SCHEDULE.
                return ConnectAssign.addSchedule(context, loginToken, name, scheduleTime, period, weekday,
                        deviceUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // The fallback shared by both failure checks: the schedule is stored locally and
                // the handler gets what -1 with that object, so the caller still has a record to
                // show.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        JSONObject jsonObject = saveSchedule(null);
                        ConnectEvent.this.progressDialog.dismiss();
                        if (handler != null) {
                            Message message = Message.obtain(handler);
                            message.what = -1;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                        }
                    }
                };

                final String warningMessage = resources.getString(R.string.schedule_add_failed);
                // A connection failure shows the toast and then saves locally.
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                // A non-1 status also saves locally, so a server rejection ends the same way as a
                // network failure.
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // Passes the response's data object, whose uuid is copied onto the stored
                // schedule.
                JSONObject jsonObject = saveSchedule(Utils.getJSONObjectInJO(jsonObjectResult, "data"));
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    // what 0 with the stored object, which carries the server uuid.
                    message.obj = jsonObject;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void addSchedulePill(final Context context, final String loginToken, final String name,
                                final String amount, final String total,
                                final String information, final String scheduleUuid,
                                final String drugUuid, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.schedule_pill_add);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            // Stores the returned pill, or one built from the given values when there is none
            public final JSONObject saveSchedulePill(JSONObject jsonObjectData) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // A null data object means the add failed; the pill is then built from the
                // arguments and stored with the local flag.
                boolean local = jsonObjectData == null;
                if (local) {
                    jsonObjectData = new JSONObject();
                    try {
                        storageInteractor.putName(jsonObjectData, name);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putDrugId(jsonObjectData, drugUuid);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putAmount(jsonObjectData, amount);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putTotal(jsonObjectData, total);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putInformation(jsonObjectData, information);
                    } catch (Exception e) {
                    }
                }
                // Stored under scheduleUuid. A server pill is stored as returned, without merging
                // the arguments into it.
                storageInteractor.addScheduleSavePillByIdsSync(
                        scheduleUuid, jsonObjectData, local);
                return jsonObjectData;
            }

            @Override
            public Message onConnectionRequest() {

                // Uses the same ConnectAssign builder as the FLAG_ADD_SCHEDULE_PILL replay.
                return ConnectAssign.addSchedulePill(context, loginToken, name, amount, total, information,
                        scheduleUuid, drugUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // On failure the pill built from the arguments is stored as local and sent to the
                // handler with what -1.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        JSONObject jsonObject = saveSchedulePill(null);
                        ConnectEvent.this.progressDialog.dismiss();
                        if (handler != null) {
                            Message message = Message.obtain(handler);
                            message.what = -1;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                        }
                    }
                };

                final String warningMessage = resources.getString(R.string.schedule_pill_add_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // Stores the server's pill object and returns it for the handler.
                JSONObject jsonObjectData = saveSchedulePill(Utils.getJSONObjectInJO(jsonObjectResult, "data"));
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void updateSchedule(final Context context, final String loginToken, final String uuid,
                               final String name, final String scheduleTime, final String period,
                               final String weekday, final String deviceUuid,
                               final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            // Stores the held or given schedule, marked as local when the server returned no data
            public final JSONObject saveEditedSchedule(JSONObject jsonObjectData) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // As in addSchedule, a staged DataHold schedule wins over the arguments and is
                // left in place.
                JSONObject jsonObject = DataHold.getInstance().getHoldSchedule();
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                    try {
                        // The uuid argument goes into the built object so it matches the id used
                        // as the key below.
                        storageInteractor.putUuid(jsonObject, uuid);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putName(jsonObject, name);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putScheduleTime(jsonObject, scheduleTime);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putPeriod(jsonObject, period);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putWeekday(jsonObject, weekday);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putDeviceId(jsonObject, deviceUuid);
                    } catch (Exception e) {
                    }
                }
                // The uuid argument selects the stored schedule. The last argument is true when no
                // server data came back, which marks the edit as local for a later replay.
                storageInteractor.editScheduleSaveByIdSync(uuid, jsonObject, jsonObjectData == null);
                return jsonObject;
            }

            @Override
            public Message onConnectionRequest() {

                return ConnectAssign.updateSchedule(context, loginToken, uuid, name, scheduleTime, period,
                        weekday, deviceUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Either failure stores the edit as local and sends it with what -1.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        JSONObject jsonObject = saveEditedSchedule(null);
                        ConnectEvent.this.progressDialog.dismiss();
                        if (handler != null) {
                            Message message = Message.obtain(handler);
                            message.what = -1;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                        }
                    }
                };

                final String warningMessage = resources.getString(
                        R.string.schedule_update_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // A success stores the edit as saved. The handler gets the object that was
                // written, not the server's data.
                JSONObject jsonObject = saveEditedSchedule(Utils.getJSONObjectInJO(jsonObjectResult, "data"));
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObject;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void updateSchedulePill(final Context context, final String loginToken,
                                   final String uuid, final String name, final String amount,
                                   final String total, final String information,
                                   final String scheduleUuid, final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            // Stores the returned pill, or one built from the given values when there is none
            public final JSONObject saveEditedSchedulePill(JSONObject jsonObjectData) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // Same pattern as saveSchedulePill: null server data means the pill is built from
                // the arguments and stored as a local edit.
                boolean local = jsonObjectData == null;
                if (local) {
                    jsonObjectData = new JSONObject();
                    try {
                        storageInteractor.putUuid(jsonObjectData, uuid);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putName(jsonObjectData, name);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putAmount(jsonObjectData, amount);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putTotal(jsonObjectData, total);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putInformation(jsonObjectData, information);
                    } catch (Exception e) {
                    }
                }
                // Keyed by scheduleUuid; the local flag decides whether the edit is replayed
                // later.
                storageInteractor.editScheduleSavePillByIdsSync(
                        scheduleUuid, jsonObjectData, local);
                return jsonObjectData;
            }

            @Override
            public Message onConnectionRequest() {

                return ConnectAssign.updateSchedulePill(context, loginToken, uuid, name, amount, total,
                        information, scheduleUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Failures store the locally built pill and send it with what -1.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        JSONObject jsonObject = saveEditedSchedulePill(null);
                        ConnectEvent.this.progressDialog.dismiss();
                        if (handler != null) {
                            Message message = Message.obtain(handler);
                            message.what = -1;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                        }
                    }
                };

                final String warningMessage = resources.getString(
                        R.string.schedule_pill_update_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // On success the server's pill object is stored and handed to the handler.
                JSONObject jsonObjectData = saveEditedSchedulePill(Utils.getJSONObjectInJO(jsonObjectResult, "data"));
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void deleteSchedule(final Context context, final String loginToken, final String uuid,
                               final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                return ConnectAssign.deleteSchedule(context, loginToken, uuid);
            }

            @Override
            public void onConnectionResponse(final Message msg) {

                // Shared by the fallback and the success path below.
                final StorageInteractor storageInteractor = StorageInteractor.getInstance();

                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        // Casts msg.obj to a ConnectionResult. The second argument is false when
                        // the server answered 404 and true otherwise: a 404 is handled like a
                        // confirmed delete, while other failures pass true.
                        storageInteractor.deleteScheduleSaveByIdAndRelatedDataSync(uuid,
                                !((NetworkAccess.ConnectionResult) msg.obj).getStatusMessage().endsWith("404"));
                        ConnectEvent.this.progressDialog.dismiss();

                        if (handler != null) {
                            // Every failure, including a 404, sends what -1, even though the local
                            // data was removed in each case.
                            handler.sendEmptyMessage(-1);
                        }
                    }
                };

                final String warningMessage = resources.getString(
                        R.string.schedule_delete_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // A confirmed delete removes the schedule and its related data with false, the
                // same argument the 404 fallback uses.
                storageInteractor.deleteScheduleSaveByIdAndRelatedDataSync(uuid, false);

                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void deleteSchedulePill(final Context context, final String loginToken,
                                   final String pillUuid, final String scheduleUuid,
                                   final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        // The whole request and response flow lives in ScheduleDeleteCallback, which receives this
        // instance so it can reach the shared progressDialog.
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ScheduleDeleteCallback (this,context,loginToken,pillUuid,scheduleUuid,handler, resources));
    }

    @Override
    public void getAllDevices(final Context context, final String loginToken,
                              final boolean displayToast, final Handler handler) {

        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/devices",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                JSONObject jsonObjectResult;
                // Same toast-or-silent split as getAllSchedules. Both failure paths send what -1.
                if (displayToast) {

                    final String warningMessage = resources.getString(
                            R.string.tallavo_refresh_failed);
                    if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                    jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                    if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                            warningMessage) != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                } else {

                    if (!ConnectEvent.this.handleMessage(context, msg, null, null, null)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }

                    jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                    if (ConnectEvent.this.checkStatus(context, jsonObjectResult, null, null, null) != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }
                }

                JSONArray jsonArrayData = Utils.getJSONArrayInJO(
                        ConnectEvent.parseResultJson(ConnectEvent.this, msg), "data");

                StorageInteractor storageInteractor = StorageInteractor.getInstance();

                // Stores the list as passed through readDevicesAllSync with (false, false). Unlike
                // getAllSchedules, no ScheduleService call follows.
                storageInteractor
                        .writeDevicesSaveSync(
                                storageInteractor
                                        .readDevicesAllSync(
                                                jsonArrayData, false, false));

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    // The handler gets the same server array passed through readDevicesAllSync
                    // with (true, false), with what 0.
                    message.obj = storageInteractor
                            .readDevicesAllSync(
                                    jsonArrayData, true, false);
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void getDevice(final Context context, final String loginToken, final String uuid,
                          final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.tallavo_refresh);

        progressDialog = Global.getProgressDialog(context, resources);
        // Uses the async setting, unlike the list fetch above.
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/devices/" + uuid,
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Dismissed first, so every return below leaves no dialog open.
                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.tallavo_refresh_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    // The device data object goes to the handler with what 0; failures toast and
                    // send nothing.
                    message.obj = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void addDevice(final Context context, final String loginToken, final String localName,
                          final String address, final String name, final String firmwareVersion,
                          final Handler handler) {

        final Resources resources = context.getResources();

        // Exceptions thrown while the dialog is created or the connection is started are recorded
        // with FirebaseCrashlytics instead of reaching the caller.
        try {
            progressDialog = Global.getProgressDialog(context, resources);
            ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign () {

                @Override
                public Message onConnectionRequest() {

                    return ConnectAssign.addDevice(context, loginToken, localName, address, name, firmwareVersion);
                }

                @Override
                public void onConnectionResponse(Message msg) {

                    // The only response in the class that checks the shared dialog for null before
                    // dismissing it.
                    if (ConnectEvent.this.progressDialog != null) {
                        ConnectEvent.this.progressDialog.dismiss();
                    }

                    // No warning is shown. The handler gets its own codes: what -1 when msg.what
                    // is 100, what -2 for every other failed connection. A 104 never reaches this
                    // branch, because handleConnectionMessage returns true for it.
                    if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                        if (handler != null) {
                            if (msg.what == 100) {
                                handler.sendEmptyMessage(-1);
                            } else if (msg.what != 104) {
                                handler.sendEmptyMessage(-2);
                            }
                        }
                        return;
                    }

                    final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);

                    // getStatusCode reads the code without showing anything. A code of 4003 maps
                    // to what -3 and any other non-1 code to what -4, so the caller can tell these
                    // apart.
                    final int status = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                    if (status != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(status == 4003 ? -3 : -4);
                        }
                        return;
                    }

                    JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    StorageInteractor storageInteractor = StorageInteractor.getInstance();
                    // Writes to storage only when a data object is present; the handler still gets
                    // what 0 with that object as obj.
                    if (jsonObjectData != null) {
                        storageInteractor.addDeviceSaveByIdSync(jsonObjectData);
                    }

                    if (handler != null) {
                        Message message = Message.obtain(handler);
                        message.obj = jsonObjectData;
                        handler.sendMessage(message);
                    }
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void updateDevice(final Context context, final String loginToken, final String uuid,
                             final String address, final String name, final String firmwareVersion,
                             final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            // Stores the held or given device, marked as local when the server returned no data
            public final JSONObject saveEditedDevice(JSONObject jsonObjectData) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // A staged DataHold device takes precedence and is cleared after use, so the next
                // update builds from its arguments unless something is staged again.
                JSONObject jsonObject = DataHold.getInstance().getHoldDevice();
                if (jsonObject != null) {
                    DataHold.getInstance().setHoldDevice(null);
                } else {
                    jsonObject = new JSONObject();
                    try {
                        storageInteractor.putUuid(jsonObject, uuid);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putAddress(jsonObject, address);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putName(jsonObject, name);
                    } catch (Exception e) {
                    }
                    try {
                        storageInteractor.putFirmwareVersion(jsonObject, firmwareVersion);
                    } catch (Exception e) {
                    }
                }
                // The uuid argument is the key. The last argument is true when the server returned
                // no data, which marks the edit as local for sendDeviceSync.
                storageInteractor.editDeviceSaveByIdSync(uuid, jsonObject, jsonObjectData == null);
                return jsonObject;
            }

            @Override
            public Message onConnectionRequest() {

                return ConnectAssign.updateDevice(context, loginToken, uuid, address, name, firmwareVersion);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Either failure stores the edit locally and sends it with what -1.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        JSONObject jsonObject = saveEditedDevice(null);
                        ConnectEvent.this.progressDialog.dismiss();
                        if (handler != null) {
                            Message message = Message.obtain(handler);
                            message.what = -1;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                        }
                    }
                };

                final String warningMessage = resources.getString(
                        R.string.tallavo_update_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    saveLocal.run();
                    return;
                }

                // A success stores the edit as saved and hands the written object to the handler
                // with what 0.
                JSONObject jsonObject = saveEditedDevice(Utils.getJSONObjectInJO(jsonObjectResult, "data"));
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObject;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void notifyDeviceOwnerDelete(final Context context, final String loginToken,
                                        final String deviceAddress, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.tallavo_notification_previous_user_delete);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // POST with the device address URL-encoded into a form field.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/delete_device_notification",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}},
                                new String[][]{
                                        {"address", ConnectAssign.urlEncode(deviceAddress)}
                                }
                                                    );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.tallavo_notification_previous_user_delete_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                // For a non-1 code, checkStatusWithToast reads the same code again, shows the
                // toast and sends what -1. The result is the same as calling the toast check
                // alone.
                if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) != 1) {
                    if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                            warningMessage) != 1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        return;
                    }
                }

                if (handler != null) {
                    // what 0 means the code was 1.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void addAudio(final Context context, final String loginToken, final File cache,
                         final String deviceUuid, final Handler handler) {

        final Resources resources = context.getResources();
        // Multipart form: the file is sent under "audio" with its own file name and type
        // audio/x-m4a, and the target device uuid goes in "to_member".
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio", cache.getName(), RequestBody.create(cache, MediaType
                        .parse("audio/x-m4a")))
                .addFormDataPart("to_member", deviceUuid)
                .build();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/feeds/audio")
                .post(requestBody)
                .build();

        progressDialog = Global.getProgressDialog(context, resources);
        // OkHttp runs these callbacks on its own worker thread, not the main thread.
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Dialog.dismiss may be called from a non-UI thread. The cast on the next line
                // requires the context to be an Activity, or the failure path throws
                // ClassCastException.
                ConnectEvent.this.progressDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A network failure sends what 0, the same value a response with no
                        // readable status code produces below.
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ConnectEvent.this.progressDialog.dismiss();

                final String jsonResult = response.body().string();
                // The cached file is deleted once any response arrives, whatever its status. After
                // a network failure it is kept.
                cache.delete();
                JSONObject jsonObjectResult = null;
                try {
                    jsonObjectResult = new JSONObject(jsonResult);
                } catch (JSONException e) {
                }
                // The status code itself is sent as what, so 1 means success and any other code is
                // passed through as it came.
                final int status = Utils.getJSONObjectInJO(jsonObjectResult, "status").optInt("code");

                if (handler != null) {
                    handler.sendEmptyMessage(status);
                }
            }
        });
    }

    @Override
    public void addMessage(final Context context, final String loginToken, final String message,
                           final String deviceUuid, final Handler handler) {

        final Resources resources = context.getResources();
        // Form fields "message" and "to_member". As in addAudio, failure sends what 0 and a
        // response sends its status code.
        final FormBody formBody = new FormBody.Builder()
                .add("message", message)
                .add("to_member", deviceUuid)
                .build();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/feeds/message")
                .post(formBody)
                .build();

        progressDialog = Global.getProgressDialog(context, resources);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                ConnectEvent.this.progressDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ConnectEvent.this.progressDialog.dismiss();

                final String jsonResult = response.body().string();
                JSONObject jsonObjectResult = null;
                try {
                    jsonObjectResult = new JSONObject(jsonResult);
                } catch (JSONException e) {
                }

                final int status = Utils.getJSONObjectInJO(jsonObjectResult, "status").optInt("code");

                if (handler != null) {
                    handler.sendEmptyMessage(status);
                }
            }
        });
    }

    @Override
    public void getAllFeed(final Context context, final String loginToken, final Handler handler) {

        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }

        context.getResources();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/feeds")
                .get()
                .build();

        TrafficStats.setThreadStatsTag(1000);
        // Parsing, storage and handler replies for the feed list all happen in FeedCallback.
        httpClient.newCall(request).enqueue(new FeedCallback(this, context, handler));
    }

    @Override
    public void getAllEatHistory(final Context context, final String loginToken,final String year,final String month, final Handler handler) {

        final Resources resources = context.getResources();

        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // year and month are concatenated into the query string without encoding.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/dose_histories_with_adherence?year="+year+"&month="+month,
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final String warningMessage = resources.getString(R.string.history_refresh_failed);
                // Failures only show the toast; the handler is not notified.
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");

                // Only the dose_history array from data is written to storage, while the handler
                // receives the whole data object.
                JSONArray jsonArrayData = Utils.getJSONArrayInJO(jsonObjectData, "dose_history");

                final StorageInteractor storageInteractor = StorageInteractor.getInstance();

                storageInteractor.writeEatHistoryFromServerSync(jsonArrayData);

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }

            }
        });
    }


    @Override
    public void addEatHistory(final Context context, final String loginToken, final String status,
                              final long logTimeMillis, final long scheduleTimeMillis, final String scheduleUuid,
                              final String deviceUuid, final boolean jobService,
                              final Handler handler) {

        // The setting takes the jobService flag, so the same method serves both foreground and
        // job-driven callers.
        ConnectManager.connection(new ConnectManager.ConnectSetting(jobService, false), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                // A schedule with an app-defined id is never sent. The bare Message has what 0 and
                // a null obj, so checkMessage returns false and saveLocal stores the record.
                if (StorageInteractor.getInstance().isAppDefineId(scheduleUuid)) {
                    return Message.obtain();
                }

                // Times go to the server as whole seconds: 5,500 ms becomes "5".
                return ConnectAssign.addEatHistory(context, loginToken, status,
                        String.valueOf(logTimeMillis / 1000L),String.valueOf(scheduleTimeMillis / 1000L),scheduleUuid ,
                        deviceUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final StorageInteractor storageInteractor = StorageInteractor.getInstance();

                // The local record holds device_id, schedule_id, status and the two times in
                // seconds, appended to the stored eat history for FLAG_ADD_SCHEDULE_EAT_HISTORY to
                // replay. Any exception while building or writing it is dropped.
                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        try {
                            storageInteractor.writeScheduleEatHistorySync(storageInteractor
                                    .readScheduleEatHistorySync().put(new JSONObject()
                                            .put("device_id", deviceUuid)
                                            .put("schedule_id", scheduleUuid)
                                            .put("status", status)
                                            .put("log_time", logTimeMillis / 1000L)
                                            .put("schedule_time", scheduleTimeMillis / 1000L)
                                                                     ));
                        } catch (Exception e) {
                        }
                    }
                };

                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                // Codes 1 and 7001 both count as recorded. Either one skips the local save and
                // goes on to the rate refresh.
                if (statusCode != 1 && statusCode != 7001) {
                    saveLocal.run();
                    return;
                }

                // Fetches the dose rate from inside this response. If the fetch or its status
                // check fails, the method returns silently and the handler never hears that the
                // history was recorded.
                Message msg2 = fetchDoseRates(context, loginToken);
                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg2)) {
                    return;
                }

                final JSONObject jsonObjectResult2 = ConnectEvent.parseResultJson(ConnectEvent.this, msg2);
                final int statusCode2 = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult2);
                if (statusCode2 != 1) {
                    return;
                }

                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult2, "data");
                // A null or missing rate is stored as "--".
                storageInteractor.writeEatRateSync(
                        jsonObjectData.isNull("rate") ? "--" : jsonObjectData.optString("rate"));

                if (handler != null) {
                    // what 0 is sent only after both the history and the rate fetch succeed.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void updateProfile(final Context context, final String loginToken, final String name,
                              final String gender, final String birthday, final String weight,
                              final String height, final String doctor, final String weightUnit,
                              final String heightUnit, final String email, final String doctorPhone,
                              final String doctorPhoneCountryCode, final Handler handler) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                Locale currentLocale = Locale.getDefault();
                // The same "language-country" form as in verificationAccount, for example "en-US".
                final String localeString = currentLocale.getLanguage() + "-" + currentLocale.getCountry();

                // Time zone offset, time zone id and locale are always sent alongside the caller's
                // fields.
                return ConnectAssign.updateProfile(context, loginToken,name,gender,birthday,weight,height,doctor,weightUnit,heightUnit,email,
                        ScheduleService.Companion.getTimeZoneOffsetGMT(TimeZone.getDefault().getID()),
                        TimeZone.getDefault().getID(),localeString,doctorPhone,
                        doctorPhoneCountryCode);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final Resources resources = context.getResources();
                final String warningMessage = resources.getString(R.string.profile_update_failed);
                // A connection failure toasts and sends what -1.
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);

                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);

                // A non-1 status returns without any toast or handler message.
                if (statusCode != 1) {
                    return;
                }

                StorageInteractor.getInstance().writeProfileSync(
                        Utils.getJSONObjectInJO(jsonObjectResult, "data"));

                // The status has already been checked to be 1, so the handler gets what 1 after
                // the profile is stored.
                final int status = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                if (status == 1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(status);
                    }
                }
            }
        });
    }

    @Override
    public void getEatHistoryRate(final Context context, final String loginToken,
                                  final Handler handler) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                // The same rate request that addEatHistory makes after a recorded dose.
                return fetchDoseRates(context, loginToken);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);

                if (statusCode != 1) {
                    return;
                }

                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                // A null rate becomes "--". The stored value and the handler's obj are the same
                // string.
                final String rate = jsonObjectData.isNull("rate") ? "--" : jsonObjectData.optString(
                        "rate");
                StorageInteractor.getInstance().writeEatRateSync(rate);

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = rate;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void acceptFamily(final Context context, final String loginToken,
                             final String familyUuid, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_family_accept);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // HttpURLConnection's setRequestMethod rejects PATCH, so the request is sent as
                // POST with X-HTTP-Method-Override naming PATCH. reviewHealthTeam,
                // updateHealthTeam and readFeed do the same.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(
                                "https://production.tallavo.example/api/v1/family/" + familyUuid + "/accept",
                                "POST",
                                new String[][]{
                                        {"Authorization",
                                                UiHelpers.concatTwoStrings("Token token=", loginToken)},
                                        {"X-HTTP-Method-Override", "PATCH"}
                                }, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_family_accept_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    // The data object goes to the handler with what 0.
                    message.obj = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void getAllFamily(final Context context, final String loginToken, final Handler handler) {

        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/family",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Both failure checks send what -1 after the toast.
                final String warningMessage = resources.getString(R.string.family_refresh_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                // Sorting the caregiver members happens only when a handler exists, just before
                // data is sent to it. Nothing is written to storage.
                if (handler != null) {
                    StorageInteractor storageInteractor = StorageInteractor.getInstance();
                    JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    storageInteractor.sortFamiliesMemberByUuidOrPhone(
                            storageInteractor.optCaregiverMembers(jsonObjectData));

                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void addFamily(final Context context, final String loginToken, final String account,
                          final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_family_add);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The account is sent URL-encoded as "phone".
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/family",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}},
                                new String[][]{
                                        {"phone", ConnectAssign.urlEncode(account)}
                                }
                                                    );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_family_add_failed);
                // Failures only toast; the handler gets nothing.
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void removeFamily(final Context context, final String loginToken,
                             final String familyUuid, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_family_remove);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // A DELETE with the family uuid in the path.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(
                                "https://production.tallavo.example/api/v1/family/" + familyUuid,
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_family_remove_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    // Both failure checks send what -1; success sends what 0.
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void getFamilySchedulesById(final Context context, final String loginToken,
                                       final String family, final String uuid,
                                       final Handler handler) {

        // A null context returns before any dialog is created.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();
        resources.getString(R.string.schedule_refresh);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/family/" + family + "/schedules",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final String warningMessage = resources.getString(
                        R.string.schedule_refresh_failed);
                // This method dismisses the dialog on each exit separately instead of at the top,
                // because it also writes storage before dismissing on success.
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    ConnectEvent.this.progressDialog.dismiss();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    ConnectEvent.this.progressDialog.dismiss();
                    return;
                }

                JSONArray jsonArrayData = Utils.getJSONArrayInJO(jsonObjectResult, "data");
                StorageInteractor storageInteractor = StorageInteractor.getInstance();
                // If the uuid is in the list, the list shrinks to that one schedule: three
                // schedules with the match at index 1 become a one-item array. With no match the
                // whole list is kept.
                int index = storageInteractor.findPositionByUuid(jsonArrayData, uuid);
                if (index > -1) {
                    jsonArrayData = new JSONArray()
                            .put(jsonArrayData.optJSONObject(index));
                }

                // The family schedules are stored, and the same array goes to the handler as obj
                // with what 0.
                storageInteractor.writeFamilySchedulesSync(jsonArrayData);

                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonArrayData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void removeHealthTeam(final Context context, final String loginToken,
                                 final String contactUuid, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_caregiver_remove);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // A DELETE with the contact uuid in the path.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(
                                "https://production.tallavo.example/api/v1/contacts/" + contactUuid,
                                new String[][]{
                                        {"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}
                                }, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_caregiver_remove_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    // Both failures send what -1; success sends what 0.
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void addHealthTeam(final Context context, final String loginToken, final String account,
                              final boolean caregiver, final boolean notifiable,
                              final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // caregiver is sent as "can_receive" and notifiable as "can_access", each as
                // "true" or "false". The phone is URL-encoded.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/contacts",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}},
                                new String[][]{
                                        {"phone", ConnectAssign.urlEncode(account)},
                                        {"can_receive", String.valueOf(caregiver)},
                                        {"can_access", String.valueOf(notifiable)}
                                }
                                                    );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_caregiver_add_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                if (handler != null) {
                    JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    // If the server's data has no "permission" object, one is built from the
                    // top-level flags. optBoolean gives false for a missing flag, so
                    // {"can_receive":true} gains permission
                    // {"can_receive":true,"can_access":false}.
                    if (!jsonObjectData.has("permission")) {
                        try {
                            jsonObjectData.put("permission", new JSONObject()
                                    .put("can_receive", jsonObjectData.optBoolean("can_receive"))
                                    .put("can_access", jsonObjectData.optBoolean("can_access")));
                        } catch (Exception e) {
                        }
                    }

                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void reviewHealthTeam(final Context context, final String loginToken,
                                 final String contactUuid, final boolean caregiver,
                                 final boolean notifiable, final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_caregiver_update);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The review endpoint gets only the two permission flags and no phone.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(
                                "https://production.tallavo.example/api/v1/contacts/" + contactUuid + "/review",
                                "POST",
                                new String[][]{
                                        {"Authorization",
                                                UiHelpers.concatTwoStrings("Token token=", loginToken)},
                                        {"X-HTTP-Method-Override", "PATCH"}
                                }, new String[][]{
                                        {"can_receive", String.valueOf(caregiver)},
                                        {"can_access", String.valueOf(notifiable)}
                                }
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_caregiver_update_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                // what 0 means the code was 1; failures only toast.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void updateHealthTeam(final Context context, final String loginToken,
                                 final String contactAccount, final String contactUuid,
                                 final boolean caregiver, final boolean notifiable,
                                 final Handler handler) {

        final Resources resources = context.getResources();
        resources.getString(R.string.family_caregiver_update);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The same contact path as removeHealthTeam, with the phone and both flags and the
                // PATCH override.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(
                                "https://production.tallavo.example/api/v1/contacts/" + contactUuid,
                                "POST",
                                new String[][]{
                                        {"Authorization",
                                                UiHelpers.concatTwoStrings("Token token=", loginToken)},
                                        {"X-HTTP-Method-Override", "PATCH"},
                                }, new String[][]{
                                        {"phone", ConnectAssign.urlEncode(contactAccount)},
                                        {"can_receive", String.valueOf(caregiver)},
                                        {"can_access", String.valueOf(notifiable)}
                                }
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(
                        R.string.family_caregiver_update_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void getFamilyEatHistory(final Context context, final String loginToken,
                                    final String familyUuid,final String year,final String month,
                                    final Handler handler) {

        final Resources resources = context.getResources();

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // As in getAllEatHistory, year and month are concatenated unencoded, under the
                // family's path.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/family/" + familyUuid
                                        + "/dose_histories_with_adherence?year=" + year + "&month=" + month,
                                new String[][]{
                                        {"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}
                                }, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.history_refresh_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                // Nothing is stored; the data object goes straight to the handler.
                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");

                if (handler != null) {
                    Message message = Message.obtain(handler);
                    message.obj = jsonObjectData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void getProfile(final Context context, final String loginToken) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                // Uses the v2 profile endpoint with the legacy token header and the JWT bearer
                // header. There is no handler, so the only effect is the profile write below.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://api.tallavo.example/tallavo/v2/me",
                                new String[][]{{"Authorization",
                                        UiHelpers.concatTwoStrings("Token token=", loginToken), ""},
                                        {"X-Authorization2",UiHelpers.newBuilderWith("Bearer ").append(Storage.getJwtToken()).toString()}
                                }, null
                        );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Failures at either check return silently.
                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);

                if (statusCode != 1) {
                    return;
                }

                StorageInteractor.getInstance().writeProfileSync(
                        Utils.getJSONObjectInJO(jsonObjectResult, "data"));
            }
        });
    }

    @Override
    public void getAllPillStock(final Context context, final String loginToken,
                                final Handler handler) {

        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/pill_stock")
                .get()
                .build();

        // Parsing, display and handler replies for the stock list are handled by
        // RefillArrayCallback.
        httpClient.newCall(request).enqueue(new RefillArrayCallback(this, context, handler, resources));
    }

    @Override
    public void refillPillStockByPillStockID(final Context context, final String loginToken,
                                             final String pillStockUuid, final String quantity,
                                             final Handler handler) {

        final Resources resources = context.getResources();
        // The pill stock uuid is appended to the refill path as given.
        final String url = UiHelpers.concatTwoStrings(
                "https://production.tallavo.example/api/v1/pill_stock/refill/", pillStockUuid);
        final FormBody formBody = new FormBody.Builder()
                .add("quantity", quantity)
                .build();

        // OkHttp supports PATCH directly, so no override header is needed here, unlike the
        // HttpURLConnection requests.
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url(url)
                .patch(formBody)
                .build();

        httpClient.newCall(request).enqueue(new RefillObjectCallback(this, context, resources, handler));
    }

    @Override
    public void updatePillStockDataForPillStockID(final Context context, final String loginToken,
                                                  final String pillStockId, final String duration,
                                                  final String isRemindRefill,
                                                  final String lowStockLevel,
                                                  final Handler handler) {

        final Resources resources = context.getResources();
        final String url = UiHelpers.concatTwoStrings("https://production.tallavo.example/api/v1/pill_stock/",
                pillStockId);
        FormBody.Builder builder = new FormBody.Builder();

        // Null arguments are left out of the body, so only changed fields are sent: duration "30"
        // with the other two null gives a body with only duration.
        if (duration != null) {
            builder.add("duration", duration);
        }
        if (isRemindRefill != null) {
            builder.add("is_remind_refill", isRemindRefill);
        }
        if (lowStockLevel != null) {
            builder.add("low_stock_level", lowStockLevel);
        }

        final FormBody formBody = builder.build();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url(url)
                .patch(formBody)
                .build();

        httpClient.newCall(request).enqueue(new UpdatePillStockDataCallback(this, context, resources, handler));
    }

    @Override
    public void updateDoseHistoryForDoseHistoryID(final Context context, final String loginToken,
                                                  final String doseHistoryUuid, final String status,
                                                  final Handler handler) {

        final Resources resources = context.getResources();
        final String url = UiHelpers.concatTwoStrings("https://production.tallavo.example/api/v1/dose_histories/",
                doseHistoryUuid);

        FormBody.Builder builder = new FormBody.Builder();
        // A null status gives an empty PATCH body.
        if (status != null) {
            builder.add("status", status);
        }

        final FormBody formBody = builder.build();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url(url)
                .patch(formBody)
                .build();

        // Outcome handling is in DoseHistoryUpdateCallback.
        httpClient.newCall(request).enqueue(new DoseHistoryUpdateCallback(this, context, resources, handler));
    }

    @Override
    public void getAllNotifications(final Context context,
                                    final String loginToken) {

        // A null context returns; this method takes no handler.
        if (context == null) {
            return;
        }

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(
                                "https://production.tallavo.example/api/v1/notifications",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}}, null
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                // Only the presence of "success" is checked, not its value. A response without it
                // leaves stored notifications unchanged.
                if (!jsonObjectResult.has("success")) {
                    return;
                }

                final JSONArray jsonArrayData = Utils.getJSONArrayInJO(jsonObjectResult,
                        "notifications");
                final int length = jsonArrayData.length();
                for (int idx = 0 ; idx < length ; idx++) {
                    final JSONObject jsonObject = jsonArrayData.optJSONObject(idx);
                    if (jsonObject == null) {
                        continue;
                    }
                    // Each notification's "schedule" object becomes the array entry, with the rest
                    // of the notification placed under "member". {"id":1,"schedule":{"name":"A"}}
                    // becomes {"name":"A","member":{"id":1}}. If there is no schedule, put on null
                    // throws, the catch skips it, and the entry stays without its schedule key.
                    final JSONObject jsonObjectSchedule = (JSONObject) jsonObject.remove("schedule");
                    try {
                        jsonObjectSchedule.put("member", jsonObject);
                        jsonArrayData.put(idx, jsonObjectSchedule);
                    } catch (Exception e) {
                    }
                }


                // The rebuilt array is stored as the family notifications.
                StorageInteractor.getInstance().writeFamilyNotificationsSync(jsonArrayData);
            }
        });
    }

    @Override
    public void getDrugKeywordSearchResults(final Context context, final String loginToken, final String keyword,
                                            final Handler handler) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                // A POST carrying the URL-encoded keyword as "name".
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/drugs",
                                new String[][]{
                                        {"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}
                                },
                                new String[][]{
                                        {"name", ConnectAssign.urlEncode(keyword)}
                                }
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // Connection and status failures return silently; the handler gets nothing.
                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                if (statusCode != 1) {
                    return;
                }

                if (handler != null) {
                    final JSONArray jsonArrayData = Utils.getJSONArrayInJO(jsonObjectResult, "data");
                    final int length = jsonArrayData.length();
                    // Copies each array element as a string: ["A","B"] becomes {"A","B"}. A
                    // non-string element becomes its JSON text.
                    final String[] data = new String[length];
                    for (int idx = 0 ; idx < length ; idx++) {
                        data[idx] = jsonArrayData.optString(idx);
                    }

                    Message message = Message.obtain(handler);
                    message.obj = data;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void getDrugDetail(final Context context, final String loginToken, final String keyword,
                              final Handler handler) {

        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/drugs/detail",
                                new String[][]{
                                        {"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}
                                },
                                new String[][]{
                                        {"name", ConnectAssign.urlEncode(keyword)}
                                }
                               );

                return UiHelpers.connectAndGetMessage(context,httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                // A failed connection sends what -2.
                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-2);
                    }
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                if (statusCode != 1) {
                    if (handler != null) {
                        // A code of 10000 sends what 0 with no obj and other codes send what -1,
                        // so a caller can tell 10000 from a real result only by the missing obj.
                        handler.sendEmptyMessage(statusCode == 10000 ? 0 : -1);
                    }
                    return;
                }

                if (handler != null) {

                    Message message = Message.obtain(handler);
                    JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    // When the description still has content after trimAndMergeLines, the text is
                    // description, a blank line, warnings and a final newline. Otherwise only the
                    // warnings are sent.
                    if (Utils.trimAndMergeLines(jsonObjectData.optString("description")).length() > 0) {
                        message.obj = jsonObjectData.optString("description") + "\n\n"
                                + jsonObjectData.optString("warnings") + "\n";
                    } else {
                        message.obj = jsonObjectData.optString("warnings");
                    }

                    handler.sendMessage(message);
                }
            }
        });
    }


    @Override
    public void getFdaDrugByKeyword(final Context context,final String token, final String keyword, final Handler handler) {
        // A null context returns without notifying the handler.
        if (context == null) {
            return;
        }
        // addQueryParameter percent-encodes the keyword, so characters such as '&' or '=' stay
        // inside the value.
        HttpUrl url = HttpUrl.parse("https://production.tallavo.example/api/v1/fda_drugs").newBuilder()
                .addQueryParameter("name", keyword).build();
        final Request request = new Request.Builder()
                .header("Authorization","Token token="+token)
                .url(url)
                .get()
                .build();
        // StringArrayCallback turns the result into strings for the handler.
        httpClient.newCall(request).enqueue(new StringArrayCallback(this, context, handler));
    }


    @Override
    public void getFdaDrugDetailByNDC(final Context context,final String token, final String ndc, final Handler handler) {
        if (context == null) {
            return;
        }
        // Same endpoint as the keyword search, queried by "ndc" instead of "name".
        HttpUrl url = HttpUrl.parse("https://production.tallavo.example/api/v1/fda_drugs").newBuilder()
                .addQueryParameter("ndc", ndc).build();
        final Request request = new Request.Builder()
                .header("Authorization","Token token="+token)
                .url(url)
                .get()
                .build();
        httpClient.newCall(request).enqueue(new FdaDrugNdcCallback(this, context, handler));
    }


    @Override
    public void getFdaDrugDetailBySKU(final Context context,final String token, final String SKU, final Handler handler) {
        if (context == null) {
            return;
        }
        // Same endpoint queried by "sku".
        HttpUrl url = HttpUrl.parse("https://production.tallavo.example/api/v1/fda_drugs").newBuilder()
                .addQueryParameter("sku", SKU).build();
        final Request request = new Request.Builder()
                .header("Authorization","Token token="+token)
                .url(url)
                .get()
                .build();
        httpClient.newCall(request).enqueue(new FdaDrugSkuCallback(this, context, handler));
    }

    @Override
    public void getFdaDrugDetailByRXCUI(final Context context,final String token, final String RXCUI, final Handler handler) {
        if (context == null) {
            return;
        }
        // Same endpoint queried by "rxcui".
        HttpUrl url = HttpUrl.parse("https://production.tallavo.example/api/v1/fda_drugs").newBuilder()
                .addQueryParameter("rxcui", RXCUI).build();
        final Request request = new Request.Builder()
                .header("Authorization","Token token="+token)
                .url(url)
                .get()
                .build();
        httpClient.newCall(request).enqueue(new FdaDrugRxcuiCallback(this, context, handler));
    }

    @Override
    public void getFdaDrugDetailByDSLDID(final Context context,final String token, final String DSLDID, final Handler handler) {
        if (context == null) {
            return;
        }
        // Same endpoint queried by "dsld_id".
        HttpUrl url = HttpUrl.parse("https://production.tallavo.example/api/v1/fda_drugs").newBuilder()
                .addQueryParameter("dsld_id", DSLDID).build();
        final Request request = new Request.Builder()
                .header("Authorization","Token token="+token)
                .url(url)
                .get()
                .build();
        httpClient.newCall(request).enqueue(new FdaDrugDsldCallback(this, context, handler));
    }


    @Override
    public void getFdaDrugDetailByDrugId(final Context context,final String token, final String drugID, final Handler handler) {
        if (context == null) {
            return;
        }
        // Here the id goes into the path by plain concatenation, not through HttpUrl.
        String url = UiHelpers.concatTwoStrings("https://production.tallavo.example/api/v1/fda_drugs/", drugID);
        final Request request = new Request.Builder()
                .header("Authorization", "Token token="+token)
                .url(url)
                .get()
                .build();
        httpClient.newCall(request).enqueue(new JsonObjectCallback(this, context, handler));
    }

    @Override
    public void updateUserSettings(final Context context, final String token,
                                   final String hasSound, final String ringTongName, final String useTallavoLed,
                                   final String useWrongPillAlert, final String canNotify,
                                   final Handler handler) {
        FormBody.Builder builder = new FormBody.Builder();
        // Every argument must be non-null, since length() is called on each. An empty string
        // leaves that setting out of the body. For example, ("true", "", "false", "", "") sends
        // only has_sound and use_tallavo_led.
        if (hasSound.length() > 0) {
            builder.add("has_sound", hasSound);
        }
        if (ringTongName.length() > 0) {
            builder.add("ringtone_name", ringTongName);
        }
        if (useTallavoLed.length() > 0) {
            builder.add("use_tallavo_led", useTallavoLed);
        }
        if (useWrongPillAlert.length() > 0) {
            builder.add("use_wrong_pill_alert", useWrongPillAlert);
        }
        if (canNotify.length() > 0) {
            builder.add("can_notify", canNotify);
        }
        FormBody formBody = builder.build();

        // The form body is sent with PATCH to the user settings endpoint.
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + token)
                .url("https://production.tallavo.example/api/v1/user_setting")
                .patch(formBody)
                .build();
        // The callback gets all five values as passed, including empty ones.
        httpClient.newCall(request).enqueue(
                new UserSettingsSaveCallback(this, context, handler, hasSound, ringTongName,
                        useTallavoLed, useWrongPillAlert, canNotify));
    }

    @Override
    public void getUserSettings(final Context context, final String token, final Handler handler) {
        if (context == null) {
            return;
        }
        context.getResources();
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + token)
                .url("https://production.tallavo.example/api/v1/user_setting")
                .get()
                .build();
        // ObjectDataCallback handles the response and the handler.
        httpClient.newCall(request).enqueue(new ObjectDataCallback(this, context, handler));
    }

    @Override
    public void sendSelfWrongPill(final Context context, final String token, final String uuid,
                                  final String openTime, final Handler handler) {
        context.getResources();
        // The schedule uuid is placed in the path, and the open time is the only form field.
        String url = "https://production.tallavo.example/api/v1/schedules/" + uuid + "/wrong_pill";
        FormBody formBody = new FormBody.Builder()
                .add("open_time", openTime)
                .build();
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + token)
                .url(url)
                .post(formBody)
                .build();
        // The callback gets the uuid and open time as well as the handler.
        httpClient.newCall(request)
                .enqueue(new WrongPillRecordCallback(this, context, handler, uuid, openTime));
    }

    @Override
    public void addPhone(final Context context, final String loginToken, final String pushToken) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                setConnectionType(1);

                TrafficStats.setThreadStatsTag(10000);

                // Registers the push token with model, os and app version. The token and model are
                // URL-encoded; the version name is not.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(
                                "https://production.tallavo.example/api/v1/phones",
                                new String[][]{{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken)}},
                                new String[][]{
                                        {"push_token", ConnectAssign.urlEncode(pushToken)},
                                        {"model", ConnectAssign.urlEncode(Global.getDeviceInfo())},
                                        {"os", "android"},
                                        {"app_version", Utils.getVersionName(context.getApplicationContext())}
                                });

                return UiHelpers.connectAndGetMessage(context, httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) != 1) {
                    return;
                }

                // The token is stored only after a status of 1, so a failed call leaves the
                // previously stored token in place.
                StorageInteractor.getInstance().writeFCMTokenSync(pushToken);
            }
        });
    }

    @Override
    public void deleteAccount(final Context context, final String loginToken, final Handler handler) {

        final Resources resources = context.getResources();
        // A DELETE on the profile with only the legacy token header.
        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/profile")
                .delete()
                .build();

        progressDialog = Global.getProgressDialog(context, resources);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // As in addAudio, the failure path requires an Activity context and sends what 0.
                ConnectEvent.this.progressDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ConnectEvent.this.progressDialog.dismiss();

                final String jsonResult = response.body().string();
                JSONObject jsonObjectResult = null;
                try {
                    jsonObjectResult = new JSONObject(jsonResult);
                } catch (JSONException e) {
                }

                // Local account data is cleared only when the code is 1. Any other code sends
                // nothing to the handler.
                if (Utils.getJSONObjectInJO(jsonObjectResult, "status").optInt("code") == 1) {
                    StorageInteractor storageInteractor = StorageInteractor.getInstance();
                    storageInteractor.deleteFamilySchedulesAsync(null);
                    storageInteractor.deleteReadedFamilyItemsAsync(null);
                    storageInteractor.deleteLoginAccountAsync(null);
                    storageInteractor.deleteLoginTokenAsync(null);

                    if (handler != null) {
                        // what 1 means the account was deleted and the local deletions were
                        // started.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        });
    }

    @Override
    public void deleteDevice(final Context context, final String loginToken, final String uuid,
                             final Handler handler) {

        final Resources resources = context.getResources();
        // The title is shared by both dialogs below.
        final String warningTitle = resources.getString(R.string.tallavo_remove);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                return ConnectAssign.deleteDevice(context, loginToken, uuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                StorageInteractor storageInteractor = StorageInteractor.getInstance();

                final String warningMessage = resources.getString(R.string.tallavo_remove_failed);
                // The dialog path here does not parse ApiError, so a failure appends the
                // connection-failed text.
                if (!ConnectEvent.this.handleMessage(context, msg, warningTitle, warningMessage, "dialog")) {
                    // Casts msg.obj to a ConnectionResult. A 404 means the device is gone on the
                    // server, so its local copy and related data are removed and the handler gets
                    // what -1. Other failures send nothing.
                    if (((NetworkAccess.ConnectionResult) msg.obj).getStatusMessage().endsWith("404")) {
                        storageInteractor.deleteDeviceSaveByIdAndRelatedDataSync(uuid, false);
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                    // Both failure exits dismiss the dialog here, since this method has no single
                    // dismiss at the top.
                    ConnectEvent.this.progressDialog.dismiss();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    ConnectEvent.this.progressDialog.dismiss();
                    return;
                }

                // A confirmed delete removes the device and its related data before the handler
                // gets what 0.
                storageInteractor.deleteDeviceSaveByIdAndRelatedDataSync(uuid, false);
                ConnectEvent.this.progressDialog.dismiss();

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void openChamberHistory(final Context context, final String loginToken, final long openTimeMillis,
                                   final String number, final String deviceUuid) {

        ConnectManager.connection(new ConnectManager.ConnectSettingSyncEnd(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                // Chamber "0" is reported as chamber "7"
                final String chamber = number.equals("0") ? "7" : number;
                // The open time is sent in whole seconds, as in addEatHistory.
                return ConnectAssign.openChamberHistory(context, loginToken,
                        String.valueOf(openTimeMillis / 1000L), chamber, deviceUuid);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                final Runnable saveLocal = new Runnable() {

                    @Override
                    public void run() {

                        StorageInteractor storageInteractor = StorageInteractor.getInstance();
                        try {
                            // The stored record applies the same "0" to "7" mapping as the
                            // request, so a replay through FLAG_ADD_DEVICE_PUSH_HISTORY sends the
                            // same chamber.
                            final String chamber = number.equals("0") ? "7" : number;
                            storageInteractor.writeDevicePushHistorySync(storageInteractor
                                    .readDevicePushHistorySync().put(new JSONObject()
                                            .put("device_id", deviceUuid)
                                            .put("open_time", openTimeMillis / 1000L)
                                            .put("number", chamber)));
                        } catch (Exception e) {
                        }
                    }
                };

                // A failed connection stores the record for replay.
                if (!ConnectEvent.checkMessage(ConnectEvent.this, context, msg)) {
                    saveLocal.run();
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                final int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                // Codes 1 and 7005 both count as recorded; any other code stores the record
                // locally.
                if (statusCode != 1 && statusCode != 7005) {
                    saveLocal.run();
                }
            }
        });
    }

    @Override
    public void passwordChange(final Context context, final String loginToken, final String password,
                               final Handler handler) {

        final Resources resources = context.getResources();
        final String warningTitle = resources.getString(R.string.password_change);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // The legacy token plus the JWT bearer header, as in getProfile and logout.
                String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", loginToken), ""},
                        {"X-Authorization2", UiHelpers.newBuilderWith("Bearer ").append(Storage.getJwtToken()).toString()}};
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("password", password);
                } catch (JSONException e) {
                }

                // The new password is the only field of the JSON body.
                return UiHelpers.connectAndGetMessage(context, NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentJSONPost(
                                "https://api.tallavo.example/tallavo/v2/resetpassword",
                                headers, jsonObject.toString()));
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.password_change_failed);
                // Uses the dialog display without ApiError parsing, unlike the login and sign-up
                // paths.
                if (!ConnectEvent.this.handleMessage(context, msg, warningTitle, warningMessage, "dialog")) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithDialog(ConnectEvent.this, context, jsonObjectResult,
                        warningTitle, warningMessage) != 1) {
                    return;
                }

                // Success sends what 0; failures show a dialog and send nothing.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public void readFeed(final Context context, final String loginToken, final String feedUuid,
                         final Handler handler) {

        // A null context returns before any dialog is created.
        if (context == null) {
            return;
        }

        final Resources resources = context.getResources();
        resources.getString(R.string.home_feed_consume);

        progressDialog = Global.getProgressDialog(context, resources);
        ConnectManager.connection(new ConnectManager.ConnectSettingAsync(), new ConnectAssign() {

            @Override
            public Message onConnectionRequest() {

                TrafficStats.setThreadStatsTag(10000);

                // Marks the feed item as read with POST and the PATCH override; no body.
                HttpURLConnection httpURLConnection = NetworkAccess
                        .openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(
                                "https://production.tallavo.example/api/v1/feeds/" + feedUuid + "/read",
                                "POST",
                                new String[][]{
                                        {"Authorization",
                                                UiHelpers.concatTwoStrings("Token token=", loginToken)},
                                        {"X-HTTP-Method-Override", "PATCH"}
                                }, null);

                return UiHelpers.connectAndGetMessage(context, httpURLConnection);
            }

            @Override
            public void onConnectionResponse(Message msg) {

                ConnectEvent.this.progressDialog.dismiss();

                final String warningMessage = resources.getString(R.string.home_feed_consume_failed);
                if (!ConnectEvent.handleMessageWithToast(ConnectEvent.this, context, msg, warningMessage)) {
                    return;
                }

                final JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                if (ConnectEvent.checkStatusWithToast(ConnectEvent.this, context, jsonObjectResult,
                        warningMessage) != 1) {
                    return;
                }

                JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                if (handler != null) {
                    // The boolean "result" in data picks the code: true sends what 1, anything
                    // else what 0.
                    handler.sendEmptyMessage(jsonObjectData.optBoolean("result") ? 1 : 0);
                }
            }
        });
    }

    @Override
    public void sendDeviceAsync(final Context context, final Handler handler) {

        // The sync runs on a new thread so the caller is not blocked. The handler gets what 0 only
        // after sendDeviceSync returns.
        new Thread(new Runnable() {

            @Override
            public void run() {

                ConnectEvent.this.sendDeviceSync(context);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Synchronized on this instance, so it never overlaps sendScheduleAndPillAndEatHistorySync on
     * the shared instance.
     */
    @Override
    public synchronized void sendDeviceSync(final Context context) {

        if (context == null) {
            return;
        }

        final StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // The token is read once and used for every record in the batch.
        final String loginToken = storageInteractor.readLoginToken();
        storageInteractor.sendDevicesAllAndRelatedDataSync(new StorageInteractor.Task() {

            // FLAG_ADD_DEVICE, FLAG_UPDATE_DEVICE and FLAG_DELETE_DEVICE add, update and delete a
            // device; FLAG_ADD_DEVICE_PUSH_HISTORY sends a chamber open record
            @Override
            public Object assign(int type, Object item) {

                // Each stored record is a JSONObject. type tells which request to replay.
                JSONObject jsonObject = (JSONObject) item;
                switch (type) {
                    case StorageInteractor.Task.FLAG_ADD_DEVICE: {
                        Message msg = ConnectAssign.addDevice(context, loginToken,
                                storageInteractor.optLocalName(jsonObject), storageInteractor.optAddress(jsonObject),
                                storageInteractor.optName(jsonObject),
                                storageInteractor.optFirmwareVersion(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        // The data object is returned on a code of 1; any other result falls
                        // through to null. What storage does with either is decided by
                        // sendDevicesAllAndRelatedDataSync.
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_UPDATE_DEVICE: {
                        Message msg = ConnectAssign.updateDevice(context, loginToken,
                                storageInteractor.optUuid(jsonObject), storageInteractor.optAddress(jsonObject),
                                storageInteractor.optName(jsonObject),
                                storageInteractor.optFirmwareVersion(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_DELETE_DEVICE: {
                        Message msg = ConnectAssign.deleteDevice(context, loginToken,
                                storageInteractor.optUuid(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        // A delete also counts as done when the server answered 404.
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1
                                || ((NetworkAccess.ConnectionResult) msg.obj).getStatusMessage().endsWith("404")) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_ADD_DEVICE_PUSH_HISTORY: {
                        Message msg = ConnectAssign.openChamberHistory(context, loginToken,
                                storageInteractor.optPushHistoryOpenTime(jsonObject),
                                storageInteractor.optPushHistoryNumber(jsonObject),
                                storageInteractor.optDeviceId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                        // As in openChamberHistory, codes 1 and 7005 both count as recorded.
                        if (statusCode == 1 || statusCode == 7005) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    default:
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public void sendScheduleAndPillAndEatHistoryAsync(final Context context, final Handler handler) {

        // Runs the schedule replay on a new thread. The handler gets what 0 once the replay
        // returns.
        new Thread(new Runnable() {

            @Override
            public void run() {

                ConnectEvent.this.sendScheduleAndPillAndEatHistorySync(context);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Shares the instance's lock with sendDeviceSync, so the two replays run one after the other.
     */
    @Override
    public synchronized void sendScheduleAndPillAndEatHistorySync(final Context context) {

        if (context == null) {
            return;
        }

        final StorageInteractor storageInteractor = StorageInteractor.getInstance();
        final String loginToken = storageInteractor.readLoginToken();
        storageInteractor.sendSchedulesAllAndRelatedDataSync(new StorageInteractor.Task() {

            // FLAG_ADD_SCHEDULE, FLAG_UPDATE_SCHEDULE and FLAG_DELETE_SCHEDULE add, update and
            // delete a schedule, the _SCHEDULE_PILL flags do the same for a pill, and
            // FLAG_ADD_SCHEDULE_EAT_HISTORY sends an eat record
            @Override
            public Object assign(int type, Object item) {

                JSONObject jsonObject = (JSONObject) item;
                switch (type) {
                    case StorageInteractor.Task.FLAG_ADD_SCHEDULE: {
                        Message msg = ConnectAssign.addSchedule(context, loginToken,
                                storageInteractor.optName(jsonObject), storageInteractor.optScheduleTime(jsonObject),
                                storageInteractor.optPeriod(jsonObject), storageInteractor.optWeekday(jsonObject),
                                storageInteractor.optDeviceId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            ScheduleService.Companion companion = ScheduleService.Companion;
                            // A replayed add first passes the full result to
                            // serviceCancelSchedule, then passes the new data to
                            // serviceSetSchedule. The service thus works from the server's copy of
                            // the schedule.
                            companion.serviceCancelSchedule(context, jsonObjectResult);
                            JSONObject jsonObjectData = Utils.getJSONObjectInJO(
                                    ConnectEvent.parseResultJson(ConnectEvent.this, msg), "data");
                            companion.serviceSetSchedule(context, jsonObjectData);
                            return jsonObjectData;
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_UPDATE_SCHEDULE: {
                        Message msg = ConnectAssign.updateSchedule(context, loginToken,
                                storageInteractor.optUuid(jsonObject), storageInteractor.optName(jsonObject),
                                storageInteractor.optScheduleTime(jsonObject), storageInteractor.optPeriod(jsonObject),
                                storageInteractor.optWeekday(jsonObject), storageInteractor.optDeviceId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_DELETE_SCHEDULE: {
                        Message msg = ConnectAssign.deleteSchedule(context, loginToken,
                                storageInteractor.optUuid(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        // A failed delete is accepted when the server answered 404; any other
                        // non-1 result returns null.
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) != 1
                                && !((NetworkAccess.ConnectionResult) msg.obj).getStatusMessage()
                                .endsWith("404")) {
                            break;
                        }
                        return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    }
                    case StorageInteractor.Task.FLAG_ADD_SCHEDULE_PILL: {
                        Message msg = ConnectAssign.addSchedulePill(context, loginToken,
                                storageInteractor.optName(jsonObject), storageInteractor.optAmount(jsonObject),
                                storageInteractor.optTotal(jsonObject), storageInteractor.optInformation(jsonObject),
                                storageInteractor.optScheduleId(jsonObject), storageInteractor.optDrugId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_UPDATE_SCHEDULE_PILL: {
                        Message msg = ConnectAssign.updateSchedulePill(context, loginToken,
                                storageInteractor.optUuid(jsonObject), storageInteractor.optName(jsonObject),
                                storageInteractor.optAmount(jsonObject), storageInteractor.optTotal(jsonObject),
                                storageInteractor.optInformation(jsonObject),
                                storageInteractor.optScheduleId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) == 1) {
                            return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                        }
                        break;
                    }
                    case StorageInteractor.Task.FLAG_DELETE_SCHEDULE_PILL: {
                        Message msg = ConnectAssign.deleteSchedulePill(context, loginToken,
                                storageInteractor.optUuid(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        // Same 404 rule as the schedule delete above.
                        if (ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult) != 1
                                && !((NetworkAccess.ConnectionResult) msg.obj).getStatusMessage()
                                .endsWith("404")) {
                            break;
                        }
                        return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    }
                    case StorageInteractor.Task.FLAG_ADD_SCHEDULE_EAT_HISTORY: {
                        Message msg = ConnectAssign.addEatHistory(context, loginToken,
                                storageInteractor.optEatHistoryStatus(jsonObject),
                                storageInteractor.optEatHistoryLogTime(jsonObject),
                                storageInteractor.optEatHistoryScheduleTime(jsonObject),
                                storageInteractor.optScheduleId(jsonObject), storageInteractor.optDeviceId(jsonObject));
                        JSONObject jsonObjectResult = ConnectEvent.parseResultJson(ConnectEvent.this, msg);
                        int statusCode = ConnectEvent.getStatusCode(ConnectEvent.this, jsonObjectResult);
                        // Codes 1 and 7001 both count as recorded, matching addEatHistory.
                        if (statusCode != 1 && statusCode != 7001) {
                            break;
                        }
                        return Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    }
                    default:
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public void sendUnSyncSelfWrongPillAsync(final Context context, final Handler handler) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                ConnectEvent connectEvent = ConnectEvent.this;
                if (context != null) {
                    StorageInteractor storageInteractor = StorageInteractor.getInstance();
                    String loginToken = storageInteractor.readLoginToken();
                    JSONArray jsonArray = storageInteractor.readSelfWrongPillLocalSync();
                    JSONObject jsonObject = null;
                    // Each locally stored wrong-pill record is sent once per run.
                    for (int idx = 0; idx < jsonArray.length(); idx++) {
                        try {
                            jsonObject = jsonArray.getJSONObject(idx);
                        } catch (JSONException e) {
                        }
                        // Each reply arrives on the main looper in a DeleteWrongPillHandler
                        // holding that record, so the record is handled when its own reply comes
                        // back.
                        ConnectEvent.getInstance()
                                .sendSelfWrongPill(context, loginToken, storageInteractor.optScheduleId(jsonObject),
                                        storageInteractor.optPushHistoryOpenTime(jsonObject),
                                        new Handler(context.getMainLooper(),
                                                new DeleteWrongPillHandler(connectEvent, storageInteractor, jsonObject)));
                    }
                }
                // The calls are only enqueued, so what 0 is sent before their replies arrive.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    public void sendUnSyncUserSettingsAsync(final Context context, final Handler handler) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                ConnectEvent connectEvent = ConnectEvent.this;
                if (context != null) {
                    StorageInteractor storageInteractor = StorageInteractor.getInstance();
                    String loginToken = storageInteractor.readLoginToken();
                    JSONObject jsonObject = storageInteractor.readUserSettingLocalSync();
                    // An empty stored settings object means there is nothing to resend.
                    if (jsonObject.length() > 0) {
                        // String.valueOf turns each boolean setting into "true" or "false", which
                        // is never empty, so updateUserSettings sends all four. Only the ring tone
                        // name can be left out, when it is empty. The reply goes to a NoOpHandler.
                        ConnectEvent.getInstance()
                                .updateUserSettings(context, loginToken,
                                        String.valueOf(storageInteractor.optUserSettingHas_Sound(jsonObject)),
                                        storageInteractor.optUserSettingRing_Tong_Name(jsonObject),
                                        String.valueOf(storageInteractor.optUserSettingUse_Tallavo_Led(jsonObject)),
                                        String.valueOf(storageInteractor.optUserSettingUse_Wrong_Pill_Alert(jsonObject)),
                                        String.valueOf(storageInteractor.optUserSettingCan_Notify(jsonObject)),
                                        new Handler(context.getMainLooper(), new NoOpHandler(connectEvent)));
                    }
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    public void uploadAvatar(final Context context, final String loginToken, final File avatar,
                             final Handler handler) {

        final Resources resources = context.getResources();
        // The image is sent under "avatar" with file name "avatar" and type image/jpeg.
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", "avatar", RequestBody.create(avatar, MediaType.parse("image/jpeg")))
                .build();

        final Request request = new Request.Builder()
                .header("Authorization", "Token token=" + loginToken)
                .url("https://production.tallavo.example/api/v1/avatar")
                .post(requestBody)
                .build();

        progressDialog = Global.getProgressDialog(context, resources);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // The failure path again needs an Activity context and sends what 0.
                ConnectEvent.this.progressDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ConnectEvent.this.progressDialog.dismiss();

                final String jsonResult = response.body().string();
                // The avatar file is deleted once any response arrives, whatever its status.
                avatar.delete();
                JSONObject jsonObjectResult = null;
                try {
                    jsonObjectResult = new JSONObject(jsonResult);
                } catch (JSONException e) {
                }
                final int status = Utils.getJSONObjectInJO(jsonObjectResult, "status").optInt("code");
                // Only a code of 1 stores the returned profile data.
                if (status == 1) {
                    JSONObject jsonObjectData = Utils.getJSONObjectInJO(jsonObjectResult, "data");
                    StorageInteractor.getInstance().writeProfileSync(jsonObjectData);
                }

                if (handler != null) {
                    // The status code is sent as what, as in addAudio, so 1 means the avatar and
                    // profile were updated.
                    handler.sendEmptyMessage(status);
                }
            }
        });
    }
}
