// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not served here). There is no
// Facebook service to set up, so both calls do nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
