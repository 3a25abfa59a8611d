/*
 * Declares abstract operations that every one take a Context, and mostly a login token and an
 * android.os.Handler, so callers pass input as arguments and can get results back only through
 * that Handler. One shared implementation is reached through getInstance, which returns whatever
 * ConnectEvent.getInstance() produced when the nested InstanceHolder class was initialised. A few
 * operations take no Handler and so give the caller nothing back through this contract, among them
 * getProfile, addPhone, getAllNotifications and the Sync variants.
 */
package com.velvivio.tallavo.model.connect;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public abstract class ConnectInteractor {
	/**
	 * Holder idiom: the JVM initialises this class once, the first time it is used, so instance is
	 * assigned exactly once and class initialisation makes that assignment thread-safe without
	 * locking.
	 */
	public static final class InstanceHolder{
		public static final ConnectInteractor instance = ConnectEvent.getInstance();
	}
	/**
	 * Repeated calls return the same object; if ConnectEvent.getInstance() throws during the first
	 * call, the holder's initialisation fails and later calls fail as well.
	 */
	public static ConnectInteractor getInstance(){
		return InstanceHolder.instance;
	}
	/**
	 * Alongside the credentials it takes pushToken; addPhone also takes a push token, but with no
	 * Handler.
	 */
	public abstract void login(final Context context, final String account, final String password, 
			final String pushToken, final Handler handler);
	public abstract void signUp(final Context context, final String account, final String name,
			final String password, Handler handler);
	/**
	 * Identifies the user by phone and code rather than by a login token.
	 */
	public abstract void verificationAccount(final Context context, final String phone, final String code,
			final Handler handler);
	public abstract void passwordChange(final Context context, final String loginToken,
			final String password,final Handler handler);
	/**
	 * Takes no Handler, unlike most get operations here, so this signature returns nothing to the
	 * caller.
	 */
	public abstract void getProfile(final Context context, final String loginToken);
	/**
	 * Every profile field, weight and height included, travels as a String, with the units passed
	 * separately in weightUnit and heightUnit.
	 */
	public abstract void updateProfile(final Context context, final String loginToken, final String name,final String gender,final String birthday,
			final String weight,final String height, final String doctor,
			final String weightUnit, final String heightUnit,final String email,
			final String doctorPhone, final String doctorPhoneCountryCode,Handler handler);

	public abstract void deleteAccount(final Context context, final String loginToken, final Handler handler);
	
	public abstract void getDevice(final Context context, String loginToken,final String uuid, final Handler handler);

	public abstract void addDevice(final Context context, String loginToken,final String localName,final String address,
			final String name,final String firmwareVersion,final Handler handler);
	
	public abstract void deleteDevice(final Context context, final String loginToken,final String uuid,Handler handler);
	
	public abstract void updateDevice(final Context context, String loginToken,final String uuid, final String address,
			final String name, final String firmwareVersion, Handler handler);
	
	public abstract void getAllPillStock(final Context context, final String loginToken,final Handler handler);
	
	public abstract void getEatHistoryRate(final Context context, String loginToken, Handler handler);
	
	public abstract void getAllFamily(final Context context, String loginToken,Handler handler);
	
	public abstract void getSchedule(final Context context, String loginToken,String uuid,Handler handler);
	
	public abstract void deleteSchedule(final Context context, String loginToken,String uuid,Handler handler);
	
	public abstract void getAllSchedules(final Context context, String loginToken, boolean displayToast,Handler handler);
	
	/**
	 * Takes the same schedule fields as addSchedule plus the uuid of the schedule to change;
	 * scheduleTime, period and weekday are all Strings.
	 */
	public abstract void updateSchedule(Context context, String loginToken, String uuid, String name, String scheduleTime,
			String period, String weekday, String deviceUuid, Handler handler);
	
	public abstract void addSchedule(Context context, String loginToken, String name, String scheduleTime,
			String period, String weekday, String deviceUuid, Handler handler);
	
	public abstract void deleteSchedulePill(Context context, String loginToken, String pillUuid,
			String scheduleUuid, Handler handler);
	
	/**
	 * Identifies the pill by uuid and carries no drugUuid, whereas addSchedulePill takes a
	 * drugUuid and no pill uuid.
	 */
	public abstract void updateSchedulePill(Context context, String loginToken, String uuid,
			String name, String amount, String total, String information, String scheduleUuid, Handler handler);
	
	public abstract void addSchedulePill(Context context, String loginToken, String name,
			String amount, String total, String information, String scheduleUuid, String drugUuid,
			Handler handler);
	
	public abstract void logout(Context context, String loginToken, boolean displayProgress, Handler handler);
	
	/**
	 * year and month are Strings; getFamilyEatHistory takes the same pair plus a familyUuid.
	 */
	public abstract void getAllEatHistory(Context context, String loginToken, String year, String month, Handler handler);
	
	public abstract void readFeed(Context context, String loginToken, String feedUuid, Handler handler);
	
	public abstract void getAllFeed(Context context, String loginToken, Handler handler);
	
	public abstract void acceptFamily(Context context, String loginToken, String familyUuid, 
			Handler handler);
	
	public abstract void addFamily(Context context, String loginToken, String account, Handler handler);
	
	public abstract void removeFamily(Context context, String loginToken, String familyUuid, Handler handler);
	
	/**
	 * Here openTimeMillis is a long while most calls take times as Strings. There is also no
	 * Handler, so nothing reports back.
	 */
	public abstract void openChamberHistory(Context context, String loginToken, long openTimeMillis,
			String number, String deviceUuid);
	
	/**
	 * Takes two long times, logTimeMillis and scheduleTimeMillis, and a jobService flag that no
	 * other operation takes.
	 */
	public abstract void addEatHistory(Context context, String loginToken, String status,
			long logTimeMillis, long scheduleTimeMillis, String scheduleUuid, String deviceUuid, boolean jobService,
			Handler handler);
	
	public abstract void notifyDeviceOwnerDelete(Context context, String loginToken, String deviceAddress,
			Handler handler);
	
	/**
	 * Passes the payload as a File, as uploadAvatar does.
	 */
	public abstract void addAudio(Context context, String loginToken, File cache, String deviceUuid,
			Handler handler);
	
	public abstract void addHealthTeam(Context context, String loginToken, String account,
			final boolean caregiver, boolean notifiable, Handler handler);
	
	public abstract void removeHealthTeam(Context context, String loginToken, String contactUuid,
			Handler handler);
	
	/**
	 * Carries both contactAccount and contactUuid, while removeHealthTeam and reviewHealthTeam
	 * identify the contact by contactUuid alone and addHealthTeam by account.
	 */
	public abstract void updateHealthTeam(Context context, String loginToken, String contactAccount,
			String contactUuid, boolean caregiver, boolean notifiable, Handler handler);
	
	public abstract void reviewHealthTeam(Context context, String loginToken, String contactUuid,
			boolean caregiver, boolean notifiable, Handler handler );
	
	public abstract void addMessage(Context context, String loginToken, String message,
			String deviceUuid, Handler handler);
	
	/**
	 * Its token parameter is named token rather than loginToken, as in updateUserSettings,
	 * sendSelfWrongPill and the getFda lookups.
	 */
	public abstract void getUserSettings(Context context, String token, Handler handler);
	
	public abstract void uploadAvatar(Context context, String loginToken,File avatar,
			Handler handler );
	
	public abstract void addPhone(Context context, String loginToken, String pushToken);
	
	public abstract void getFamilyEatHistory(Context context, String loginToken, String familyUuid,
			String year, String month, Handler handler);
	
	public abstract void getFamilySchedulesById(Context context, String loginToken, String family,
			String uuid, Handler handler);
	
	/**
	 * Takes a Handler, while the paired sendScheduleAndPillAndEatHistorySync takes only the
	 * Context; sendDeviceAsync and sendDeviceSync follow the same split.
	 */
	public abstract void sendScheduleAndPillAndEatHistoryAsync(Context context, Handler handler);

	public abstract void sendScheduleAndPillAndEatHistorySync(Context context);

	public abstract void sendUnSyncSelfWrongPillAsync(Context context, Handler handler);

	public abstract void sendUnSyncUserSettingsAsync(Context context, Handler handler);

	public abstract void sendDeviceAsync(Context context, Handler handler);
	
	public abstract void sendDeviceSync(Context context);

	/**
	 * Each setting flag is passed as a String, not a boolean.
	 */
	public abstract void updateUserSettings(Context context, String token, String hasSound,
                                            String ringTongName, String useTallavoLed, String useWrongPillAlert, String
                                                    canNotify, Handler handler);

	/**
	 * Takes no login token, like login, signUp, verificationAccount and the send Async and Sync
	 * calls.
	 */
	public abstract void sendSms(Context context, String phone, Handler handler);
	
	public abstract void getDrugDetail(Context context, String loginToken, String keyword, Handler handler );

	public abstract void getDrugKeywordSearchResults(Context context, String loginToken, String keyword, Handler handler);
	/**
	 * The FDA lookups differ only in which identifier they pass: a keyword, or an NDC, RXCUI, SKU,
	 * DSLDID or drug id.
	 */
	public abstract void getFdaDrugByKeyword(Context context, String token,String keyword, Handler handler);
	public abstract void getFdaDrugDetailByNDC(Context context, String token, String ndc, Handler handler);
	public abstract void getFdaDrugDetailByRXCUI(Context context, String token, String RXCUI, Handler handler);
	public abstract void getFdaDrugDetailBySKU(Context context, String token, String SKU, Handler handler);
	public abstract void getFdaDrugDetailByDSLDID(Context context, String token, String DSLDID, Handler handler);
	public abstract void getFdaDrugDetailByDrugId(Context context, String token, String drugID, Handler handler);

	public abstract void sendSelfWrongPill(Context context, String token, String uuid, String openTime, Handler handler);

	/**
	 * Takes no Handler, so no result comes back through this signature.
	 */
	public abstract void getAllNotifications(Context context, String loginToken);
	
	public abstract void getAllDevices(Context context, String loginToken, boolean displayToast,Handler handler);
	/**
	 * Duration, the refill reminder flag and the low stock level are all Strings;
	 * refillPillStockByPillStockID likewise passes quantity as a String.
	 */
	public abstract void updatePillStockDataForPillStockID(Context context, String loginToken, String pillStockId, String duration, String isRemindRefill, String lowStockLevel, Handler handler);
	public abstract void refillPillStockByPillStockID(Context context, String loginToken, String pillStockUuid, String quantity,Handler handler);
	public abstract void updateDoseHistoryForDoseHistoryID(Context context, String loginToken,String doseHistoryUuid, 
			String status, Handler handler);
}
