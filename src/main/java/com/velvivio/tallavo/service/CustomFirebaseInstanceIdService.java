/*
 * Passes this device's push token, together with the stored login token, to ConnectEvent.addPhone.
 * checkRegistrationIdIsDifferent fetches the current instance ID token asynchronously and forwards
 * it when it is non-empty. onNewToken forwards each fresh token, but only while a login token is
 * stored.
 */
package com.velvivio.tallavo.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;

public class CustomFirebaseInstanceIdService extends FirebaseMessagingService {

	public static void checkRegistrationIdIsDifferent(final Context context, final String loginToken) {
		StorageInteractor.getInstance().readFCMToken();
		OnSuccessListener<InstanceIdResult> onSuccessListener = new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String newFCMToken = instanceIdResult.getToken();
				if (!TextUtils.isEmpty(newFCMToken)) {
					ConnectEvent.getInstance().addPhone(context, loginToken, newFCMToken);
					return;
				}
			}
		};
		// Callers must pass an Activity, or the cast throws ClassCastException. The listener is
		// scoped to that activity, so it is dropped if the activity stops before the token
		// arrives.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((Activity)context, onSuccessListener);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		String loginToken = StorageInteractor.getInstance().readLoginToken();
		// When logged out there is nothing to bind the token to, so it is not sent.
		if (!TextUtils.isEmpty(loginToken)) {
			ConnectEvent.getInstance().addPhone(this, loginToken, token);
		}
	}
}
