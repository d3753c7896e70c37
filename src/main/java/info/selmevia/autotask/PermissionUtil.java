/*
 * Answers whether a permission is granted and asks for it when it is not. IsPermissionGranted
 * sorts each name into one of four kinds: empty, the notification-policy marker, WRITE_SETTINGS,
 * or an ordinary runtime permission. onRequest either runs the work at once or starts a system
 * request. The onResult variants take the arguments of the activity's onRequestPermissionsResult
 * and either run the work or report the refusal; IsAllPermissionResultOK is the test they share.
 * No state is kept between calls: only the request code links a request to its later result.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Runtime permission checks and requests. Besides platform permission names it knows "" (no
 * permission needed), the marker "set_dnd_permission" (notification policy access) and
 * WRITE_SETTINGS, which is granted through its settings page rather than a runtime request.
 */
public class PermissionUtil {
    public static final String SET_DND_PERMISSION = "set_dnd_permission";

    /**
     * The checks run in this order. A null or empty name is granted before the context is even
     * looked at. A null context then gives false. The two special kinds come before the general
     * runtime check, because both are granted on system settings pages rather than through a
     * runtime grant.
     */
    public static boolean IsPermissionGranted(Context context, String permission) {
        if (permission == null || permission.equals(""))
            return true;

        if (context == null)
            return false;

        if (permission.equals(SET_DND_PERMISSION)) {
            // Before Android 6 there is no separate notification-policy access, so the marker
            // counts as granted there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return true;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as not granted rather than throwing.
            return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
        }

        if (permission.equals(Manifest.permission.WRITE_SETTINGS)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return true;
            // canWrite reflects the per-app switch on the system's modify-settings page.
            return Settings.System.canWrite(context);
        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs onGranted at once when the permission is already granted; otherwise asks for it, and
     * the answer arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    public static void onRequest(Activity activity, String permission, int requestCode, Runnable onGranted) {
        if (activity == null)
            return;

        // The special kinds go through the same check, so an already granted DND access or
        // WRITE_SETTINGS also runs onGranted right here.
        if (IsPermissionGranted(activity, permission)) {
            if (onGranted != null)
                onGranted.run();
            return;
        }

        // The answer arrives later in onRequestPermissionsResult, so onGranted is not kept; the
        // caller runs its work again from onResult with the same requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Runs onGranted when every permission was granted, otherwise shows errorMsgResId as a toast.
     */
    public static void onResult(Activity activity, String[] permissions, int[] grantResults, int errorMsgResId, Runnable onGranted) {
        // Only grantResults decides the outcome; the permissions array is not read.
        if (IsAllPermissionResultOK(grantResults)) {
            if (onGranted != null)
                onGranted.run();
        } else if (activity != null) {
            Toast.makeText(activity, activity.getString(errorMsgResId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs onGranted when every permission was granted. Otherwise shows errorMsgResId in a dialog:
     * OK runs onDenied and Cancel calls onCancel.
     */
    public static void onResultWithErrorWithCancel(Activity activity, String[] permissions, int[] grantResults, int errorMsgResId,
                                                   Runnable onGranted, final Runnable onDenied, DialogInterface.OnClickListener onCancel) {
        if (IsAllPermissionResultOK(grantResults)) {
            if (onGranted != null)
                onGranted.run();
            return;
        }

        // A finishing activity can no longer show a window, so no dialog appears and neither
        // onDenied nor onCancel runs.
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(errorMsgResId));
        // The dialog is not cancellable, so it closes only through one of its two buttons and
        // exactly one of the two callbacks is reached.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onDenied != null)
                    onDenied.run();
            }
        });
        // onCancel is passed straight through and may be null; in that case the button only
        // dismisses the dialog.
        builder.setNegativeButton(activity.getString(R.string.cancel), onCancel);
        builder.show();
    }

    /**
     * False for an empty result, which is what a cancelled request gives.
     */
    public static boolean IsAllPermissionResultOK(int[] grantResults) {
        // For example, null or {} gives false, and {GRANTED, DENIED} gives false at index 1; only
        // an array with all entries GRANTED gives true.
        if (grantResults == null || grantResults.length == 0)
            return false;

        for (int i = 0; i != grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * True when the permission is still refused and the system will not ask again (the user ticked
     * "never ask again"), so only the app's settings page can grant it.
     */
    public static boolean IsNeverAskAgain(Activity activity, int[] grantResults, String permission) {
        // Before Android 6 permissions are granted at install, so there is no never-ask-again
        // state to report.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        if (IsPermissionGranted(activity, permission))
            return false;

        // shouldShowRequestPermissionRationale is also false before the first request ever made,
        // so this result means never-ask-again only when called after a refused request.
        // grantResults is not read here.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Asks for every non-empty permission of the list in one request; the result is not handled.
     */
    public static void requestGroupWithoutCallback(Activity activity, ArrayList<String> permissions, int requestCode) {
        if (activity == null || permissions == null)
            return;

        // Blanks and repeats are dropped while the order is kept; for example [A, "", A, B]
        // becomes [A, B].
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i != permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission != null && !permission.equals("") && list.indexOf(permission) == -1)
                list.add(permission);
        }

        // When nothing is left to ask for, no request is made at all.
        if (list.size() == 0)
            return;

        ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), requestCode);
    }
}
