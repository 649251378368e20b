// Stand-in for Google Play services' push registration (play-services-gcm is not served here):
// only the members that the app calls. It registers with no server and hands back an id made of
// the app's package and the sender ids that it is given.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Never throws IOException or blocks on the network, as the real call can.
     */
    public String register(String... senderIds) throws IOException {
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
