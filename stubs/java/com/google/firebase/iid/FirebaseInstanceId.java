/*
 * Stand-in for Firebase instance ids (needs the Play services app): the token is a random id made
 * once per install and kept in the application's preferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike the real call before registration ends.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
        String token = preferences.getString("Token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("Token", token).commit();
        }
        return token;
    }
}
