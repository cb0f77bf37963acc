package com.calririo.connect.mobile.full.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers only. Methods taking a Context use it just for system services and preferences.
 */
public class Utils {

    private static final String TAG = "Utils";

    private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

    /**
     * The device's line number, in E.164 form.
     */
    public static class PhoneNumber {
        /**
         * Kept as given, with no checking of the format.
         */
        private final String mE164Text;

        public PhoneNumber(String e164Text) {
            mE164Text = e164Text;
        }

        public String getE164Text() {
            return mE164Text;
        }

        @Override
        public String toString() {
            return mE164Text;
        }
    }

    public static void showError(Activity activity, String title, String message,
                                 DialogInterface.OnClickListener listener) {
        showError(activity, title, message, false, listener);
    }

    /**
     * Shows a dialog with one OK button that runs the listener (which may be null). With finish
     * true, the activity is finished once the dialog is dismissed. Nothing is shown for an
     * activity that is already finishing.
     */
    public static void showError(final Activity activity, final String title, final String message,
                                 final boolean finish, final DialogInterface.OnClickListener listener) {
        // Checked here and again on the UI thread, since the activity can start finishing before
        // the post runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Callers may be on a web view or timer thread; the dialog must be built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // Not cancelable, so the listener always runs when the dialog goes away.
                builder.setCancelable(false);
                // A null listener leaves the button to just dismiss the dialog.
                builder.setPositiveButton(android.R.string.ok, listener);
                if (finish) {
                    // Fires once the dialog is dismissed, after the OK listener has run.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                }
                builder.show();
            }
        });
    }

    /**
     * Reads the whole stream as UTF-8, keeping its line breaks. A null stream gives "".
     */
    public static String readFromStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        // The stream is read to the end but not closed here. Closing it is up to the caller.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        // Decoded once at the end, so a character split across two reads still comes out whole.
        return output.toString("UTF-8");
    }

    /**
     * The line number of the SIM, formatted in E.164 for the SIM's country. Null when the number
     * or the country is unknown, or the phone permission is not granted.
     */
    public static PhoneNumber getPhoneStatus(Context context) {
        // Either permission is enough to go on.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                && !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            String number = telephonyManager.getLine1Number();
            String country = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(country)) {
                return null;
            }
            // The SIM's country code comes in lower case, while formatNumberToE164 expects upper
            // case: "fr" becomes "FR". A number that cannot be formatted gives null.
            String e164 = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.ROOT));
            return e164 != null ? new PhoneNumber(e164) : null;
        } catch (SecurityException e) {
            Log.d(TAG, "getPhoneStatus: " + e.getMessage());
            return null;
        }
    }

    /**
     * A random UUID made on first use and kept in the default preferences, so it stays the same
     * for this install.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = preferences.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * True on Wi-Fi, or on mobile data of type LTE or NR. The mobile data type needs the phone
     * state permission; without it mobile data counts as not 4G.
     */
    public static boolean is4GorWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        // No active network, or no capabilities for it, counts as not connected.
        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        if (capabilities == null) {
            return false;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return false;
            }
            try {
                int type = telephonyManager.getDataNetworkType();
                // Any other mobile data type, such as HSPA, counts as not 4G.
                return type == TelephonyManager.NETWORK_TYPE_LTE || type == TelephonyManager.NETWORK_TYPE_NR;
            } catch (SecurityException e) {
                Log.d(TAG, "is4GorWifiConnected: " + e.getMessage());
            }
        }
        return false;
    }

    public static boolean isSimAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A new square ARGB bitmap holding the largest centred circle of the given bitmap; outside
     * the circle is transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // Example: a 300x200 bitmap gives size 200, left 50 and top 0, so the source is
        // (50,0)-(250,200).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The opaque circle is drawn first, so that SRC_IN below uses it as the mask.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        // Only the part of the bitmap that falls inside the circle is kept.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect src = new Rect(left, top, left + size, top + size);
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
