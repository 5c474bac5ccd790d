/*
 * Static helpers that start system screens or act on the process and views. They open an app's
 * details settings, restart through the launch intent, and show or hide the soft keyboard. They
 * also check or request the write-storage permission and return fixed values for region, shortcut
 * support, build details and preview text. Only the sample-text constant is kept, so the methods
 * can be called in any order.
 */
package app.browser.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * App-level actions and facts: the keyboard, the storage permission, system settings of an app,
 * restarting this one, and what the about and text-size pages show.
 */
public final class AppInfo {

    /** Sample text that text-size previews show at the chosen size. */
    private static final String SAMPLE_TEXT = "The quick brown fox jumps over the lazy dog";

    private AppInfo() {
    }

    /** Opens the system's details screen of the app with the given package name. */
    public static void openAppDetails(Activity activity, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null));
        // The flag puts the settings screen in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** Starts the app again from its launcher entry, then ends this process. */
    public static void restart(Context context) {
        // The intent is null when the package has no launcher entry; then nothing new is started,
        // but the process still ends below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // CLEAR_TASK together with NEW_TASK drops the old activity stack, so the app starts
            // fresh from its launcher activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Killing the process drops all in-memory state, so the relaunched app begins with fresh
        // static fields.
        Process.killProcess(Process.myPid());
    }

    // Keyboard.

    public static void hideKeyboard(View view) {
        // The view's window token names the window whose keyboard is closed, so any view in that
        // window will do.
        InputMethodManager imm =
            (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Focuses the view and shows the keyboard for it, once the view can take it. */
    public static void showKeyboard(View view) {
        view.requestFocus();
        // Posting runs the request from the view's message queue after the current work, once the
        // focus change has settled.
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT marks the request as not directly asked for by the user, so the
                // system may decline it, for example while a hardware keyboard is in use.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // Permissions.

    /**
     * True when the app may use shared storage; otherwise asks for it (the answer comes back to
     * the fragment under the request code) and returns false. Before Android 6 the permission is
     * granted at install; from Android 10 shared files are reached without it.
     */
    public static boolean hasPermission(Fragment fragment, int requestCode) {
        // Worked cases: on SDK 22 or SDK 29 this returns true at once. On SDK 26 it returns true
        // only when the permission is granted, and otherwise falls through to the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(
                fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The fragment's onRequestPermissionsResult gets the user's answer under this same request
        // code.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        return false;
    }

    /** After a refused permission: opens this app's system settings, where it can be allowed. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Facts.

    /** Whether the app runs in its home region; the app has no way to know it, so false. */
    public static boolean isDomestic() {
        return false;
    }

    /** Whether the app itself supports the optional shortcut row; it has no such support, so false. */
    public static boolean isAvailable() {
        return false;
    }

    /** Build details under the version on the about page; this build records none, so "". */
    public static String getBuildInfo() {
        return "";
    }

    /** Sample text shown in text-size previews. */
    public static String getSampleText() {
        return SAMPLE_TEXT;
    }
}
