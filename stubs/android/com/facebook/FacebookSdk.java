// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not served here). There is no
// Facebook service to set up, so both calls only take what the app gives.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String mApplicationId = null;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }
}
