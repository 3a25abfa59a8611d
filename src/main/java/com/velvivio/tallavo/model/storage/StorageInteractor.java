/*
 * Declares an abstract API, reached through one lazily created shared instance, for reading,
 * writing and querying app data held as org.json objects and arrays, plus getters for eleven
 * SharedPreferences objects. The class cannot be instantiated, so every abstract method's
 * behaviour comes from whatever concrete subclass Storage.getInstance() returns. This class itself
 * fixes only the signatures, the nullability annotations and the Task flag constants. Many stored
 * items come as a read, a Sync write that returns boolean, and an Async write that takes a
 * Handler. Device and schedule records appear in parallel Save and Local method families, and many
 * small opt and put helpers get or set single fields on a JSONObject.
 */
package com.velvivio.tallavo.model.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only concrete code here is the singleton holder, getInstance and the Task constants. A new
 * abstract method forces every concrete subclass to implement it, or that subclass stops
 * compiling.
 */
public abstract class StorageInteractor {

    /**
     * Initialization-on-demand holder. The JVM initializes this nested class, and so calls
     * Storage.getInstance(), only on the first access to instance. Class initialization runs once
     * under the JVM's class-init lock, so every thread sees the same object without explicit
     * synchronization. If Storage.getInstance() throws, that first access fails with
     * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
     */
    public static final class InstanceHolder {
        /**
         * Final, so the reference never changes once set. Whatever Storage.getInstance() returns,
         * null included, is what every caller receives. Because the holder is public, reading
         * StorageInteractor.InstanceHolder.instance directly triggers the same one-time
         * initialization as getInstance().
         */
        public static final StorageInteractor instance = Storage.getInstance();
    }

    /**
     * Reading the holder field is the step that runs the holder's one-time initialization. Loading
     * or initializing StorageInteractor itself does not call Storage.getInstance(), because a
     * nested class is initialized separately from its outer class.
     */
    public static StorageInteractor getInstance() {
        return InstanceHolder.instance; // 懶加載
    }

    // 初始化
    public abstract StorageInteractor init(Context context);

    /**
     * Callback type that both send...AllAndRelatedData method pairs accept; a caller subclasses it
     * and implements assign. The constants run from 1 to 11 with no gaps. By name they group as
     * device (1 to 4), schedule (5 to 7), schedule pill (8 to 10) and eat history (11).
     */
    public abstract static class Task {
        public static final int FLAG_ADD_DEVICE = 1;
        public static final int FLAG_UPDATE_DEVICE = 2;
        public static final int FLAG_DELETE_DEVICE = 3;
        public static final int FLAG_ADD_DEVICE_PUSH_HISTORY = 4;

        public static final int FLAG_ADD_SCHEDULE = 5;
        public static final int FLAG_UPDATE_SCHEDULE = 6;
        public static final int FLAG_DELETE_SCHEDULE = 7;

        public static final int FLAG_ADD_SCHEDULE_PILL = 8;
        public static final int FLAG_UPDATE_SCHEDULE_PILL = 9;
        public static final int FLAG_DELETE_SCHEDULE_PILL = 10;

        public static final int FLAG_ADD_SCHEDULE_EAT_HISTORY = 11;

        public abstract Object assign(@Task.Type int type,
                                                  Object target);

        /**
         * Lists all eleven constants. With SOURCE retention the annotation is dropped from the
         * class file, so it serves lint and the IDE only and has no cost or effect at run time.
         */
        @IntDef({
                FLAG_ADD_DEVICE, FLAG_UPDATE_DEVICE, FLAG_DELETE_DEVICE,
                FLAG_ADD_DEVICE_PUSH_HISTORY,
                FLAG_ADD_SCHEDULE, FLAG_UPDATE_SCHEDULE, FLAG_DELETE_SCHEDULE,
                FLAG_ADD_SCHEDULE_PILL, FLAG_UPDATE_SCHEDULE_PILL, FLAG_DELETE_SCHEDULE_PILL,
                FLAG_ADD_SCHEDULE_EAT_HISTORY
        })
        @Retention(RetentionPolicy.SOURCE)
        public  @interface Type {
        }
    }


    /**
     * Each is... migration check pairs with a put... method of the same suffix. The put form takes
     * no arguments, returns a JSONObject and declares the checked JSONException, so callers must
     * catch it or rethrow it.
     */
    public abstract boolean isUpdateScheduleToVersionName080();
    public abstract JSONObject putUpdateScheduleToVersionName080() throws JSONException;

    public abstract boolean isDeleteDeviceWithScheduleBeforeVersionName082AndRefresh();
    public abstract JSONObject putDeleteDeviceWithScheduleBeforeVersionName082AndRefresh() throws JSONException;

    /**
     * The three getters return key names as Strings. editScheduleStatusByScheduleIdSync and its
     * Async form further down also take their statusKey as a String.
     */
    public abstract String getScheduleStatusSnoozeKey();
    public abstract String getScheduleStatusSkipKey();
    public abstract String getScheduleStatusFinishKey();

    // local
    public abstract boolean isAppDefineId(String id);

    public abstract boolean isAppDefineType(String type);

    /**
     * These predicates take a whole JSONObject. isAppDefineId and isAppDefineType above take a
     * single String value instead, so callers must pick the overload family that matches what they
     * hold.
     */
    public abstract boolean isAppDefineTypeLocalAdd(JSONObject object);

    public abstract boolean isAppDefineTypeLocalEdit(JSONObject object);

    public abstract boolean isAppDefineTypeLocalDelete(JSONObject object);

    public abstract boolean isAppDefineTypeLocalPillChange(JSONObject object);

    public abstract boolean isAppDefineUuid(JSONObject object);

