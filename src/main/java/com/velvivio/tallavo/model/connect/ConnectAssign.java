/*
 * Builds and sends one authenticated HTTPS request per call to the tallavo REST API and returns
 * the outcome as an android.os.Message. Each request method tags the thread's traffic, builds an
 * Authorization header from the token and URL-encodes the form values through urlEncode. It then
 * opens a POST, PUT, DELETE or GET connection through NetworkAccess with the key/value pairs. Most
 * methods hand that connection to UiHelpers.connectAndGetMessage, while the two history uploads
 * connect through NetworkAccess directly and wrap the result with toMessage. No fields are
 * declared here; the only shared item is the class lock held by the two synchronized methods.
 */
package com.velvivio.tallavo.model.connect;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Message;
import android.text.TextUtils;

import app.layout.UiHelpers;

import com.flyingwing.android.net.ConnectManager;
import com.flyingwing.android.net.NetworkAccess;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Static helpers that each send one request to the tallavo REST API, authenticated by the user's
 * token, and return the outcome as a Message.
 */
public abstract class ConnectAssign extends ConnectManager.ConnectListener {
    /**
     * Registers a device by POSTing its address, name, firmware version and local name as four
     * form pairs. Each value is URL-encoded first, and a null or empty value passes through
     * unchanged because urlEncode returns such input as is.
     */
    public static Message addDevice(Context context, String token, String localName, String address, String name, String firmwareVersion) {
        // Tags sockets opened on this thread so Android's network statistics can group this
        // traffic. The tag stays on the thread after the call returns, and every request method
        // here sets the same one.
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/devices";

        // Header rows are {name, value} pairs, and the token is joined to the prefix without being
        // encoded.
        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeAddress = urlEncode(address);
        String encodeName = urlEncode(name);
        String encodeFirmwareVersion = urlEncode(firmwareVersion);
        String encodeLocalName = urlEncode(localName);
        // Each row is {field name, already-encoded value}, and the rows are handed to
        // NetworkAccess in this order.
        String[][] contentArrays = {{"address", encodeAddress}, {"name", encodeName}, {"firmware_version", encodeFirmwareVersion},
                {"local_name", encodeLocalName}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(accessUrl, headers,
                contentArrays);

        // Connecting and turning the response into a Message are left to
        // UiHelpers.connectAndGetMessage with the caller's context.
        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Uploads one dose log entry: status, log and schedule times, and schedule and device ids.
     * Being static synchronized, it holds the ConnectAssign class lock for the whole network round
     * trip, so it never runs at the same time as itself or openChamberHistory.
     */
    public static synchronized Message addEatHistory(Context context, String token, String status, String logTimeString,
                                                     String scheduleTimeString, String scheduleId, String deviceId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/dose_histories";

        // Built with plain concatenation, so the token abc123 gives the value "Token
        // token=abc123".
        String[][] headers = {{"Authorization", "Token token=" + token}};
        String encodeStatus = urlEncode(status);
        String encodeLogTimeString = urlEncode(logTimeString);
        String encodeScheduleTimeString = urlEncode(scheduleTimeString);
        String encodeScheduleId = urlEncode(scheduleId);
        String encodeDeviceId = urlEncode(deviceId);
        String[][] contentArrays = {{"status", encodeStatus}, {"log_time", encodeLogTimeString}, {"schedule_time", encodeScheduleTimeString},
                {"schedule_id", encodeScheduleId}, {"device_id", encodeDeviceId}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(accessUrl,
                headers, contentArrays);

        // Connects through NetworkAccess with the application context rather than the caller's
        // context. toMessage then packs the ConnectionResult so that msg.what carries the status
        // code.
        return toMessage(NetworkAccess.connectUseHttpURLConnectionOutputString(context.getApplicationContext(), connection));
    }

    /**
     * Creates a schedule for a device. The name, time, frequence and weekday strings are sent as
     * given, and the time zone field is always the fixed value below rather than a caller
     * argument.
     */
    public static Message addSchedule(Context context,
                                      String token, String name, String scheduleTime,
                                      String frequence, String weekday, String deviceId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedules";

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeName = urlEncode(name);
        String encodeScheduleTime = urlEncode(scheduleTime);
        String encodeFrequence = urlEncode(frequence);
        String encodeWeekday = urlEncode(weekday);
        String encodeDeviceId = urlEncode(deviceId);
        // The fixed zone is encoded like the other values: "GMT+00:00" becomes "GMT%2B00%3A00", so
        // the plus sign is not read as a space by a form decoder.
        String timeZone = urlEncode("GMT+00:00");
        String[][] contentArrays = {{"name", encodeName}, {"schedule_time", encodeScheduleTime},
                {"frequence", encodeFrequence}, {"weekday", encodeWeekday}, {"device_id", encodeDeviceId},
                {"time_zone", timeZone}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(accessUrl, headers,
                contentArrays);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Adds a pill entry to a schedule and links it to scheduleId and drugId. Amount and total
     * arrive as strings, so any number formatting is the caller's job.
     */
    public static Message addSchedulePill(Context context,
                                          String token, String name, String amount, String total,
                                          String information, String scheduleId, String drugId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedulepills";

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeName = urlEncode(name);
        String encodeAmount = urlEncode(amount);
        String encodeTotal = urlEncode(total);
        String encodeInformation = urlEncode(information);
        String encodeScheduleId = urlEncode(scheduleId);
        String encodeDrugId = urlEncode(drugId);
        String[][] contentArrays = {{"name", encodeName}, {"amount", encodeAmount}, {"total", encodeTotal},
                {"information", encodeInformation}, {"schedule_id", encodeScheduleId}, {"drug_id", encodeDrugId}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(accessUrl, headers,
                contentArrays);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Sends a DELETE with no body to the device's resource URL.
     */
    public static Message deleteDevice(Context context, String token, String deviceId) {
        TrafficStats.setThreadStatsTag(10000);

        // The id is appended to the path without urlEncode, so it must already be a valid path
        // segment. A null id yields a URL ending in "null".
        String accessUrl = "https://production.tallavo.example/api/v1/devices/" + deviceId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(accessUrl, headers,
                null);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Same request shape as deleteDevice, aimed at the schedule resource; the id is likewise
     * placed in the path unencoded.
     */
    public static Message deleteSchedule(Context context, String token, String scheduleId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedules/" + scheduleId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(accessUrl, headers,
                null);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Same request shape as deleteDevice, aimed at a single schedule pill entry.
     */
    public static Message deleteSchedulePill(Context context, String token, String schedulePillId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedulepills/" + schedulePillId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(accessUrl, headers,
                null);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * what holds the status code so a Handler can switch on it, and obj carries the whole result
     * so the receiver can read the body. Message.obtain takes an instance from Android's shared
     * message pool.
     */
    public static Message toMessage(NetworkAccess.ConnectionResult result) {
        Message message = Message.obtain();
        message.what = result.getStatusCode();
        message.obj = result;
        return message;
    }

    /**
     * Form-encodes a value as UTF-8, so "a b&c" becomes "a+b%26c". Null and "" are returned
     * unchanged, so a null argument stays null in the pair arrays.
     */
    public static String urlEncode(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * PUTs a new address, name and firmware version to the device's URL. Unlike addDevice it sends
     * no local name, and the device id goes into the path unencoded.
     */
    public static Message updateDevice(Context context, String token, String deviceId, String address, String name, String firmwareVersion) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/devices/" + deviceId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeAddress = urlEncode(address);
        String encodeName = urlEncode(name);
        String encodeFirmwareVersion = urlEncode(firmwareVersion);
        String[][] contentArrays = {{"address", encodeAddress}, {"name", encodeName}, {"firmware_version", encodeFirmwareVersion}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPut(accessUrl, headers,
                contentArrays);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Sends the profile fields in one request as 14 form pairs. Null arguments stay null after
     * urlEncode, and the array passes through NetworkAccess.filterNotNullContentArrays before the
     * connection is opened.
     */
    public static Message updateProfile(Context context, String token,
                                        String name, String gender, String birthdayString, String weightString,
                                        String tallString, String doctor, String weightUnitString,
                                        String tallUnitString, String email, String timeZone,
                                        String timeZoneCountry, String languageCode, String doctorPhone,
                                        String doctorPhoneCountryCode) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/profile";

        // The request goes out as POST, and this override header names PATCH for a server that
        // reads it to treat the call as a partial update.
        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)},
                {"X-HTTP-Method-Override", "PATCH"}};
        String encodeName = urlEncode(name);
        String encodeGender = urlEncode(gender);
        String encodeBirthdayString = urlEncode(birthdayString);
        String encodeWeightString = urlEncode(weightString);
        String encodeTallString = urlEncode(tallString);
        String encodeDoctor = urlEncode(doctor);
        String encodeWeightUnitString = urlEncode(weightUnitString);
        String encodeTallUnitString = urlEncode(tallUnitString);
        String encodeEmail = urlEncode(email);
        String encodeTimeZone = urlEncode(timeZone);
        String encodeTimeZoneCountry = urlEncode(timeZoneCountry);
        String encodeLanguageCode = urlEncode(languageCode);
        String encodeDoctorPhone = urlEncode(doctorPhone);
        String encodeDoctorPhoneCountryCode = urlEncode(doctorPhoneCountryCode);
        String[][] contentArrays = {{"name", encodeName}, {"gender", encodeGender}, {"birthday", encodeBirthdayString},
                {"weight", encodeWeightString}, {"tall", encodeTallString}, {"doctor", encodeDoctor},
                {"weight_unit", encodeWeightUnitString}, {"tall_unit", encodeTallUnitString}, {"email", encodeEmail},
                {"time_zone", encodeTimeZone}, {"time_zone_country", encodeTimeZoneCountry},
                {"language_code", encodeLanguageCode}, {"doctor_phone", encodeDoctorPhone},
                {"doctor_phone_country_code", encodeDoctorPhoneCountryCode}};

        // The method is given as a string to the general open call instead of the Post helper, so
        // the override header and the filtered pairs are passed together.
        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(accessUrl,
                "POST", headers, NetworkAccess.filterNotNullContentArrays(contentArrays));

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * PUTs the same six fields that addSchedule POSTs, including the fixed GMT+00:00 time zone, to
     * the schedule's own URL.
     */
    public static Message updateSchedule(Context context, String token, String scheduleId,
                                         String name, String scheduleTime, String frequence,
                                         String weekday, String deviceId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedules/" + scheduleId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeName = urlEncode(name);
        String encodeScheduleTime = urlEncode(scheduleTime);
        String encodeFrequence = urlEncode(frequence);
        String encodeWeekday = urlEncode(weekday);
        String encodeDeviceId = urlEncode(deviceId);
        String timeZone = urlEncode("GMT+00:00");
        String[][] contentArrays = {{"name", encodeName}, {"schedule_time", encodeScheduleTime},
                {"frequence", encodeFrequence}, {"weekday", encodeWeekday}, {"device_id", encodeDeviceId},
                {"time_zone", timeZone}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPut(accessUrl, headers,
                contentArrays);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * PUTs a pill entry's name, amount, total, information and schedule id. Unlike addSchedulePill
     * it sends no drug id.
     */
    public static Message updateSchedulePill(Context context,
                                             String token, String schedulePillId,
                                             String name, String amount, String total,
                                             String information, String scheduleId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/schedulepills/" + schedulePillId;

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};
        String encodeName = urlEncode(name);
        String encodeAmount = urlEncode(amount);
        // The literal text "null" for total is sent as an empty value instead of the word null.
        // Other totals are encoded normally, so "12" stays "12".
        String encodeTotal = "null".equals(total) ? "" : urlEncode(total);
        String encodeInformation = urlEncode(information);
        String encodeScheduleId = urlEncode(scheduleId);
        String[][] contentArrays = {{"name", encodeName}, {"amount", encodeAmount}, {"total", encodeTotal},
                {"information", encodeInformation}, {"schedule_id", encodeScheduleId}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPut(accessUrl, headers,
                contentArrays);

        return UiHelpers.connectAndGetMessage(context, connection);
    }

    /**
     * Logs one chamber opening with its time, chamber number string and device id. Like
     * addEatHistory it is static synchronized on ConnectAssign, so the two uploads run one at a
     * time. It builds its Message through toMessage with the application context.
     */
    public static synchronized Message openChamberHistory(Context context, String token, String openTimeString,
                                                          String numberString, String deviceId) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/openchamberhistories";

        String[][] headers = {{"Authorization", "Token token=" + token}};
        String encodeOpenTimeString = urlEncode(openTimeString);
        String encodeNumberString = urlEncode(numberString);
        String encodeDeviceId = urlEncode(deviceId);
        String[][] contentArrays = {{"open_time", encodeOpenTimeString}, {"number", encodeNumberString}, {"device_id", encodeDeviceId}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(accessUrl,
                headers, contentArrays);

        return toMessage(NetworkAccess.connectUseHttpURLConnectionOutputString(context.getApplicationContext(), connection));
    }

    /**
     * GETs the dose rate summary with only the token header. It is the one instance method here,
     * and because the class is abstract it needs an object of a concrete subclass.
     */
    public Message fetchDoseRates(Context context, String token) {
        TrafficStats.setThreadStatsTag(10000);

        String accessUrl = "https://production.tallavo.example/api/v1/dose_histories/rate";

        String[][] headers = {{"Authorization", UiHelpers.concatTwoStrings("Token token=", token)}};

        HttpURLConnection connection = NetworkAccess.openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(accessUrl, headers,
                null);

        return UiHelpers.connectAndGetMessage(context, connection);
    }
}
