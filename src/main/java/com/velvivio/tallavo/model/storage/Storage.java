/*
 * Stores the app's per-account data as JSON text in eleven SharedPreferences files and pushes
 * pending local changes out through a Task callback. The data covers devices, schedules and their
 * pills, schedule statuses, eat and push history, family data, flags, settings and tokens. Most
 * keys come from buildAccountSpKey with the login_account value read at call time, so every read
 * and write follows whichever account is stored at that moment. Devices and schedules keep a saved
 * list plus a separate local change list, marked by app_define_type values and app_define_ ids,
 * which combineLocalAddDeleteByKey, applyLocalDeleteByKey and the send*AllAndRelatedDataSync
 * methods consume. init must run before any accessor, including the static device and token
 * helpers, because every preference field starts out null.
 */
package com.velvivio.tallavo.model.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.flyingwing.android.util.Utils;
import com.google.gson.Gson;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.service.ScheduleService;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage extends StorageInteractor {
    /**
     * Backs readEatHistoryFromServerSync and the two writeEatHistoryFromServer methods under the
     * per-account key eat_history_from_server. Like every field below, it stays null until init
     * assigns it.
     */
    public SharedPreferences historyFromServerSharedPreferences;

    /**
     * Static so that the static helpers (getDevice, saveVitalsDevice, the JWT getters and savers)
     * can reach it without an instance. Each call to init overwrites it, and those helpers throw
     * NullPointerException if they are called before init has run once.
     */
    public static SharedPreferences baseSharedPreferences;
    /**
     * Holds two per-account arrays: the saved schedule list under schedules and the pending local
     * adds and deletes under schedules_local_add_delete.
     */
    public SharedPreferences scheduleSharedPreferences;
    /**
     * Holds the per-account device_pushed_history and schedule_eat_history arrays. Both are read
     * and rewritten whole by the methods that touch them.
     */
    public SharedPreferences historySharedPreferences;
    /**
     * Holds the per-account family_notifications and family_schedules arrays.
     */
    public SharedPreferences familySharedPreferences;
    /**
     * Holds one int per account under family_counts; it reads as 0 when nothing has been written.
     */
    public SharedPreferences familyCountSharedPreferences;
    /**
     * Holds the per-account family_readed_items array that deleteReadedFamilyItems* clear.
     */
    public SharedPreferences familyReadedItemsSharedPreferences;
    /**
     * Holds two per-account objects: user_settings, and a separate user_settings_local that has
     * its own read and write methods.
     */
    public SharedPreferences userSettingsSharedPreferences;
    /**
     * Holds the per-account self_wrong_pill_local_add array that the self wrong pill add and
     * delete methods rewrite whole.
     */
    public SharedPreferences selfWrongPillSharedPreferences;
    /**
     * Holds one long per account under re_login_time; it reads as 0 when unset.
     */
    public SharedPreferences reLoginTimeSharedPreferences;
    /**
     * Holds the per-account login_token_expired string. The login token itself lives in the base
     * file under a fixed key.
     */
    public SharedPreferences loginTokenExpiredSharedPreferences;

    /**
     * Returns the single instance from SingletonHolder. The holder class is only initialised on
     * first access, so the instance is created then without explicit locking. It is still unusable
     * until init(Context) has been called on it.
     */
    public static Storage getInstance() {
        return Storage.SingletonHolder.INSTANCE;
    }

    /**
     * Formats the hour and minute of the given time as HH:mm.
     */
    public static String formatTimeOfDay(Storage storage, long millisecond) {
        // Throws NullPointerException for a null storage. The text below depends only on
        // millisecond and the device's default time zone.
        Objects.requireNonNull(storage);
        // Calendar.getInstance uses the default time zone, so the same instant formats differently
        // on devices set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecond);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Each part is zero-padded by hand, so hour 7 and minute 5 give "07:05", and 13 and 45
        // give "13:45". The fixed width keeps string order equal to time order, which the time
        // comparison in sortScheduleByDeviceIdAndScheduleTime depends on.
        return (hour < 10 ? "0" + hour : String.valueOf(hour)) + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute));
    }

    /**
     * Opens the eleven preference files in private mode through the application context, so the
     * singleton holds no reference to a shorter-lived Context. Synchronized so two concurrent
     * calls do not interleave their assignments. Calling it again rebinds the same files by name.
     * Returns this so a caller can chain straight into the accessors.
     */
    @Override
    public synchronized StorageInteractor init(Context context) {
        baseSharedPreferences = context.getApplicationContext().getSharedPreferences("Tallavo", Context.MODE_PRIVATE);
        scheduleSharedPreferences = context.getApplicationContext().getSharedPreferences("Schedule", Context.MODE_PRIVATE);
        historySharedPreferences = context.getApplicationContext().getSharedPreferences("History", Context.MODE_PRIVATE);
        familySharedPreferences = context.getApplicationContext().getSharedPreferences("Family", Context.MODE_PRIVATE);
        familyCountSharedPreferences = context.getApplicationContext().getSharedPreferences("Family_Count", Context.MODE_PRIVATE);
        familyReadedItemsSharedPreferences = context.getApplicationContext().getSharedPreferences("Family_Readed_Items", Context.MODE_PRIVATE);
        userSettingsSharedPreferences = context.getApplicationContext().getSharedPreferences("User_Settings", Context.MODE_PRIVATE);
        selfWrongPillSharedPreferences = context.getApplicationContext().getSharedPreferences("Self_Wrong_Pill", Context.MODE_PRIVATE);
        reLoginTimeSharedPreferences =  context.getApplicationContext().getSharedPreferences("Re_Login_Time", Context.MODE_PRIVATE);
        loginTokenExpiredSharedPreferences =  context.getApplicationContext().getSharedPreferences("Login_Token_Expired", Context.MODE_PRIVATE);
        historyFromServerSharedPreferences =  context.getApplicationContext().getSharedPreferences("History_From_Server", Context.MODE_PRIVATE);
        return this;
    }

    /**
     * This getter and the ones below only return the fields assigned in init, so each returns null
     * before init has run.
     */
    @Override
    public SharedPreferences getBaseSharedPreferences() {
        return baseSharedPreferences;
    }

    @Override
    public SharedPreferences getFamilyCountSharedPreferences() {
        return familyCountSharedPreferences;
    }

    @Override
    public SharedPreferences getFamilyReadedItemsSharedPreferences() {
        return familyReadedItemsSharedPreferences;
    }

    @Override
    public SharedPreferences getFamilySharedPreferences() {
        return familySharedPreferences;
    }

    @Override
    public SharedPreferences getHistoryFromServerSharedPreferences() {
        return historyFromServerSharedPreferences;
    }

    @Override
    public SharedPreferences getHistorySharedPreferences() {
        return historySharedPreferences;
    }

    @Override
    public SharedPreferences getLoginTokenExpiredSharedPreferences() {
        return loginTokenExpiredSharedPreferences;
    }

    @Override
    public SharedPreferences getReLoginTimeSharedPreferences() {
        return reLoginTimeSharedPreferences;
    }

    @Override
    public SharedPreferences getScheduleSharedPreferences() {
        return scheduleSharedPreferences;
    }

    @Override
    public SharedPreferences getSelfWrongPillSharedPreferences() {
        return selfWrongPillSharedPreferences;
    }

    @Override
    public SharedPreferences getUserSettingsSharedPreferences() {
        return userSettingsSharedPreferences;
    }

    /**
     * Builds the composite key used for every per-account entry. Account "user1" with spKey
     * "devices" gives "login_account:user1,spKey:devices". The account part is whatever the caller
     * passes, so data read or written with no stored account uses a key with nothing between the
     * colon and the comma.
     */
    public final String buildAccountSpKey(String accountString, String spKey) {
        return "login_account" + ":" +
                accountString +
                "," +
                "spKey" +
                ":" +
                spKey;
    }

    /**
     * Builds the device list of one account from the saved array (key devices) and the local
     * change array (key devices_local_add_delete). When includeLocalAdd is set, the saved list is
     * combined with the local changes by uuid. With only includeLocalDelete, local deletes are
     * taken out of the saved list. With neither flag, local deletes are taken out of
     * jsonArrayLoadFromServer, which only that branch reads.
     */
    public final JSONArray mergeDevicesFromPreferences(SharedPreferences sharedPreferences, String sessionAccount, JSONArray jsonArrayLoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        // A missing key reads as "[]", the text of an empty array, so an account with no stored
        // devices goes through the merge rather than returning early.
        JSONArray jsonArrayOfSPSave = Utils.newJSONArray(sharedPreferences.getString(buildAccountSpKey(sessionAccount, "devices"), "[]"));
        JSONArray jsonArrayOfSPLocal = Utils.newJSONArray(sharedPreferences.getString(buildAccountSpKey(sessionAccount, "devices_local_add_delete"), "[]"));

        if (includeLocalAdd) {
            if (includeLocalDelete) {
                return combineLocalAddDeleteByKey(jsonArrayOfSPSave, jsonArrayOfSPLocal, "uuid");
            } else {
                return combineLocalAddDeleteByKey(jsonArrayOfSPSave, jsonArrayOfSPLocal, "uuid");
            }
        } else if (includeLocalDelete) {
            // applyLocalDeleteByKey changes a non-empty display array in place, so the array
            // returned here is the one just read from preferences, minus the deleted entries.
            return applyLocalDeleteByKey(jsonArrayOfSPLocal, jsonArrayOfSPSave, "uuid");
        } else {
            // The caller's server array is changed in place when it is non-empty, so the caller
            // sees its own argument lose the locally deleted uuids.
            return applyLocalDeleteByKey(jsonArrayOfSPLocal, jsonArrayLoadFromServer, "uuid");
        }
    }

    /**
     * Schedule counterpart of mergeDevicesFromPreferences, using the schedules and
     * schedules_local_add_delete keys. The file it reads is whichever one the caller passes;
     * readSchedulesAllSync passes the schedule file.
     */
    public final JSONArray mergeSchedulesFromPreferences(SharedPreferences sharedPreferences, String sessionAccount, JSONArray jsonArrayLoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        JSONArray jsonArrayOfSPSave = Utils.newJSONArray(sharedPreferences.getString(buildAccountSpKey(sessionAccount, "schedules"), "[]"));
        JSONArray jsonArrayOfSPLocal = Utils.newJSONArray(sharedPreferences.getString(buildAccountSpKey(sessionAccount, "schedules_local_add_delete"), "[]"));

        if (includeLocalAdd) {
            if (includeLocalDelete) {
                return combineLocalAddDeleteByKey(jsonArrayOfSPSave, jsonArrayOfSPLocal, "uuid");
            } else {
                return combineLocalAddDeleteByKey(jsonArrayOfSPSave, jsonArrayOfSPLocal, "uuid");
            }
        } else if (includeLocalDelete) {
            return applyLocalDeleteByKey(jsonArrayOfSPLocal, jsonArrayOfSPSave, "uuid");
        } else {
            return applyLocalDeleteByKey(jsonArrayOfSPLocal, jsonArrayLoadFromServer, "uuid");
        }
    }

    /**
     * Reads the Gson-serialised device stored in the BP or BG slot of the base file; any other
     * type returns null. These slot keys carry no account part, so every account sees the same two
     * devices. An empty slot hands null to Gson.fromJson, which then returns null.
     */
    public static Device getDevice(Device.Type type) {
        if (type == Device.Type.BP) {
            String deviceJson = baseSharedPreferences.getString("bp_device", null);
            return new Gson().fromJson(deviceJson, Device.class);
        } else if (type == Device.Type.BG) {
            String deviceJson = baseSharedPreferences.getString("bg_device", null);
            return new Gson().fromJson(deviceJson, Device.class);
        }
        return null;
    }

    /**
     * Fixed key, not tied to login_account; returns null when no refresh token has been saved.
     */
    public static String getJwtRefreshToken() {
        return baseSharedPreferences.getString("jwt_refresh_token", null);
    }

    /**
     * Fixed key like the refresh token; returns null when absent.
     */
    public static String getJwtToken() {
        return baseSharedPreferences.getString("jwt_token", null);
    }

    /**
     * commit writes synchronously on the calling thread. Types other than BP and BG change
     * nothing.
     */
    public static void removeVitalsDevice(Device.Type type) {
        if (type == Device.Type.BP) {
            baseSharedPreferences.edit().remove("bp_device").commit();
        } else if (type == Device.Type.BG) {
            baseSharedPreferences.edit().remove("bg_device").commit();
        }
    }

    /**
     * commit blocks until the write is on disk, and its success flag is dropped.
     */
    public static void saveJwtRefreshToken(String token) {
        baseSharedPreferences.edit().putString("jwt_refresh_token", token).commit();
    }

    public static void saveJwtToken(String token) {
        baseSharedPreferences.edit().putString("jwt_token", token).commit();
    }

    /**
     * Serialises the whole Device with Gson and stores it in the slot picked by its type,
     * replacing any earlier device of that type. A device of another type is serialised but not
     * stored, and getDevice then keeps returning the old slot contents.
     */
    public static void saveVitalsDevice(Device device) {
        Gson gson = new Gson();
        String deviceString = gson.toJson(device);

        if (device.getType() == Device.Type.BP) {
            baseSharedPreferences.edit().putString("bp_device", deviceString).commit();
        } else if (device.getType() == Device.Type.BG) {
            baseSharedPreferences.edit().putString("bg_device", deviceString).commit();
        }
    }

    /**
     * Runs addDeviceLocalByIdSync on a fresh thread. A non-null handler receives an empty message
     * whose what is 1 on success and 0 on failure; with a null handler the result is dropped.
     */
    @Override
    public void addDeviceLocalByIdAsync(final JSONObject jsonObject, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addDeviceLocalByIdResult = addDeviceLocalByIdSync(jsonObject);
                if (handler != null) {
                    handler.sendEmptyMessage(addDeviceLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Marks the device as a local add stamped with the current time and gives it the id
     * "app_define_" plus its address, so address "X1" becomes uuid "app_define_X1". It then
     * appends the device to the local change array. Tagging errors are swallowed, so the device
     * can be stored untagged. The result is the commit result, or false if the append throws.
     */
    @Override
    public boolean addDeviceLocalByIdSync(JSONObject jsonObjectDevice) {
        try {
            // The tag must be set before storing: combineLocalAddDeleteByKey and
            // sendDevicesAllAndRelatedDataSync pick entries by app_define_type, and an untagged
            // entry is skipped by both.
            putAppDefineLocalAdd(jsonObjectDevice, System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        try {
            // The id comes from the address, so adding the same address twice yields two entries
            // with the same uuid, and findPositionByUuid only ever finds the first.
            putAppDefineUuid(jsonObjectDevice, optAddress(jsonObjectDevice));
        } catch (Exception ignored) {
        }
        // The array is re-read from preferences on every call, so the append goes onto the stored
        // state rather than onto an in-memory copy from an earlier call.
        JSONArray jsonArray = readDevicesLocalSync();
        try {
            jsonArray.put(jsonObjectDevice);
            return writeDevicesLocalSync(jsonArray);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Background wrapper for addDeviceSaveByIdSync with the same 1 or 0 message to an optional
     * handler.
     */
    @Override
    public void addDeviceSaveByIdAsync(final JSONObject jsonObjectDevice, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addDeviceSaveByIdResult = addDeviceSaveByIdSync(jsonObjectDevice);
                if (handler != null) {
                    handler.sendEmptyMessage(addDeviceSaveByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Appends the object to the saved device list as given, with no app_define marker and no
     * generated id. Lookups by uuid only find it if the caller already set one. The result is the
     * commit result, or false if the append throws.
     */
    @Override
    public boolean addDeviceSaveByIdSync(JSONObject jsonObjectDevice) {
        JSONArray jsonArray = readDevicesSaveSync();
        try {
            jsonArray.put(jsonObjectDevice);
            return writeDevicesSaveSync(jsonArray);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Background wrapper for addScheduleLocalByIdSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void addScheduleLocalByIdAsync(final JSONObject jsonObjectSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addScheduleLocalByIdResult = addScheduleLocalByIdSync (jsonObjectSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(addScheduleLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Same flow as addDeviceLocalByIdSync, but the local id comes from the app_define_timestamp
     * written just before it. A schedule stamped 12345 therefore gets uuid "app_define_12345", and
     * deleteSchedulePillMarkByIdsSync and editSchedulePillMarkByIdsSync route ids of that shape to
     * the local array.
     */
    @Override
    public boolean addScheduleLocalByIdSync(JSONObject jsonObjectSchedule) {
        try {
            putAppDefineLocalAdd(jsonObjectSchedule, System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        try {
            // optAppDefineTimestamp reads back, as text, the stamp put on the line above. Two
            // schedules added within the same millisecond therefore get the same uuid.
            putAppDefineUuid(jsonObjectSchedule, optAppDefineTimestamp(jsonObjectSchedule));
        } catch (Exception ignored) {
        }
        JSONArray jsonArray = readSchedulesLocalSync();
        try {
            jsonArray.put(jsonObjectSchedule);
            return writeSchedulesLocalSync(jsonArray);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Background wrapper for addScheduleLocalPillByIdsSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void addScheduleLocalPillByIdsAsync(final String uuidSchedule, final JSONObject jsonObjectSchedulePill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addScheduleLocalPillByIdsResult = addScheduleLocalPillByIdsSync (uuidSchedule, jsonObjectSchedulePill);
                if (handler != null) {
                    handler.sendEmptyMessage(addScheduleLocalPillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Tags the pill as a local add with a timestamp-based app_define_ id, then appends it to the
     * schedule_pill array of the local schedule whose uuid equals uuidSchedule. When no local
     * schedule matches, it returns false and writes nothing, though the caller's pill object has
     * already been tagged.
     */
    @Override
    public boolean addScheduleLocalPillByIdsSync(String uuidSchedule, JSONObject jsonObjectSchedulePill) {
        try {
            putAppDefineLocalAdd(jsonObjectSchedulePill, System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        try {
            putAppDefineUuid(jsonObjectSchedulePill, optAppDefineTimestamp(jsonObjectSchedulePill));
        } catch (Exception ignored) {
        }
        JSONArray jsonArray = readSchedulesLocalSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            JSONArray jsonArraySchedule = jsonObjectSchedule.optJSONArray("schedule_pill");
            // A schedule without a schedule_pill array gets a new one attached before the pill is
            // added. Because the array is attached first, writing the outer array below stores the
            // pill.
            if (jsonArraySchedule == null) {
                jsonArraySchedule = new JSONArray();
                try {
                    jsonObjectSchedule.put("schedule_pill", jsonArraySchedule);
                } catch (Exception ignored) {
                }
            }
            try {
                jsonArraySchedule.put(jsonObjectSchedulePill);
                // The pill lives inside an object of jsonArray, so committing the outer array is
                // what persists it.
                return writeSchedulesLocalSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Background wrapper for addScheduleSaveByIdSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void addScheduleSaveByIdAsync(final JSONObject jsonObjectSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addScheduleSaveByIdResult = addScheduleSaveByIdSync (jsonObjectSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(addScheduleSaveByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Appends the schedule to the saved list exactly as given, with no marker or generated id.
     */
    @Override
    public boolean addScheduleSaveByIdSync(JSONObject jsonObjectSchedule) {
        JSONArray jsonArray = readSchedulesSaveSync();
        try {
            jsonArray.put(jsonObjectSchedule);
            return writeSchedulesSaveSync(jsonArray);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Background wrapper for addScheduleSavePillByIdsSync; tagLocal is passed through unchanged.
     */
    @Override
    public void addScheduleSavePillByIdsAsync(final String uuidSchedule, final JSONObject jsonObjectSchedulePill, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addScheduleSavePillByIdsResult = addScheduleSavePillByIdsSync (uuidSchedule, jsonObjectSchedulePill, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(addScheduleSavePillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Adds a pill to a schedule in the saved list. With tagLocal the pill first gets local-add
     * markers and an app_define_ id, so sendSchedulesAllAndRelatedDataSync later sends it with
     * FLAG_ADD_SCHEDULE_PILL. Without tagLocal it is stored as given and never sent. The result is
     * false when the schedule uuid is not in the saved list.
     */
    @Override
    public boolean addScheduleSavePillByIdsSync(String uuidSchedule, JSONObject jsonObjectSchedulePill, boolean tagLocal) {
        if (tagLocal) {
            try {
                putAppDefineLocalAdd(jsonObjectSchedulePill, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            try {
                putAppDefineUuid(jsonObjectSchedulePill, optAppDefineTimestamp(jsonObjectSchedulePill));
            } catch (Exception ignored) {
            }
        }

        // The lookup runs on the saved list only, so a schedule that still exists only in the
        // local change array is not found here.
        JSONArray jsonArray = readSchedulesSaveSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            JSONArray jsonArraySchedule = jsonObjectSchedule.optJSONArray("schedule_pill");
            if (jsonArraySchedule == null) {
                jsonArraySchedule = new JSONArray();
                try {
                    jsonObjectSchedule.put("schedule_pill", jsonArraySchedule);
                } catch (Exception ignored) {
                }
            }
            try {
                jsonArraySchedule.put(jsonObjectSchedulePill);
                return writeSchedulesSaveSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Background wrapper for addSelfWrongPillLocalByIdSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void addSelfWrongPillLocalByIdAsync(final JSONObject jsonObjectSelfWrongPill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addSelfWrongPillLocalByIdResult = addSelfWrongPillLocalByIdSync(jsonObjectSelfWrongPill);
                if (handler != null) {
                    handler.sendEmptyMessage(addSelfWrongPillLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Tags the record as a local add, gives it an id built from its timestamp ("app_define_"
     * followed by the stamp), and appends it to the account's self_wrong_pill_local_add array. The
     * result is the commit result, or false if the append throws.
     */
    @Override
    public boolean addSelfWrongPillLocalByIdSync(JSONObject jsonObjectSelfWrongPill) {
        try {
            putAppDefineLocalAdd(jsonObjectSelfWrongPill, System.currentTimeMillis());
        } catch (Exception ignored) {
        }

        try {
            putAppDefineUuid(jsonObjectSelfWrongPill, optAppDefineTimestamp(jsonObjectSelfWrongPill));
        } catch (Exception ignored) {
        }

        JSONArray jsonArray = readSelfWrongPillLocalSync();
        try {
            jsonArray.put(jsonObjectSelfWrongPill);
            return writeSelfWrongPillLocalSync(jsonArray);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Joins devices into schedules. Each schedule whose device_id matches a device uuid gets that
     * device object under "device", and each device with a uuid but no schedule gets a placeholder
     * entry. The result is then sorted. The schedule array is changed in place and returned. A
     * null device array returns the schedules unchanged and unsorted.
     */
    @Override
    public JSONArray assortScheduleByDeviceId(JSONArray jsonArrayDevice, JSONArray jsonArraySchedule) {
        if (jsonArrayDevice == null) {
            return jsonArraySchedule;
        }

        // Maps each device uuid to its index so that every schedule finds its device in one
        // lookup. If two devices share a uuid, the later index wins.
        HashMap<String, Integer> hashMapUuidDevice = new HashMap<>();
        int sizeDevice = jsonArrayDevice.length();

        for (int i = 0; i < sizeDevice; i++) {
            JSONObject jsonObjectDeviceTemp = jsonArrayDevice.optJSONObject(i);
            if (jsonObjectDeviceTemp != null) {
                // Devices whose uuid is missing or JSON null are left out of the map, so no
                // schedule can attach them.
                if (!jsonObjectDeviceTemp.isNull("uuid")) {
                    hashMapUuidDevice.put(jsonObjectDeviceTemp.optString("uuid"), i);
                }
            }
        }

        // Indexed like jsonArrayDevice; an element becomes true once any schedule points at that
        // device.
        boolean[] markDeviceUuidFromSchedule = new boolean[jsonArrayDevice.length()]; // If some devices do not have schedule data, they need to be added

        // A null schedule array becomes empty, so every device with a uuid ends up as a
        // placeholder.
        if (jsonArraySchedule == null) {
            jsonArraySchedule = new JSONArray();
        }
        int sizeSchedule = jsonArraySchedule.length();
        for (int i = 0; i < sizeSchedule; i++) {
            JSONObject jsonObjectScheduleTemp = jsonArraySchedule.optJSONObject(i);
            if (jsonObjectScheduleTemp != null) {
                if (!jsonObjectScheduleTemp.isNull("device_id")) {
                    String deviceUuidTemp = jsonObjectScheduleTemp.optString("device_id");
                    if (hashMapUuidDevice.containsKey(deviceUuidTemp)) {
                        try {
                            // The same device object reference is stored in every matching
                            // schedule, so a change to one schedule's "device" is seen through all
                            // the others.
                            jsonObjectScheduleTemp.put("device", jsonArrayDevice.optJSONObject(hashMapUuidDevice.get(deviceUuidTemp)));
                            markDeviceUuidFromSchedule[hashMapUuidDevice.get(deviceUuidTemp)] = true;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        int sizeDeviceUuidFromSchedule = markDeviceUuidFromSchedule.length;
        for (int i = 0; i < sizeDeviceUuidFromSchedule; i++) {
            if (!markDeviceUuidFromSchedule[i]) {
                if (!jsonArrayDevice.optJSONObject(i).isNull("uuid")) {
                    try {
                        // Each placeholder holds only device_id and device, so the device is
                        // listed even though it has no schedule time or pills.
                        jsonArraySchedule.put(
                                new JSONObject().
                                        put("device_id", jsonArrayDevice.optJSONObject(i).optString("uuid")).
                                        put("device", jsonArrayDevice.optJSONObject(i))
                        );
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Sorting happens last, so placeholders are ordered together with the real schedules of
        // their device.
        sortScheduleByDeviceIdAndScheduleTime(jsonArraySchedule);
        return jsonArraySchedule;
    }

    /**
     * Applies the local change list, in order, to the saved list, which is changed in place (or
     * replaced by a new array when null) and returned. The first local add of a key is appended. A
     * later entry with the same key either replaces the element at the position recorded for that
     * key (local add) or removes it (local delete). A delete whose key was not added earlier in
     * the local list, and every edit marker, changes nothing. Example: saved [d1] plus local [add
     * x] gives [d1, x].
     */
    public final JSONArray combineLocalAddDeleteByKey(JSONArray jsonArraySave, JSONArray jsonArrayLocal, String key) {
        HashMap<String, Integer> hashMapUuidLocal = new HashMap<>();

        if (jsonArraySave == null) {
            jsonArraySave = new JSONArray();
        }

        // A null local list counts as zero entries, so the saved list comes back unchanged.
        int sizeLocal = jsonArrayLocal == null ? 0 : jsonArrayLocal.length();

        for (int i = 0; i < sizeLocal; i++) {
            JSONObject jsonObjectDeviceTemp = jsonArrayLocal.optJSONObject(i);
            if (jsonObjectDeviceTemp != null) {
                // The map only gains keys through local adds, so a later entry is compared only
                // against keys that an earlier add in this same list introduced.
                if (hashMapUuidLocal.containsKey(jsonObjectDeviceTemp.optString(key))) {
                    int position = hashMapUuidLocal.get(jsonObjectDeviceTemp.optString(key));
                    if (jsonObjectDeviceTemp.optString("app_define_type").equals("app_define_local_add")) {
                        try {
                            jsonArraySave.put(position, jsonObjectDeviceTemp); // Overlay local addition with JSON data
                        } catch (Exception ignored) {
                        }
                    } else if (jsonObjectDeviceTemp.optString("app_define_type").equals("app_define_local_delete")) {
                        // JSONArray.remove shifts every later element down by one.
                        jsonArraySave.remove(position);
                        hashMapUuidLocal.remove(jsonObjectDeviceTemp.optString(key));
                    }
                } else if (jsonObjectDeviceTemp.optString("app_define_type").equals("app_define_local_add")) {
                    // The recorded value is i, the entry's index in the local list.
                    jsonArraySave.put(jsonObjectDeviceTemp);
                    hashMapUuidLocal.put(jsonObjectDeviceTemp.optString(key), i);
                }
            }
        }

        return jsonArraySave;
    }

    /**
     * Drops from the display list every entry whose key matches a local-delete entry in the local
     * list; adds and edits in the local list are ignored. A non-empty display array is changed in
     * place and returned. A null or empty one is replaced by a new empty array.
     */
    public final JSONArray applyLocalDeleteByKey(JSONArray jsonArrayLocal, JSONArray jsonArrayDisplay, String key) {
        JSONArray jsonArrayDisplayLocalDelete = null;
        HashMap<String, Integer> hashMapUuidLocal = new HashMap<>();
        int sizeDisplay = 0;
        if (jsonArrayDisplay != null) {
            sizeDisplay = jsonArrayDisplay.length();
        }
        if(sizeDisplay > 0) {
            jsonArrayDisplayLocalDelete = jsonArrayDisplay;
        } else {
            jsonArrayDisplayLocalDelete = new JSONArray();
        }
        int sizeLocal = 0;
        if (jsonArrayLocal != null) {
            sizeLocal = jsonArrayLocal.length();
        }
        for (int i=0; i<sizeLocal; i++) {
            JSONObject jsonObjectDeviceTemp = jsonArrayLocal.optJSONObject(i);
            if (jsonObjectDeviceTemp != null) {
                // The position is looked up again on every pass in the already shortened array, so
                // each removal uses an index that is current after the earlier removals.
                int positionDisplay = findPositionByField(jsonArrayDisplayLocalDelete, key, jsonObjectDeviceTemp.optString(key));
                if (positionDisplay > -1) {
                    hashMapUuidLocal.put(jsonObjectDeviceTemp.optString(key), positionDisplay);
                }
                // Removal needs both the delete marker and a match found in the display list; a
                // delete for a key the display list does not hold is dropped silently.
                if(jsonObjectDeviceTemp.optString("app_define_type").equals("app_define_local_delete") &&
                        hashMapUuidLocal.containsKey(jsonObjectDeviceTemp.optString(key))) {
                    jsonArrayDisplayLocalDelete.remove(hashMapUuidLocal.get(jsonObjectDeviceTemp.optString(key)));
                    hashMapUuidLocal.remove(jsonObjectDeviceTemp.optString(key));
                } // Ignore other behaviors
            }
        }
        return jsonArrayDisplayLocalDelete;
    }

    /**
     * Shorthand for combineLocalAddDeleteByKey keyed on uuid, with the same in-place behaviour on
     * jsonArraySave.
     */
    @Override
    public JSONArray combineDisplayJSONArrayByUuid(JSONArray jsonArraySave, JSONArray jsonArrayLocal) {
        return combineLocalAddDeleteByKey(jsonArraySave, jsonArrayLocal, "uuid");
    }

    /**
     * Counts the schedules that belong to the given device
     * @param jsonArray     JA containing Schedule
     * @param uuidDevice    Specified device uuid
     * @return              Quantity of schedules of the same device
     */
    @Override
    public int countScheduleNumberBelongDeviceId(JSONArray jsonArray, String uuidDevice) {
        // Only marks[0] is used, to hold the array length. A null or empty array, and a null or
        // empty uuidDevice, return 0 before any scan. Matching is exact on device_id, so ids [A,
        // B, A] counted for A give 2.
        int marks[] = new int[2];
        int amountSchedule = 0;
        JSONObject jsonObjectSchedule;

        if (jsonArray == null) {
            marks[0] = 0;
        } else {
            marks[0] = jsonArray.length();
        }
        if (marks[0] == 0) {
            return 0;
        }

        if (TextUtils.isEmpty(uuidDevice)) {
            return 0;
        }

        for (int l = 0; l < marks[0]; l++) {
            jsonObjectSchedule = Utils.getJSONObjectInJA(jsonArray, l);
            if (uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                amountSchedule = amountSchedule + 1;
            }
        }
        return amountSchedule;
    }

    /**
     * Linear scan that returns the first index whose value under key, read as text, equals value;
     * it returns -1 when there is none. Entries that are not objects are skipped. optString turns
     * numbers into text, so a numeric field 5 matches value "5". jsonArray must not be null, since
     * length() is called on it.
     */
    public final int findPositionByField(JSONArray jsonArray, String key, String value) {
        int result = -1;
        int size = jsonArray.length();
        for (int a = 0; a < size; a++) {
            JSONObject jsonObjectTemp = jsonArray.optJSONObject(a);
            if (jsonObjectTemp != null) {
                if (jsonObjectTemp.optString(key).equals(value)) {
                    result = a;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int findPositionByAddress(JSONArray jsonArray, String address) {
        // Match on the device address field rather than on uuid.
        return findPositionByField(jsonArray, "address", address);
    }

    @Override
    public int findPositionByUuid(JSONArray jsonArray, String uuid) {
        // Used by most lookups in this class. A result of -1, passed on to optJSONObject, yields
        // null.
        return findPositionByField(jsonArray, "uuid", uuid);
    }

    /**
     * Finds the last position of the group of schedules that belongs to the given device.
     * Returns the last index of the array when the device is empty or no group end is found.
     * @param jsonArray     JA containing Schedule
     * @param uuidDevice    Specified device uuid
     * @return              Last position of the device's schedules
     */
    @Override
    public int findScheduleLastPositionByDeviceIdGroup(JSONArray jsonArray, String uuidDevice) {
        // Finds the first schedule of the device whose next entry belongs to another device, which
        // is where the first contiguous group of that device ends. For ids [A, A, B, C]: A gives 1
        // and B gives 2. C is at the end, so the loop never returns, and the last index 3 is
        // returned. A device that is absent also gives the last index. A null or empty array gives
        // 0.
        int marks[] = new int[2];
        JSONObject jsonObjectSchedule;

        if (jsonArray == null) {
            marks[0] = 0;
        } else {
            marks[0] = jsonArray.length();
        }
        if (marks[0] == 0) {
            return 0;
        }

        if (TextUtils.isEmpty(uuidDevice)) {
            return marks[0] - 1;
        }

        for (int l = 0; l < marks[0]; l++) {
            jsonObjectSchedule = Utils.getJSONObjectInJA(jsonArray, l);
            if (uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                // The last element has no successor to compare, so a group that runs to the end of
                // the array falls through to the final return.
                if (l < marks[0] - 1) {
                    jsonObjectSchedule = Utils.getJSONObjectInJA(jsonArray, l + 1);
                    if (!uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                        return l;
                    } // Otherwise, skip this ID position
                }
            }
        }
        return marks[0] - 1;
    }

    /**
     * Drops the per-device timestamp that putAppDefineTimestampForDevice sets; the method has no
     * effect when the key is absent.
     */
    @Override
    public void deleteAppDefineTimestampForDevice(JSONObject jsonObjectSchedulePill) {
        jsonObjectSchedulePill.remove("app_define_timestamp_for_device");
    }

    /**
     * Background wrapper for deleteDeviceLocalByIdAndRelatedDataSync; the handler, if any, gets 1
     * or 0.
     */
    @Override
    public void deleteDeviceLocalByIdAndRelatedDataAsync(final String uuid, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteDeviceLocalByIdAndRelatedDataResult = deleteDeviceLocalByIdAndRelatedDataSync(uuid);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteDeviceLocalByIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Deletes the device's push history and its local schedules (together with their statuses and
     * eat history), then removes the device from the local change array. The related deletes run
     * even when the device itself is not found. Their results do not affect the return value,
     * which reflects only the final commit, or false when the uuid is missing.
     */
    @Override
    public boolean deleteDeviceLocalByIdAndRelatedDataSync(String uuid) {
        deleteDevicePushHistoryByDeviceIdSync(uuid);
        deleteScheduleLocalByDeviceIdAndRelatedDataSync(uuid);
        JSONArray jsonArray = readDevicesLocalSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position < 0) {
            return false;
        }
        jsonArray.remove(position);
        return writeDevicesLocalSync(jsonArray);
    }

    /**
     * Background wrapper for deleteDevicePushHistoryByDeviceIdSync; the handler, if any, gets 1 or
     * 0.
     */
    @Override
    public void deleteDevicePushHistoryByDeviceIdAsync(final String uuidDevice, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteDevicePushHistoryByDeviceIdResult = deleteDevicePushHistoryByDeviceIdSync(uuidDevice);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteDevicePushHistoryByDeviceIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Removes every push history entry whose device_id equals uuidDevice. After each removal the
     * index steps back and sizeMutable shrinks, because remove shifts later entries left. Entries
     * [A, B, A] deleted for A leave [B]. When nothing matches, nothing is written and the result
     * is false.
     */
    @Override
    public boolean deleteDevicePushHistoryByDeviceIdSync(String uuidDevice) {
        JSONArray jsonArray = readDevicePushHistorySync();
        int sizeOriginal = jsonArray.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectDevicePushHistoryTemp = null;
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectDevicePushHistoryTemp = jsonArray.optJSONObject(i);
            if (jsonObjectDevicePushHistoryTemp != null) {
                if (uuidDevice.equals(jsonObjectDevicePushHistoryTemp.optString("device_id"))) {
                    jsonArray.remove(i);
                    i--;
                    sizeMutable--;
                }
            }
        }
        // The && short-circuits, so storage is only rewritten when at least one entry was removed.
        boolean result = sizeMutable < sizeOriginal && writeDevicePushHistorySync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for deleteDeviceSaveByIdAndRelatedDataSync; tagLocal is passed through.
     */
    @Override
    public void deleteDeviceSaveByIdAndRelatedDataAsync(final String uuid, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteDeviceSaveByIdAndRelatedDataResult = deleteDeviceSaveByIdAndRelatedDataSync(uuid, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteDeviceSaveByIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Deletes the device's push history and saved schedules, passing tagLocal on, then removes the
     * device from the saved list. With tagLocal the removed device is stamped as a local delete
     * and appended to the local change array, so sendDevicesAllAndRelatedDataSync later sends
     * FLAG_DELETE_DEVICE for it. The result is false when the uuid is not saved, otherwise the
     * saved-list commit result. The local-array write result is not checked.
     */
    @Override
    public boolean deleteDeviceSaveByIdAndRelatedDataSync(String uuid, boolean tagLocal) {
        deleteDevicePushHistoryByDeviceIdSync(uuid);
        deleteScheduleSaveByDeviceIdAndRelatedDataSync(uuid, tagLocal);
        JSONArray jsonArray = readDevicesSaveSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position < 0) {
            return false;
        }
        if (tagLocal) {
            // The reference is taken before removing, so the same object, with its uuid and
            // fields, moves into the local array.
            JSONObject jsonObjectDevice = jsonArray.optJSONObject(position);
            jsonArray.remove(position);
            try {
                putAppDefineLocalDelete(jsonObjectDevice, System.currentTimeMillis());
                JSONArray jsonArrayLocal = readDevicesLocalSync();
                jsonArrayLocal.put(jsonObjectDevice);
                writeDevicesLocalSync(jsonArrayLocal);
            } catch (Exception ignored) {
            }
        } else {
            jsonArray.remove(position);
        }
        return writeDevicesSaveSync(jsonArray);
    }

    /**
     * Per-account key; the removal and its report to the handler are left to
     * Utils.removeSharedPreferencesCommitAsync.
     */
    @Override
    public void deleteFamilySchedulesAsync(Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_schedules");
        Utils.removeSharedPreferencesCommitAsync(getFamilySharedPreferences(), keyJA, handler);
    }

    @Override
    public boolean deleteFamilySchedulesSync() {
        // Synchronous counterpart that returns the Utils commit result.
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_schedules");
        return Utils.removeSharedPreferencesCommitSync(getFamilySharedPreferences(), keyJA);
    }

    /**
     * Removes the fixed login_account key. Afterwards every key built from readLoginAccount or
     * login_account uses the default "" as its account part.
     */
    @Override
    public void deleteLoginAccountAsync(Handler handler) {
        Utils.removeSharedPreferencesCommitAsync(getBaseSharedPreferences(), "login_account", handler);
    }

    @Override
    public boolean deleteLoginAccountSync() {
        return Utils.removeSharedPreferencesCommitSync(getBaseSharedPreferences(), "login_account");
    }

    /**
     * Fixed key login_token in the base file, not tied to an account.
     */
    @Override
    public void deleteLoginTokenAsync(Handler handler) {
        Utils.removeSharedPreferencesCommitAsync(getBaseSharedPreferences(), "login_token", handler);
    }

    @Override
    public boolean deleteLoginTokenSync() {
        return Utils.removeSharedPreferencesCommitSync(getBaseSharedPreferences(), "login_token");
    }

    /**
     * Per-account key in the family read-items file.
     */
    @Override
    public void deleteReadedFamilyItemsAsync(Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_readed_items");
        Utils.removeSharedPreferencesCommitAsync(getFamilyReadedItemsSharedPreferences(), keyJA, handler);
    }

    @Override
    public boolean deleteReadedFamilyItemsSync() {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_readed_items");
        return Utils.removeSharedPreferencesCommitSync(getFamilyReadedItemsSharedPreferences(), keyJA);
    }

    /**
     * Background wrapper for deleteScheduleEatHistoryByScheduleIdSync; the handler, if any, gets 1
     * or 0.
     */
    @Override
    public void deleteScheduleEatHistoryByScheduleIdAsync(final String uuidSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleEatHistoryByScheduleIdResult = deleteScheduleEatHistoryByScheduleIdSync(uuidSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleEatHistoryByScheduleIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Removes every eat history entry whose schedule_id equals uuidSchedule, stepping the index
     * back after each removal. Nothing is written, and false is returned, when no entry matched.
     */
    @Override
    public boolean deleteScheduleEatHistoryByScheduleIdSync(String uuidSchedule) {
        JSONArray jsonArray = readScheduleEatHistorySync();
        int sizeOriginal = jsonArray.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectScheduleEatHistoryTemp = null;
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectScheduleEatHistoryTemp = jsonArray.optJSONObject(i);
            if (jsonObjectScheduleEatHistoryTemp != null) {
                if (uuidSchedule.equals(jsonObjectScheduleEatHistoryTemp.optString("schedule_id"))) {
                    jsonArray.remove(i);
                    i--;
                    sizeMutable--;
                }
            }
        }
        boolean result = sizeMutable < sizeOriginal && writeScheduleEatHistorySync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for deleteScheduleLocalByDeviceIdAndRelatedDataSync; the handler, if any,
     * gets 1 or 0.
     */
    @Override
    public void deleteScheduleLocalByDeviceIdAndRelatedDataAsync(final String uuidDevice, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleLocalByDeviceIdAndRelatedDataResult = deleteScheduleLocalByDeviceIdAndRelatedDataSync(uuidDevice);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleLocalByDeviceIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Walks the local change array and, for each schedule of the device, deletes its status entry
     * and its eat history before removing the schedule. Each of those helpers does its own read
     * and commit, so one device with three schedules costs six extra commits. True only when a
     * schedule was removed and the local array committed.
     */
    @Override
    public boolean deleteScheduleLocalByDeviceIdAndRelatedDataSync(String uuidDevice) {
        JSONArray jsonArray = readSchedulesLocalSync();
        int sizeOriginal = jsonArray.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectSchedule = null;
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectSchedule = jsonArray.optJSONObject(i);
            if (jsonObjectSchedule != null) {
                if (uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                    // Status and history are keyed by the schedule's own uuid, so related data of
                    // local-only schedules with app_define_ ids is cleared too.
                    deleteScheduleStatusByScheduleIdSync(jsonObjectSchedule.optString("uuid"));
                    deleteScheduleEatHistoryByScheduleIdSync(jsonObjectSchedule.optString("uuid"));
                    jsonArray.remove(i);
                    i--;
                    sizeMutable--;
                }
            }
        }
        boolean result = sizeMutable < sizeOriginal && writeSchedulesLocalSync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for deleteScheduleLocalByIdAndRelatedDataSync; the handler, if any, gets
     * 1 or 0.
     */
    @Override
    public void deleteScheduleLocalByIdAndRelatedDataAsync(final String uuidSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleLocalByIdAndRelatedDataResult = deleteScheduleLocalByIdAndRelatedDataSync(uuidSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleLocalByIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Clears the schedule's status and eat history first, and they are cleared even when the
     * schedule is not in the local array. The schedule is then removed from the local array.
     * Returns false when the uuid is not there.
     */
    @Override
    public boolean deleteScheduleLocalByIdAndRelatedDataSync(String uuidSchedule) {
        deleteScheduleStatusByScheduleIdSync(uuidSchedule);
        deleteScheduleEatHistoryByScheduleIdSync(uuidSchedule);
        JSONArray jsonArray = readSchedulesLocalSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position < 0) {
            return false;
        }
        jsonArray.remove(position);
        return writeSchedulesLocalSync(jsonArray);
    }

    /**
     * Background wrapper for deleteScheduleLocalPillByIdsSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void deleteScheduleLocalPillByIdsAsync(final String uuidSchedule, final String uuidSchedulePill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleLocalPillByIdsResult = deleteScheduleLocalPillByIdsSync (uuidSchedule, uuidSchedulePill);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleLocalPillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Removes the pill outright from a schedule in the local change array. No marker is written,
     * unlike deleteScheduleSavePillByIdsSync with tagLocal. Returns false when the schedule, its
     * schedule_pill array or the pill uuid is missing.
     */
    @Override
    public boolean deleteScheduleLocalPillByIdsSync(String uuidSchedule, String uuidSchedulePill) {
        JSONArray jsonArray = readSchedulesLocalSync();
        int positionSchedule = findPositionByUuid(jsonArray, uuidSchedule);
        if (positionSchedule < 0) {
            return false;
        }
        JSONObject jsonObjectSchedule = jsonArray.optJSONObject(positionSchedule);
        JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
        if (jsaSchedulePills == null) {
            return false;
        }
        int positionSchedulePill = findPositionByUuid(jsaSchedulePills, uuidSchedulePill);
        if (positionSchedulePill < 0) {
            return false;
        }
        jsaSchedulePills.remove(positionSchedulePill);
        return writeSchedulesLocalSync(jsonArray);
    }

    /**
     * Background wrapper for deleteSchedulePillMarkByIdsSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void deleteSchedulePillMarkByIdsAsync(final String uuidSchedule, final String uuidSchedulePill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteSchedulePillMarkByIdsResult = deleteSchedulePillMarkByIdsSync (uuidSchedule, uuidSchedulePill);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteSchedulePillMarkByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Chooses the store by the schedule id's prefix: ids starting with app_define_ are looked up
     * in the local change array, all others in the saved list. "app_define_12345" therefore reads
     * and writes schedules_local_add_delete, while a server uuid reads and writes schedules. The
     * pill is removed with no marker.
     */
    @Override
    public boolean deleteSchedulePillMarkByIdsSync(String uuidSchedule, String uuidSchedulePill) {
        JSONArray jsonArray = null;
        if (uuidSchedule.startsWith("app_define_")) {
            jsonArray = readSchedulesLocalSync();
        } else {
            jsonArray = readSchedulesSaveSync();
        }

        int positionSchedule = findPositionByUuid(jsonArray, uuidSchedule);
        if (positionSchedule < 0) {
            return false;
        }
        JSONObject jsonObjectSchedule = jsonArray.optJSONObject(positionSchedule);
        JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
        if (jsaSchedulePills == null) {
            return false;
        }
        int positionSchedulePill = findPositionByUuid(jsaSchedulePills, uuidSchedulePill);
        if (positionSchedulePill < 0) {
            return false;
        }
        jsaSchedulePills.remove(positionSchedulePill);
        boolean writeResult = false;
        // The prefix is tested again so that the write goes back to the same key the array was
        // read from; writing a local array over the saved key would replace the saved schedules.
        if (uuidSchedule.startsWith("app_define_")) {
            writeResult = writeSchedulesLocalSync(jsonArray);
        } else {
            writeResult = writeSchedulesSaveSync(jsonArray);
        }
        return writeResult;
    }

    /**
     * Background wrapper for deleteScheduleSaveByDeviceIdAndRelatedDataSync; tagLocal is passed
     * through.
     */
    @Override
    public void deleteScheduleSaveByDeviceIdAndRelatedDataAsync(final String uuidDevice, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleSaveByDeviceIdAndRelatedDataResult = deleteScheduleSaveByDeviceIdAndRelatedDataSync(uuidDevice, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleSaveByDeviceIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Saved-list counterpart of deleteScheduleLocalByDeviceIdAndRelatedDataSync. For each of the
     * device's schedules it clears status and eat history, removes the schedule, and, with
     * tagLocal, records it in the local change array. True only when a schedule was removed and
     * the saved list committed.
     */
    @Override
    public boolean deleteScheduleSaveByDeviceIdAndRelatedDataSync(String uuidDevice, boolean tagLocal) {
        JSONArray jsonArray = readSchedulesSaveSync();
        int sizeOriginal = jsonArray.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectSchedule = null;
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectSchedule = jsonArray.optJSONObject(i);
            if (jsonObjectSchedule != null) {
                if (uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                    deleteScheduleStatusByScheduleIdSync(jsonObjectSchedule.optString("uuid"));
                    deleteScheduleEatHistoryByScheduleIdSync(jsonObjectSchedule.optString("uuid"));
                    jsonArray.remove(i);
                    // Each tagged schedule is appended through its own read and commit of the
                    // local array. It keeps its device_id, so sendSchedulesAllAndRelatedDataSync
                    // skips it while that id still starts with app_define_.
                    if (tagLocal) {
                        try {
                            putAppDefineLocalDelete(jsonObjectSchedule, System.currentTimeMillis());
                            JSONArray jsonArrayLocal = readSchedulesLocalSync();
                            jsonArrayLocal.put(jsonObjectSchedule);
                            writeSchedulesLocalSync(jsonArrayLocal);
                        } catch (Exception ignored) {
                        }
                    }
                    i--;
                    sizeMutable--;
                }
            }
        }
        boolean result = sizeMutable < sizeOriginal && writeSchedulesSaveSync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for deleteScheduleSaveByIdAndRelatedDataSync; tagLocal is passed through.
     */
    @Override
    public void deleteScheduleSaveByIdAndRelatedDataAsync(final String uuidSchedule, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleSaveByIdAndRelatedDataResult = deleteScheduleSaveByIdAndRelatedDataSync(uuidSchedule, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleSaveByIdAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Clears status and eat history, then removes the schedule from the saved list. With tagLocal
     * the removed object is stamped as a local delete and appended to the local array for a later
     * FLAG_DELETE_SCHEDULE. Returns false when the uuid is not saved, otherwise the saved-list
     * commit result.
     */
    @Override
    public boolean deleteScheduleSaveByIdAndRelatedDataSync(String uuidSchedule, boolean tagLocal) {
        deleteScheduleStatusByScheduleIdSync(uuidSchedule);
        deleteScheduleEatHistoryByScheduleIdSync(uuidSchedule);
        JSONArray jsonArray = readSchedulesSaveSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position < 0) {
            return false;
        }
        if (tagLocal) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            jsonArray.remove(position);
            try {
                putAppDefineLocalDelete(jsonObjectSchedule, System.currentTimeMillis());
                JSONArray jsonArrayLocal = readSchedulesLocalSync();
                jsonArrayLocal.put(jsonObjectSchedule);
                writeSchedulesLocalSync(jsonArrayLocal);
            } catch (Exception ignored) {
            }
        } else {
            jsonArray.remove(position);
        }
        return writeSchedulesSaveSync(jsonArray);
    }

    /**
     * Background wrapper for deleteScheduleSavePillByIdsSync; tagLocal is passed through.
     */
    @Override
    public void deleteScheduleSavePillByIdsAsync(final String uuidSchedule, final String uuidSchedulePill, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleSavePillByIdsResult = deleteScheduleSavePillByIdsSync (uuidSchedule, uuidSchedulePill, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleSavePillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Without tagLocal the pill is removed at once. With tagLocal it stays in schedule_pill
     * carrying a local-delete marker, which isAppDefineTypeLocalDelete recognises, until
     * sendSchedulesAllAndRelatedDataSync removes it after FLAG_DELETE_SCHEDULE_PILL succeeds.
     * Either way the saved list is committed. Returns false when the schedule, its pill array or
     * the pill is missing.
     */
    @Override
    public boolean deleteScheduleSavePillByIdsSync(String uuidSchedule, String uuidSchedulePill, boolean tagLocal) {
        JSONArray jsonArray = readSchedulesSaveSync();
        int positionSchedule = findPositionByUuid(jsonArray, uuidSchedule);
        if (positionSchedule < 0) {
            return false;
        }
        JSONObject jsonObjectSchedule = jsonArray.optJSONObject(positionSchedule);
        JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
        if (jsaSchedulePills == null) {
            return false;
        }
        int positionSchedulePill = findPositionByUuid(jsaSchedulePills, uuidSchedulePill);
        if (positionSchedulePill < 0) {
            return false;
        }
        if (tagLocal) {
            JSONObject jsonObjectSchedulePill = jsaSchedulePills.optJSONObject(positionSchedulePill);
            try {
                putAppDefineLocalDelete(jsonObjectSchedulePill, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        } else {
            jsaSchedulePills.remove(positionSchedulePill);
        }
        return writeSchedulesSaveSync(jsonArray);
    }

    /**
     * Background wrapper for deleteScheduleStatusByScheduleIdSync; the handler, if any, gets 1 or
     * 0.
     */
    @Override
    public void deleteScheduleStatusByScheduleIdAsync(final String uuidSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteScheduleStatusByScheduleIdResult = deleteScheduleStatusByScheduleIdSync(uuidSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteScheduleStatusByScheduleIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * The status store is one JSON object keyed by schedule uuid. The key is removed and the
     * object committed, or false is returned without writing when the key is absent.
     */
    @Override
    public boolean deleteScheduleStatusByScheduleIdSync(String uuidSchedule) {
        JSONObject jsonObjectScheduleStatus = readScheduleStatusSync();
        if (jsonObjectScheduleStatus.has(uuidSchedule)) {
            jsonObjectScheduleStatus.remove(uuidSchedule);
            return writeScheduleStatusSync(jsonObjectScheduleStatus);
        } else {
            return false;
        }
    }

    /**
     * Removes only the first record with that uuid and commits; returns false when none matches.
     */
    @Override
    public boolean deleteSelfWrongPillLocalByIdSync(String uuid) {
        JSONArray jsonArray = readSelfWrongPillLocalSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position < 0) {
            return false;
        }
        jsonArray.remove(position);
        return writeSelfWrongPillLocalSync(jsonArray);
    }

    @Override
    public void deleteSelfWrongPillSaveByIdAsync(final String uuid, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteSelfWrongPillLocalByIdResult = deleteSelfWrongPillLocalByIdSync(uuid);
                if (handler != null) {
                    handler.sendEmptyMessage(deleteSelfWrongPillLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Background wrapper for editDeviceLocalByIdSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void editDeviceLocalByIdAsync(final String uuid, final JSONObject jsonObjectDevice, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editDeviceLocalByIdResult = editDeviceLocalByIdSync(uuid, jsonObjectDevice);
                if (handler != null) {
                    handler.sendEmptyMessage(editDeviceLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Replaces the whole local entry at the first uuid match with the given object. Fields absent
     * from the new object, such as app_define_type and app_define_timestamp, are lost unless the
     * caller copied them over. Returns false when the uuid is not found.
     */
    @Override
    public boolean editDeviceLocalByIdSync(String uuid, JSONObject jsonObjectDevice) {
        JSONArray jsonArray = readDevicesLocalSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position > -1) {
            try {
                jsonArray.put(position, jsonObjectDevice);
                return writeDevicesLocalSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Renames device_id on every push history entry that uses the old id.
     * sendDevicesAllAndRelatedDataSync calls it after a device add succeeds, to move history from
     * the app_define_ id to the returned uuid. Storage is written only when at least one entry
     * changed.
     */
    @Override
    public boolean editDevicePushHistoryReplaceDeviceIdSync(String uuidDevice, String uuidDeviceNew) {
        JSONArray jsonArray = readDevicePushHistorySync();
        int size = jsonArray.length();
        JSONObject jsonObjectDevicePushHistoryTemp = null;
        boolean hasUpdated = false;
        for (int i = 0; i < size; i++) {
            jsonObjectDevicePushHistoryTemp = jsonArray.optJSONObject(i);
            if (jsonObjectDevicePushHistoryTemp != null) {
                if (uuidDevice.equals(jsonObjectDevicePushHistoryTemp.optString("device_id"))) {
                    try {
                        jsonObjectDevicePushHistoryTemp.put("device_id", uuidDeviceNew);
                        hasUpdated = true;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        boolean result = hasUpdated && writeDevicePushHistorySync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for editDeviceSaveByIdSync; tagLocal is passed through.
     */
    @Override
    public void editDeviceSaveByIdAsync(final String uuid, final JSONObject jsonObjectDevice, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editDeviceSaveByIdResult = editDeviceSaveByIdSync(uuid, jsonObjectDevice, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(editDeviceSaveByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * With tagLocal the caller's object is marked as a local edit, even when the uuid then turns
     * out to be missing. The object then replaces the saved entry, so
     * sendDevicesAllAndRelatedDataSync sends FLAG_UPDATE_DEVICE for it on its next run. Returns
     * false when the uuid is not saved.
     */
    @Override
    public boolean editDeviceSaveByIdSync(String uuid, JSONObject jsonObjectDevice, boolean tagLocal) {
        if (tagLocal) {
            try {
                putAppDefineLocalEdit(jsonObjectDevice, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
        JSONArray jsonArray = readDevicesSaveSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position > -1) {
            try {
                jsonArray.put(position, jsonObjectDevice);
                return writeDevicesSaveSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Renames schedule_id on every eat history entry that uses the old id; nothing is written when
     * none matched. sendSchedulesAllAndRelatedDataSync uses it when a local schedule receives its
     * returned uuid.
     */
    @Override
    public boolean editScheduleEatHistoryReplaceScheduleIdSync(String uuidSchedule, String uuidScheduleNew) {
        JSONArray jsonArray = readScheduleEatHistorySync();
        int size = jsonArray.length();
        JSONObject jsonObjectScheduleEatHistoryTemp = null;
        boolean hasUpdated = false;
        for (int i = 0; i < size; i++) {
            jsonObjectScheduleEatHistoryTemp = jsonArray.optJSONObject(i);
            if (jsonObjectScheduleEatHistoryTemp != null) {
                if (uuidSchedule.equals(jsonObjectScheduleEatHistoryTemp.optString("schedule_id"))) {
                    try {
                        jsonObjectScheduleEatHistoryTemp.put("schedule_id", uuidScheduleNew);
                        hasUpdated = true;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        boolean result = hasUpdated && writeScheduleEatHistorySync(jsonArray);
        return result;
    }

    /**
     * Background wrapper for editScheduleLocalByIdSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void editScheduleLocalByIdAsync(final String uuid, final JSONObject jsonObjectScheduleLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editScheduleLocalByIdResult = editScheduleLocalByIdSync(uuid, jsonObjectScheduleLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(editScheduleLocalByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Replaces the whole local schedule at the first uuid match. Its markers and pills survive
     * only if the new object carries them.
     */
    @Override
    public boolean editScheduleLocalByIdSync(String uuid, JSONObject jsonObjectScheduleLocal) {
        JSONArray jsonArray = readSchedulesLocalSync();
        int position = findPositionByUuid(jsonArray, uuid);
        if (position > -1) {
            try {
                jsonArray.put(position, jsonObjectScheduleLocal);
                return writeSchedulesLocalSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Background wrapper for editScheduleLocalPillByIdsSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void editScheduleLocalPillByIdsAsync(final String uuidSchedule, final JSONObject jsonObjectSchedulePill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editScheduleLocalPillByIdsResult = editScheduleLocalPillByIdsSync (uuidSchedule, jsonObjectSchedulePill);
                if (handler != null) {
                    handler.sendEmptyMessage(editScheduleLocalPillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Finds the local schedule, then the pill whose uuid equals the new pill object's own uuid,
     * and replaces that pill. When schedule_pill is missing, an empty array is created and
     * attached first. That empty array holds no pill, so the method then returns false without
     * writing.
     */
    @Override
    public boolean editScheduleLocalPillByIdsSync(String uuidSchedule, JSONObject jsonObjectSchedulePill) {
        JSONArray jsonArray = readSchedulesLocalSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
            if (jsaSchedulePills == null) {
                jsaSchedulePills = new JSONArray();
                try {
                    jsonObjectSchedule.put("schedule_pill", jsaSchedulePills);
                } catch (Exception ignored) {
                }
            }
            int positionPill = findPositionByUuid(jsaSchedulePills, jsonObjectSchedulePill.optString("uuid"));
            if (positionPill > -1) {
                try {
                    jsaSchedulePills.put(positionPill, jsonObjectSchedulePill);
                    return writeSchedulesLocalSync(jsonArray);
                } catch (Exception ignored) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Background wrapper for editSchedulePillMarkByIdsSync; the handler, if any, gets 1 or 0.
     */
    @Override
    public void editSchedulePillMarkByIdsAsync(final String uuidSchedule, final JSONObject jsonObjectSchedulePill, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editSchedulePillMarkByIdsResult = editSchedulePillMarkByIdsSync (uuidSchedule, jsonObjectSchedulePill);
                if (handler != null) {
                    handler.sendEmptyMessage(editSchedulePillMarkByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Replaces a pill, routing by the schedule id prefix the same way as
     * deleteSchedulePillMarkByIdsSync: app_define_ ids use the local change array and the rest use
     * the saved list. The write goes back to the same key. No marker is added.
     */
    @Override
    public boolean editSchedulePillMarkByIdsSync(String uuidSchedule, JSONObject jsonObjectSchedulePill) {
        JSONArray jsonArray = null;
        if (uuidSchedule.startsWith("app_define_")) {
            jsonArray = readSchedulesLocalSync();
        } else {
            jsonArray = readSchedulesSaveSync();
        }

        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
            if (jsaSchedulePills == null) {
                jsaSchedulePills = new JSONArray();
                try {
                    jsonObjectSchedule.put("schedule_pill", jsaSchedulePills);
                } catch (Exception ignored) {
                }
            }
            int positionPill = findPositionByUuid(jsaSchedulePills, jsonObjectSchedulePill.optString("uuid"));
            if (positionPill > -1) {
                try {
                    jsaSchedulePills.put(positionPill, jsonObjectSchedulePill);

                    boolean writeResult = false;
                    if (uuidSchedule.startsWith("app_define_")) {
                        writeResult = writeSchedulesLocalSync (jsonArray);
                    } else {
                        writeResult = writeSchedulesSaveSync(jsonArray);
                    }
                    return writeResult;
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Background wrapper for editScheduleSaveByIdSync; tagLocal is passed through.
     */
    @Override
    public void editScheduleSaveByIdAsync(final String uuidSchedule, final JSONObject jsonObjectScheduleSave, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editScheduleSaveByIdResult = editScheduleSaveByIdSync(uuidSchedule, jsonObjectScheduleSave, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(editScheduleSaveByIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * With tagLocal the caller's object gets a local-edit marker, so
     * sendSchedulesAllAndRelatedDataSync sends FLAG_UPDATE_SCHEDULE for it later. The object then
     * replaces the saved schedule whole. Returns false when the uuid is not saved.
     */
    @Override
    public boolean editScheduleSaveByIdSync(String uuidSchedule, JSONObject jsonObjectScheduleSave, boolean tagLocal) {
        if (tagLocal) {
            try {
                putAppDefineLocalEdit(jsonObjectScheduleSave, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
        JSONArray jsonArray = readSchedulesSaveSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            try {
                jsonArray.put(position, jsonObjectScheduleSave);
                return writeSchedulesSaveSync(jsonArray);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Background wrapper for editScheduleSavePillByIdsSync; tagLocal is passed through.
     */
    @Override
    public void editScheduleSavePillByIdsAsync(final String uuidSchedule, final JSONObject jsonObjectSchedulePill, final boolean tagLocal, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editScheduleSavePillByIdsResult = editScheduleSavePillByIdsSync (uuidSchedule, jsonObjectSchedulePill, tagLocal);
                if (handler != null) {
                    handler.sendEmptyMessage(editScheduleSavePillByIdsResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * With tagLocal the pill gets a local-edit marker. It then replaces the saved pill with the
     * same uuid inside the saved schedule. Returns false when the schedule or the pill is missing;
     * an empty schedule_pill array is attached in that case but not written.
     */
    @Override
    public boolean editScheduleSavePillByIdsSync(String uuidSchedule, JSONObject jsonObjectSchedulePill, boolean tagLocal) {
        if (tagLocal) {
            try {
                putAppDefineLocalEdit(jsonObjectSchedulePill, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
        JSONArray jsonArray = readSchedulesSaveSync();
        int position = findPositionByUuid(jsonArray, uuidSchedule);
        if (position > -1) {
            JSONObject jsonObjectSchedule = jsonArray.optJSONObject(position);
            JSONArray jsaSchedulePills = jsonObjectSchedule.optJSONArray("schedule_pill");
            if (jsaSchedulePills == null) {
                jsaSchedulePills = new JSONArray();
                try {
                    jsonObjectSchedule.put("schedule_pill", jsaSchedulePills);
                } catch (Exception ignored) {
                }
            }
            int positionPill = findPositionByUuid(jsaSchedulePills, jsonObjectSchedulePill.optString("uuid"));
            if (positionPill > -1) {
                try {
                    jsaSchedulePills.put(positionPill, jsonObjectSchedulePill);
                    return writeSchedulesSaveSync(jsonArray);
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stores the status of a schedule and trims expired status entries.
     * @param uuidSchedule
     * @param status                  finish, skip or snooze; null clears the status
     * @param millisecondTimeSchedule
     */
    @Override
    public void editScheduleStatusByScheduleIdAsync(final String uuidSchedule, final String status, final long millisecondTimeSchedule, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean editScheduleStatusByScheduleIdResult = editScheduleStatusByScheduleIdSync(uuidSchedule, status, millisecondTimeSchedule);
                if (handler != null) {
                    handler.sendEmptyMessage(editScheduleStatusByScheduleIdResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Keeps one status object per schedule uuid, holding status and timeSerialSchedule and, for a
     * snooze, intervalCoefficient. After updating it, the method drops expired entries of every
     * schedule and commits. The result is the commit result, so it is true even when nothing
     * changed.
     */
    @Override
    public boolean editScheduleStatusByScheduleIdSync(String uuidSchedule, String status, long millisecondTimeSchedule) {
        final long timeCurrent = System.currentTimeMillis();
        JSONObject jsonObjectScheduleStatus = readScheduleStatusSync();
        JSONObject jsonObjectScheduleStatusTemp = jsonObjectScheduleStatus.optJSONObject(uuidSchedule);
        // The entry is attached to the map before it is filled, so the put calls below change the
        // stored map directly.
        if (jsonObjectScheduleStatusTemp == null) {
            jsonObjectScheduleStatusTemp = new JSONObject();
            try {
                jsonObjectScheduleStatus.put(uuidSchedule, jsonObjectScheduleStatusTemp);
            } catch (Exception ignored) {
            }
        }
        if (status == null) {
            // A null status with time 0 removes the schedule's entry whatever it holds.
            if (millisecondTimeSchedule == 0) {
                jsonObjectScheduleStatus.remove(uuidSchedule);
            } else {
                // With a time given, only a snooze for a different occurrence is cleared. A snooze
                // saved for 09:00 is removed by a clear for 09:01, which is 60,000 ms away, but
                // kept by a clear for 09:00:30. A finish or skip is left in place.
                if (jsonObjectScheduleStatusTemp.optString("status").equals("snooze")) {
                    if (Math.abs(millisecondTimeSchedule - jsonObjectScheduleStatusTemp.optLong("timeSerialSchedule")) >= 60 * 1000) { // 60 * 1000 is one minute
                        jsonObjectScheduleStatus.remove(uuidSchedule);
                    }
                }
            }
        } else {
            try {
                jsonObjectScheduleStatusTemp.put("status", status);
                // Finish and skip store only the occurrence time, which the expiry check below and
                // isMatchScheduleStatusTimeSerial compare against.
                if (status.equals("finish") || status.equals("skip")) {
                    jsonObjectScheduleStatusTemp.put("timeSerialSchedule", millisecondTimeSchedule);
                } else if (status.equals("snooze")) {
                    jsonObjectScheduleStatusTemp.put("timeSerialSchedule", millisecondTimeSchedule);
                    // Integer division truncates. With 15-minute intervals, a snooze set at 09:40
                    // for a 09:00 occurrence gives 40 / 15 = 2.
                    jsonObjectScheduleStatusTemp.put("intervalCoefficient", ((int) ((timeCurrent - millisecondTimeSchedule) / Global.TIME_MILLIS_RULE_INTERVAL) )); // Number of 15-minute snooze intervals already passed
                }
            } catch (Exception ignored) {
            }
        }

        // Trim redundant data
        Iterator<String> iteratorScheduleStatus = jsonObjectScheduleStatus.keys();
        // The walk covers every stored schedule, not only uuidSchedule. Removal goes through the
        // key iterator, so entries are dropped during the walk itself.
        while (iteratorScheduleStatus.hasNext()) {
            jsonObjectScheduleStatusTemp = jsonObjectScheduleStatus.optJSONObject(iteratorScheduleStatus.next());
            // A value that is not an object is skipped and kept.
            if (jsonObjectScheduleStatusTemp == null) {
                continue;
            }
            if (jsonObjectScheduleStatusTemp.optString("status").equals("snooze")) {
                // A snooze expires after its current 15-minute interval
                if (timeCurrent > (jsonObjectScheduleStatusTemp.optLong("timeSerialSchedule") + (1+jsonObjectScheduleStatusTemp.optInt("intervalCoefficient")) * Global.TIME_MILLIS_RULE_INTERVAL)) {
                    iteratorScheduleStatus.remove();
                }
            } else if (jsonObjectScheduleStatusTemp.optString("status").equals("finish") ||
                    jsonObjectScheduleStatusTemp.optString("status").equals("skip")
                    ) {
                // A finished or skipped status expires 2 hours after the schedule time
                if (timeCurrent > (jsonObjectScheduleStatusTemp.optLong("timeSerialSchedule") + Global.TIME_MILLIS_RULE_EXPIRED)) {
                    // TIME_MILLIS_RULE_EXPIRED is 7,200,000 ms. A dose finished for a 09:00 schedule
                    // keeps its status until 11:00 and is dropped by the first status edit after
                    // that.
                    iteratorScheduleStatus.remove();
                }
            }
        }

        return writeScheduleStatusSync(jsonObjectScheduleStatus);
    }

    /**
     * remove returns the object it removed, so put re-keys the same status object under the new id
     * in one step. Returns false, without writing, when the old id has no entry.
     */
    @Override
    public boolean editScheduleStatusReplaceScheduleIdSync(String uuidSchedule, String uuidScheduleNew) {
        JSONObject jsonObjectScheduleStatus = readScheduleStatusSync();
        if (jsonObjectScheduleStatus.has(uuidSchedule)) {
            try {
                jsonObjectScheduleStatus.put(uuidScheduleNew, jsonObjectScheduleStatus.remove(uuidSchedule));
                return writeScheduleStatusSync(jsonObjectScheduleStatus);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean hasFamiliesPhone(JSONObject jsonObjectMember) {
        // has is true even when phone holds JSON null.
        return jsonObjectMember.has("phone");
    }

    @Override
    public boolean hasScheduleTimeValue(JSONObject jsonObjectSchedule) {
        // A missing field reads as "" and gives false. A numeric schedule_time is read as its text
        // and counts.
        return jsonObjectSchedule.optString("schedule_time").length() > 0;
    }

    @Override
    public boolean isAppDefineDeviceId(JSONObject jsonObjectSchedule) {
        // A device_id with this prefix names a device that exists only locally;
        // sendSchedulesAllAndRelatedDataSync skips such schedules.
        return jsonObjectSchedule.optString("device_id").startsWith("app_define_");
    }

    @Override
    public boolean isAppDefineId(String uuid) {
        // Tests the prefix that putAppDefineUuid adds to every locally generated id.
        return uuid.startsWith("app_define_");
    }

    @Override
    public boolean isAppDefineScheduleId(JSONObject jsonObjectSchedule) {
        return jsonObjectSchedule.optString("schedule_id").startsWith("app_define_");
    }

    @Override
    public boolean isAppDefineType(String appDefineType) {
        // Looks for the key name app_define_type anywhere in the given text, such as a serialised
        // object that carries a marker, not for one of its values.
        return appDefineType.contains("app_define_type");
    }

    @Override
    public boolean isAppDefineTypeLocalAdd(JSONObject jsonObject) {
        // Both fields are required, so an object whose type was set without a timestamp is not
        // treated as a local add. putAppDefineLocalAdd always sets the two together.
        return  jsonObject.optString("app_define_type").equals("app_define_local_add") &&
                !TextUtils.isEmpty(jsonObject.optString("app_define_timestamp"));
    }

    @Override
    public boolean isAppDefineTypeLocalDelete(JSONObject jsonObject) {
        return  jsonObject.optString("app_define_type").equals("app_define_local_delete") &&
                !TextUtils.isEmpty(jsonObject.optString("app_define_timestamp"));
    }

    @Override
    public boolean isAppDefineTypeLocalEdit(JSONObject jsonObject) {
        return  jsonObject.optString("app_define_type").equals("app_define_local_edit") &&
                !TextUtils.isEmpty(jsonObject.optString("app_define_timestamp"));
    }

    @Override
    public boolean isAppDefineTypeLocalPillChange(JSONObject jsonObjectSchedule) {
        // Searches the JSON text of the whole schedule_pill array, so a single pill carrying any
        // marker makes this true. A missing array gives false.
        String schedulePill = jsonObjectSchedule.optString("schedule_pill");
        return schedulePill.contains("app_define_local_add") ||
                schedulePill.contains("app_define_local_edit") ||
                schedulePill.contains("app_define_local_delete");
    }

    @Override
    public boolean isAppDefineUuid(JSONObject jsonObject) {
        // Local ids come from putAppDefineUuid, so this separates unsent local objects from ones
        // that carry a returned uuid.
        return jsonObject.optString("uuid").startsWith("app_define_");
    }

    @Override
    public boolean isDeleteDeviceWithScheduleBeforeVersionName082AndRefresh() {
        // Flags live in one per-account object. optInt gives 0 for a missing key, so the flag
        // reads false until putDeleteDeviceWithScheduleBeforeVersionName082AndRefresh's result has
        // been written with writeFlagSync or writeFlagAsync.
        JSONObject flagJO = readFlagSync();
        int result = flagJO.optInt("deleteDeviceWithScheduleBeforeVersionName082AndRefresh");
        return result == 1;
    }

    @Override
    public boolean isFamilyNotification(JSONObject jsonObject) {
        // Notifications that carry a member object count as family notifications.
        return jsonObject.has("member");
    }

    @Override
    public boolean isGuideFamily() {
        // Same flag mechanism, read from the guideFamily key.
        JSONObject flagJO = readFlagSync();
        int result = flagJO.optInt("guideFamily");
        return result == 1;
    }

    @Override
    public boolean isGuideScheduleEdit() {
        // Same flag mechanism, read from the guideScheduleEdit key.
        JSONObject flagJO = readFlagSync();
        int result = flagJO.optInt("guideScheduleEdit");
        return result == 1;
    }

    @Override
    public boolean isMatchScheduleAlreadyExistInDoseHistory(JSONObject feedJO, String uuidSchedule, long scheduleMillisecond) {
        JSONArray eatHistoryFromServer = readEatHistoryFromServerSync();
        JSONArray eatHistoryLocal = readScheduleEatHistorySync();
        Filter scheduleTimeFilter = Filter.filter(
                Criteria.where("schedule_time").is(Long.valueOf(scheduleMillisecond / 1000L)).and("schedule_id").is(uuidSchedule).
                        and("status").is(Integer.valueOf(0))
        );

        List<Object> historyServerFilter = JsonPath.read(eatHistoryFromServer.toString(), "$.[?]", scheduleTimeFilter);
        List<Object> historysLocalFilter = JsonPath.read(eatHistoryLocal.toString(), "$.[?]", scheduleTimeFilter);

        return historyServerFilter.size() > 0 || historysLocalFilter.size() > 0;
    }

    @Override
    public boolean isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(JSONObject feedJO, String uuidSchedule, long scheduleMillisecond) {
        JSONArray eatHistoryFromServer = readEatHistoryFromServerSync();
        JSONArray eatHistoryLocal = readScheduleEatHistorySync();
        Filter scheduleTimeFilter = Filter.filter(
                Criteria.where("schedule_time").is(Long.valueOf(scheduleMillisecond / 1000L)).and("schedule_id").is(uuidSchedule).
                        and("status").is(Integer.valueOf(2))
        );

        List<Object> historyServerFilter = JsonPath.read(eatHistoryFromServer.toString(), "$.[?]", scheduleTimeFilter);
        List<Object> historysLocalFilter = JsonPath.read(eatHistoryLocal.toString(), "$.[?]", scheduleTimeFilter);

        return historyServerFilter.size() > 0 || historysLocalFilter.size() > 0;
    }

    @Override
    public boolean isMatchScheduleStatusTimeSerial(JSONObject scheduleStatus, String uuidSchedule, long millisecondTimeSerial) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        return Math.abs(millisecondTimeSerial - scheduleStatusJO.optLong("timeSerialSchedule")) < 60 * 1000; // Buffer = 60 * 1000 is one minute
    }

    @Override
    public boolean isScheduleStatusFinish(JSONObject scheduleStatus, String uuidSchedule) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        // Compares against the same literal that getScheduleStatusFinishKey returns.
        return scheduleStatusJO.optString("status").equals("finish");
    }

    @Override
    public boolean isScheduleStatusSkip(JSONObject scheduleStatus, String uuidSchedule) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        return scheduleStatusJO.optString("status").equals("skip");
    }

    @Override
    public boolean isScheduleStatusSnooze(JSONObject scheduleStatus, String uuidSchedule) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        return scheduleStatusJO.optString("status").equals("snooze");
    }

    @Override
    public boolean isTimeZoneZero(JSONObject jsonObjectSchedule) {
        // Compares the last five characters: "GMT+00:00" gives true and "GMT+08:00" gives false.
        return jsonObjectSchedule.optString("time_zone").endsWith("00:00");
    }

    @Override
    public boolean isUpdateScheduleToVersionName080() {
        JSONObject flagJO = readFlagSync();
        // Same flag mechanism, read from the updateOldSchedule key that
        // putUpdateScheduleToVersionName080 sets.
        int result = flagJO.optInt("updateOldSchedule");
        return result == 1;
    }

    // Use the UUID to get the scheduling, if there is no return null
    @Override
    public JSONObject makeScheduleByUuid(JSONArray jsonArray, String uuid) {
        // The stored object itself is returned, so changes to it change jsonArray but are not
        // persisted until the array is written.
        return jsonArray.optJSONObject(findPositionByUuid(jsonArray, uuid));
    }

    // Appends an empty object when there is none at the position, so the return is never null
    @Override
    public JSONObject makeSchedulePillByPosition(JSONArray jsaSchedulePills, int position) {
        // A new object is appended at the end, which is index position only when position equals
        // the current length. For a length-2 array, position 5 gives a new object at index 2.
        JSONObject jsonObjectTemp = jsaSchedulePills.optJSONObject(position);
        if (jsonObjectTemp == null) {
            jsonObjectTemp = new JSONObject();
            jsaSchedulePills.put(jsonObjectTemp);
        }

        return jsonObjectTemp;
    }

    // Use the UUID to obtain the pill, appending an empty object when it is not found
    @Override
    public JSONObject makeSchedulePillByUuid(JSONArray jsaSchedulePills, String uuid) {
        // The appended object has no uuid, so a second call with the same uuid appends another
        // empty object unless the caller set the uuid on the first one.
        JSONObject jsonObjectTemp = jsaSchedulePills.optJSONObject(findPositionByUuid(jsaSchedulePills, uuid));
        if (jsonObjectTemp == null) {
            jsonObjectTemp = new JSONObject();
            jsaSchedulePills.put(jsonObjectTemp);
        }

        return jsonObjectTemp;
    }

    @Override
    public JSONArray makeSchedulePills(JSONObject jsonObjectSchedule) {
        // Attaching the new array to the schedule means that pills appended to the returned array
        // are part of the schedule when it is written.
        JSONArray jsonArray = jsonObjectSchedule.optJSONArray("schedule_pill");
        if (jsonArray == null) {
            jsonArray = new JSONArray();
            try {
                jsonObjectSchedule.put("schedule_pill", jsonArray);
            } catch (Exception ignored) {
            }
        }
        return jsonArray;
    }

    @Override
    public String optAddress(JSONObject jsonObjectDevice) {
        // Read by addDeviceLocalByIdSync to build a new device's local id.
        return jsonObjectDevice.optString("address");
    }

    @Override
    public String optAmount(JSONObject iO_Amount) {
        // isNull is checked first because Android's optString turns a JSON null into the text
        // "null". Returning "" keeps that text out of the UI.
        if (iO_Amount.isNull("amount")) {
            return "";
        }
        return iO_Amount.optString("amount");
    }

    @Override
    public int optAppDefineDeviceState(JSONObject jsonObjectSchedulePill) {
        return jsonObjectSchedulePill.optInt("app_define_device_state");
    }

    @Override
    public String optAppDefineTimestamp(JSONObject jsonObjectDevice) {
        // Same null guard. The text returned here becomes part of the local id in the schedule,
        // pill and self wrong pill add methods.
        if (jsonObjectDevice.isNull("app_define_timestamp")) {
            return "";
        }
        return jsonObjectDevice.optString("app_define_timestamp");
    }

    @Override
    public String optAppDefineTimestampForDevice(JSONObject jsonObjectSchedulePill) {
        // Same null guard for the per-device timestamp that putAppDefineTimestampForDevice writes.
        if (jsonObjectSchedulePill.isNull("app_define_timestamp_for_device")) {
            return "";
        }
        return jsonObjectSchedulePill.optString("app_define_timestamp_for_device");
    }

    @Override
    public String optBrandName(JSONObject jsonObjectSelfWrongPill) {
        return jsonObjectSelfWrongPill.optString("brand_name");
    }

    @Override
    public JSONArray optCaregiverInvitations(JSONObject jsonObjectCareGiver) {
        // Reads care_giver.invitations through the Utils helpers, which also decide what a missing
        // level yields.
        JSONObject careGiverJO = Utils.getJSONObjectInJO(jsonObjectCareGiver, "care_giver");
        return Utils.getJSONArrayInJO(careGiverJO, "invitations");
    }

    @Override
    public JSONArray optCaregiverMembers(JSONObject jsonObjectCareGiver) {
        // Reads care_giver.list with the same helper chain.
        JSONObject careGiverJO = Utils.getJSONObjectInJO(jsonObjectCareGiver, "care_giver");
        return Utils.getJSONArrayInJO(careGiverJO, "list");
    }

    @Override
    public String optDeviceId(JSONObject jsonObjectSelfWrongPill) {
        return jsonObjectSelfWrongPill.optString("device_id");
    }

    @Override
    public String optDrugDescription(JSONObject jsonObjectSelfWrongPill) {
        return jsonObjectSelfWrongPill.optString("description");
    }

    @Override
    public String optDrugId(JSONObject jsonObjectSchedulePill) {
        return jsonObjectSchedulePill.optString("drug_id");
    }

    @Override
    public boolean optEatHistoryStatusChanged(JSONObject eatHistoryJO) {
        // A missing or null is_status_changed counts as unchanged.
        if (eatHistoryJO.isNull("is_status_changed")) {
            return false;
        }
        return eatHistoryJO.optBoolean("is_status_changed");
    }

    @Override
    public String optDrugWarnings(JSONObject jsonObjectSelfWrongPill) {
        return jsonObjectSelfWrongPill.optString("warnings");
    }

    @Override
    public String optEatHistoryID(JSONObject doseHistory) {
        if (doseHistory.isNull("uuid")) {
            return "";
        }
        return doseHistory.optString("uuid");
    }

    @Override
    public String optEatHistoryLogTime(JSONObject doseHistory) {
        if (doseHistory.isNull("log_time")) {
            return "";
        }
        return doseHistory.optString("log_time");
    }

    @Override
    public JSONArray optEatHistoryPills(JSONObject doseHistory) {
        return Utils.getJSONArrayInJO(doseHistory, "dose_pill_history");
    }

    @Override
    public long optFeedDoseHistoryScheduleTimeStamp(JSONObject jsonObjectDoseHistory, long defaultTime) {
        // Falls back to defaultTime when dose_history.schedule_time is absent or cannot be read as
        // a number.
        JSONObject doseHistoryJO = Utils.getJSONObjectInJO(jsonObjectDoseHistory, "dose_history");
        return doseHistoryJO.optLong("schedule_time", defaultTime);
    }

    @Override
    public long optFeedReminderScheduleTimeStamp(JSONObject jsonObjectReminder, long defaultTime) {
        JSONObject reminderJO = Utils.getJSONObjectInJO(jsonObjectReminder, "reminder");
        // Same fallback, applied to reminder.schedule_time.
        return reminderJO.optLong("schedule_time", defaultTime);
    }

    @Override
    public long optLongEatHistoryLogTime(JSONObject doseHistory, long defaultTime) {
        return doseHistory.optLong("log_time", defaultTime);
    }

    @Override
    public long optLongEatHistoryScheduleTime(JSONObject doseHistory, long defaultTime) {
        return doseHistory.optLong("schedule_time", defaultTime);
    }

    @Override
    public boolean optFamiliesPermissionCanAccess(JSONObject jsonObjectMember, boolean defaultValue) {
        JSONObject permission = Utils.getJSONObjectInJO(jsonObjectMember, "permission");
        return permission.optBoolean("can_access", defaultValue);
    }

    @Override
    public boolean optFamiliesPermissionCanReceive(JSONObject jsonObjectMember, boolean defaultValue) {
        JSONObject permission = Utils.getJSONObjectInJO(jsonObjectMember, "permission");
        return permission.optBoolean("can_receive", defaultValue);
    }

    @Override
    public boolean optFamiliesPermissionCanAccess(JSONObject jsonObjectMember) {
        JSONObject permission = Utils.getJSONObjectInJO(jsonObjectMember, "permission");
        return permission.optBoolean("can_access");
    }

    @Override
    public boolean optFamiliesPermissionCanReceive(JSONObject jsonObjectMember) {
        JSONObject permission = Utils.getJSONObjectInJO(jsonObjectMember, "permission");
        return permission.optBoolean("can_receive");
    }

    @Override
    public String optEatHistoryScheduleTime(JSONObject doseHistory) {
        if (doseHistory.isNull("schedule_time")) {
            return "";
        }
        return doseHistory.optString("schedule_time");
    }

    @Override
    public String optEatHistoryStatus(JSONObject doseHistory) {
        if (doseHistory.isNull("status")) {
            return "";
        }
        return doseHistory.optString("status");
    }

    @Override
    public String optName(JSONObject jsonObjectDevice) {
        return jsonObjectDevice.optString("name");
    }

    @Override
    public String optFamiliesMemberAvatarUrl(JSONObject jsonObjectInvitation) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectInvitation, "member");
        JSONObject avatarJO = Utils.getJSONObjectInJO(member, "avatar");
        return avatarJO.optString("url");
    }

    @Override
    public String optFamiliesMemberName(JSONObject jsonObjectInvitation) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectInvitation, "member");
        return member.optString("name");
    }

    @Override
    public String optFamiliesMemberPhone(JSONObject jsonObjectInvitation, String defaultValue) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectInvitation, "member");
        String resultNumber = member.optString("phone");
        if (!TextUtils.isEmpty(defaultValue)) {
            resultNumber = defaultValue + "\n" + resultNumber;
        }
        return resultNumber;
    }

    @Override
    public String optFamiliesMemberUuid(JSONObject jsonObjectInvitation) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectInvitation, "member");
        return member.optString("uuid");
    }

    @Override
    public String optFamiliesPhone(JSONObject jsonObjectMember) {
        return jsonObjectMember.optString("phone");
    }

    @Override
    public JSONObject optFeedSchedulePill(JSONObject jsonObjectFeed) {
        return Utils.getJSONObjectInJO(jsonObjectFeed, "schedulepill");
    }

    @Override
    public int optFeedType(JSONObject feedJO, int defaultValue) {
        return feedJO.optInt("feed_type", defaultValue);
    }

    @Override
    public String optFamilyMemberEatPercentage(JSONObject jsonObjectMember) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectMember, "member");
        // "--" for a missing percentage is the same placeholder readEatRateSync uses.
        return member.optString("percentage", "--");
    }

    @Override
    public JSONArray optFamilyInvitations(JSONObject familyListFromNetwork) {
        JSONObject family = Utils.getJSONObjectInJO(familyListFromNetwork, "family");
        return Utils.getJSONArrayInJO(family, "invitations");
    }

    @Override
    public JSONArray optFamilyMembers(JSONObject familyListFromNetwork) {
        JSONObject family = Utils.getJSONObjectInJO(familyListFromNetwork, "family");
        return Utils.getJSONArrayInJO(family, "list");
    }

    @Override
    public String optFamilyReminderTimestamp(JSONObject jsonObjectReminder) {
        JSONObject reminder = Utils.getJSONObjectInJO(jsonObjectReminder, "reminder");
        // Null guard as in optAmount, so a null timestamp becomes "".
        if (reminder.isNull("timestamp")) {
            return "";
        }
        return reminder.optString("timestamp");
    }

    @Override
    public long optLongFamilyReminderTimestamp(JSONObject jsonObjectReminder) {
        JSONObject reminder = Utils.getJSONObjectInJO(jsonObjectReminder, "reminder");
        // -1 marks a missing or unreadable timestamp, which keeps it apart from a real value.
        return reminder.optLong("timestamp", -1L);
    }

    @Override
    public String optFeedSenderPhone(JSONObject jsonObjectSender) {
        JSONObject senderJO = Utils.getJSONObjectInJO(jsonObjectSender, "sender");
        return senderJO.optString("phone");
    }

    @Override
    public String optFeedUUID(JSONObject jsonObjectReminder) {
        return jsonObjectReminder.optString("uuid");
    }

    @Override
    public String optInformation(JSONObject jsonObjectSelfWrongPill) {
        return jsonObjectSelfWrongPill.optString("information");
    }

    @Override
    public int optIntEatHistoryStatus(JSONObject doseHistory) {
        // -1 means absent, keeping a missing status apart from the status value 0 that the
        // eat-history filter tests.
        return doseHistory.optInt("status", -1);
    }

    @Override
    public int optIntFamilyReminderStatus(JSONObject jsonObjectReminder) {
        JSONObject reminder = Utils.getJSONObjectInJO(jsonObjectReminder, "reminder");
        // -1 likewise marks a missing reminder status.
        return reminder.optInt("status", -1);
    }

    @Override
    public int optIntPeriod(JSONObject jsonObjectPill) {
        // -1 marks a missing frequence; optPeriod returns the same field as text.
        return jsonObjectPill.optInt("frequence", -1);
    }

    @Override
    public Boolean optIsActive(JSONObject selfWrongPilFetchJO) {
        // Boxed, but never null here: a missing or non-boolean field gives false.
        return selfWrongPilFetchJO.optBoolean("is_active");
    }

    @Override
    public int optGender(JSONObject senderJO) {
        // 0 for a missing or null gender.
        if (senderJO.isNull("gender")) {
            return 0;
        }
        return senderJO.optInt("gender");
    }

    @Override
    public String optGenericName(JSONObject jsonObjectDrug) {
        return jsonObjectDrug.optString("generic_name");
    }

    @Override
    public String optLocalName(JSONObject jsonObjectDrug) {
        return jsonObjectDrug.optString("local_name");
    }

    @Override
    public String optProductName(JSONObject jsonObjectDrug) {
        return jsonObjectDrug.optString("product_name");
    }

    @Override
    public String optFeedAudioUrl(JSONObject jsonObjectReminder) {
        return jsonObjectReminder.optString("audio");
    }

    @Override
    public String optFeedMessageText(JSONObject jsonObjectReminder) {
        return jsonObjectReminder.optString("message");
    }

    @Override
    public String optFirmwareVersion(JSONObject jsonObjectDevice) {
        return jsonObjectDevice.optString("firmware_version");
    }

    @Override
    public String optFeedSenderAvatarUrl(JSONObject jsonObjectSender) {
        JSONObject senderJO = Utils.getJSONObjectInJO(jsonObjectSender, "sender");
        JSONObject avatarJO = Utils.getJSONObjectInJO(senderJO, "avatar");
        return avatarJO.optString("url");
    }

    @Override
    public int optFeedSenderGender(JSONObject jsonObjectSender) {
        JSONObject senderJO = Utils.getJSONObjectInJO(jsonObjectSender, "sender");
        return senderJO.optInt("gender");
    }

    @Override
    public String optFeedSenderName(JSONObject jsonObjectSender) {
        JSONObject senderJO = Utils.getJSONObjectInJO(jsonObjectSender, "sender");
        return senderJO.optString("name");
    }

    @Override
    public String optFeedSenderUUID(JSONObject jsonObjectSender) {
        JSONObject senderJO = Utils.getJSONObjectInJO(jsonObjectSender, "sender");
        return senderJO.optString("uuid");
    }

    @Override
    public String optNotificationAvatar(JSONObject jsonObjectNotification) {
        JSONObject member = Utils.getJSONObjectInJO(jsonObjectNotification, "member");
        return member.optString("avatar");
    }

    @Override
    public String optNotificationDoseRate(JSONObject jsonObjectNotification) {
        return jsonObjectNotification.optString("dose_rate");
    }

    @Override
    public String optNotificationReminderAudioUrl(JSONObject jsonObjectNotification) {
        JSONObject reminder = Utils.getJSONObjectInJO(jsonObjectNotification, "reminder");
        return reminder.optString("audio");
    }

    @Override
    public String optNotificationReminderTextMessage(JSONObject jsonObjectNotification) {
        JSONObject reminder = Utils.getJSONObjectInJO(jsonObjectNotification, "reminder");
        return reminder.optString("message");
    }

    @Override
    public String optNotificationStatus(JSONObject jsonObjectNotification) {
        return jsonObjectNotification.optString("status");
    }

    @Override
    public String optNotificationTimeType(JSONObject jsonObjectNotification) {
        return jsonObjectNotification.optString("time_type");
    }

    @Override
    public String optNotificationType(JSONObject jsonObjectNotification) {
        return jsonObjectNotification.optString("type");
    }

    @Override
    public String optPeriod(JSONObject jsonObjectPill) {
        return jsonObjectPill.optString("frequence");
    }

    @Override
    public String optPillStockIs_Remind_Refill(JSONObject jsonObjectPillStock) {
        return jsonObjectPillStock.optString("is_remind_refill");
    }

    @Override
    public String optPillStockRow_Stock_Level(JSONObject jsonObjectPillStock) {
        return jsonObjectPillStock.optString("low_stock_level");
    }

    @Override
    public String optPillStockUUID(JSONObject jsonObjectPillStock) {
        return jsonObjectPillStock.optString("uuid");
    }

    @Override
    public String optPushHistoryNumber(JSONObject jsonObjectDevicePushHistory) {
        return jsonObjectDevicePushHistory.optString("number");
    }

    @Override
    public String optPushHistoryOpenTime(JSONObject jsonObjectDevicePushHistory) {
        // Null guard as in optAmount, so a null open_time becomes "" rather than "null".
        if (jsonObjectDevicePushHistory.isNull("open_time")) {
            return "";
        }
        return jsonObjectDevicePushHistory.optString("open_time");
    }

    @Override
    public JSONObject optScheduleDevice(JSONObject jsonObjectSchedule) {
        // Returns the device object that assortScheduleByDeviceId or putScheduleDeviceAndDeviceId
        // attached under "device".
        return Utils.getJSONObjectInJO(jsonObjectSchedule, "device");
    }

    @Override
    public String optScheduleDeviceAddress(JSONObject jsonObjectSchedule) {
        JSONObject device = Utils.getJSONObjectInJO(jsonObjectSchedule, "device");
        // Reads through the attached device, so the value is empty when no device has been
        // attached.
        return device.optString("address");
    }

    @Override
    public String optScheduleDeviceName(JSONObject jsonObjectSchedule) {
        JSONObject device = Utils.getJSONObjectInJO(jsonObjectSchedule, "device");
        return device.optString("name");
    }

    @Override
    public String optScheduleDeviceUUID(JSONObject jsonObjectSchedule) {
        JSONObject device = Utils.getJSONObjectInJO(jsonObjectSchedule, "device");
        return device.optString("uuid");
    }

    @Override
    public String optScheduleId(JSONObject doseHistory) {
        return doseHistory.optString("schedule_id");
    }

    @Override
    public JSONObject optSchedulePillByUuid(JSONObject jsonObjectSchedule, String uuid) {
        JSONArray jsonArray = Utils.getJSONArrayInJO(jsonObjectSchedule, "schedule_pill");
        return Utils.getJSONObjectInJA(jsonArray, findPositionByUuid(jsonArray, uuid));
    }

    @Override
    public JSONArray optSchedulePills(JSONObject jsonObjectSchedule) {
        return Utils.getJSONArrayInJO(jsonObjectSchedule, "schedule_pill");
    }

    @Override
    public int optScheduleStatusIntervalCoefficient(JSONObject scheduleStatus, String uuidSchedule) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        // 0 when the schedule has no snooze entry, so the caller cannot tell "no snooze" from
        // "snoozed within the first interval".
        return scheduleStatusJO.optInt("intervalCoefficient");
    }

    @Override
    public long optScheduleStatusTimeSerial(JSONObject scheduleStatus, String uuidSchedule) {
        JSONObject scheduleStatusJO = Utils.getJSONObjectInJO(scheduleStatus, uuidSchedule);
        // 0 when the schedule has no status entry.
        return scheduleStatusJO.optLong("timeSerialSchedule");
    }

    @Override
    public String optScheduleTime(JSONObject jsonObjectSchedule) {
        return jsonObjectSchedule.optString("schedule_time");
    }

    @Override
    public String optTotal(JSONObject jsonObjectSchedulePill) {
        if (jsonObjectSchedulePill.isNull("total")) {
            // Null guard as in optAmount.
            return "";
        }
        return jsonObjectSchedulePill.optString("total");
    }

    @Override
    public boolean optUserSettingCan_Notify(JSONObject jsonObject) {
        // This and the following user setting readers give false, or "" for the ringtone name,
        // when the field is missing.
        return jsonObject.optBoolean("can_notify");
    }

    @Override
    public boolean optUserSettingHas_Sound(JSONObject jsonObject) {
        return jsonObject.optBoolean("has_sound");
    }

    @Override
    public String optUserSettingRing_Tong_Name(JSONObject jsonObject) {
        return jsonObject.optString("ringtone_name");
    }

    @Override
    public boolean optUserSettingUse_Tallavo_Led(JSONObject jsonObject) {
        return jsonObject.optBoolean("use_tallavo_led");
    }

    @Override
    public boolean optUserSettingUse_Wrong_Pill_Alert(JSONObject jsonObject) {
        return jsonObject.optBoolean("use_wrong_pill_alert");
    }

    @Override
    public String optUuid(JSONObject jsonObjectDevice) {
        return jsonObjectDevice.optString("uuid");
    }

    @Override
    public String optWeekday(JSONObject jsonObjectSchedule) {
        return jsonObjectSchedule.optString("weekday");
    }

    @Override
    public JSONObject putAddress(JSONObject jsonObjectDevice, String address) throws JSONException {
        return jsonObjectDevice.put("address", address);
    }

    @Override
    public JSONObject putAmount(JSONObject iO_Amount, String amount) throws JSONException {
        return iO_Amount.put("amount", amount);
    }

    @Override
    public JSONObject putAppDefineDeviceState(JSONObject jsonObjectSchedulePill, int stateOfAppDefineDevice) throws JSONException {
        return jsonObjectSchedulePill.put("app_define_device_state", stateOfAppDefineDevice);
    }

    @Override
    public JSONObject putAppDefineLocalAdd(JSONObject jsonObjectDevice, long logTime) throws JSONException {
        // Sets the marker and its timestamp together, which is what isAppDefineTypeLocalAdd
        // requires and what the local id generators read back right after.
        return jsonObjectDevice.put("app_define_type", "app_define_local_add").put("app_define_timestamp", logTime);
    }

    @Override
    public JSONObject putAppDefineLocalDelete(JSONObject jsonObjectDevice, long logTime) throws JSONException {
        // Replaces any earlier marker on the object; a device or schedule that was a local add
        // becomes a local delete.
        return jsonObjectDevice.put("app_define_type", "app_define_local_delete").put("app_define_timestamp", logTime);
    }

    @Override
    public JSONObject putAppDefineLocalEdit(JSONObject jsonObjectDevice, long logTime) throws JSONException {
        // The edit marker overwrites an add marker on the same object, so an added-then-edited
        // item is sent as an update instead of an add.
        return jsonObjectDevice.put("app_define_type", "app_define_local_edit").put("app_define_timestamp", logTime);
    }

    @Override
    public JSONObject putAppDefineTimestampForDevice(JSONObject jsonObjectSchedulePill, long millisecond) throws JSONException {
        // Stores the timestamp under its own key so it does not clash with app_define_timestamp.
        return jsonObjectSchedulePill.put("app_define_timestamp_for_device", millisecond);
    }

    @Override
    public JSONObject putAppDefineUuid(JSONObject jsonObjectDevice, String idForAppDefine) throws JSONException {
        // "X1" becomes "app_define_X1". That prefix is what isAppDefineId, the pill-mark routing
        // and the skip checks in the send methods test.
        return jsonObjectDevice.put("uuid", "app_define_" + idForAppDefine);
    }

    @Override
    public JSONObject putDeleteDeviceWithScheduleBeforeVersionName082AndRefresh() throws JSONException {
        SharedPreferences SP = getBaseSharedPreferences();
        // Reads the current account's flag object but does not store it. The returned object must
        // be passed to writeFlagSync or writeFlagAsync for
        // isDeleteDeviceWithScheduleBeforeVersionName082AndRefresh to see the change.
        JSONObject flagJO = Utils.newJSONObject(
                SP.getString(
                        buildAccountSpKey(
                                SP.getString(
                                        "login_account", ""
                                ), "flag"
                        ), "{}"
                )
        );
        return flagJO.put("deleteDeviceWithScheduleBeforeVersionName082AndRefresh", 1);
    }

    @Override
    public JSONObject putDeviceId(JSONObject jsonObjectDevice, String deviceId) throws JSONException {
        return jsonObjectDevice.put("device_id", deviceId);
    }

    @Override
    public JSONObject putDrugId(JSONObject jsonObjectSchedulePill, String drugId) throws JSONException {
        return jsonObjectSchedulePill.put("drug_id", drugId);
    }

    @Override
    public JSONObject putEatHistoryLogTime(JSONObject doseHistory, long logTime) throws JSONException {
        return doseHistory.put("log_time", logTime);
    }

    @Override
    public JSONObject putEatHistoryScheduleTime(JSONObject doseHistory, long scheduleTime) throws JSONException {
        return doseHistory.put("schedule_time", scheduleTime);
    }

    @Override
    public JSONObject putEatHistoryStatus(JSONObject doseHistory, String status) throws JSONException {
        return doseHistory.put("status", status);
    }

    @Override
    public JSONObject putFirmwareVersion(JSONObject jsonObjectDevice, String firmwareVersion) throws JSONException {
        return jsonObjectDevice.put("firmware_version", firmwareVersion);
    }

    @Override
    public JSONObject putGuideFamily() throws JSONException {
        SharedPreferences SP = getBaseSharedPreferences();
        // Same read-modify-return pattern: guideFamily is set to 1 only in the returned object
        // until it is written.
        JSONObject flagJO = Utils.newJSONObject(
                SP.getString(
                        buildAccountSpKey(
                                SP.getString(
                                        "login_account", ""
                                ), "flag"
                        ), "{}"
                )
        );
        return flagJO.put("guideFamily", 1);
    }

    @Override
    public JSONObject putGuideScheduleEdit() throws JSONException {
        SharedPreferences SP = getBaseSharedPreferences();
        // Same pattern for guideScheduleEdit.
        JSONObject flagJO = Utils.newJSONObject(
                SP.getString(
                        buildAccountSpKey(
                                SP.getString(
                                        "login_account", ""
                                ), "flag"
                        ), "{}"
                )
        );
        return flagJO.put("guideScheduleEdit", 1);
    }

    @Override
    public JSONObject putInformation(JSONObject jsonObjectSelfWrongPillAdd, String information) throws JSONException {
        return jsonObjectSelfWrongPillAdd.put("information", information);
    }

    @Override
    public JSONObject putName(JSONObject jsonObjectDevice, String nameDevice) throws JSONException {
        return jsonObjectDevice.put("name", nameDevice);
    }

    @Override
    public JSONObject putPeriod(JSONObject jsonObjectSchedule, String period) throws JSONException {
        return jsonObjectSchedule.put("frequence", period);
    }

    @Override
    public JSONObject putProductName(JSONObject jsonObjectSelfWrongPillAdd, String productName) throws JSONException {
        return jsonObjectSelfWrongPillAdd.put("product_name", productName);
    }

    @Override
    public JSONObject putPushHistoryNumber(JSONObject jsonObjectDevicePushHistory, String numberDevicePushHistory) throws JSONException {
        return jsonObjectDevicePushHistory.put("number", numberDevicePushHistory);
    }

    @Override
    public JSONObject putPushHistoryOpenTime(JSONObject jsonObjectDevicePushHistory, long openTime) throws JSONException {
        return jsonObjectDevicePushHistory.put("open_time", openTime);
    }

    @Override
    public JSONObject putScheduleDeviceAndDeviceId(JSONObject jsonObjectSchedule, JSONObject jsonObjectDevice) throws JSONException {
        // Sets device_id from the device's uuid at the same time as attaching the device, so the
        // two fields agree.
        return jsonObjectSchedule.put("device_id", jsonObjectDevice.optString("uuid")).
                put("device", jsonObjectDevice);
    }

    @Override
    public JSONObject putScheduleId(JSONObject doseHistory, String scheduleId) throws JSONException {
        return doseHistory.put("schedule_id", scheduleId);
    }

    @Override
    public JSONObject putSchedulePills(JSONObject jsonObjectSchedule, JSONArray jsonArraySchedulePills) throws JSONException {
        return jsonObjectSchedule.put("schedule_pill", jsonArraySchedulePills);
    }

    @Override
    public JSONObject putScheduleTime(JSONObject jsonObjectSchedule, String scheduleTime) throws JSONException {
        return jsonObjectSchedule.put("schedule_time", scheduleTime);
    }

    @Override
    public JSONObject putSelectedDrug(JSONObject jsonSelectedDrug, String selected_Drug) throws JSONException {
        return jsonSelectedDrug.put("selected_drug", selected_Drug);
    }

    @Override
    public JSONObject putTimeZone(JSONObject jsonObjectSchedule, String timeZone) throws JSONException {
        return jsonObjectSchedule.put("time_zone", timeZone);
    }

    @Override
    public JSONObject putTotal(JSONObject jsonObjectSchedulePill, String total) throws JSONException {
        return jsonObjectSchedulePill.put("total", total);
    }

    @Override
    public JSONObject putUpdateScheduleToVersionName080() throws JSONException {
        SharedPreferences SP = getBaseSharedPreferences();
        // Same pattern for updateOldSchedule, the key that isUpdateScheduleToVersionName080 reads.
        JSONObject flagJO = Utils.newJSONObject(
                SP.getString(
                        buildAccountSpKey(
                                SP.getString(
                                        "login_account", ""
                                ), "flag"
                        ), "{}"
                )
        );
        return flagJO.put("updateOldSchedule", 1);
    }

    @Override
    public JSONObject putUuid(JSONObject jsonObjectSelfWrongPillAdd, String uuid) throws JSONException {
        return jsonObjectSelfWrongPillAdd.put("uuid", uuid);
    }

    @Override
    public JSONObject putWeekday(JSONObject jsonObjectSchedule, String weekday) throws JSONException {
        return jsonObjectSchedule.put("weekday", weekday);
    }

    @Override
    public JSONArray readDevicesAllSync(JSONArray devices4LoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Uses the account stored at call time; the overload taking sessionAccount reads another
        // account's devices instead.
        return mergeDevicesFromPreferences(sharedPreferences, sharedPreferences.getString("login_account", ""), devices4LoadFromServer, includeLocalAdd, includeLocalDelete);
    }

    @Override
    public synchronized JSONArray readDevicesLocalSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices_local_add_delete");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public synchronized JSONArray readDevicesSaveSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public String readEatRateSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // "--" is returned when no rate has been stored.
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "eat_rate");
        return sharedPreferences.getString(keyJA, "--");
    }

    @Override
    public synchronized JSONObject readScheduleStatusSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "schedules_status");
        return Utils.newJSONObject(sharedPreferences.getString(keyJA, "{}"));
    }

    @Override
    public String optFamilyReminderUuid(JSONObject feedJO) {
        JSONObject reminderJO = Utils.getJSONObjectInJO(feedJO, "reminder");
        return reminderJO.optString("uuid");
    }

    @Override
    public JSONArray readDevicePushHistorySync() {
        String keyJA = buildAccountSpKey(readLoginAccount(), "device_pushed_history");
        return Utils.newJSONArray(getHistorySharedPreferences().
                getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readEatHistoryFromServerSync() {
        String keyJA = buildAccountSpKey(readLoginAccount(), "eat_history_from_server");
        return Utils.newJSONArray(getHistoryFromServerSharedPreferences().
                getString(keyJA, "[]"));
    }

    @Override
    public String readFCMToken() {
        // Fixed key, shared by every account.
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        return sharedPreferences.getString("fcm_token", "");
    }

    @Override
    public int readFamilyCountSync() {
        SharedPreferences sharedPreferences = getFamilyCountSharedPreferences();
        // 0 when nothing has been written for the account.
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_counts");
        return sharedPreferences.getInt(keyJA, 0);
    }

    @Override
    public JSONArray readFamilyNotificationsSync() {
        SharedPreferences sharedPreferences = getFamilySharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_notifications");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readFamilySchedulesSync() {
        SharedPreferences sharedPreferences = getFamilySharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_schedules");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONObject readFlagSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // One flag object per account; "{}" when none exists yet, so every flag reads as unset.
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "flag");
        return Utils.newJSONObject(sharedPreferences.getString(keyJO, "{}"));
    }

    @Override
    public String readLanguageSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyString = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "language_code");
        return sharedPreferences.getString(keyString, "");
    }

    @Override
    public String readLoginAccount() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        return sharedPreferences.getString("login_account", "");
    }

    @Override
    public String readLoginToken() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        return sharedPreferences.getString("login_token", "");
    }

    @Override
    public String readLoginTokenExpiredSync() {
        SharedPreferences sharedPreferences = getLoginTokenExpiredSharedPreferences();
        // Kept in its own file, separate from the login token.
        String keyString = buildAccountSpKey(readLoginAccount(), "login_token_expired");
        return sharedPreferences.getString(keyString, "");
    }

    @Override
    public JSONObject readProfileSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "profile");
        return Utils.newJSONObject(sharedPreferences.getString(keyJO, "{}"));
    }

    @Override
    public long readReLoginTimeSync() {
        SharedPreferences sharedPreferences = getReLoginTimeSharedPreferences();
        // 0L when unset.
        String keyString = buildAccountSpKey(readLoginAccount(), "re_login_time");
        return sharedPreferences.getLong(keyString, 0L);
    }

    @Override
    public JSONArray readReadedFamilyItemsSync() {
        SharedPreferences sharedPreferences = getFamilyReadedItemsSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_readed_items");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readScheduleEatHistorySync() {
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedule_eat_history");
        return Utils.newJSONArray(getHistorySharedPreferences().
                getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readSchedulesAllSync(JSONArray schedules4LoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        return mergeSchedulesFromPreferences(getScheduleSharedPreferences(), getBaseSharedPreferences().getString("login_account", ""), schedules4LoadFromServer, includeLocalAdd, includeLocalDelete);
    }

    @Override
    public JSONArray readSchedulesLocalSync() {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        // Pending local schedule adds and deletes of the current account.
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules_local_add_delete");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public synchronized JSONArray readSchedulesSaveSync() {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readSelfWrongPillLocalSync() {
        SharedPreferences sharedPreferences =  getSelfWrongPillSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "self_wrong_pill_local_add");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public String readTimeZoneSync() {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        return sharedPreferences.getString(buildAccountSpKey(sharedPreferences.getString("login_account", ""), "time_zone"), "");
    }

    @Override
    public JSONObject readUserSettingLocalSync() {
        SharedPreferences sharedPreferences = getUserSettingsSharedPreferences();
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings_local");
        return Utils.newJSONObject(sharedPreferences.getString(keyJO, "{}"));
    }

    @Override
    public JSONObject readUserSettingSync() {
        SharedPreferences sharedPreferences = getUserSettingsSharedPreferences();
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings");
        return Utils.newJSONObject(sharedPreferences.getString(keyJO, "{}"));
    }

    /**
     * Background wrapper; because the sync method ends by returning true, the handler, if given,
     * receives 1.
     */
    @Override
    public void sendDevicesAllAndRelatedDataAsync(final Task task, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sendDevicesAllAndRelatedDataResult = sendDevicesAllAndRelatedDataSync(task);
                if (handler != null) {
                    handler.sendEmptyMessage(sendDevicesAllAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Pushes pending local device changes through task.assign: FLAG_ADD_DEVICE adds,
     * FLAG_UPDATE_DEVICE edits, FLAG_DELETE_DEVICE deletes and FLAG_ADD_DEVICE_PUSH_HISTORY sends
     * push history. It always returns true. An operation whose assign returns null leaves
     * its item in place, so the next call sends it again.
     */
    @Override
    public boolean sendDevicesAllAndRelatedDataSync(Task task) {
        // Each array is read once here, and the three passes below work on these in-memory copies.
        JSONArray jsonArrayDevicesDisplay = readDevicesSaveSync();
        JSONArray jsonArrayDevicesLocal = readDevicesLocalSync();
        JSONArray jsonArrayDevicePushHistory = readDevicePushHistorySync();

        JSONObject jsonObjectOperateResult = null;
        String thisID2deleteInDisplay = "";
        String deviceIdFromOldToNew = "";
        boolean setupOperate = false;
        int sizeOriginal = jsonArrayDevicesLocal.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectDeviceLocal = null;
        // First pass over the local change array: local adds and local deletes are sent, and each
        // accepted entry is removed from the array.
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectDeviceLocal = jsonArrayDevicesLocal.optJSONObject(i);
            if (jsonObjectDeviceLocal == null) {
                continue;
            }
            if (jsonObjectDeviceLocal.optString("app_define_type").equals("app_define_local_add")) {
                // The local id is kept before assign so that related data can be renamed from it
                // once the returned uuid is known.
                thisID2deleteInDisplay = jsonObjectDeviceLocal.optString("uuid");
                jsonObjectOperateResult = (JSONObject) task.assign(Task.FLAG_ADD_DEVICE, jsonObjectDeviceLocal); // add device
                if (jsonObjectOperateResult != null) {
                    // Replace the local device id with the one returned by the server
                    deviceIdFromOldToNew = jsonObjectOperateResult.optString("uuid");
                    editDevicePushHistoryReplaceDeviceIdSync(thisID2deleteInDisplay, deviceIdFromOldToNew);
                    // Local schedules that point at the device move to the returned id as well, so
                    // sendSchedulesAllAndRelatedDataSync stops skipping them on its next run.
                    updateSchedulesLocalReplaceDeviceIdSync(thisID2deleteInDisplay, deviceIdFromOldToNew);
                    // The object returned by assign, not the local one, goes into the saved list.
                    jsonArrayDevicesDisplay.put(jsonObjectOperateResult);
                    jsonArrayDevicesLocal.remove(i);
                    i--;
                    sizeMutable--;
                    setupOperate = true;
                }
            } else if (jsonObjectDeviceLocal.optString("app_define_type").equals("app_define_local_delete")
                    && (JSONObject) task.assign(Task.FLAG_DELETE_DEVICE, jsonObjectDeviceLocal) != null) { // delete device
                // Local schedules of a device whose delete the server accepted are dropped here,
                // together with their status and eat history. Because of the short-circuit &&,
                // task.assign(FLAG_DELETE_DEVICE) only runs for entries marked as a local delete.
                deleteScheduleLocalByDeviceIdAndRelatedDataSync(jsonArrayDevicesLocal.optJSONObject(i).optString("uuid"));
                jsonArrayDevicesLocal.remove(i);
                i--;
                sizeMutable--;
            }
        }
        // The saved list is only written when at least one add succeeded.
        if (setupOperate) {
            writeDevicesSaveSync(jsonArrayDevicesDisplay);
        }
        // remove the local device
        if (sizeMutable < sizeOriginal) {
            writeDevicesLocalSync(jsonArrayDevicesLocal);
        }

        // Send device edits
        setupOperate = false;
        // Second pass, over the saved list including devices just added: an entry's edit marker is
        // stripped only after FLAG_UPDATE_DEVICE succeeds, so a failed edit keeps its marker and
        // is sent again next time.
        int sizedevices = jsonArrayDevicesDisplay.length();
        for (int i = 0; i < sizedevices; i++) {
            jsonObjectDeviceLocal = jsonArrayDevicesDisplay.optJSONObject(i);
            if (jsonObjectDeviceLocal != null
                    && jsonObjectDeviceLocal.optString("app_define_type").equals("app_define_local_edit")
                    && (JSONObject) task.assign(Task.FLAG_UPDATE_DEVICE, jsonObjectDeviceLocal) != null) { // edit device
                JSONObject jsonObjectDeviceDisplay = jsonArrayDevicesDisplay.optJSONObject(i);
                jsonObjectDeviceDisplay.remove("app_define_type");
                jsonObjectDeviceDisplay.remove("app_define_timestamp");
                setupOperate = true;
            }
        }
        if (setupOperate) {
            writeDevicesSaveSync(jsonArrayDevicesDisplay);
        }

        // Send push history of devices already known by the server
        int sizePushHistoryOriginal = jsonArrayDevicePushHistory.length();
        int sizePushHistory = sizePushHistoryOriginal;
        JSONObject jsonObjectDevicePushHistory = null;
        // Third pass: push history is sent only for devices with non-local ids. Entries of a
        // device that still has an app_define_ id wait until its add succeeds and renames them.
        for (int i = 0; i < sizePushHistory; i++) {
            jsonObjectDevicePushHistory = jsonArrayDevicePushHistory.optJSONObject(i);
            if (jsonObjectDevicePushHistory != null
                    && !jsonObjectDevicePushHistory.optString("device_id").startsWith("app_define_")
                    && (JSONObject) task.assign(Task.FLAG_ADD_DEVICE_PUSH_HISTORY, jsonObjectDevicePushHistory) != null) { // add push history
                jsonArrayDevicePushHistory.remove(i);
                i--;
                sizePushHistory--;
            }
        }
        if (sizePushHistory < sizePushHistoryOriginal) {
            writeDevicePushHistorySync(jsonArrayDevicePushHistory);
        }
        // No step reports failure to the caller; unsent items simply remain stored for the next
        // call.
        return true;
    }

    /**
     * Background wrapper; the sync method returns true, so the handler, if given, receives 1.
     */
    @Override
    public void sendSchedulesAllAndRelatedDataAsync(final Task task, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sendSchedulesAllAndRelatedDataResult = sendSchedulesAllAndRelatedDataSync(task);
                if (handler != null) {
                    handler.sendEmptyMessage(sendSchedulesAllAndRelatedDataResult ? 1 : 0);
                }
            }
        }).start();
    }

    /**
     * Pushes pending schedule changes through task.assign: the FLAG_ADD_, FLAG_UPDATE_ and
     * FLAG_DELETE_ flags of SCHEDULE and SCHEDULE_PILL add, edit and delete a schedule or a pill;
     * FLAG_ADD_SCHEDULE_EAT_HISTORY sends eat history. Like the device sync,
     * it always returns true and leaves failed items for the next call.
     */
    @Override
    public boolean sendSchedulesAllAndRelatedDataSync(Task task) {
        // The saved list and the local change array are loaded once. Eat history is read here but
        // loaded again before the final pass.
        JSONArray jsonArrayDisplay = readSchedulesSaveSync();
        JSONArray jsonArrayLocal = readSchedulesLocalSync();
        JSONArray jsonArrayDisplayScheduleEatHistory = readScheduleEatHistorySync();
        String thisID2deleteInDisplay = "";
        String scheduleIdFromOldToNew = "";
        boolean setupOperate = false;
        boolean saveChange2Display = false;

        JSONObject jsonObjectOperateResult = null;
        int sizeOriginal = jsonArrayLocal.length();
        int sizeMutable = sizeOriginal;
        JSONObject jsonObjectScheduleLocalTemp = null, jsonObjectSchduleDispalyTemp = null;
        // First pass over the local change array: local adds and local deletes are sent, and
        // accepted entries are removed from the array.
        for (int i = 0; i < sizeMutable; i++) {
            jsonObjectScheduleLocalTemp = jsonArrayLocal.optJSONObject(i);
            if (jsonObjectScheduleLocalTemp == null) {
                continue;
            }
            // Schedules of devices that exist only locally are sent later
            if (jsonObjectScheduleLocalTemp.optString("device_id").startsWith("app_define_")) {
                continue;
            }

            if (jsonObjectScheduleLocalTemp.optString("app_define_type").equals("app_define_local_add")) {
                thisID2deleteInDisplay = jsonObjectScheduleLocalTemp.optString("uuid");
                jsonObjectOperateResult = (JSONObject) task.assign(Task.FLAG_ADD_SCHEDULE, jsonObjectScheduleLocalTemp); // add schedule
                if (jsonObjectOperateResult == null) {
                    continue;
                }
                // Replace the local schedule id with the one returned by the server
                scheduleIdFromOldToNew = jsonObjectOperateResult.optString("uuid");
                // Status and eat history move to the returned id before the schedule itself does,
                // so later lookups by the new uuid find them.
                editScheduleStatusReplaceScheduleIdSync(thisID2deleteInDisplay, scheduleIdFromOldToNew);
                editScheduleEatHistoryReplaceScheduleIdSync(thisID2deleteInDisplay, scheduleIdFromOldToNew);

                // Unlike the device flow, the local object itself is what moves into the saved
                // list, after it gets the returned uuid and loses its markers.
                jsonObjectSchduleDispalyTemp = jsonArrayLocal.optJSONObject(i);
                try {
                    jsonObjectSchduleDispalyTemp.put("uuid", scheduleIdFromOldToNew);
                    jsonObjectSchduleDispalyTemp.remove("app_define_type");
                    jsonObjectSchduleDispalyTemp.remove("app_define_timestamp");
                    jsonArrayDisplay.put(jsonObjectSchduleDispalyTemp);
                    saveChange2Display = true;
                } catch (Exception ignored) {
                }
                // The entry leaves the local array even if the try above threw before it reached
                // the saved list.
                jsonArrayLocal.remove(i);
            } else if (jsonObjectScheduleLocalTemp.optString("app_define_type").equals("app_define_local_delete")) {
                jsonObjectOperateResult = (JSONObject) task.assign(Task.FLAG_DELETE_SCHEDULE, jsonObjectScheduleLocalTemp); // delete schedule
                if (jsonObjectOperateResult == null) {
                    continue;
                }
                // The eat history is cleared for the uuid found in the result of assign.
                deleteScheduleEatHistoryByScheduleIdSync(jsonObjectOperateResult.optString("uuid"));
                jsonArrayLocal.remove(i);
            } else {
                // Entries with other markers, such as local edits, stay in the local array
                // untouched.
                continue;
            }
            // Both accepted branches reach this step-back; skipped entries leave through continue
            // and keep their index.
            i--;
            sizeMutable--;
        }
        if (saveChange2Display) {
            writeSchedulesSaveSync(jsonArrayDisplay);
        }
        // remove the local scheduling
        if (sizeMutable < sizeOriginal) {
            writeSchedulesLocalSync(jsonArrayLocal);
        }

        // Send schedule edits and pill changes
        int sizeSchedulePill = 0;
        // Second pass, over the saved list including schedules moved in above: schedule edits and
        // then pill changes are sent.
        int sizeOneSchedule = jsonArrayDisplay.length();
        JSONArray schedulePillsJA = null;
        JSONObject schedulePillJO = null;
        for (int i = 0; i < sizeOneSchedule; i++) {
            jsonObjectScheduleLocalTemp = jsonArrayDisplay.optJSONObject(i);
            if (jsonObjectScheduleLocalTemp == null) {
                continue;
            }
            // The edit marker is stripped only after FLAG_UPDATE_SCHEDULE succeeds, so a failed
            // edit is retried next time.
            if (jsonObjectScheduleLocalTemp.optString("app_define_type").equals("app_define_local_edit")
                    && (JSONObject) task.assign(Task.FLAG_UPDATE_SCHEDULE, jsonObjectScheduleLocalTemp) != null) { // edit schedule
                jsonObjectSchduleDispalyTemp = jsonArrayDisplay.optJSONObject(i);
                jsonObjectSchduleDispalyTemp.remove("app_define_type");
                jsonObjectSchduleDispalyTemp.remove("app_define_timestamp");
                setupOperate = true;
            }

            // Pills are handled for every saved schedule, whether or not the schedule itself was
            // edited.
            schedulePillsJA = jsonArrayDisplay.optJSONObject(i).optJSONArray("schedule_pill");
            sizeSchedulePill = schedulePillsJA == null ? 0 : schedulePillsJA.length();
            for (int l = 0; l < sizeSchedulePill; l++) {
                schedulePillJO = schedulePillsJA.optJSONObject(l);
                if (schedulePillJO == null) {
                    continue;
                }
                if (schedulePillJO.optString("app_define_type").equals("app_define_local_add")) {
                    try {
                        // schedule_id is set to the parent's current uuid before sending, so pills
                        // of a schedule just given its returned uuid carry that id.
                        schedulePillJO.put("schedule_id", jsonArrayDisplay.optJSONObject(i).optString("uuid"));
                    } catch (Exception ignored) {}
                    jsonObjectOperateResult = (JSONObject) task.assign(Task.FLAG_ADD_SCHEDULE_PILL, schedulePillJO); // add pill
                    if (jsonObjectOperateResult == null) {
                        continue;
                    }
                    // The pill takes the returned uuid and loses its markers, so it is not sent
                    // again.
                    String uuidPillNew = jsonObjectOperateResult.optString("uuid");
                    JSONObject schedulePillDisplayJO = schedulePillsJA.optJSONObject(l);
                    try {
                        schedulePillDisplayJO.put("uuid", uuidPillNew);
                        schedulePillDisplayJO.remove("app_define_type");
                        schedulePillDisplayJO.remove("app_define_timestamp");
                    } catch (Exception ignored) {
                        continue;
                    }
                } else if (schedulePillJO.optString("app_define_type").equals("app_define_local_delete")) {
                    if ((JSONObject) task.assign(Task.FLAG_DELETE_SCHEDULE_PILL, schedulePillJO) == null) { // delete pill
                        continue;
                    }
                    // A pill marked for deletion leaves the array only after
                    // FLAG_DELETE_SCHEDULE_PILL succeeds; the index steps back because remove
                    // shifts later pills left.
                    schedulePillsJA.remove(l);
                    --l;
                    --sizeSchedulePill;
                } else {
                    // Pills without any marker are skipped, so only successful changes reach
                    // setupOperate below.
                    if (!schedulePillJO.optString("app_define_type").equals("app_define_local_edit")) {
                        continue;
                    }
                    try {
                        schedulePillJO.put("schedule_id", jsonArrayDisplay.optJSONObject(i).optString("uuid"));
                    } catch (Exception ignored) {}
                    if ((JSONObject) task.assign(Task.FLAG_UPDATE_SCHEDULE_PILL, schedulePillJO) == null) { // edit pill
                        continue;
                    }
                    JSONObject schedulePillDisplayJO = schedulePillsJA.optJSONObject(l);
                    schedulePillDisplayJO.remove("app_define_type");
                    schedulePillDisplayJO.remove("app_define_timestamp");
                }
                // Reached only after a successful add, delete or edit, so the saved list is
                // written only when some pill changed.
                setupOperate = true;
            }
        }
        if (setupOperate) {
            writeSchedulesSaveSync(jsonArrayDisplay);
        }

        // Send eat history of schedules already known by the server
        jsonArrayDisplayScheduleEatHistory = readScheduleEatHistorySync();
        int sizeEatHistoryOriginal = jsonArrayDisplayScheduleEatHistory.length();
        int sizeEatHistory = sizeEatHistoryOriginal;
        for (int i = 0; i < sizeEatHistory; i++) {
            jsonObjectScheduleLocalTemp = jsonArrayDisplayScheduleEatHistory.optJSONObject(i);
            // Entries whose schedule_id still starts with app_define_ wait until their schedule's
            // add succeeds and renames them.
            if (jsonObjectScheduleLocalTemp != null
                    && !jsonObjectScheduleLocalTemp.optString("schedule_id").startsWith("app_define_")
                    && (JSONObject) task.assign(Task.FLAG_ADD_SCHEDULE_EAT_HISTORY, jsonObjectScheduleLocalTemp) != null) { // add eat history
                jsonArrayDisplayScheduleEatHistory.remove(i);
                --i;
                --sizeEatHistory;
            }
        }
        if (sizeEatHistory < sizeEatHistoryOriginal) {
            writeScheduleEatHistorySync(jsonArrayDisplayScheduleEatHistory);
        }
        // As with devices, failures are left in storage and the result stays true.
        return true;
    }

    /**
     * Ascending order by app_define_timestamp, with a missing stamp counted as 0, so unstamped
     * devices come first. Nothing is copied back afterwards, so the array's order only changes if
     * the list from Utils.reflectionJSONArrayToList is backed by the array.
     */
    @Override
    public void sortDeviceByAppDefineTimestamp(JSONArray jsonArrayDevice) {
        Collections.sort(Utils.reflectionJSONArrayToList(jsonArrayDevice), new Comparator<Object> () {
            @Override
            public int compare(Object jsonObject1, Object jsonObject2) {
                if (!(jsonObject1 instanceof JSONObject)) {
                    return 1;
                }
                if (!(jsonObject2 instanceof JSONObject)) {
                    return 1;
                }
                JSONObject jsonObjectDevice1 = (JSONObject) jsonObject1;
                JSONObject jsonObjectDevice2 = (JSONObject) jsonObject2;
                long stampOfAppDefine1 = jsonObjectDevice1.optLong("app_define_timestamp");
                long stampOfAppDefine2 = jsonObjectDevice2.optLong("app_define_timestamp");
                if (stampOfAppDefine1 < stampOfAppDefine2) {
                    return -1;
                } else if (stampOfAppDefine1 > stampOfAppDefine2) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Members with a non-empty uuid come first, ordered by uuid with the default locale's
     * collator. Those without one follow, ordered by phone with the same collator. The list is
     * sorted in place in the same way as sortDeviceByAppDefineTimestamp.
     */
    @Override
    public void sortFamiliesMemberByUuidOrPhone(JSONArray jsonArrayMember) {
        Collections.sort(Utils.reflectionJSONArrayToList(jsonArrayMember), new Comparator<Object> () {
            @Override
            public int compare(Object member1, Object member2) {
                if (!(member1 instanceof JSONObject)) {
                    return 1;
                }
                if (!(member2 instanceof JSONObject)) {
                    return 1;
                }
                JSONObject member1JO = ((JSONObject) member1).
                        optJSONObject("member");
                JSONObject member2JO = ((JSONObject) member2).
                        optJSONObject("member");
                String uuid1 = member1JO.optString("uuid");
                String uuid2 = member2JO.optString("uuid");
                if ((member1JO.isNull("uuid")||
                        TextUtils.isEmpty(uuid1)) &&
                        (!member2JO.isNull("uuid") &&
                                !TextUtils.isEmpty(uuid2))) { // Members without a uuid sort after those with one
                    return 1;
                } else if ((member1JO.isNull("uuid")||
                        TextUtils.isEmpty(uuid1)) &&
                        (member2JO.isNull("uuid") ||
                                TextUtils.isEmpty(uuid2))) {
                    // A collator compares by the locale's rules rather than by raw char values, so
                    // mixed-case or accented text sorts as the user's language expects.
                    Collator collator = (RuleBasedCollator)java.text.Collator.
                            getInstance(Locale.getDefault());
                    return collator.compare(
                            member1JO.optString("phone"),
                            member2JO.optString("phone")
                    );
                } else if ((!member1JO.isNull("uuid")&&
                        !TextUtils.isEmpty(uuid1)) &&
                        (member2JO.isNull("uuid") ||
                                TextUtils.isEmpty(uuid2))) {
                    return -1;
                }
                Collator collator = (RuleBasedCollator) java.text.Collator.
                        getInstance(Locale.getDefault());
                return collator.compare(uuid1, uuid2);
            }
        });
    }

    /**
     * Sorts schedules by time of day, then by device id
     * @param pureJA Pill Schedule JSONARRAY, Key must be schedule_time, device_id
     */
    @Override
    public void sortScheduleByDeviceIdAndScheduleTime(JSONArray pureJA) {
        // The first pass orders schedules by the HH:mm text of the time that
        // ScheduleService.Companion.findTime returns for each schedule's frequence, weekday and
        // schedule_time, in the default time zone. Non-objects and empty objects are pushed toward
        // the end.
        Collections.sort(Utils.reflectionJSONArrayToList(pureJA), new Comparator<Object>() {
            @Override
            public int compare(Object scheduleJO1, Object scheduleJO2) {
                if (!(scheduleJO1 instanceof JSONObject)) {
                    return 1;
                }
                if (((JSONObject) scheduleJO1).length() == 0) {
                    return 1;
                }
                if (!(scheduleJO2 instanceof JSONObject)) {
                    return 1;
                }
                if (((JSONObject) scheduleJO2).length() == 0) {
                    return 1;
                }
                // Because the strings are zero-padded to HH:mm, "08:30" sorts before "14:05" just
                // as the times do.
                String scheduledTime1 = Storage.formatTimeOfDay(Storage.this, ScheduleService.Companion.findTime(
                        null,
                        ((JSONObject) scheduleJO1).optInt("frequence"),
                        ((JSONObject) scheduleJO1).optString("weekday"),
                        ((JSONObject) scheduleJO1).optString("schedule_time"),
                        0
                ));
                String scheduledTime2 = Storage.formatTimeOfDay(Storage.this, ScheduleService.Companion.findTime(
                        null,
                        ((JSONObject) scheduleJO2).optInt("frequence"),
                        ((JSONObject) scheduleJO2).optString("weekday"),
                        ((JSONObject) scheduleJO2).optString("schedule_time"),
                        0
                ));
                // A new collator is fetched for every comparison.
                Collator collator = (RuleBasedCollator) java.text.Collator.
                        getInstance(Locale.getDefault());
                return collator.compare(scheduledTime1, scheduledTime2);
            }
        });
        // The stable sort by device id keeps the time order within each device
        Collections.sort(Utils.reflectionJSONArrayToList(pureJA), new Comparator<Object>() {
            @Override
            public int compare(Object scheduleJO1, Object scheduleJO2) {
                if (!(scheduleJO1 instanceof JSONObject)) {
                    return 1;
                }
                if (((JSONObject) scheduleJO1).length() == 0) {
                    return 1;
                }
                if (!(scheduleJO2 instanceof JSONObject)) {
                    return 1;
                }
                if (((JSONObject) scheduleJO2).length() == 0) {
                    return 1;
                }
                // The second pass orders by device_id text only, which gathers each device's
                // schedules into one group as findScheduleLastPositionByDeviceIdGroup expects.
                String deviceId1 = ((JSONObject) scheduleJO1).optString("device_id");
                String deviceId2 = ((JSONObject) scheduleJO2).optString("device_id");

                Collator collator = (RuleBasedCollator) java.text.Collator.
                        getInstance(Locale.getDefault());
                return collator.compare(deviceId1, deviceId2);
            }
        });
    }

    /**
     * Renames device_id in the local change array only; schedules already in the saved list keep
     * their device_id. Storage is written only when something changed.
     */
    @Override
    public boolean updateSchedulesLocalReplaceDeviceIdSync(String uuidDevice, String uuidDeviceNew) {
        JSONArray jsonArray = readSchedulesLocalSync();
        int size = jsonArray.length();
        JSONObject jsonObjectSchedule = null;
        boolean hasUpdated = false;
        for (int i = 0; i < size; i++) {
            jsonObjectSchedule = jsonArray.optJSONObject(i);
            if (jsonObjectSchedule != null) {
                if (uuidDevice.equals(jsonObjectSchedule.optString("device_id"))) {
                    try {
                        jsonObjectSchedule.put("device_id", uuidDeviceNew);
                        hasUpdated = true;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        boolean result = hasUpdated && writeSchedulesLocalSync(jsonArray);
        return result;
    }

    /**
     * Prepare Weekdays of every device
     */
    @Override
    public void weekdayUnionToMapFormDeviceId(JSONArray pureJA, Map<String, String> fetchMap) {
        // Builds one comma-separated weekday list per device_id in fetchMap. Schedules without an
        // object, and non-daily schedules with an empty weekday, are skipped.
        int size = pureJA == null ? 0 : pureJA.length();
        JSONObject scheduleJO = null;
        String deviceId = "";
        long scheduleTimeStamp = 0;
        String fetchWeekHour = "";
        String fetchWeekHour_save = "";
        for (int i = 0; i < size; ++i) {
            scheduleJO = pureJA.optJSONObject(i);
            if (scheduleJO == null) {
                continue;
            }
            deviceId = scheduleJO.optString("device_id");

            // A daily schedule covers every weekday
            if (scheduleJO.optInt("frequence") == 1) {
                // A daily schedule (frequence 1) replaces whatever the device had with all seven
                // days, Monday to Saturday and then 0. A later non-daily schedule of the same
                // device is still merged into that text.
                fetchMap.put(
                        deviceId,
                        "1,2,3,4,5,6,0"
                );
            } else {
                if (!TextUtils.isEmpty(scheduleJO.optString("weekday"))) {
                    scheduleTimeStamp = ScheduleService.Companion.findTime(
                            null,
                            scheduleJO.optInt("frequence"),
                            scheduleJO.optString("weekday"),
                            scheduleJO.optString("schedule_time"),
                            0
                    );
                    // The weekday goes to ScheduleService.Companion.getWeekdayOffsetByTimeZone
                    // together with the schedule's instant, GMT+00:00 and the default zone, so the
                    // list reflects days in the device's zone.
                    fetchWeekHour = ScheduleService.Companion.getWeekdayOffsetByTimeZone(
                            scheduleTimeStamp,
                            TimeZone.getTimeZone("GMT+00:00"),
                            TimeZone.getDefault(),
                            scheduleJO.optString("weekday")
                    );

                    // An existing entry is merged through Utils.getStringSymbolCombine with "," as
                    // the separator; a first entry is stored as is.
                    if (fetchMap.containsKey(deviceId)) {
                        fetchWeekHour_save = fetchMap.get(deviceId);
                        fetchMap.put(
                                deviceId,
                                Utils.getStringSymbolCombine(
                                        fetchWeekHour_save,
                                        fetchWeekHour,
                                        ",",
                                        false
                                )
                        );
                    } else {
                        fetchMap.put(deviceId, fetchWeekHour);
                    }
                }
            }
        }
    }

    @Override
    public void writeDevicePushHistoryAsync(JSONArray jsonArray, Handler handler) {
        // The key is built on the calling thread from the current account; only the write itself
        // is left to the Utils helper.
        String keyJA = buildAccountSpKey(readLoginAccount(), "device_pushed_history");
        Utils.writeSharedPreferencesCommitAsync(getHistorySharedPreferences(), keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeDevicePushHistorySync(JSONArray jsonArray) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "device_pushed_history");
        // Writes the whole array as one string and returns the commit result.
        return Utils.writeSharedPreferencesCommitSync(getHistorySharedPreferences(), keyJA, jsonArray.toString());
    }

    @Override
    public void writeDevicesLocalAsync(JSONArray jsonArray, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Same base-file key as readDevicesLocalSync.
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices_local_add_delete");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeDevicesLocalSync(JSONArray jsonArray) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Synchronous commit of the local device change array; every local device add, edit and
        // delete ends here.
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices_local_add_delete");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, jsonArray.toString());
    }

    @Override
    public void writeDevicesSaveAsync(JSONArray jsonArray, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeDevicesSaveSync(JSONArray jsonArray) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Synchronous commit of the saved device list.
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "devices");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, jsonArray.toString());
    }

    @Override
    public void writeEatHistoryFromServerAsync(JSONArray jsonArrayEatHistoryFromServer, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "eat_history_from_server");
        Utils.writeSharedPreferencesCommitAsync(
                getHistoryFromServerSharedPreferences(),
                keyJA,
                jsonArrayEatHistoryFromServer.toString(), handler
        );
    }

    @Override
    public void writeEatHistoryFromServerSync(JSONArray jsonArrayEatHistoryFromServer) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "eat_history_from_server");
        // Uses the apply-based helper and returns nothing, so the caller cannot check the write.
        Utils.writeSharedPreferencesApplySync(
                getHistoryFromServerSharedPreferences(),
                keyJA,
                jsonArrayEatHistoryFromServer.toString()
        );
    }

    @Override
    public void writeEatRateAsync(String eatRate, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJA = buildAccountSpKey(sharedPreferences.
                getString("login_account", ""), "eat_rate");

        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, eatRate, handler);
    }

    @Override
    public boolean writeEatRateSync(String eatRate) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Stores the rate as plain text; readEatRateSync returns "--" until something is stored.
        String keyJA = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "eat_rate");

        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, eatRate);
    }

    @Override
    public void writeFCMTokenAsync(String fcmToken, Handler handler) {
        Utils.writeSharedPreferencesCommitAsync(getBaseSharedPreferences(), "fcm_token", fcmToken, handler);
    }

    @Override
    public boolean writeFCMTokenSync(String fcmToken) {
        // Fixed key, shared by every account.
        return Utils.writeSharedPreferencesCommitSync(getBaseSharedPreferences(), "fcm_token", fcmToken);
    }

    @Override
    public void writeFamilyCountAsync(int count, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_counts");
        // The count is boxed as Integer for the Utils helper.
        Utils.writeSharedPreferencesCommitAsync(getFamilyCountSharedPreferences(), keyJA, Integer.valueOf(count), handler);
    }

    @Override
    public boolean writeFamilyCountSync(int count) {
        // Synchronous counterpart that returns the Utils commit result.
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_counts");
        return Utils.writeSharedPreferencesCommitSync(getFamilyCountSharedPreferences(), keyJA, Integer.valueOf(count));
    }

    @Override
    public void writeFamilyNotificationsAsync(JSONArray jsonArray, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_notifications");
        Utils.writeSharedPreferencesCommitAsync(getFamilySharedPreferences(), keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeFamilyNotificationsSync(JSONArray jsonArray) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_notifications");
        return Utils.writeSharedPreferencesCommitSync(getFamilySharedPreferences(), keyJA, jsonArray.toString());
    }

    @Override
    public void writeFamilySchedulesAsync(JSONArray jsonArray, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_schedules");
        Utils.writeSharedPreferencesCommitAsync(getFamilySharedPreferences(), keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeFamilySchedulesSync(JSONArray jsonArray) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_schedules");
        return Utils.writeSharedPreferencesCommitSync(getFamilySharedPreferences(), keyJA, jsonArray.toString());
    }

    @Override
    public void writeFlagAsync(JSONObject jsonObject, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        // Writes the whole flag object. Callers pass the object returned by one of the put*Flag
        // methods, which has already been merged with the stored flags.
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "flag");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJO, jsonObject.toString(), handler);
    }

    @Override
    public boolean writeFlagSync(JSONObject jsonObject) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "flag");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJO, jsonObject.toString());
    }

    @Override
    public void writeLanguageAsync(String languageCode, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyString = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "language_code");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyString, languageCode, handler);
    }

    @Override
    public boolean writeLanguageSync(String languageCode) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyString = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "language_code");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyString, languageCode);
    }

    @Override
    public void writeLoginAccountAsync(String loginAccount, Handler handler) {
        Utils.writeSharedPreferencesCommitAsync(getBaseSharedPreferences(), "login_account", loginAccount, handler);
    }

    @Override
    public boolean writeLoginAccountSync(String loginAccount) {
        // Changing this value changes the key every other per-account method builds from then on.
        return Utils.writeSharedPreferencesCommitSync(getBaseSharedPreferences(), "login_account", loginAccount);
    }

    @Override
    public void writeLoginTokenAsync(String loginToken, Handler handler) {
        Utils.writeSharedPreferencesCommitAsync(getBaseSharedPreferences(), "login_token", loginToken, handler);
    }

    @Override
    public void writeLoginTokenExpiredAsync(String loginTokenExpired, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "login_token_expired");
        Utils.writeSharedPreferencesCommitAsync(getLoginTokenExpiredSharedPreferences(), keyJA, loginTokenExpired, handler);
    }

    @Override
    public boolean writeLoginTokenExpiredSync(String loginTokenExpired) {
        // Synchronous counterpart for the login_token_expired string.
        String keyJA = buildAccountSpKey(readLoginAccount(), "login_token_expired");
        return Utils.writeSharedPreferencesCommitSync(getLoginTokenExpiredSharedPreferences(), keyJA, loginTokenExpired);
    }

    @Override
    public boolean writeLoginTokenSync(String loginToken) {
        return Utils.writeSharedPreferencesCommitSync(getBaseSharedPreferences(), "login_token", loginToken);
    }

    @Override
    public void writeProfileAsync(JSONObject jsonObject, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "profile");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJO, jsonObject.toString(), handler);
    }

    @Override
    public boolean writeProfileSync(JSONObject jsonObject) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "profile");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJO, jsonObject.toString());
    }

    @Override
    public void writeReLoginTimeAsync(long reLoginTime, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "re_login_time");
        // The time is boxed as Long for the Utils helper.
        Utils.writeSharedPreferencesCommitAsync(getReLoginTimeSharedPreferences(), keyJA, Long.valueOf(reLoginTime), handler);
    }

    @Override
    public boolean writeReLoginTimeSync(long reLoginTime) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "re_login_time");
        return Utils.writeSharedPreferencesCommitSync(getReLoginTimeSharedPreferences(), keyJA, Long.valueOf(reLoginTime));
    }

    @Override
    public void writeReadedFamilyItemsAsync(JSONArray jsonArray, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_readed_items");
        Utils.writeSharedPreferencesCommitAsync(getFamilyReadedItemsSharedPreferences(), keyJA, jsonArray.toString(), handler);
    }

    @Override
    public void writeReadedFamilyItemsSync(JSONArray jsonArray) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "family_readed_items");
        // Apply-based helper again, so nothing is returned.
        Utils.writeSharedPreferencesApplySync(getFamilyReadedItemsSharedPreferences(), keyJA, jsonArray.toString());
    }

    @Override
    public void writeScheduleEatHistoryAsync(JSONArray jsonArrayScheduleEatHistory, Handler handler) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedule_eat_history");
        Utils.writeSharedPreferencesCommitAsync(getHistorySharedPreferences(), keyJA, jsonArrayScheduleEatHistory.toString(), handler);
    }

    @Override
    public boolean writeScheduleEatHistorySync(JSONArray jsonArrayScheduleEatHistory) {
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedule_eat_history");
        return Utils.writeSharedPreferencesCommitSync(getHistorySharedPreferences(), keyJA, jsonArrayScheduleEatHistory.toString());
    }

    @Override
    public boolean writeScheduleStatusSync(JSONObject jsonObjectScheduleStatus) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyJO = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "schedules_status");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJO, jsonObjectScheduleStatus.toString());
    }

    @Override
    public void writeSchedulesLocalAsync(JSONArray jsonArray, Handler handler) {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules_local_add_delete");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeSchedulesLocalSync(JSONArray jsonArray) {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        // Synchronous commit of the local schedule change array.
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules_local_add_delete");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, jsonArray.toString());
    }

    @Override
    public void writeSchedulesSaveAsync(JSONArray jsonArray, Handler handler) {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeSchedulesSaveSync(JSONArray jsonArray) {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        // Synchronous commit of the saved schedule list; the send and edit methods all end here
        // for saved schedules.
        String keyJA = buildAccountSpKey(readLoginAccount(), "schedules");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, jsonArray.toString());
    }

    @Override
    public void writeSelfWrongPillLocalAsync(JSONArray jsonArray, Handler handler) {
        SharedPreferences sharedPreferences = getSelfWrongPillSharedPreferences();
        String keyJA = buildAccountSpKey(readLoginAccount(), "self_wrong_pill_local_add");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyJA, jsonArray.toString(), handler);
    }

    @Override
    public boolean writeSelfWrongPillLocalSync(JSONArray jsonArray) {
        SharedPreferences sharedPreferences = getSelfWrongPillSharedPreferences();
        // Synchronous commit of the self wrong pill array.
        String keyJA = buildAccountSpKey(readLoginAccount(), "self_wrong_pill_local_add");
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyJA, jsonArray.toString());
    }

    @Override
    public void writeTimeZoneAsync(String timeZone, Handler handler) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyString = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "time_zone");
        Utils.writeSharedPreferencesCommitAsync(sharedPreferences, keyString, timeZone, handler);
    }

    @Override
    public boolean writeTimeZoneSync(String timeZone) {
        SharedPreferences sharedPreferences = getBaseSharedPreferences();
        String keyString = buildAccountSpKey(sharedPreferences.getString("login_account", ""), "time_zone");
        // Synchronous commit of the per-account time_zone text that readTimeZoneSync returns.
        return Utils.writeSharedPreferencesCommitSync(sharedPreferences, keyString, timeZone);
    }

    @Override
    public void writeUserSettingAsync(JSONObject jsonObject, Handler handler) {
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings");
        Utils.writeSharedPreferencesCommitAsync(getUserSettingsSharedPreferences(), keyJO, jsonObject.toString(), handler);
    }

    @Override
    public void writeUserSettingLocalAsync(JSONObject jsonObject, Handler handler) {
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings_local");
        Utils.writeSharedPreferencesCommitAsync(getUserSettingsSharedPreferences(), keyJO, jsonObject.toString(), handler);
    }

    @Override
    public boolean writeUserSettingLocalSync(JSONObject jsonObject) {
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings_local");
        return Utils.writeSharedPreferencesCommitSync(getUserSettingsSharedPreferences(), keyJO, jsonObject.toString());
    }

    @Override
    public void writeUserSettingSync(JSONObject jsonObject) {
        String keyJO = buildAccountSpKey(readLoginAccount(), "user_settings");
        // Apply-based helper, so nothing is returned.
        Utils.writeSharedPreferencesApplySync(getUserSettingsSharedPreferences(), keyJO, jsonObject.toString());
    }

    @Override
    public JSONArray readSchedulesAllSync(String sessionAccount, JSONArray schedules4LoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        // Same merge as the current-account overload, but for an explicit account, whose key may
        // differ from the stored login_account.
        return mergeSchedulesFromPreferences(getScheduleSharedPreferences(), sessionAccount, schedules4LoadFromServer, includeLocalAdd, includeLocalDelete);
    }

    @Override
    public JSONArray readDevicesAllSync(String sessionAccount, JSONArray devices4LoadFromServer, boolean includeLocalAdd, boolean includeLocalDelete) {
        // Devices of an explicit account, read from the base file.
        return mergeDevicesFromPreferences(getBaseSharedPreferences(), sessionAccount, devices4LoadFromServer, includeLocalAdd, includeLocalDelete);
    }

    @Override
    public JSONArray readSchedulesLocalSync(String sessionAccount) {
        SharedPreferences sharedPreferences =  getScheduleSharedPreferences();
        // Local schedule changes of an explicit account.
        String keyJA = buildAccountSpKey(sessionAccount, "schedules_local_add_delete");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readSchedulesSaveSync(String sessionAccount) {
        SharedPreferences sharedPreferences = getScheduleSharedPreferences();
        // Saved schedules of an explicit account.
        String keyJA = buildAccountSpKey(sessionAccount, "schedules");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public JSONArray readSelfWrongPillLocalSync(String sessionAccount) {
        SharedPreferences sharedPreferences =  getSelfWrongPillSharedPreferences();
        // Self wrong pill records of an explicit account.
        String keyJA = buildAccountSpKey(sessionAccount, "self_wrong_pill_local_add");
        return Utils.newJSONArray(sharedPreferences.getString(keyJA, "[]"));
    }

    @Override
    public String getAppDefineTimestampForDeviceKey() {
        // Exposes the key name so callers can test or clear the field without repeating the
        // literal.
        return "app_define_timestamp_for_device";
    }

    @Override
    public String getAppDefineTimestampKey() {
        // Key under which putAppDefineLocalAdd, putAppDefineLocalEdit and putAppDefineLocalDelete
        // store their timestamp.
        return "app_define_timestamp";
    }

    @Override
    public String getScheduleStatusFinishKey() {
        // The literal that editScheduleStatusByScheduleIdSync treats as a finished dose with a
        // time-based expiry.
        return "finish";
    }

    @Override
    public String getScheduleStatusSkipKey() {
        // The skip literal, handled with the same expiry as finish.
        return "skip";
    }

    @Override
    public String getScheduleStatusSnoozeKey() {
        // The snooze literal, the only status that gets an intervalCoefficient and interval-based
        // expiry.
        return "snooze";
    }

    @Override
    public void writeScheduleStatusAsync(JSONObject jsonObjectScheduleStatus, Handler handler) {

    }

    /**
     * Holds the lazily created singleton instance.
     */
    public static final class SingletonHolder {
        /**
         * Built with no arguments, so init(Context) must still be called on it before use.
         */
        public static final Storage INSTANCE = new Storage();
    }
}