    public abstract boolean isAppDefineDeviceId(JSONObject object);

    public abstract boolean isAppDefineScheduleId(JSONObject object);

    /**
     * Each of the three putAppDefineLocal... setters takes the object plus a millisecond timestamp
     * and returns a JSONObject, which lets calls chain. The declared JSONException is checked, so
     * any chain of these calls sits inside a try block or a throwing method.
     */
    public abstract JSONObject putAppDefineLocalAdd(JSONObject object, long timeStampMillis) throws JSONException;

    public abstract JSONObject putAppDefineLocalEdit(JSONObject object, long timeStampMillis) throws JSONException;

    public abstract JSONObject putAppDefineLocalDelete(JSONObject object, long timeStampMillis) throws JSONException;

    public abstract JSONObject putAppDefineUuid(JSONObject object, String Uuid) throws JSONException;

    /**
     * Two timestamp fields are declared. This general one can only be read back, as a String,
     * through optAppDefineTimestamp. The ...ForDevice field below has a key getter, a put, an opt
     * and a delete.
     */
    public abstract String getAppDefineTimestampKey();

    public abstract String optAppDefineTimestamp(JSONObject object);


    public abstract String getAppDefineTimestampForDeviceKey();

    public abstract JSONObject putAppDefineTimestampForDevice(JSONObject object, long timeStampMillis) throws JSONException;

    public abstract String optAppDefineTimestampForDevice(JSONObject object);

    /**
     * Returns void and declares no exception, unlike the put for the same field, so it can be
     * called outside a try block.
     */
    public abstract void deleteAppDefineTimestampForDevice(JSONObject object);


    public abstract JSONObject putAppDefineDeviceState(JSONObject object, int deviceState) throws JSONException;

    public abstract int optAppDefineDeviceState(JSONObject object);

    // Flag
    public abstract boolean isGuideFamily();

    public abstract JSONObject putGuideFamily() throws JSONException;

    public abstract boolean isGuideScheduleEdit();

    public abstract JSONObject putGuideScheduleEdit() throws JSONException;


    public abstract @Nullable
    JSONObject readFlagSync();

    /**
     * Reports success as a boolean. The Async form has no return value, so any outcome can reach
     * the caller only through the optional Handler or other shared state.
     */
    public abstract boolean writeFlagSync(JSONObject jsonObject);

    public abstract void writeFlagAsync(JSONObject jsonObject,
                                         @Nullable Handler handler);

    // FCM Token
    public abstract @Nullable
    String readFCMToken();

    public abstract boolean writeFCMTokenSync(String token);
    public abstract void writeFCMTokenAsync(String token,
                                            @Nullable Handler handler);

    // History
    public abstract @Nullable
    String readTimeZoneSync();
    public abstract boolean writeTimeZoneSync(String timeZone);
    public abstract void writeTimeZoneAsync(String timeZone,
                                            @Nullable Handler handler);

    public abstract @Nullable
    JSONObject readScheduleStatusSync();
    /**
     * Replaces the status with a whole JSONObject. The edit methods below instead take one
     * scheduleId, one statusKey and one long timeSerial.
     */
    public abstract boolean writeScheduleStatusSync(JSONObject scheduleStatus);
    public abstract void writeScheduleStatusAsync(JSONObject scheduleStatus,
                                                  @Nullable Handler handler);

    public abstract boolean editScheduleStatusByScheduleIdSync(String scheduleId,
                                                               String statusKey,
                                                               long timeSerial);

    /**
     * Takes the same three values as the Sync edit, plus an optional Handler in place of the
     * boolean result.
     */
    public abstract void editScheduleStatusByScheduleIdAsync(String scheduleId,
                                                             String statusKey,
                                                             long timeSerial,
                                                             @Nullable Handler handler);


    public abstract boolean isScheduleStatusSnooze(JSONObject scheduleStatus, @Nullable String id);

    public abstract boolean isScheduleStatusSkip(JSONObject scheduleStatus, @Nullable String id);

    public abstract boolean isScheduleStatusFinish(JSONObject scheduleStatus, @Nullable String id);

    /**
     * Matches a given id and long timeSerial against the status object and answers with a boolean.
     */
    public abstract boolean isMatchScheduleStatusTimeSerial(JSONObject scheduleStatus, String id,
                                                    long timeSerial);

    /**
     * Returns a primitive long, and optScheduleStatusIntervalCoefficient returns a primitive int.
     * Neither can use null to signal a missing entry, so the meaning of an absent id rests with
     * the implementation.
     */
    public abstract long optScheduleStatusTimeSerial(JSONObject scheduleStatus, String id);

    public abstract int optScheduleStatusIntervalCoefficient(JSONObject scheduleStatus, String id);


    public abstract @Nullable
    String readLanguageSync();
    /**
     * Language, eat rate, login token and login account each follow the read, Sync write and Async
     * write pattern with String values.
     */
    public abstract boolean writeLanguageSync(String language);
    public abstract void writeLanguageAsync(String language,
                                            @Nullable Handler handler);

    public abstract @Nullable
    String readEatRateSync();
    public abstract boolean writeEatRateSync(String eatRate);
    public abstract void writeEatRateAsync(String eatRate,
                                           @Nullable Handler handler);

    public abstract @Nullable
    String readLoginToken();

    /**
     * readLoginToken, just above, has no Sync suffix, although its shape matches the other
     * nullable String reads.
     */
    public abstract boolean writeLoginTokenSync(String token);
    public abstract void writeLoginTokenAsync(String token,
                                             @Nullable Handler handler);
    /**
     * Removes the value rather than writing an empty one; success is reported as a boolean.
     */
    public abstract boolean deleteLoginTokenSync();
    public abstract void deleteLoginTokenAsync(final Handler handler);

