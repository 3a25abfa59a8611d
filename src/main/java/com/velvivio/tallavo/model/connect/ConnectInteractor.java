package com.velvivio.tallavo.model.connect;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Abstract set of server calls. The one shared instance is whatever ConnectEvent.getInstance
 * returns, so ConnectEvent.getInstance must return a ConnectInteractor.
 */
public abstract class ConnectInteractor {
	/**
	 * Holder idiom: the instance is created on the first getInstance call. JVM class
	 * initialization makes that creation happen once, even across threads.
	 */
	public static final class InstanceHolder{
		public static final ConnectInteractor instance = ConnectEvent.getInstance();
	}
	public static ConnectInteractor getInstance(){
		return InstanceHolder.instance;
	}
	/**
	 * Results reach the caller only through the Handler argument. Calls declared without one give
	 * the caller no message back.
	 */
	public abstract void login(final Context context, final String email, final String password, 
			final String loginStatus, final Handler handler);
	public abstract void signUp(final Context context, final String email, final String password,
			final String name, Handler handler);
	public abstract void verificationAccount(final Context context, final String token, final String code,
			final Handler handler);
	public abstract void passwordChange(final Context context, final String password,
			final String token,final Handler handler);
	/**
	 * Takes no Handler, so callers get no reply from this call.
	 */
	public abstract void getProfile(final Context context, final String userId);
	public abstract void updateProfile(final Context context, final String token, final String name,final String gender,final String dob,
			final String height,final String weight, final String phone,
			final String email, final String address,final String city,
			final String state, final String zipcode,Handler handler);

	public abstract void deleteAccount(final Context context, final String type, final Handler handler);
	
	public abstract void getDevice(final Context context, String token,final String serial, final Handler handler);

	public abstract void addDevice(final Context context, String token,final String name,final String serial,
			final String pill,final String deviceID,final Handler handler);
	
	public abstract void deleteDevice(final Context context, final String token,final String deviceID,Handler handler);
	
	public abstract void updateDevice(final Context context, String token,final String deviceId, final String name,
			final String serial, final String type, Handler handler);
	
	/**
	 * Unlike its neighbours this takes no token, only the device id.
	 */
	public abstract void getAllPillStock(final Context context, final String deviceId,final Handler handler);
	
	public abstract void getEatHistoryRate(final Context context, String token, Handler handler);
	
	public abstract void getAllFamily(final Context context, String token,Handler handler);
	
	public abstract void getSchedule(final Context context, String token,String pillId,Handler handler);
	
	public abstract void deleteSchedule(final Context context, String token,String pillId,Handler handler);
	
	public abstract void getAllSchedules(final Context context, String token, boolean isSYNC,Handler handler);
	
	/**
	 * Dates, times, amounts and counts travel as Strings throughout. Callers format them before
	 * calling.
	 */
	public abstract void updateSchedule(Context context, String token, String userId, String scheduleId, String startDate,
			String endDate, String time, String note, Handler handler);
	
	public abstract void addSchedule(Context context, String token, String userId, String amount,
			String pills_count, String startDate, String endDate, Handler handler);
	
	public abstract void deleteSchedulePill(Context context, String token, String pillId,
			String scheduleId, Handler handler);
	
	public abstract void updateSchedulePill(Context context, String token, String userId,
			String scheduleId, String pillId, String amount, String time, String unit, Handler handler);
	
	public abstract void addSchedulePill(Context context, String token, String userId,
			String scheduleId, String pillId, String amount, String time, String orderBySize,
			Handler handler);
	
	public abstract void logout(Context context, String token, boolean isDark, Handler handler);
	
	public abstract void getAllEatHistory(Context context, String token, String date, String userId, Handler handler);
	
	public abstract void readFeed(Context context, String token, String userId, Handler handler);
	
	public abstract void getAllFeed(Context context, String token, Handler handler);
	
	public abstract void acceptFamily(Context context, String token, String userId, 
			Handler handler);
	
	public abstract void addFamily(Context context, String token, String email, Handler handler);
	
	public abstract void removeFamily(Context context, String token, String userId, Handler handler);
	
	/**
	 * Here time is a long while most calls take times as Strings. There is also no Handler, so
	 * nothing reports back.
	 */
	public abstract void openChamberHistory(Context context, String token, long time,
			String deviceToken, String drugId);
	
