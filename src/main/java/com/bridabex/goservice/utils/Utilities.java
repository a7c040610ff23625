package com.bridabex.goservice.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bridabex.goservice.BuildConfig;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * App and device information, plus a few file and keyboard helpers.
 */
public class Utilities {

    private static Utilities utilities;

    private Utilities() {
    }

    public static synchronized Utilities getUtilities() {
        if (utilities == null) {
            utilities = new Utilities();
        }
        return utilities;
    }

    /**
     * Hides the soft keyboard shown for the given view's window. Does nothing if either is null.
     */
    public static void dismissKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private PackageInfo packageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ZYLog.log("Package info not found: %s", e.getMessage());
            return null;
        }
    }

    /**
     * The installed version name, or the build's version name when it cannot be read.
     */
    public String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        if (info != null && info.versionName != null) {
            return info.versionName;
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The installed version code as a string of digits, or the build's version code when it
     * cannot be read.
     */
    @SuppressWarnings("deprecation")
    public String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info != null) {
            return String.valueOf(info.versionCode);
        }
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public String getAppBuildFlavor(Context context) {
        return BuildConfig.FLAVOR;
    }

    public String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        if (stringId == 0) {
            CharSequence label = applicationInfo.nonLocalizedLabel;
            return label == null ? context.getPackageName() : label.toString();
        }
        return context.getString(stringId);
    }

    /**
     * With useCodeName the device's code name (Build.DEVICE) is returned; otherwise the
     * manufacturer followed by the model, without repeating the manufacturer.
     */
    public String getDeviceName(boolean useCodeName) {
        if (useCodeName) {
            return capitalize(Build.DEVICE);
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public String deviceSystemName() {
        return "Android";
    }

    public String deviceSystemVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public String deviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * The product name the maker gives the device.
     */
    public String deviceLocalizedModel() {
        return Build.PRODUCT == null ? "" : Build.PRODUCT;
    }

    public String generateUniqueIdString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes each file at the given paths. Missing files and null entries are skipped.
     */
    public void removeFiles(String[] paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                ZYLog.log("Unable to remove file %s", path);
            }
        }
    }

    /**
     * Opens the content at the Uri, or returns null when it cannot be opened.
     */
    public InputStream openInputStreamFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            ZYLog.log("Unable to open input stream: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public void rateTheApp(Activity activity) {
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }
}