    public abstract @Nullable
    String readLoginAccount();

    public abstract boolean writeLoginAccountSync(String account);
    public abstract void writeLoginAccountAsync(String account,
                                                @Nullable Handler handler);
    /**
     * Mirrors the login-token delete pair, including the unannotated Handler on the Async form.
     */
    public abstract boolean deleteLoginAccountSync();
    public abstract void deleteLoginAccountAsync(final Handler handler);


    public abstract @Nullable
    JSONObject readProfileSync();
    public abstract boolean writeProfileSync(JSONObject profile);
    public abstract void writeProfileAsync(JSONObject profile,
                                           @Nullable Handler handler);

    public abstract @Nullable
    JSONObject readUserSettingSync();

    /**
     * Returns void, so unlike most Sync writes it gives the caller no success flag to check.
     */
    public abstract void writeUserSettingSync(JSONObject userSettingObject);

    public abstract void writeUserSettingAsync(JSONObject userSetting,
                                               @Nullable Handler handler);

    public abstract boolean optUserSettingCan_Notify(JSONObject userSettingObject);
    public abstract boolean optUserSettingHas_Sound(JSONObject userSettingObject);
    public abstract String optUserSettingRing_Tong_Name(JSONObject userSettingObject);
    public abstract boolean optUserSettingUse_Tallavo_Led(JSONObject userSettingObject);
    public abstract boolean optUserSettingUse_Wrong_Pill_Alert(JSONObject userSettingObject);

    public abstract @Nullable
    JSONObject readUserSettingLocalSync();
    public abstract void writeUserSettingLocalAsync(JSONObject userSettingObject,
                                               @Nullable Handler handler);
    /**
     * The local settings write returns boolean, while the non-local writeUserSettingSync returns
     * void.
     */
    public abstract boolean writeUserSettingLocalSync(JSONObject userSetting);

    // Family Reminders
    public abstract int readFamilyCountSync();
    /**
     * The family count is an int. readFamilyCountSync, just above, returns a primitive, so it
     * cannot report a missing value with null the way the JSON reads can.
     */
    public abstract boolean writeFamilyCountSync(int count);
    public abstract void writeFamilyCountAsync(int count,
                                            @Nullable Handler handler);

    public abstract @Nullable
    JSONArray readFamilyNotificationsSync();
    public abstract boolean writeFamilyNotificationsSync(JSONArray array);
    public abstract void writeFamilyNotificationsAsync(JSONArray array,
                                               @Nullable Handler handler);

    public abstract @Nullable
    JSONArray readFamilySchedulesSync();
    public abstract boolean writeFamilySchedulesSync(JSONArray array);
    public abstract void writeFamilySchedulesAsync(JSONArray array,
                                                       @Nullable Handler handler);

    public abstract @Nullable
    JSONArray readReadedFamilyItemsSync();
    /**
     * Returns void, while the matching delete returns boolean.
     */
    public abstract void writeReadedFamilyItemsSync(JSONArray array);
    public abstract void writeReadedFamilyItemsAsync(JSONArray array,
                                                       @Nullable Handler handler);
    public abstract boolean deleteReadedFamilyItemsSync();
    public abstract void deleteReadedFamilyItemsAsync(final Handler handler);

    /**
     * The expiry is a nullable String, while readReLoginTimeSync below returns a primitive long.
     */
    public abstract @Nullable String readLoginTokenExpiredSync();

    public abstract boolean writeLoginTokenExpiredSync(String expire);

    public abstract void writeLoginTokenExpiredAsync(String expire,
                                                     @Nullable Handler handler);

    public abstract long readReLoginTimeSync();

    public abstract boolean writeReLoginTimeSync(long time);

    public abstract void writeReLoginTimeAsync(long time,
                                               @Nullable Handler handler);

    /**
     * Returns the underlying SharedPreferences object; there are eleven such getters in all.
     * Callers can use them to read, edit or listen to stored values directly with the
     * SharedPreferences API, outside the JSON-level methods of this class.
     */
    public abstract SharedPreferences getScheduleSharedPreferences();
    public abstract SharedPreferences getBaseSharedPreferences();
    public abstract SharedPreferences getHistorySharedPreferences();
    public abstract SharedPreferences getUserSettingsSharedPreferences();
    public abstract SharedPreferences getFamilySharedPreferences();
    public abstract SharedPreferences getReLoginTimeSharedPreferences();

    public abstract SharedPreferences getFamilyReadedItemsSharedPreferences();
    public abstract SharedPreferences getLoginTokenExpiredSharedPreferences();
    public abstract SharedPreferences getFamilyCountSharedPreferences();
    public abstract SharedPreferences getHistoryFromServerSharedPreferences();
    public abstract SharedPreferences getSelfWrongPillSharedPreferences();


    // 分類 schedules
    public abstract JSONArray assortScheduleByDeviceId(JSONArray sourceArray, JSONArray destinationArray);

    public abstract int findScheduleLastPositionByDeviceIdGroup(JSONArray array,
                                                                String deviceId);


    /**
     * Reads the Save device list as a nullable JSONArray. The Local device family below has the
     * same read and write shape.
     */
    public abstract @Nullable JSONArray readDevicesSaveSync();

    public abstract boolean writeDevicesSaveSync(JSONArray array);

    public abstract void writeDevicesSaveAsync(JSONArray array,
                                               @Nullable Handler handler);

    public abstract boolean addDeviceSaveByIdSync(JSONObject jsonObject);

    public abstract void addDeviceSaveByIdAsync(JSONObject jsonObject,
                                                @Nullable Handler handler);

