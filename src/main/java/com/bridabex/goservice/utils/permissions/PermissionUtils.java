/*
 * Checks Android runtime permissions for an Activity or a Fragment and requests any that are
 * missing. When the system asks for a rationale, a Snackbar explains the reason first, and its OK
 * action sends the request. requestPermissions clears two shared static lists and fills them
 * through checkPermission. If nothing is missing, it invokes PermissionCallback. Otherwise it
 * requests directly or shows the Snackbar. The system returns results with the same request code,
 * where isPermissionGranted reads them; isPermissionDeniedForever and goToAppSettings handle a
 * prompt the user has blocked.
 */
package com.bridabex.goservice.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.bridabex.goservice.R;

import java.util.ArrayList;

public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    /**
     * Each request code is passed back unchanged with the permission or activity result, so the
     * caller can tell its calls apart.
     */
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_STORAGE_ACTIVITY_RESULT = 2;
    public static final int REQUEST_GET_ACCOUNTS = 3;
    public static final int REQUEST_GET_ACCOUNTS_ACTIVITY_RESULT = 4;
    public static final int REQUEST_CAMERA_ACTIVITY_RESULT = 5;
    public static final int REQUEST_READ_WRITE_CALENDAR = 6;
    public static final int REQUEST_CALENDAR_ACTIVITY_RESULT = 7;
    public static final int REQUEST_MICROPHONE = 8;
    public static final int REQUEST_CALL_PHONE = 9;

    /**
     * Permissions from the latest requestPermissions call that are not granted yet; the Snackbar
     * OK handler reads this shared list later.
     */
    private static ArrayList<String> permissionsList = new ArrayList<>();

    /**
     * Display names of missing permissions for which the system wants a rationale; an entry is
     * null when permissionFriendlyName has no name for that permission.
     */
    private static ArrayList<String> permissionNeeded = new ArrayList<>();

    private static void checkPermission(
            Activity activity,
            String permission) {

        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(permission);
            // Android returns true here only after an earlier denial where the user did not choose
            // "don't ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionNeeded.add(permissionFriendlyName(activity, permission));
            }

        } else {
            Log.i(TAG, String.format("Permission %s has already been granted", permission));
        }
    }

    private static void checkPermission(
            Fragment fragment,
            String permission) {

        // The fragment must be attached, since the context comes from getContext().
        if (ContextCompat.checkSelfPermission(fragment.getContext(), permission)
                != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(permission);
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                permissionNeeded.add(permissionFriendlyName(fragment.getContext(), permission));
            }

        } else {
            Log.i(TAG, String.format("Permission %s has already been granted", permission));
        }
    }

    public static void requestPermissions(
            final Activity activity,
            String[] permissions,
            final int requestCode,
            View view,
            PermissionCallback permissionCallback) {

        // A null argument turns the whole call into a silent no-op, and the callback is not
        // invoked.
        if (activity == null || permissions == null || view == null || permissionCallback == null) {
            return;
        }

        // Both lists are cleared first so they hold only the permissions passed to this call.
        permissionsList.clear();
        permissionNeeded.clear();

        for (String permission : permissions) {
            PermissionUtils.checkPermission(activity, permission);
        }

        // There are three outcomes: all granted calls the callback, a rationale shows the Snackbar
        // first, and otherwise the system dialog is requested at once.
        if (permissionsList.size() > 0) {

            if (permissionNeeded.size() > 0) {

                String okText = activity.getString(R.string.ok);
                // The message is the rationale text plus each name, joined by ", ". For example,
                // if CAMERA and RECORD_AUDIO both need a rationale, it ends in "<camera>,
                // <device_microphone>"; empty or null names after the first are skipped.
                String message = activity.getString(R.string.permission_rational_message) + " " + permissionNeeded.get(0);

                for (int i = 1; i < permissionNeeded.size(); i++) {

                    if (!TextUtils.isEmpty(permissionNeeded.get(i))) {
                        message += ", " + permissionNeeded.get(i);
                    }
                }

                // LENGTH_INDEFINITE keeps the Snackbar up until it is tapped or dismissed;
                // dismissing it without OK sends no request and no callback.
                PermissionUtils.showSnackBar(view, message, okText, Snackbar.LENGTH_INDEFINITE, new SnackBarCallback() {
                    @Override
                    public void onSnackBarOK() {
                        Log.i(TAG, "Permissions have NOT been granted. Requesting permissions.");
                        // The request uses the shared list as it stands at tap time, and this list
                        // also holds the missing permissions that needed no rationale.
                        PermissionUtils.requestPermissionsInternal(activity, permissionsList, requestCode);
                    }

                    @Override
                    public void onSnackBarDismissed() {

                    }
                });

            } else {
                Log.i(TAG, "Permissions have not been granted yet. Request them directly.");
                // No rationale is wanted on a first request or after "don't ask again"; in the
                // second case the system returns a denial without showing a dialog.
                PermissionUtils.requestPermissionsInternal(activity, permissionsList, requestCode);
            }

        } else {
            Log.i(TAG, "Permissions have been already granted. Hurray!");
            // The callback runs only when no requested permission is missing, which includes an
            // empty permissions array.
            permissionCallback.permissionsAlreadyGranted();
        }
    }

    /**
     * This is the Fragment version of the flow above; fragment.requestPermissions sends the
     * results to the fragment's onRequestPermissionsResult instead of the activity's.
     */
    public static void requestPermissions(
            final Fragment fragment,
            String[] permissions,
            final int requestCode,
            View view,
            PermissionCallback permissionCallback) {

        if (fragment == null || permissions == null || view == null || permissionCallback == null) {
            return;
        }

        permissionsList.clear();
        permissionNeeded.clear();

        for (String permission : permissions) {
            PermissionUtils.checkPermission(fragment, permission);
        }

        if (permissionsList.size() > 0) {

            if (permissionNeeded.size() > 0) {

                String okText = fragment.getString(R.string.ok);
                String message = fragment.getString(R.string.permission_rational_message) + " " + permissionNeeded.get(0);

                for (int i = 1; i < permissionNeeded.size(); i++) {

                    if (!TextUtils.isEmpty(permissionNeeded.get(i))) {
                        message += ", " + permissionNeeded.get(i);
                    }
                }

                PermissionUtils.showSnackBar(view, message, okText, Snackbar.LENGTH_INDEFINITE, new SnackBarCallback() {
                    @Override
                    public void onSnackBarOK() {
                        Log.i(TAG, "Permissions have NOT been granted. Requesting permissions.");
                        PermissionUtils.requestPermissionsInternal(fragment, permissionsList, requestCode);
                    }

                    @Override
                    public void onSnackBarDismissed() {
                        Log.i(TAG, "Sam SnackBar Dismissseddd");

                    }
                });

            } else {
                Log.i(TAG, "Permissions have not been granted yet. Request them directly.");
                PermissionUtils.requestPermissionsInternal(fragment, permissionsList, requestCode);
            }

        } else {
            Log.i(TAG, "Permissions have been already granted. Hurray!");
            permissionCallback.permissionsAlreadyGranted();
        }
    }

    private static void requestPermissionsInternal(Activity activity, ArrayList<String> permissionsList, int requestCode) {
        // The list is copied into an array of exactly its size.
        ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), requestCode);
    }

    private static void requestPermissionsInternal(Fragment fragment, ArrayList<String> permissionsList, int requestCode) {
        fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
    }

    public static void showSnackBar(
            View view,
            String message,
            String okText,
            int duration,
            final SnackBarCallback sbCallback) {

        if (view != null && message != null) {

            Snackbar snackbar = Snackbar
                    .make(view, message, duration)
                    .setActionTextColor(Color.WHITE);

            // R.id.snackbar_text is the Material Snackbar message view; it is recoloured so the
            // message matches the white action text.
            TextView snackView = snackbar.getView().findViewById(R.id.snackbar_text);
            snackView.setTextColor(Color.WHITE);

            // Without a callback the Snackbar shows plain text and has no action or dismissal
            // hook.
            if (sbCallback != null) {

                // An OK action is added only for non-empty text, but the dismissal hook is always
                // added. Tapping OK dismisses the Snackbar, so both onSnackBarOK and
                // onSnackBarDismissed run.
                if (!TextUtils.isEmpty(okText)) {
                    snackbar.setAction(okText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sbCallback.onSnackBarOK();
                        }
                    });
                }

                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        sbCallback.onSnackBarDismissed();
                    }
                });
            }

            snackbar.show();
        }
    }

    public static boolean isPermissionDeniedForever(Activity activity, String permission) {

        // Null arguments give false. After a denial the system asks for no rationale only when the
        // user chose not to be asked again.
        if (activity == null || permission == null) {
            return false;
        }

        // Before the first request the rationale flag is also false, so this returns true there
        // too; it is meaningful only after a denial.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean isPermissionDeniedForever(Fragment fragment, String permission) {

        if (fragment == null || permission == null) {
            return false;
        }

        return !fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void goToAppSettings(Activity activity, final int requestCode) {

        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        // Opens the system details screen for this app. The caller gets control back through
        // onActivityResult with requestCode and must check the permissions again there.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void goToAppSettings(Fragment fragment, final int requestCode) {

        if (fragment == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The fragment must be attached, since the package name is read through getContext().
        Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * This looks up the permission by name, ignoring case, and returns the grant at the same
     * index; the first match wins and a missing name gives false. For example, with {CAMERA,
     * RECORD_AUDIO} and {GRANTED, DENIED}, asking for RECORD_AUDIO reads index 1 and returns
     * false.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equalsIgnoreCase(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {

        // A null activity or an empty permission gives false without asking the system.
        return (activity != null && !TextUtils.isEmpty(permission) && (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED));
    }

    private static String permissionFriendlyName(Context context, String permission) {

        String friendlyName = null;

        // Only these six permissions have display names; any other permission gives null.
        switch (permission) {
            case android.Manifest.permission.CAMERA:
                friendlyName = context.getString(R.string.camera);
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                friendlyName = context.getString(R.string.storage);
                break;
            case android.Manifest.permission.GET_ACCOUNTS:
                friendlyName = context.getString(R.string.accounts);
                break;
            case android.Manifest.permission.CALL_PHONE:
                friendlyName = context.getString(R.string.call);
                break;
            case android.Manifest.permission.WRITE_CALENDAR:
                friendlyName = context.getString(R.string.calendar);
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                friendlyName = context.getString(R.string.device_microphone);
                break;

        }

        return friendlyName;
    }
}
