// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class Utils {

    /** Text sizes on screens that are not "fill screen" (see DisplayUtils.isFillScreen) are scaled by this. */
    private static final float SMALL_SCREEN_TEXT_SCALE = 0.85f;

    private static Toast sToast;

    private Utils() {
    }

    // ---- JSON ----

    /** Parses text as a JSONObject; null or invalid text gives an empty object. */
    public static JSONObject newJSONObject(String text) {
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Parses text as a JSONArray; null or invalid text gives an empty array. */
    public static JSONArray newJSONArray(String text) {
        if (text == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The object under key, or an empty (detached) object when it is missing or not an object. */
    public static JSONObject getJSONObjectInJO(JSONObject jsonObject, String key) {
        JSONObject value = jsonObject == null ? null : jsonObject.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /** The array under key, or an empty (detached) array when it is missing or not an array. */
    public static JSONArray getJSONArrayInJO(JSONObject jsonObject, String key) {
        JSONArray value = jsonObject == null ? null : jsonObject.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /** The object at index, or an empty (detached) object when out of range or not an object. */
    public static JSONObject getJSONObjectInJA(JSONArray jsonArray, int index) {
        JSONObject value = jsonArray == null ? null : jsonArray.optJSONObject(index);
        return value == null ? new JSONObject() : value;
    }

    /**
     * The list that backs the JSONArray, reached by reflection, so sorting it sorts the array in
     * place.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> reflectionJSONArrayToList(JSONArray jsonArray) {
        for (Field field : JSONArray.class.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                try {
                    return (List<Object>) field.get(jsonArray);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("JSONArray has no backing list");
    }

    // ---- strings ----

    public static String removeNull(String text) {
        return text == null ? "" : text;
    }

    /** Trims every line, drops empty lines and joins the rest with one space. */
    public static String trimAndMergeLines(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : text.split("\\r\\n|\\r|\\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Joins two symbol-separated lists (e.g. "1,3" and "3,5" with ","). When repeatable is false an
     * item already present is not added again ("1,3,5").
     */
    public static String getStringSymbolCombine(String first, String second, String symbol, boolean repeatable) {
        List<String> items = new ArrayList<>();
        for (String text : new String[]{first, second}) {
            if (text == null || text.length() == 0) {
                continue;
            }
            for (String item : text.split(java.util.regex.Pattern.quote(symbol))) {
                if (item.length() > 0) {
                    items.add(item);
                }
            }
        }
        Iterable<String> result = repeatable ? items : new LinkedHashSet<>(items);
        StringBuilder builder = new StringBuilder();
        for (String item : result) {
            if (builder.length() > 0) {
                builder.append(symbol);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /** Reads the whole stream as text and closes it. */
    public static String inputStreamToString(InputStream inputStream, Charset charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            inputStream.close();
        }
    }

    // ---- UI ----

    /** The size as given on a "fill screen" display, scaled down on a smaller one. */
    public static float getTextSize(float size, boolean isFillScreen) {
        return isFillScreen ? size : size * SMALL_SCREEN_TEXT_SCALE;
    }

    /** The resource id the theme attribute points to, or defaultResId when the theme has none. */
    public static int getAttributeResource(Context context, int attr, int defaultResId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true) && typedValue.resourceId != 0) {
            return typedValue.resourceId;
        }
        return defaultResId;
    }

    /** Shows text in a short toast, replacing the toast shown by the previous call. */
    public static void setToast(Context context, String text) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        sToast.show();
    }

    /** Shows or hides the soft keyboard for view. */
    public static void softInputSwitch(Context context, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Sets whether the window shows the soft keyboard when it gets focus. */
    public static void softInputSwitch(Window window, boolean show) {
        window.setSoftInputMode(show ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // ---- intents and apps ----

    /** Opens cls in a fresh task; the current task (e.g. the login screens) is cleared. */
    public static Intent getBackDifferentTaskIntent(Context context, Class<?> cls) {
        return new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** Goes back to cls in the current task, closing the activities above it. */
    public static Intent getBackTaskIntent(Context context, Class<?> cls) {
        return new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Starts the app the way the launcher does, bringing an existing task to the front. */
    public static Intent getLauncherIntent(Context context, Class<?> cls) {
        return new Intent(context, cls)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Starts intent when some app handles it, else shows noAppMessage; returns whether it started. */
    public static boolean callMatchApp(Context context, Intent intent, String noAppMessage) {
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            setToast(context, noAppMessage);
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---- permissions ----

    /** The permissions not yet granted, or null when all are granted. */
    public static String[] checkNeedRequestPermissions(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.isEmpty() ? null : missing.toArray(new String[0]);
    }

    /**
     * Requests the permissions that are not granted (all of them when onlyMissing is false) under
     * requestCode. Returns true when a request was made, so the caller waits for
     * onRequestPermissionsResult, and false when everything is already granted.
     */
    public static boolean requestPermissionsWaitResult(Activity activity, int requestCode, boolean onlyMissing, String... permissions) {
        String[] missing = checkNeedRequestPermissions(activity, permissions);
        if (missing == null) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, onlyMissing ? missing : permissions, requestCode);
        return true;
    }

    /** As above; the result arrives in the fragment's onRequestPermissionsResult. */
    @SuppressWarnings("deprecation")
    public static boolean requestPermissionsWaitResult(Fragment fragment, int requestCode, boolean onlyMissing, String... permissions) {
        String[] missing = checkNeedRequestPermissions(fragment.requireContext(), permissions);
        if (missing == null) {
            return false;
        }
        fragment.requestPermissions(onlyMissing ? missing : permissions, requestCode);
        return true;
    }

    // ---- SharedPreferences ----

    /** Stores value with the put method of its type (String, Integer, Long, Float, Boolean). */
    public static boolean writeSharedPreferencesCommitSync(SharedPreferences preferences, String key, Object value) {
        return put(preferences.edit(), key, value).commit();
    }

    /** As writeSharedPreferencesCommitSync, but written to disk in the background without a result. */
    public static void writeSharedPreferencesApplySync(SharedPreferences preferences, String key, Object value) {
        put(preferences.edit(), key, value).apply();
    }

    /** Commits on a background thread; handler (if any) then gets a message whose obj is the Boolean result. */
    public static void writeSharedPreferencesCommitAsync(final SharedPreferences preferences, final String key,
                                                         final Object value, final Handler handler) {
        // the new value is readable at once (the app reads it right after writing, e.g. the login token);
        // the disk write and the result follow in the background
        final SharedPreferences.Editor editor = put(preferences.edit(), key, value);
        editor.apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendResult(handler, editor.commit());
            }
        }).start();
    }

    public static boolean removeSharedPreferencesCommitSync(SharedPreferences preferences, String key) {
        return preferences.edit().remove(key).commit();
    }

    /** Commits on a background thread; handler (if any) then gets a message whose obj is the Boolean result. */
    public static void removeSharedPreferencesCommitAsync(final SharedPreferences preferences, final String key,
                                                          final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendResult(handler, removeSharedPreferencesCommitSync(preferences, key));
            }
        }).start();
    }

    /** Clears the named preferences file and deletes it from disk. */
    public static boolean clearAndDeleteSharedPreferencesFile(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.deleteSharedPreferences(name);
        }
        File file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
        return !file.exists() || file.delete();
    }

    private static SharedPreferences.Editor put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Integer) {
            return editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            return editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            return editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            return editor.putBoolean(key, (Boolean) value);
        }
        return editor.putString(key, value == null ? null : value.toString());
    }

    private static void sendResult(Handler handler, boolean result) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 0, result));
        }
    }
}