    /**
     * The Save edit and delete methods take an extra boolean isUpdate, which the Local device
     * methods below do not have.
     */
    public abstract boolean editDeviceSaveByIdSync(String deviceUuid,
                                                   JSONObject jsonObject, boolean isUpdate);

    public abstract void editDeviceSaveByIdAsync(String deviceUuid,
                                                 JSONObject jsonObject,
                                                 boolean isUpdate,
                                                 @Nullable Handler handler);
    /**
     * Deletes by deviceUuid, and by its name also related data. The isUpdate flag is passed
     * straight through from the caller.
     */
    public abstract boolean deleteDeviceSaveByIdAndRelatedDataSync(String deviceUuid,
                                                                   boolean isUpdate);

    public abstract void deleteDeviceSaveByIdAndRelatedDataAsync(String deviceUuid,
                                                                 boolean isUpdate,
                                                                 @Nullable Handler handler);

    public abstract @Nullable
    JSONArray readDevicesLocalSync();

    public abstract boolean writeDevicesLocalSync(JSONArray array);

    public abstract void writeDevicesLocalAsync(JSONArray array,
                                               @Nullable Handler handler);


    /**
     * The Local add takes the whole object, and the Local edit takes the uuid plus an object. Each
     * has an Async twin with an optional Handler.
     */
    public abstract boolean addDeviceLocalByIdSync (JSONObject jsonObject);

    public abstract void addDeviceLocalByIdAsync(JSONObject jsonObject,
                                                 @Nullable Handler handler);

    public abstract boolean editDeviceLocalByIdSync(String deviceUuid,
                                                    JSONObject jsonObject);

    public abstract void editDeviceLocalByIdAsync(String deviceUuid,
                                                  JSONObject jsonObject,
                                                  @Nullable Handler handler);

    public abstract boolean deleteDeviceLocalByIdAndRelatedDataSync(String deviceUuid);

    public abstract void deleteDeviceLocalByIdAndRelatedDataAsync(String deviceUuid,
                                                                  @Nullable Handler handler);


    public abstract boolean hasFamiliesPhone(JSONObject jsonObject);


    /**
     * Both send forms take a Task, the callback type declared above. The Sync form returns
     * boolean; the Async form returns nothing and takes an optional Handler.
     */
    public abstract void sendDevicesAllAndRelatedDataAsync (Task task,
                                                            @Nullable Handler handler);

    public abstract boolean sendDevicesAllAndRelatedDataSync (Task task);

    /**
     * Two overloads; this one takes a sessionAccount String and the next does not. Both require a
     * non-null devices4LoadFromServer, so pass an empty JSONArray rather than null when the server
     * returned nothing. includeLocalAdd and includeLocalDelete are independent switches.
     */
    public abstract JSONArray readDevicesAllSync(final String sessionAccount,
                                                 @NonNull JSONArray devices4LoadFromServer,
                                                 boolean includeLocalAdd,
                                                 boolean includeLocalDelete);

    public abstract JSONArray readDevicesAllSync(@NonNull JSONArray devices4LoadFromServer,
                                                 boolean includeLocalAdd,
                                                 boolean includeLocalDelete);


    // 分類 devices
    public abstract void sortDeviceByAppDefineTimestamp(JSONArray array);

    public abstract boolean isTimeZoneZero(JSONObject jsonObject);

    public abstract boolean hasScheduleTimeValue(JSONObject jsonObject);


    public abstract int findPositionByAddress(JSONArray array,
                                              String address);

    /**
     * Requires a non-null array, while findPositionByAddress above carries no annotation on its
     * array. Both return a primitive int position.
     */
    public abstract int findPositionByUuid(@NonNull JSONArray array,
                                           String uuid);

    public abstract JSONArray combineDisplayJSONArrayByUuid(@NonNull JSONArray mainArray,
                                                            @NonNull JSONArray subArray);

    /**
     * Returns nothing, so results reach the caller only through weekdayMap, the array or shared
     * state. Keep a reference to the map you pass in.
     */
    public abstract void weekdayUnionToMapFormDeviceId(@NonNull JSONArray array,
                                                       Map<String, String> weekdayMap);


    /**
     * The Save schedule read has a nullable no-argument form and a nullable sessionAccount
     * overload further down.
     */
    public abstract @Nullable
    JSONArray readSchedulesSaveSync();

    public abstract boolean writeSchedulesSaveSync(JSONArray array);

    public abstract void writeSchedulesSaveAsync(JSONArray array,
                                                 @Nullable Handler handler);

    public abstract boolean addScheduleSaveByIdSync(JSONObject jsonObject);

    public abstract void addScheduleSaveByIdAsync(JSONObject jsonObject,
                                                  @Nullable Handler handler);

    /**
     * The Save edit takes the schedule uuid, a replacement object and isUpdate; the Local edit
     * below takes only the first two.
     */
    public abstract boolean editScheduleSaveByIdSync(String scheduleUuid,
                                                     JSONObject jsonObject, boolean isUpdate);

    public abstract void editScheduleSaveByIdAsync(String scheduleUuid,
                                                   JSONObject jsonObject,
                                                   boolean isUpdate,
                                                   @Nullable Handler handler);

    public abstract @Nullable JSONArray readSchedulesSaveSync(String sessionAccount);

    /**
     * The schedule deletes come in two keys: by schedule uuid here, and by device uuid a few
     * methods down. Both carry isUpdate.
     */
    public abstract boolean deleteScheduleSaveByIdAndRelatedDataSync(String scheduleUuid,
                                                                     boolean isUpdate);

    public abstract void deleteScheduleSaveByIdAndRelatedDataAsync(String scheduleUuid,
                                                                   boolean isUpdate,
                                                                   @Nullable Handler handler);
    /**
     * Deletes every schedule tied to a device uuid rather than a single schedule, with the same
     * isUpdate flag as the per-schedule delete.
     */
    public abstract boolean deleteScheduleSaveByDeviceIdAndRelatedDataSync(String deviceUuid,
                                                                            boolean isUpdate);

