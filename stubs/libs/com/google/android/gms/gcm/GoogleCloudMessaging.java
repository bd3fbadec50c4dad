// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves:
// only what LoadingActivity calls, getInstance(Context) and the INSTANCE_ID_SCOPE constant
// that it hands to InstanceID.getToken.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
