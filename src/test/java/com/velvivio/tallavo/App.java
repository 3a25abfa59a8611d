package com.velvivio.tallavo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test host: starts the app as Android does (providers, Global, the LAUNCHER intent), moves from screen
 * to screen as the app asks, and waits for the server stand-in's answers (stubs/server, started by the build).
 */
public final class App {
    private App() {}

    /** Starts the app from the manifest's LAUNCHER intent and returns the screen it routes to. */
    public static Activity start() {
        Global app = (Global) RuntimeEnvironment.getApplication();
        shown.clear();
        // what the Android host does before the app's first screen: start the manifest's providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        shown.add(Robolectric.buildActivity(activityClass(launch), launch).setup());
        // the logo fades for 2.4 s before the router runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(0);
    }

    /** Screens opened so far; the host stops and destroys those that finish. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    /**
     * Signs in from the app's start as a user does (login screen, SMS code, Verification) with a US
     * number made of the given 7 digits, and returns Main. A number that is new to the server makes an account.
     */
    public static com.velvivio.tallavo.view.Main signIn(String sevenDigits) {
        return signInUs("555" + sevenDigits);
    }

    /** As signIn, with a US number of ten digits (screens that check numbers with libphonenumber want valid ones). */
    public static com.velvivio.tallavo.view.Main signInUs(String tenDigits) {
        newInstall();
        com.velvivio.tallavo.view.LoginActivity login = (com.velvivio.tallavo.view.LoginActivity) start();
        login.mBinding.edittextCountrynumber.setText("+1");
        login.mBinding.edittextNumber.setText(tenDigits);
        login.mBinding.login.performClick();
        com.velvivio.tallavo.view.Verification verification = (com.velvivio.tallavo.view.Verification) next(10);
        views(verification.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText(smsCode("+1" + tenDigits));
        verification.verifyButton.performClick();
        com.velvivio.tallavo.view.Main main = (com.velvivio.tallavo.view.Main) next(10);
        requestsDone();   // Main's start-up sync has answered, as before a user's first tap
        return main;
    }

    /**
     * A sign-in starts from a fresh install: the requests that an earlier test of this JVM left under way
     * are let finish (they would otherwise write into this test's storage), then the app's storage is emptied.
     */
    static void newInstall() {
        requestsDone();
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"Tallavo", "Schedule", "History", "Family", "Family_Count", "Family_Readed_Items",
                "User_Settings", "Self_Wrong_Pill", "Re_Login_Time", "Login_Token_Expired"}) {
            app.getSharedPreferences(name, android.content.Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /** Runs the main looper until the app's requests under way (OkHttp calls and the request library's workers) have finished. */
    static void requestsDone() {
        okhttp3.Dispatcher calls = com.velvivio.tallavo.model.connect.ConnectEvent.getInstance().httpClient.dispatcher();
        java.util.concurrent.ThreadPoolExecutor requests;
        try {
            java.lang.reflect.Field f = com.flyingwing.android.net.ConnectManager.class.getDeclaredField("EXECUTOR");
            f.setAccessible(true);
            requests = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitFor(15, () -> calls.runningCallsCount() + calls.queuedCallsCount() + requests.getActiveCount() == 0);
        settle(200);
    }

    /** Opens the next screen the app started, waiting up to the given seconds for it (0: must be there). */
    public static Activity next(int seconds) {
        Intent[] next = new Intent[1];
        waitFor(seconds, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (next[0] == null) fail("the app opened no screen");
        for (ActivityController<? extends Activity> c : new ArrayList<>(shown)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                shown.remove(c);
            }
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup();
        shown.add(c);
        return c.get();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds (network replies come from other threads). */
    public static boolean waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given milliseconds of wall time, letting background replies arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The newest SMS code the server stand-in "sent" to the number, read from its log. */
    public static String smsCode(String phone) {
        Matcher m = Pattern.compile("\\[SMS] to " + Pattern.quote(phone) + ": .*?(\\d{4})").matcher(serverLog());
        String code = null;
        while (m.find()) code = m.group(1);
        assertNotNull("no SMS code for " + phone, code);
        return code;
    }

    /** How many lines of the server stand-in's log (requests as "METHOD host/path -> status") start with the text. */
    public static int served(String lineStart) {
        int n = 0;
        for (String line : serverLog().split("\n")) if (line.startsWith(lineStart)) n++;
        return n;
    }

    private static String serverLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/stub-server/server.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the app's process in front of the user or in the background, as the activity manager reports it. */
    public static void foreground(boolean front) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.app.ActivityManager.RunningAppProcessInfo process =
                new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = front ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.Collections.singletonList(process));
    }

    /** Clicks the shown button with the text on the screen, as a user does once it has settled, and lets the app answer. */
    public static void click(Activity screen, String text) {
        settle(100);
        for (android.widget.Button b : views(screen.getWindow().getDecorView(), android.widget.Button.class))
            if (b.isShown() && b.getText().toString().equals(text)) { b.performClick(); settle(200); return; }
        throw new AssertionError("no button " + text + " on " + screen);
    }

    /** As waitFor, but the main looper's clock moves with wall time, so the app's delayed steps run. */
    public static boolean tick(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return condition.getAsBoolean();
    }

    /** A call to the production server with the signed-in account's token; see callAs. */
    public static org.json.JSONObject call(String method, String path, String... form) {
        return callAs(com.velvivio.tallavo.model.storage.StorageInteractor.getInstance().readLoginToken(), method, path, form);
    }

    /** A call to the production server (path under api/v1/, form fields as name, value pairs) that must succeed; returns its reply. */
    public static org.json.JSONObject callAs(String token, String method, String path, String... form) {
        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://production.tallavo.example/api/v1/" + path)
                .header("Authorization", "Token token=" + token)
                .method(method, method.equals("GET") ? null : body.build()).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            org.json.JSONObject reply = new org.json.JSONObject(response.body().string());
            if (reply.getJSONObject("status").getInt("code") != 1) throw new AssertionError(reply.toString());
            return reply;
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the network away as a phone without one has it: the platform reports no network (the
     * app's HttpURLConnection calls ask it) and no host name resolves (the app's OkHttp calls meet
     * that). Returns what brings it back.
     */
    public static Runnable offline(Activity screen) throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) screen.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        com.velvivio.tallavo.model.connect.ConnectEvent event = com.velvivio.tallavo.model.connect.ConnectEvent.getInstance();
        java.lang.reflect.Field client = com.velvivio.tallavo.model.connect.ConnectEvent.class.getField("httpClient");
        client.setAccessible(true);
        okhttp3.OkHttpClient withNetwork = event.httpClient;
        shadowOf(cm).setActiveNetworkInfo(null);
        client.set(event, withNetwork.newBuilder().connectionPool(new okhttp3.ConnectionPool())
                .dns(host -> { throw new java.net.UnknownHostException(host); }).build());
        return () -> {
            shadowOf(cm).setActiveNetworkInfo(network);
            try { client.set(event, withNetwork); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        };
    }

    /** The views of a type under a view, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