    public abstract void deleteScheduleSaveByDeviceIdAndRelatedDataAsync (String deviceUuid,
                                                                          boolean isUpdate,
                                                                          @Nullable Handler handler);

    public abstract @Nullable
    JSONArray readSchedulesLocalSync();

    public abstract boolean writeSchedulesLocalSync(JSONArray array);

    public abstract void writeSchedulesLocalAsync(JSONArray array,
                                               @Nullable Handler handler);

    public abstract @Nullable JSONArray readSchedulesLocalSync(String sessionAccount);

    public abstract boolean addScheduleLocalByIdSync (JSONObject jsonObject);

    public abstract void addScheduleLocalByIdAsync (JSONObject jsonObject,
                                                    @Nullable Handler handler);

    public abstract boolean editScheduleLocalByIdSync (String scheduleUuid,
                                                       JSONObject jsonObject);

    public abstract void editScheduleLocalByIdAsync(String scheduleUuid,
                                                    JSONObject jsonObject,
                                                    @Nullable Handler handler);

    public abstract boolean deleteScheduleLocalByIdAndRelatedDataSync(String scheduleUuid);

    public abstract void deleteScheduleLocalByIdAndRelatedDataAsync(String scheduleUuid,
                                                                    @Nullable Handler handler);

    /**
     * Each of these four methods takes an oldId and a newId and returns boolean. Between them they
     * cover schedule status, eat history, device push history and local schedules.
     */
    public abstract boolean editScheduleStatusReplaceScheduleIdSync(String oldId, String newId);

    public abstract boolean editScheduleEatHistoryReplaceScheduleIdSync(String oldId, String newId);

    public abstract boolean editDevicePushHistoryReplaceDeviceIdSync(String oldId, String newId);

    public abstract boolean updateSchedulesLocalReplaceDeviceIdSync(String oldId, String newId);

    /**
     * Local deletion by device uuid takes no isUpdate flag, unlike its Save counterpart.
     */
    public abstract boolean deleteScheduleLocalByDeviceIdAndRelatedDataSync(String deviceUuid);

    public abstract void deleteScheduleLocalByDeviceIdAndRelatedDataAsync(String deviceUuid,
                                                                          @Nullable Handler handler);


    /**
     * The schedule send pair mirrors the device send pair and takes the same Task type.
     */
    public abstract void sendSchedulesAllAndRelatedDataAsync(Task task,
                                                             @Nullable Handler handler);
    public abstract boolean sendSchedulesAllAndRelatedDataSync(Task task);

    /**
     * Overload for the given sessionAccount. The form for the logged-in account follows, and both
     * take the same includeLocalAdd and includeLocalDelete switches.
     */
    public abstract JSONArray readSchedulesAllSync(String sessionAccount,
                                                   @NonNull JSONArray schedules4LoadFromServer,
                                                   boolean includeLocalAdd, boolean includeLocalDelete);

    /**
     * Needs a non-null schedules4LoadFromServer, as the sessionAccount overload above does.
     */
    public abstract JSONArray readSchedulesAllSync(@NonNull JSONArray schedules4LoadFromServer,
                                                   boolean includeLocalAdd, boolean includeLocalDelete);

    /**
     * Counts within the passed schedules array, and returns the count as a primitive int.
     */
    public abstract int countScheduleNumberBelongDeviceId(JSONArray schedules,
                                                               String deviceUuid);
    // 分類 schedules
    public abstract void sortScheduleByDeviceIdAndScheduleTime(JSONArray array);

    /**
     * The make... helpers build or extract objects from arrays the caller passes in.
     * Position-based lookup takes an int index, and uuid-based lookup takes a String.
     */
    public abstract JSONObject makeScheduleByUuid(@NonNull JSONArray array,
                                                  String scheduleUuid);

    public abstract JSONArray makeSchedulePills(JSONObject schedule);

    public abstract JSONObject makeSchedulePillByPosition(@NonNull JSONArray array,
                                                          int position);

    public abstract JSONObject makeSchedulePillByUuid(@NonNull JSONArray array, String pillUuid);


    /**
     * Eat history has an Async write, a boolean Sync write and a nullable read.
     */
    public abstract void writeScheduleEatHistoryAsync(JSONArray array, @Nullable Handler handler);

    public abstract boolean writeScheduleEatHistorySync(JSONArray array);

    public abstract @Nullable JSONArray readScheduleEatHistorySync();

    /**
     * The status and eat-history deletes key on scheduleId, while the push-history delete keys on
     * deviceId. Each comes with an Async twin.
     */
    public abstract boolean deleteScheduleStatusByScheduleIdSync(String scheduleId);

    public abstract void deleteScheduleStatusByScheduleIdAsync(String scheduleId,
                                                               @Nullable Handler handler);

    public abstract boolean deleteScheduleEatHistoryByScheduleIdSync(String scheduleId);

    public abstract void deleteScheduleEatHistoryByScheduleIdAsync(String scheduleId,
                                                                   @Nullable Handler handler);

    public abstract boolean deleteDevicePushHistoryByDeviceIdSync(String deviceId);

    public abstract void deleteDevicePushHistoryByDeviceIdAsync(String deviceId,
                                                                @Nullable Handler handler);

    /**
     * Returns void and requires a non-null array, unlike the local eat-history Sync write, which
     * returns boolean.
     */
    public abstract void writeEatHistoryFromServerSync(@NonNull JSONArray array);

    public abstract @Nullable JSONArray readEatHistoryFromServerSync();

