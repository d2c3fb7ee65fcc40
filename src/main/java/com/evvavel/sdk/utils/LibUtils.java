package com.evvavel.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Patterns;
import com.evvavel.sdk.devices.IDeviceManager;
import com.evvavel.sdk.model.signin.AccessToken;
import com.evvavel.sdk.model.videocall.VideoCallSession;
import com.evvavel.sdk.servicefinder.IServiceFinderManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared state and helpers of the SDK. Local storage is the SharedPreferences file named after the
 * package, the same file the app writes USER_LOGIN and the OPEN_ID values to.
 */
public final class LibUtils {

    /** Intent-extra and storage key of the login e-mail. */
    public static final String USER_LOGIN = "com.evvavel.sdk.USER_LOGIN";
    /** Intent-extra key of the password handed to the login screen. */
    public static final String USER_PASSWORD = "com.evvavel.sdk.USER_PASSWORD";
    /** Storage key of the NHS-login JWT. */
    public static final String OPEN_ID_JWT = "com.evvavel.sdk.OPEN_ID_JWT";
    /** Storage key of the NHS-login provider. */
    public static final String OPEN_ID_PROVIDER = "com.evvavel.sdk.OPEN_ID_PROVIDER";
    /** Storage key of the app-review switch; a missing value means reviews are on. */
    public static final String SHOW_APP_REVIEW = "com.evvavel.sdk.SHOW_APP_REVIEW";

    private static final String ACCESS_TOKEN_KEY = "com.evvavel.sdk.ACCESS_TOKEN";
    private static final String IS_MUTE_MODE_KEY = "com.evvavel.sdk.IS_MUTE_MODE";
    private static final String ASKNHS_PACKAGE_NAME = "air.com.evvavel.asknhs";

    /** Set by the application (or EvvavelWidget) before any other member is used. */
    public static Context applicationContext;
    /** Optional; without it a service-finder state reports success without opening anything. */
    public static IServiceFinderManager serviceFinderManager;
    /** Optional; without it no device integration runs. */
    public static IDeviceManager deviceManager;
    /** The user's pending video visit, or null when there is none. */
    public static VideoCallSession videoCallSession;
    /** One session ID shared by the state machine, the data executor and the widget. */
    public static String conversationSessionID = "";

    private LibUtils() {
    }

    private static SharedPreferences getPreferences() {
        return applicationContext.getSharedPreferences(
                applicationContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Returns "" when nothing is stored under the key. */
    public static String readStringFromLocalStorage(String key) {
        String value = getPreferences().getString(key, "");
        return value != null ? value : "";
    }

    public static void saveStringToLocalStorage(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void removeStringFromLocalStorage(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /** Reads a bundled asset as UTF-8 text; "" when it cannot be read. */
    public static String readFromFile(String assetName) {
        try (InputStream input = applicationContext.getAssets().open(assetName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Restarts the app from its launcher activity in a fresh task; the cleared task's activities
     * are finished by the system. The process is left running, as Robolectric hosts it.
     */
    public static void triggerRebirth() {
        Intent launchIntent = applicationContext.getPackageManager()
                .getLaunchIntentForPackage(applicationContext.getPackageName());
        // makeRestartActivityTask adds FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK.
        Intent restartIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        applicationContext.startActivity(restartIntent);
    }

    /** The stored token as saved by saveToken; an empty AccessToken when none is stored. */
    public static AccessToken readToken() {
        String json = readStringFromLocalStorage(ACCESS_TOKEN_KEY);
        try {
            AccessToken token = new Gson().fromJson(json, AccessToken.class);
            return token != null ? token : new AccessToken();
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            return new AccessToken();
        }
    }

    public static void saveToken(AccessToken token) {
        saveStringToLocalStorage(ACCESS_TOKEN_KEY, new Gson().toJson(token));
    }

    public static String readUserName() {
        return readStringFromLocalStorage(USER_LOGIN);
    }

    public static void saveUserName(String userName) {
        saveStringToLocalStorage(USER_LOGIN, userName);
    }

    /** True when the active network is connected. */
    public static boolean isInternetOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Decodes HTML entities (and drops tags), e.g. "Smith &amp; Sons" becomes "Smith & Sons". */
    @SuppressWarnings("deprecation")
    public static String htmlDecode(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(text).toString();
        }
    }

    /** Returns defaultValue for null or text that is not an integer. */
    public static int parseIntOrDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** True once the user's audio choice has been saved. */
    public static boolean hasIsMuteMode() {
        return getPreferences().contains(IS_MUTE_MODE_KEY);
    }

    public static boolean readIsMuteMode() {
        return getPreferences().getBoolean(IS_MUTE_MODE_KEY, false);
    }

    public static void saveIsMuteMode(boolean isMuteMode) {
        getPreferences().edit().putBoolean(IS_MUTE_MODE_KEY, isMuteMode).apply();
    }

    /** Whether the rate-app dialog may be shown; on unless false is stored under SHOW_APP_REVIEW. */
    public static boolean readShowAppReview() {
        return getPreferences().getBoolean(SHOW_APP_REVIEW, true);
    }

    /** True when the SDK runs inside the AskNHS app. */
    public static boolean isAskNHSApp() {
        return ASKNHS_PACKAGE_NAME.equals(applicationContext.getPackageName());
    }

    /** Starts the call at once; the caller has checked the CALL_PHONE permission. */
    public static void makeCall(String phoneNumber, Activity activity) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(callIntent);
    }

    /** A new, empty JPEG file in the app's external Pictures folder, for the camera to fill. */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
