// Stand-in for Google Play services' GooglePlayServicesUtil. This stand-in device has Play services,
// so isGooglePlayServicesAvailable answers SUCCESS unless a test's own call set another status.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private static int mStatus = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /** Sets the status the device reports from now on. */
    public static void setStatus(int status) {
        mStatus = status;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return mStatus;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "Google Play services is missing.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Google Play services must be updated.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "Google Play services is disabled.";
                break;
            default:
                message = "Google Play services error " + errorCode + ".";
        }
        // A plain dialog with no button; the library's error dialog offers one that leads to
        // installing, updating or enabling the services.
        return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message).create();
    }
}