    /**
     * Matches one history object against the pair of scheduleId and long scheduleTimeStamp. The
     * IsSkipped variant below takes identical arguments.
     */
    public abstract boolean isMatchScheduleAlreadyExistInDoseHistory(@NonNull JSONObject object,
                                                                     String scheduleId,
                                                                     long scheduleTimeStamp);

    public abstract boolean isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(@NonNull JSONObject object,
                                                                     String scheduleId,
                                                                     long scheduleTimeStamp);

    public abstract void writeEatHistoryFromServerAsync(JSONArray array, @Nullable Handler handler);

    /**
     * Device push history follows the nullable read, boolean Sync write and Async write pattern.
     */
    public abstract @Nullable JSONArray readDevicePushHistorySync();

    public abstract boolean writeDevicePushHistorySync(JSONArray array);

    public abstract void writeDevicePushHistoryAsync(JSONArray array, @Nullable Handler handler);

    public abstract void deleteFamilySchedulesAsync(final Handler handler);

    public abstract boolean deleteFamilySchedulesSync();


    // 増加pills by id
    public abstract boolean addScheduleSavePillByIdsSync(@NonNull String scheduleUuid,
                                                         @Nullable JSONObject jsonObject,
                                                         boolean isUpdate);

    public abstract void addScheduleSavePillByIdsAsync(@NonNull String scheduleUuid,
                                                @Nullable JSONObject jsonObject,
                                                boolean isUpdate,
                                                @Nullable Handler handler);

    // 編輯pill
    public abstract boolean editScheduleSavePillByIdsSync(@NonNull String scheduleUuid,
                                                   @Nullable JSONObject jsonObject,
                                                   boolean isUpdate);

    public abstract void editScheduleSavePillByIdsAsync(@NonNull String scheduleUuid,
                                                        @Nullable JSONObject jsonObject,
                                                        boolean isUpdate,
                                                        @Nullable Handler handler);

    // 刪除pill
    public abstract boolean deleteScheduleSavePillByIdsSync(@NonNull String scheduleUuid,
                                                            @Nullable String pillUuid,
                                                            boolean isUpdate);

    public abstract void deleteScheduleSavePillByIdsAsync(@NonNull String scheduleUuid,
                                                         @Nullable String pillUuid,
                                                         boolean isUpdate,
                                                         @Nullable Handler handler);

    /**
     * The pill mark delete and edit take no isUpdate. Delete keys on pillUuid, and edit takes a
     * pill JSONObject.
     */
    public abstract boolean deleteSchedulePillMarkByIdsSync(@NonNull String scheduleUuid,
                                                            @Nullable String pillUuid);

    public abstract void deleteSchedulePillMarkByIdsAsync(@NonNull String scheduleUuid,
                                                          @Nullable String pillUuid,
                                                          @Nullable Handler handler);

    public abstract boolean editSchedulePillMarkByIdsSync(@NonNull String scheduleUuid,
                                                            @Nullable JSONObject jsonObject);

    public abstract void editSchedulePillMarkByIdsAsync(@NonNull String scheduleUuid,
                                                          @Nullable JSONObject jsonObject,
                                                          @Nullable Handler handler);


    public abstract boolean addScheduleLocalPillByIdsSync(@NonNull String scheduleUuid,
                                                          JSONObject jsonObject);

    public abstract void addScheduleLocalPillByIdsAsync(@NonNull String scheduleUuid,
                                                        JSONObject jsonObject,
                                                        @Nullable Handler handler);

    public abstract boolean editScheduleLocalPillByIdsSync(@NonNull String scheduleUuid,
                                                           JSONObject jsonObject);

    public abstract void editScheduleLocalPillByIdsAsync(@NonNull String scheduleUuid,
                                                         JSONObject jsonObject,
                                                         @Nullable Handler handler);
    public abstract boolean deleteScheduleLocalPillByIdsSync(@NonNull String scheduleUuid,
                                                             @Nullable String pillUuid);

    public abstract void deleteScheduleLocalPillByIdsAsync(@NonNull String scheduleUuid,
                                                           @Nullable String pillUuid,
                                                           @Nullable Handler handler);

    public abstract JSONArray readSelfWrongPillLocalSync();

    /**
     * The Sync write requires a non-null array, and the Async write below leaves its array
     * unannotated.
     */
    public abstract boolean writeSelfWrongPillLocalSync(@NonNull JSONArray jsonArray);

    public abstract void writeSelfWrongPillLocalAsync(JSONArray jsonArray,
                                                      @Nullable Handler handler);

    public abstract boolean addSelfWrongPillLocalByIdSync(@NonNull JSONObject jsonObject);

    public abstract void addSelfWrongPillLocalByIdAsync(JSONObject jsonObject,
                                                        @Nullable Handler handler);

    /**
     * Overload for the given sessionAccount. The read above takes no argument and uses the
     * logged-in account.
     */
    public abstract JSONArray readSelfWrongPillLocalSync(String sessionAccount);

    /**
     * Its Async counterpart is named deleteSelfWrongPillSaveByIdAsync, so search for both names
     * when changing this pair.
     */
    public abstract boolean deleteSelfWrongPillLocalByIdSync(String uuid);

    public abstract void deleteSelfWrongPillSaveByIdAsync(String uuid,
                                                          @Nullable Handler handler);


    /**
     * Each field getter here returns String, with two exceptions: optIntPeriod returns int, and
     * optIsActive returns a boxed Boolean. Unboxing a null Boolean into boolean throws
     * NullPointerException, so check it first.
     */
    public abstract String optAddress(JSONObject jsonObject);

    public abstract String optAmount(JSONObject jsonObject);

    public abstract String optBrandName(JSONObject jsonObject);

