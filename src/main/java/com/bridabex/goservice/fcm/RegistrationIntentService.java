/*
 * Runs the same token bookkeeping as MyInstanceIDService.onNewToken, on the IntentService worker
 * thread. It reads the current FCM token and saves it in default shared preferences under
 * "FCMtoken", next to the "registrationID" key, without passing it to Freshchat.
 */
package com.bridabex.goservice.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            //Get the latest token
            final String token = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "FCM Registration Token obtained");

            //get the stored registrationID; null means nothing has been stored yet,
            //so store the new token
            final String registrationID = sharedPreferences.getString("registrationID", null);
            // With no stored registrationID the token is always saved; otherwise it is saved only
            // when it differs from the stored "FCMtoken". A null token never equals the stored
            // string, so it is written as well.
            if (registrationID == null) {
                Log.d(TAG, "Attempting a new registration with NH using FCM token");
                Log.d(TAG, "New NH Registration Successfully");
                sharedPreferences.edit().putString("registrationID", registrationID).apply();
                sharedPreferences.edit().putString("FCMtoken", token).apply();
            }
            //if the stored token is different refresh it
            else if (!sharedPreferences.getString("FCMtoken", "").equals(token)) {
                Log.d(TAG, "NH Registration refreshing with token");
                Log.d(TAG, "New NH Registration Successfully");
                sharedPreferences.edit().putString("registrationID", registrationID).apply();
                sharedPreferences.edit().putString("FCMtoken", token).apply();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the intent completes normally either way.
            Log.e(TAG, "Failed to complete registration", e);
        }
        Log.d("notifi", "Registratiion completed yey");
    }

}
