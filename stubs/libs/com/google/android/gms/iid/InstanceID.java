// Stand-in for Instance ID (play-services-iid), which no registry here serves: a plain push
// token source for LoadingActivity. The token is made once for this install (a random UUID),
// kept in a private prefs file of its own, and every later call returns the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "instance_id";
    private static final String KEY_TOKEN = "token";

    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /**
     * Both arguments are ignored and this never throws, unlike Instance ID, which fetches a token
     * per sender and scope over the network and may throw IOException.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