    public abstract String optDeviceId(JSONObject jsonObject);

    public abstract String optDrugDescription(JSONObject jsonObject);

    public abstract String optDrugId(JSONObject jsonObject);

    public abstract String optDrugWarnings(JSONObject jsonObject);

    public abstract String optFirmwareVersion(JSONObject jsonObject);

    public abstract String optGenericName(JSONObject jsonObject);

    public abstract String optInformation(JSONObject jsonObject);

    public abstract int optIntPeriod(JSONObject jsonObject);

    public abstract Boolean optIsActive(JSONObject jsonObject);

    public abstract String optLocalName(JSONObject jsonObject);

    public abstract String optName(JSONObject jsonObject);

    public abstract String optPeriod(JSONObject jsonObject);

    public abstract String optProductName(JSONObject jsonObject);

    public abstract String optScheduleId(JSONObject jsonObject);

    public abstract String optScheduleTime(JSONObject jsonObject);

    public abstract String optTotal(JSONObject jsonObject);

    public abstract String optUuid(JSONObject jsonObject);

    public abstract String optWeekday(JSONObject jsonObject);

    /**
     * Every setter here returns a JSONObject and declares the checked JSONException. Most take a
     * String value. putScheduleDeviceAndDeviceId takes a second JSONObject, and putSchedulePills
     * takes a JSONArray.
     */
    public abstract JSONObject putAddress(JSONObject jsonObject,
            String address) throws JSONException;

    public abstract JSONObject putAmount(JSONObject jsonObject,
            String amount) throws JSONException;

    public abstract JSONObject putDeviceId(JSONObject jsonObject,
            String deviceId) throws JSONException;

    public abstract JSONObject putDrugId(JSONObject jsonObject,
            String drugId) throws JSONException;

    public abstract JSONObject putFirmwareVersion(JSONObject jsonObject,
            String firmwareVersion) throws JSONException;

    public abstract JSONObject putInformation(JSONObject jsonObject,
            String information) throws JSONException;

    public abstract JSONObject putName(JSONObject jsonObject,
            String name) throws JSONException;

    public abstract JSONObject putPeriod(JSONObject jsonObject,
            String period) throws JSONException;

    public abstract JSONObject putProductName(JSONObject jsonObject,
            String productName) throws JSONException;

    public abstract JSONObject putScheduleDeviceAndDeviceId(JSONObject schedule,
            JSONObject device) throws JSONException;

    public abstract JSONObject putScheduleId(JSONObject jsonObject,
            String scheduleId) throws JSONException;

    public abstract JSONObject putSchedulePills(JSONObject schedule,
            JSONArray schedulePills) throws JSONException;

    public abstract JSONObject putScheduleTime(JSONObject jsonObject,
            String scheduleTime) throws JSONException;

    public abstract JSONObject putSelectedDrug(JSONObject jsonObject,
            String selectedDrug) throws JSONException;

    public abstract JSONObject putTimeZone(JSONObject jsonObject,
            String timeZone) throws JSONException;

    public abstract JSONObject putTotal(JSONObject jsonObject,
            String total) throws JSONException;

    public abstract JSONObject putUuid(JSONObject jsonObject,
            String uuid) throws JSONException;

    public abstract JSONObject putWeekday(JSONObject jsonObject,
            String weekday) throws JSONException;

    /**
     * The notification getters take the received push object and return Strings.
     */
    public abstract String optNotificationType(JSONObject onPushNotificationReceivedJSONObject);

    public abstract String optNotificationTimeType(@NonNull final JSONObject onPushNotificationReceivedJSONObject);

    /**
     * Number is written as a String and open time as a long. Both opt getters below return String,
     * so a caller comparing open times must parse the value back.
     */
    public abstract JSONObject putPushHistoryNumber(@NonNull JSONObject jsonObject,
                                                    @NonNull final String number)
            throws JSONException;

    public abstract JSONObject putPushHistoryOpenTime(@NonNull JSONObject jsonObject,
                                              final long openTime)
            throws JSONException;

    public abstract String optPushHistoryNumber(@NonNull final JSONObject jsonObject);

    public abstract String optPushHistoryOpenTime(@NonNull final JSONObject jsonObject);


    /**
     * Log time and schedule time are written as long values. They can be read back either as
     * String or as long through the optLong... forms, which take a caller-chosen default. Status
     * is written as a String and can be read as a String or an int.
     */
    public abstract JSONObject putEatHistoryLogTime(@NonNull JSONObject jsonObject,
                                                    final long logTime) throws JSONException;

    public abstract JSONObject putEatHistoryStatus(@NonNull JSONObject jsonObject,
                                                    @NonNull final String status) throws JSONException;

    public abstract JSONObject putEatHistoryScheduleTime(@NonNull JSONObject jsonObject,
                                                   final long scheduleTime) throws JSONException;

    public abstract String optEatHistoryID(@NonNull JSONObject jsonObject);

    public abstract String optEatHistoryLogTime(@NonNull JSONObject jsonObject);

    public abstract String optEatHistoryStatus(@NonNull JSONObject jsonObject);


    public abstract boolean optEatHistoryStatusChanged(@NonNull JSONObject jsonObject);

    public abstract String optEatHistoryScheduleTime(@NonNull JSONObject jsonObject);

    /**
     * The defaultLong argument lets the caller choose the fallback. For example, passing 0 gives a
     * value that a caller can test with a simple comparison.
     */
    public abstract long optLongEatHistoryLogTime(@NonNull JSONObject jsonObject,
                                                  final long defaultLong);

    public abstract long optLongEatHistoryScheduleTime(@NonNull JSONObject jsonObject,
                                                  final long defaultLong);

