// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins in stubs/ are the
// services, so they are always available and there is no error to explain.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No dialog for SUCCESS; any other code gets a plain dialog that names it. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // The real dialog offers a fix, such as an update; this one has only OK.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