	/**
	 * timestamp and takenTime are longs, and date is a String. pillIds and amounts are single
	 * Strings, so several values must be packed into one each.
	 */
	public abstract void addEatHistory(Context context, String token, String date,
			long timestamp, long takenTime, String pillIds, String amounts, boolean isSYNC,
			Handler handler);
	
	public abstract void notifyDeviceOwnerDelete(Context context, String token, String time,
			Handler handler);
	
	public abstract void addAudio(Context context, String token, File file, String extension,
			Handler handler);
	
	public abstract void addHealthTeam(Context context, String token, String phone,
			final boolean canRecord, boolean canRemind, Handler handler);
	
	public abstract void removeHealthTeam(Context context, String token, String id,
			Handler handler);
	
	public abstract void updateHealthTeam(Context context, String token, String id,
			String status, boolean canRecord, boolean canRemind, Handler handler);
	
	public abstract void reviewHealthTeam(Context context, String token, String phone,
			boolean isDeny, boolean canRecord, Handler handler );
	
	public abstract void addMessage(Context context, String token, String phoneNumber,
			String message, Handler handler);
	
	public abstract void getUserSettings(Context context, String token, Handler handler);
	
	public abstract void uploadAvatar(Context context, String token,File file,
			Handler handler );
	
	/**
	 * No Handler and no reply.
	 */
	public abstract void addPhone(Context context, String token, String phone);
	
	public abstract void getFamilyEatHistory(Context context, String token, String userId,
			String start, String end, Handler handler);
	
	public abstract void getFamilySchedulesById(Context context, String token, String userId,
			String name, Handler handler);
	
	/**
	 * The Async forms take a Handler. The matching Sync forms below take none, so results are not
	 * reported to a caller.
	 */
	public abstract void sendScheduleAndPillAndEatHistoryAsync(Context context, Handler handler);

	public abstract void sendScheduleAndPillAndEatHistorySync(Context context);

	public abstract void sendUnSyncSelfWrongPillAsync(Context context, Handler handler);

	public abstract void sendUnSyncUserSettingsAsync(Context context, Handler handler);

	public abstract void sendDeviceAsync(Context context, Handler handler);
	
	public abstract void sendDeviceSync(Context context);

	public abstract void updateUserSettings(Context context, String token, String notification,
                                            String quietHoursFromHour, String quietHoursFromMinute, String quietHourToHour, String
                                                    quietHourToMinute, Handler userSettingHandler);

	public abstract void sendSms(Context context, String token, Handler handler);
	
	/**
	 * The drug lookups below take no token, unlike most calls.
	 */
	public abstract void getDrugDetail(Context context, String brand, String ndc, Handler handler );

	public abstract void getDrugKeywordSearchResults(Context context, String queryString, String label, Handler handler);
	public abstract void getFdaDrugByKeyword(Context context, String keyword,String options, Handler handler);
	/**
	 * Parameter order differs here: ndc comes before drugId, while the following lookups take
	 * drugId first. Swapping them type-checks but sends the wrong values.
	 */
	public abstract void getFdaDrugDetailByNDC(Context context, String ndc, String drugId, Handler handler);
	public abstract void getFdaDrugDetailByRXCUI(Context context, String drugId, String rxcui, Handler handler);
	public abstract void getFdaDrugDetailBySKU(Context context, String drugId, String sku, Handler handler);
	public abstract void getFdaDrugDetailByDSLDID(Context context, String drugId, String dsldid, Handler handler);
	/**
	 * Takes a ready path and parameter string rather than separate ids.
	 */
	public abstract void getFdaDrugDetailByDrugId(Context context, String fetchByDrugIdPath, String fetchByDrugIdParams, Handler handler);

	public abstract void sendSelfWrongPill(Context context, String token, String time, String toString, Handler handler);

	/**
	 * No Handler, so the caller gets no reply.
	 */
	public abstract void getAllNotifications(Context context, String token);
	
	public abstract void getAllDevices(Context context, String token, boolean isSYNC,Handler handler);
	/**
	 * Takes both a path fragment for the stock id and a separate url. Amount and unit are Strings.
	 */
	public abstract void updatePillStockDataForPillStockID(Context context, String token, String pillStockIDPath, String amount, String unit, String url, Handler handler);
	public abstract void refillPillStockByPillStockID(Context context, String token, String pillStockID, String pillFullAmount,Handler handler);
	public abstract void updateDoseHistoryForDoseHistoryID(Context context, String token,String doseHistoryId, 
			String value, Handler handler);
}