    public abstract int optIntEatHistoryStatus(@NonNull JSONObject jsonObject);

    public abstract JSONArray optEatHistoryPills(@NonNull JSONObject jsonObject);

    /**
     * All three pill stock getters return String, including the Is_Remind_Refill one, so callers
     * must convert that value to a boolean themselves.
     */
    public abstract String optPillStockRow_Stock_Level(@NonNull final JSONObject jsonObject);
    public abstract String optPillStockUUID(@NonNull final JSONObject jsonObject);
    public abstract String optPillStockIs_Remind_Refill(@NonNull final JSONObject jsonObject);

    public abstract String optNotificationAvatar(@NonNull JSONObject onPushNotificationReceivedJSONObject);

    public abstract String optNotificationReminderAudioUrl(@NonNull JSONObject onPushNotificationReceivedJSONObject);

    public abstract String optNotificationReminderTextMessage(@NonNull JSONObject onPushNotificationReceivedJSONObject);

    public abstract String optNotificationDoseRate(@NonNull JSONObject onPushNotificationReceivedJSONObject);

    public abstract String optNotificationStatus(@NonNull JSONObject onPushNotificationReceivedJSONObject);


    public abstract boolean isFamilyNotification(JSONObject jsonObject);


    // 排程相關
    // get schedule
    public abstract JSONArray optSchedulePills(JSONObject jsonObject);

    /**
     * Looks up one pill inside a schedule object by pillUuid; the pill list itself is read with
     * optSchedulePills.
     */
    public abstract JSONObject optSchedulePillByUuid(JSONObject jsonObject, String pillUuid);

    /**
     * The device embedded in a schedule can be read whole as a JSONObject, or field by field as
     * name, UUID and address Strings.
     */
    public abstract JSONObject optScheduleDevice(JSONObject jsonObject);
    public abstract String optScheduleDeviceName(JSONObject jsonObject);
    public abstract String optScheduleDeviceUUID(JSONObject jsonObject);
    public abstract String optScheduleDeviceAddress(JSONObject jsonObject);

    // get cargiver
    public abstract long optLongFamilyReminderTimestamp(JSONObject jsonObject);
    /**
     * Caregiver and family members and invitations are each returned as a JSONArray from the given
     * object.
     */
    public abstract JSONArray optCaregiverMembers(JSONObject jsonObject);
    public abstract JSONArray optCaregiverInvitations(JSONObject jsonObject);
    // get family
    public abstract JSONArray optFamilyInvitations(JSONObject jsonObject);
    public abstract JSONArray optFamilyMembers(JSONObject jsonObject);
    public abstract String optFamilyReminderUuid(JSONObject jsonObject);

    public abstract String optFamiliesPhone(JSONObject jsonObject);
    /**
     * Gender is a primitive int here and in optFeedSenderGender.
     */
    public abstract int optGender(JSONObject jsonObject);

    // get family reminder
    public abstract long optFeedReminderScheduleTimeStamp(JSONObject jsonObject, long timeStamp);
    /**
     * The feed reminder readers pair a long second argument with optFeedReminderScheduleTimeStamp.
     * optFeedType likewise takes an int alongside the object.
     */
    public abstract JSONObject optFeedSchedulePill(JSONObject jsonObject);
    public abstract String optFeedMessageText(JSONObject jsonObject);
    public abstract String optFeedAudioUrl(JSONObject jsonObject);
    public abstract int optFeedType(JSONObject jsonObject, int feedType);
    public abstract String optFeedUUID(JSONObject jsonObject);


    // get family dose history
    public abstract long optFeedDoseHistoryScheduleTimeStamp(JSONObject jsonObject, long timeStamp);
    /**
     * Eat percentage comes back as a String, next to the long dose-history timestamp reader.
     */
    public abstract String optFamilyMemberEatPercentage(JSONObject jsonObject);

    // get family account message
    public abstract String optFeedSenderUUID(JSONObject jsonObject);
    /**
     * Sender fields are Strings, except optFeedSenderGender, which returns an int.
     */
    public abstract String optFeedSenderName(JSONObject jsonObject);
    public abstract String optFeedSenderPhone(JSONObject jsonObject);
    public abstract String optFeedSenderAvatarUrl(JSONObject jsonObject);
    public abstract int optFeedSenderGender(JSONObject jsonObject);

    // member's JSONObject
    public abstract String optFamiliesMemberUuid(JSONObject jsonObject);
    public abstract String optFamiliesMemberName(JSONObject jsonObject);
    public abstract String optFamiliesMemberAvatarUrl(JSONObject jsonObject);
    /**
     * Phone and both permission getters take a caller-supplied default. The permission getters
     * also have overloads without one, which leave the fallback to the implementation.
     */
    public abstract String optFamiliesMemberPhone(JSONObject jsonObject, String defaultPhone);
    public abstract boolean optFamiliesPermissionCanAccess(JSONObject jsonObject, boolean defaultCanAccess);
    public abstract boolean optFamiliesPermissionCanAccess(JSONObject jsonObject);
    public abstract boolean optFamiliesPermissionCanReceive(JSONObject jsonObject, boolean defaultCanReceive);
    public abstract boolean optFamiliesPermissionCanReceive(JSONObject jsonObject);


    /**
     * Returns void, so the new order is visible only through the passed array.
     */
    public abstract void sortFamiliesMemberByUuidOrPhone(JSONArray jsonArray);

    // family member reminder JSONObject info
    public abstract int optIntFamilyReminderStatus(JSONObject jsonObject);
    /**
     * String form of the reminder timestamp. The long form, optLongFamilyReminderTimestamp, is
     * declared with the caregiver getters.
     */
    public abstract String optFamilyReminderTimestamp(JSONObject jsonObject);
}
